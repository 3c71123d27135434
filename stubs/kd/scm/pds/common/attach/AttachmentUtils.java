/* Replacement of the shared library: AttachmentUtils (skeleton, to be written). */
package kd.scm.pds.common.attach;

public class AttachmentUtils {
}
