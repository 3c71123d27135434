/* Stand-in of the host platform: AbstractListPlugin (skeleton, to be written). */
package kd.bos.list.plugin;

public class AbstractListPlugin {
}
