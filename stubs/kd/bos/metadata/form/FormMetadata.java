/* Stand-in of the host platform: FormMetadata (skeleton, to be written). */
package kd.bos.metadata.form;

public class FormMetadata {
}
