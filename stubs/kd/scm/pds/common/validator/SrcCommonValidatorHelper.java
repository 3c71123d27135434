/* Replacement of the shared library: SrcCommonValidatorHelper (skeleton, to be written). */
package kd.scm.pds.common.validator;

public class SrcCommonValidatorHelper {
}
