/* Stand-in of the host platform: SubEntryGrid (skeleton, to be written). */
package kd.bos.form.control;

public class SubEntryGrid {
}
