/* Stand-in of the host platform: SerializationUtils (skeleton, to be written). */
package kd.bos.login.actions;

public class SerializationUtils {
}
