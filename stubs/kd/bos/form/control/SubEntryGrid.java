/* Stand-in of the host platform: the grid of an entry nested in another entry's rows. */
package kd.bos.form.control;

public class SubEntryGrid extends EntryGrid {
}
