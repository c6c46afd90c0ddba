// Stand-in for the host platform's extension loader: the implementations registered under META-INF/services.
package kd.sdk.spi;

import java.util.ArrayList;
import java.util.List;

public class ServiceLoader {

    public static <T> List<T> load(Class<T> type) {
        List<T> found = new ArrayList<>();
        java.util.ServiceLoader.load(type).forEach(found::add);
        return found;
    }
}
