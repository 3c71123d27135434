/* Replacement of the shared library: SrcExchangeRateUtils (skeleton, to be written). */
package kd.scm.pds.common.util;

public class SrcExchangeRateUtils {
}
