/* Stand-in of the host platform: a click on a hyperlink cell of a bill list; may be cancelled. */
package kd.bos.form.events;

public class HyperLinkClickArgs extends HyperLinkClickEvent {

    private static final long serialVersionUID = 1L;

    private boolean cancel;

    public HyperLinkClickArgs(Object source, String fieldName, int rowIndex) {
        super(source, fieldName, rowIndex);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
