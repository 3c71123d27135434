/* Replacement of the shared library: PdsMetadataUtil (skeleton, to be written). */
package kd.scm.pds.common.util;

public class PdsMetadataUtil {
}
