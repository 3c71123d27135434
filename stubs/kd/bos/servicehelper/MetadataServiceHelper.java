/* Stand-in of the host platform: MetadataServiceHelper (skeleton, to be written). */
package kd.bos.servicehelper;

public class MetadataServiceHelper {
}
