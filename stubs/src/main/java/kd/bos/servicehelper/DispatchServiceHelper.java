// Stands in for the host platform's cross-application service dispatch; calls kd.<cloud>.<app>.servicehelper.ServiceFactory
// in-process (a service given by its class's full name is that class's singleton).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.dataentity.TypesContainer;

public class DispatchServiceHelper {

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloud, String app, String service, String method, Object... args) {
        Object[] params = args == null ? new Object[0] : args;
        try {
            Object target;
            if (service.contains(".")) {
                target = TypesContainer.getOrRegisterSingletonInstance(service);
            } else {
                Class<?> factory = Class.forName("kd." + cloud + "." + app + ".servicehelper.ServiceFactory");
                target = factory.getMethod("getService", String.class).invoke(null, service);
            }
            if (target == null) {
                throw new IllegalArgumentException("no service " + service + " in " + cloud + "." + app);
            }
            Method m = findMethod(target.getClass(), method, params);
            m.setAccessible(true);
            for (int i = 0; i < params.length; i++) {
                // arguments that come as JSON (the service route of the start) take the parameter's type, element types included
                if (params[i] instanceof JSON || params[i] != null && !wrap(m.getParameterTypes()[i]).isInstance(params[i])) {
                    params[i] = TypeUtils.cast(params[i], m.getGenericParameterTypes()[i], ParserConfig.getGlobalInstance());
                }
            }
            return (T) m.invoke(target, params);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("cannot dispatch " + cloud + "." + app + "." + service + "." + method, e);
        }
    }

    private static Method findMethod(Class<?> c, String name, Object[] args) throws NoSuchMethodException {
        Method only = null;
        Method widened = null;
        int count = 0;
        for (Method m : c.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            only = m;
            count++;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            boolean widen = false;
            for (int i = 0; i < types.length && fits; i++) {
                fits = args[i] == null ? !types[i].isPrimitive() : wrap(types[i]).isInstance(args[i]);
                // a JSON integer fits a long parameter, where no overload takes the arguments as they are
                if (!fits && args[i] instanceof Integer && wrap(types[i]) == Long.class) {
                    fits = widen = true;
                }
            }
            if (fits && !widen) {
                return m;
            }
            widened = fits ? m : widened;
        }
        if (widened != null) {
            return widened;
        }
        if (count == 1) {
            return only;
        }
        throw new NoSuchMethodException(c.getName() + "." + name + " with " + args.length + " argument(s)");
    }

    private static Class<?> wrap(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
