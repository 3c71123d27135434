/* Stand-in of the host platform: PreparePropertysEventArgs (skeleton, to be written). */
package kd.bos.entity.plugin;

public class PreparePropertysEventArgs {
}
