/* Stand-in of the host platform: an attachment panel; keeps the attachments bound to it. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.container.TabPage;

public class AttachmentPanel extends TabPage {

    private List<Map<String, Object>> attachments = new ArrayList<>();

    public void bindData(List<Map<String, Object>> attachments) {
        this.attachments = attachments == null ? new ArrayList<>() : attachments;
    }

    public List<Map<String, Object>> getAttachmentData() {
        return attachments;
    }
}
