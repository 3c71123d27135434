/* Stand-in of the host platform: SerializationUtils (skeleton, to be written). */
package kd.bos.dataentity.serialization;

public class SerializationUtils {
}
