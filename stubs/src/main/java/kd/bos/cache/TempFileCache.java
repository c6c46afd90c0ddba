// Stands in for the host platform's temporary file cache.
package kd.bos.cache;

public interface TempFileCache {

    String saveAsUrl(String path, byte[] data, int timeoutSeconds);
}
