/* Stand-in of the host platform: LoadCustomControlMetasArgs (skeleton, to be written). */
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {
}
