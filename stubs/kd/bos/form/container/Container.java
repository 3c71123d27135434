/* Stand-in of the host platform: Container (skeleton, to be written). */
package kd.bos.form.container;

public class Container {
}
