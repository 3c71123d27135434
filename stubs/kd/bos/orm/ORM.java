/* Stand-in of the host platform: ORM (skeleton, to be written). */
package kd.bos.orm;

public class ORM {
}
