/* Replacement of the shared library: SrcCurrencyUtil (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SrcCurrencyUtil {
}
