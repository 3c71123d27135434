/*
 * Part of the host stand-in: the services of other applications, registered by name
 * ("cloud.app.ServiceName"). A call keeps its name and arguments; a registered service answers it
 * by reflection; an unregistered one answers null, unless a plain stand-in of that application's
 * service is here (DEFAULTS).
 */
package kd.bos.standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.scm.pmm.service.PmmSrcContactToProtocolAfterConvertService;

public final class Services {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final List<Object[]> CALLS = new ArrayList<>();
    private static final Map<String, Object> DEFAULTS = Collections.singletonMap(
            "scm.pmm.IPmmSrcContactToProtocolAfterConvertService", new PmmSrcContactToProtocolAfterConvertService());

    private Services() {
    }

    public static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    public static void clear() {
        SERVICES.clear();
        synchronized (CALLS) {
            CALLS.clear();
        }
    }

    /** The calls made so far: {service name, method name, arguments}. */
    public static List<Object[]> calls() {
        synchronized (CALLS) {
            return new ArrayList<>(CALLS);
        }
    }

    public static Object invoke(String name, String methodName, Object[] params) {
        synchronized (CALLS) {
            CALLS.add(new Object[] {name, methodName, params});
        }
        Object service = SERVICES.getOrDefault(name, DEFAULTS.get(name));
        if (service == null) {
            return null;
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == params.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(service, params);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + methodName + Arrays.toString(params) + " on " + name);
    }
}
