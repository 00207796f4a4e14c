// Stand-in for the host platform's service dispatcher: calls the service registered under (app, service
// name), the application's own runtime or another system's stand-in, by reflection, choosing the method by name and number of arguments; a host service
// is registered under its factory's name.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {

    private static final Map<String, String> SERVICES = new HashMap<>();
    private static final Map<String, Object> INSTANCES = new HashMap<>();

    static {
        SERVICES.put("phm/ICalcRuntimeService", "kd.mmc.phm.mservice.CalcRuntimeService");
        SERVICES.put("iscb/ISCDataCopyService", "kd.isc.iscb.ISCDataCopyService");
        SERVICES.put("kd.bos.service.ServiceFactory/PermissionService", "kd.bos.permission.service.PermissionService");
    }

    /** Calls a service of the host platform, registered under its factory and name. */
    public static Object invokeBOSService(String factoryName, String serviceName, String methodName, Object... params) {
        return invokeBizService(null, factoryName, serviceName, methodName, params);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        // This stub ignores cloudId and finds the service by app and name alone, where the host
        // platform also routes the call by cloud.
        Object service = service(appId, serviceName);
        Object[] args = params == null ? new Object[0] : params;
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length) {
                try {
                    return method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                            : new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(serviceName + " has no method " + methodName + " of " + args.length + " arguments");
    }

    private static synchronized Object service(String appId, String serviceName) {
        String key = appId + "/" + serviceName;
        if (!INSTANCES.containsKey(key)) {
            String className = SERVICES.get(key);
            if (className == null) {
                throw new IllegalArgumentException("no service " + serviceName + " in app " + appId);
            }
            try {
                INSTANCES.put(key, Class.forName(className).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return INSTANCES.get(key);
    }
}
