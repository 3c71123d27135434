/* Replacement of the shared library: LowTimer (skeleton, to be written). */
package kd.scm.common.util;

public class LowTimer {
}
