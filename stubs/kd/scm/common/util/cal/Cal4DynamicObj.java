/* Replacement of the shared library: Cal4DynamicObj (skeleton, to be written). */
package kd.scm.common.util.cal;

public class Cal4DynamicObj {
}
