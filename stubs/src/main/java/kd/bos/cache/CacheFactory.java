// Stands in for the host platform's cache factory; temporary files go to a local folder (setting chatbi.filesDir).
package kd.bos.cache;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import kd.bos.fileservice.FileServiceFactory;

public class CacheFactory {

    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return (path, data, timeoutSeconds) -> {
            File target = new File(new File(FileServiceFactory.root(), "tempfile"), path);
            try {
                Files.createDirectories(target.getParentFile().toPath());
                Files.write(target.toPath(), data);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return target.toURI().toString();
        };
    }
}
