/* Replacement of the shared library: ISrcValidator (skeleton, to be written). */
package kd.scm.pds.common.validator;

public class ISrcValidator {
}
