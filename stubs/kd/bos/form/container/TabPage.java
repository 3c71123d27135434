/* Stand-in of the host platform: TabPage (skeleton, to be written). */
package kd.bos.form.container;

public class TabPage {
}
