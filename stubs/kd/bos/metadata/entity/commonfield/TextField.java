/* Stand-in of the host platform: TextField (skeleton, to be written). */
package kd.bos.metadata.entity.commonfield;

public class TextField {
}
