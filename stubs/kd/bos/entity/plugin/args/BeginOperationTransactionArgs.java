/* Stand-in of the host platform: BeginOperationTransactionArgs (skeleton, to be written). */
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
