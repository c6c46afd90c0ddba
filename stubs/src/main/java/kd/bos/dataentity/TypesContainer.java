// Stand-in for the host platform's type registry: creates, once, a singleton of a class by name.
package kd.bos.dataentity;

import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final ConcurrentHashMap<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        Object instance = SINGLETONS.get(className);
        if (instance == null) {
            try {
                // created outside the map, so a constructor may ask for other singletons
                java.lang.reflect.Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
                // singletons whose class keeps its constructor private (getInstance holders) are created too
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + className, e);
            }
            Object earlier = SINGLETONS.putIfAbsent(className, instance);
            instance = earlier == null ? instance : earlier;
        }
        return (T) instance;
    }
}
