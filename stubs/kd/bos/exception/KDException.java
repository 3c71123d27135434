/* Stand-in of the host platform: the host's runtime exception. */
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    /**
     * Both ErrorCode constructors drop args here, while the platform's KDException fills the error
     * code's message with them.
     */
    public KDException(Throwable cause, ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage(), cause);
    }

    public KDException(ErrorCode errorCode, Object... args) {
        super(errorCode.getMessage());
    }
}
