/* Replacement of the shared sourcing library: the outcome of a check or of a handler that answers a value. */
package kd.scm.pds.common.entity;

import java.io.Serializable;

import kd.scm.pds.common.enums.ResultEnums;

/**
 * An outcome: a code (ResultEnums.SUCCESS or FAIL) and the data. A failure carries its message as
 * its data, so that a caller shows getData().
 */
public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String code;
    private final T data;

    private Result(String code, T data) {
        this.code = code;
        this.data = data;
    }

    /** A success carrying the data. */
    public static <T> Result<T> success(T data) {
        return new Result<>(ResultEnums.SUCCESS.getCode(), data);
    }

    /** A failure carrying its message (or other data) as its data. */
    public static <T> Result<T> failure(T data) {
        return new Result<>(ResultEnums.FAIL.getCode(), data);
    }

    /** ResultEnums.SUCCESS or FAIL's code. */
    public String getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
