/* Stand-in of the host platform: a custom control; keeps the data sent to it and fires its client's custom events. */
package kd.bos.ext.form.control;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;

public class CustomControl extends AttachmentPanel {

    private Object data;

    public void setData(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }

    /** Sends a custom event of this control to the form's plug-ins, as the client's control does. */
    public void fireCustomEvent(String eventName, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(this, getKey(), eventName, eventArgs);
        for (IFormPlugin plugin : ((FormView) getView()).getPlugins()) {
            plugin.customEvent(args);
        }
    }
}
