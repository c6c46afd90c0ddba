// Stand-in for the vector-database library's entry point: hands out the in-process store.
package kd.ai.vdb;

/**
 * The store is configured by the system property ai.vdb.default: "memory" keeps collections in
 * memory only; any other value is a directory where each collection is kept as an append log.
 */
public class VDBManager {

    private static volatile VDBClient defaultClient;

    private VDBManager() {
    }

    public static VDBClient getDefaultClient() {
        if (null == defaultClient) {
            synchronized (VDBManager.class) {
                if (null == defaultClient) {
                    String config = System.getProperty("ai.vdb.default", "memory");
                    defaultClient = new VDBClient("memory".equalsIgnoreCase(config.trim()) ? null : config.trim());
                }
            }
        }
        return defaultClient;
    }
}
