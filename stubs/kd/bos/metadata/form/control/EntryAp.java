/* Stand-in of the host platform: EntryAp (skeleton, to be written). */
package kd.bos.metadata.form.control;

public class EntryAp {
}
