/* Stand-in of the host platform: CheckBoxField (skeleton, to be written). */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField {
}
