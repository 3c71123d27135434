/* Stand-in of the host platform: BeforeCreateListColumnsArgs (skeleton, to be written). */
package kd.bos.form.events;

public class BeforeCreateListColumnsArgs {
}
