/* Stand-in of the host platform: GetEntityTypeEventArgs (skeleton, to be written). */
package kd.bos.entity.datamodel.events;

public class GetEntityTypeEventArgs {
}
