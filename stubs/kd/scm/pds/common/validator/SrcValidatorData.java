/* Replacement of the shared library: SrcValidatorData (skeleton, to be written). */
package kd.scm.pds.common.validator;

public class SrcValidatorData {
}
