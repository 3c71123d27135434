/* Stand-in of the host platform: ErrorCode (skeleton, to be written). */
package kd.bos.exception;

public class ErrorCode {
}
