/* Replacement of the shared library: PdsEntryGridBuilder (skeleton, to be written). */
package kd.scm.pds.common.spread;

public class PdsEntryGridBuilder {
}
