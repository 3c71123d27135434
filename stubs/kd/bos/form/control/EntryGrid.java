/* Stand-in of the host platform: EntryGrid (skeleton, to be written). */
package kd.bos.form.control;

public class EntryGrid {
}
