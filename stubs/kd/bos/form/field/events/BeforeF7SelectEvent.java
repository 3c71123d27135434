/* Stand-in of the host platform: BeforeF7SelectEvent (skeleton, to be written). */
package kd.bos.form.field.events;

public class BeforeF7SelectEvent {
}
