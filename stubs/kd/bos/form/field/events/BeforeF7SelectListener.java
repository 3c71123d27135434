/* Stand-in of the host platform: BeforeF7SelectListener (skeleton, to be written). */
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {
}
