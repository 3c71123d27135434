/* Stand-in of the host platform: AfterF7SelectListener (skeleton, to be written). */
package kd.bos.form.field.events;

public interface AfterF7SelectListener {
}
