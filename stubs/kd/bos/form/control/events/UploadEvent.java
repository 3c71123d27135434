/* Stand-in of the host platform: a file was uploaded through a control; it names the files' urls. */
package kd.bos.form.control.events;

import java.util.EventObject;

public class UploadEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    private final Object[] urls;
    private final String callbackKey;

    public UploadEvent(Object source, Object[] urls, String callbackKey) {
        super(source);
        this.urls = urls;
        this.callbackKey = callbackKey;
    }

    public Object[] getUrls() {
        return urls;
    }

    public String getCallbackKey() {
        return callbackKey;
    }
}
