/* Replacement of the shared SCM library: the outcome of building a configurable table (status, result, message). */
package kd.scm.common.tableconfig;

/**
 * What a table data handle gives back: whether it succeeded, its result (for the comparison
 * tables a JSON text) and a message when it failed.
 *
 * @param <T> type of the result
 */
public class TableResult<T> {

    private boolean status;
    private T result;
    private String message;

    public TableResult() {
    }

    public TableResult(boolean status, T result, String message) {
        this.status = status;
        this.result = result;
        this.message = message;
    }

    public static <T> TableResult<T> success(T result) {
        return new TableResult<T>(true, result, null);
    }

    public static <T> TableResult<T> failure(String message) {
        return new TableResult<T>(false, null, message);
    }

    public boolean getStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public T getResult() {
        return result;
    }

    public void setResult(T result) {
        this.result = result;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
