/*
 * Lazily loads VectorHandler implementations through the SDK ServiceLoader. It keeps one
 * TypesContainer singleton per implementation class in a concurrent set and returns that same live
 * set on every call.
 */
package kd.ai.chatbi.handler;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.TypesContainer;
import kd.bos.extension.ConcurrentHashSet;
import kd.bos.util.CollectionUtils;
import kd.sdk.spi.ServiceLoader;

public class VectorFactroy {
    private VectorFactroy() {
    }

    private static final Set<VectorHandler> VECTOR_HANDLERS = new ConcurrentHashSet<>();
    /**
     * Set only after loading finishes without an exception. If loading throws, the exception is
     * ignored and the next call tries again; handlers added before the failure stay in the set.
     */
    private static boolean INIT = false;

    public static Set<VectorHandler> getHandlers() {
        if (INIT) {
            return VECTOR_HANDLERS;
        }
        try {
            List<VectorHandler> vectorHandlers = ServiceLoader.load(VectorHandler.class);
            if (CollectionUtils.isNotEmpty(vectorHandlers)) {
                for (VectorHandler vectorHandler : vectorHandlers) {
                    // Registering by class name returns the shared singleton rather than the
                    // loader's own instance, and the set keeps each singleton once.
                    VECTOR_HANDLERS.add(TypesContainer.getOrRegisterSingletonInstance(vectorHandler.getClass().getName()));
                }
            }
            INIT=true;
        } catch (Exception ignored) {
        }
        return VECTOR_HANDLERS;
    }
}
