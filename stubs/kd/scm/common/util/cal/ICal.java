/* Replacement of the shared library: ICal (skeleton, to be written). */
package kd.scm.common.util.cal;

public class ICal {
}
