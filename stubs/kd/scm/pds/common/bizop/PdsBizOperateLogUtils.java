/* Replacement of the shared library: PdsBizOperateLogUtils (skeleton, to be written). */
package kd.scm.pds.common.bizop;

public class PdsBizOperateLogUtils {
}
