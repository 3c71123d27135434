/*
 * Stand-in of the host platform: calls a service of another application. The other applications
 * are not here; a service that a caller has registered (kd.bos.standin.Services) is invoked by
 * reflection, and every call is kept so that the caller's part can be checked.
 */
package kd.bos.servicehelper;

import kd.bos.standin.Services;

public class DispatchServiceHelper {

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        return Services.invoke(cloudId + "." + appId + "." + serviceName, methodName, params);
    }
}
