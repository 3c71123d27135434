/* Replacement of the shared library: PdsQuestionFacade (skeleton, to be written). */
package kd.scm.pds.common.question;

public class PdsQuestionFacade {
}
