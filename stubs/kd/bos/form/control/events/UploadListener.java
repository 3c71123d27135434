/* Stand-in of the host platform: listens to uploads through a control. */
package kd.bos.form.control.events;

public interface UploadListener {

    default void beforeUpload(BeforeUploadEvent evt) {
    }

    default void upload(UploadEvent evt) {
    }
}
