/* Stand-in of the host platform: HyperLinkClickEvent (skeleton, to be written). */
package kd.bos.form.events;

public class HyperLinkClickEvent {
}
