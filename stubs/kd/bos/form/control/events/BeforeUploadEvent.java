/* Stand-in of the host platform: BeforeUploadEvent (skeleton, to be written). */
package kd.bos.form.control.events;

public class BeforeUploadEvent {
}
