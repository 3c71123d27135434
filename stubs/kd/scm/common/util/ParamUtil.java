/* Replacement of the shared SCM library: reads application parameters from the host. */
package kd.scm.common.util;

import kd.bos.standin.AppParameters;

public class ParamUtil {

    /** The parameter's value, or null when it is not set. */
    public static Object getParamObj(String appId, String key) {
        return AppParameters.get(appId, key);
    }
}
