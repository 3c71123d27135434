/* Stand-in of the host platform: OperationServiceHelper (skeleton, to be written). */
package kd.bos.servicehelper.operation;

public class OperationServiceHelper {
}
