/* Stand-in of the host platform: Field (skeleton, to be written). */
package kd.bos.metadata.entity.commonfield;

public class Field {
}
