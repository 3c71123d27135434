/* Stand-in of the host platform: BeforeCreateListDataProviderArgs (skeleton, to be written). */
package kd.bos.form.events;

public class BeforeCreateListDataProviderArgs {
}
