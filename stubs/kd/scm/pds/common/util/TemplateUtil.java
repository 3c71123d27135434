/* Replacement of the shared library: TemplateUtil (skeleton, to be written). */
package kd.scm.pds.common.util;

public class TemplateUtil {
}
