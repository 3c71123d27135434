/* Stand-in of the host platform: HyperLinkClickListener (skeleton, to be written). */
package kd.bos.form.events;

public interface HyperLinkClickListener {
}
