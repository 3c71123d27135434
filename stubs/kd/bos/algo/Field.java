/* Stand-in of the host platform: Field (skeleton, to be written). */
package kd.bos.algo;

public class Field {
}
