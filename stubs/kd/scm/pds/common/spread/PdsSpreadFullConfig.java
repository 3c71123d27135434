/* Replacement of the shared library: PdsSpreadFullConfig (skeleton, to be written). */
package kd.scm.pds.common.spread;

public class PdsSpreadFullConfig {
}
