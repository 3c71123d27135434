/* Stand-in of the host platform: HyperLinkClickArgs (skeleton, to be written). */
package kd.bos.form.events;

public class HyperLinkClickArgs {
}
