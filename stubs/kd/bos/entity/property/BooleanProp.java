/* Stand-in of the host platform: BooleanProp (skeleton, to be written). */
package kd.bos.entity.property;

public class BooleanProp {
}
