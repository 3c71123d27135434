/* Stand-in of the host platform: EndOperationTransactionArgs (skeleton, to be written). */
package kd.bos.entity.plugin.args;

public class EndOperationTransactionArgs {
}
