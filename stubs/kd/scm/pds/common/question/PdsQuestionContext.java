/* Replacement of the shared library: PdsQuestionContext (skeleton, to be written). */
package kd.scm.pds.common.question;

public class PdsQuestionContext {
}
