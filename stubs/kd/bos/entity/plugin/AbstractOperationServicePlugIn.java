/* Stand-in of the host platform: AbstractOperationServicePlugIn (skeleton, to be written). */
package kd.bos.entity.plugin;

public class AbstractOperationServicePlugIn {
}
