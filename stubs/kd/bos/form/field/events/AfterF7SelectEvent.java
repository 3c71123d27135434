/* Stand-in of the host platform: AfterF7SelectEvent (skeleton, to be written). */
package kd.bos.form.field.events;

public class AfterF7SelectEvent {
}
