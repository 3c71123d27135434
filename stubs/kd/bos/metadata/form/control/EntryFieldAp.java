/* Stand-in of the host platform: EntryFieldAp (skeleton, to be written). */
package kd.bos.metadata.form.control;

public class EntryFieldAp {
}
