/* Stand-in of the host platform: TextProp (skeleton, to be written). */
package kd.bos.entity.property;

public class TextProp {
}
