/* Stand-in of the host platform: ConvertOperationResult (skeleton, to be written). */
package kd.bos.entity.botp.runtime;

public class ConvertOperationResult {
}
