/* Replacement of the shared sourcing library: the answer of a check on questions: succed, and the message why not. */
package kd.scm.pds.common.question;

public class PdsQuestionContext {

    private boolean succed = true;

    private String message = "";

    public boolean isSucced() {
        return succed;
    }

    public void setSucced(boolean succed) {
        this.succed = succed;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message == null ? "" : message;
    }
}
