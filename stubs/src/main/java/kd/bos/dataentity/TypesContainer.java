// Stand-in for the host platform's type registry: creates, once, a singleton of a class by name.
package kd.bos.dataentity;

import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final ConcurrentHashMap<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        return (T) SINGLETONS.computeIfAbsent(className, name -> {
            try {
                return Class.forName(name).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + name, e);
            }
        });
    }
}
