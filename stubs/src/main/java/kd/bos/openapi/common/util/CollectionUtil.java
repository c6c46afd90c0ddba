// Stand-in for the host platform's open-API collection helpers.
package kd.bos.openapi.common.util;

import java.util.Collection;

public class CollectionUtil {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
