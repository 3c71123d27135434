/* Stand-in of the host platform: UploadListener (skeleton, to be written). */
package kd.bos.form.control.events;

public interface UploadListener {
}
