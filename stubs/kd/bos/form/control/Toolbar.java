/* Stand-in of the host platform: a toolbar; keeps its item click and upload listeners. */
package kd.bos.form.control;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.events.BeforeUploadEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class Toolbar extends CustomControl {

    public void addUploadListener(UploadListener listener) {
        addListener(listener);
    }

    /** Uploads files (by url) as the user would: beforeUpload, then upload unless one cancels. */
    public void fireUpload(String callbackKey, Object... urls) {
        BeforeUploadEvent before = new BeforeUploadEvent(this);
        for (UploadListener listener : getListeners(UploadListener.class)) {
            listener.beforeUpload(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (UploadListener listener : getListeners(UploadListener.class)) {
            listener.upload(new UploadEvent(this, urls, callbackKey));
        }
    }
}
