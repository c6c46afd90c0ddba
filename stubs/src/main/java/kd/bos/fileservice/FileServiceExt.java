// Stands in for the host platform's file-service extension (real paths of stored files).
package kd.bos.fileservice;

import java.io.File;

public class FileServiceExt {

    private final File root;

    FileServiceExt(File root) {
        this.root = root;
    }

    public String getRealPath(String path) {
        return new File(root, path).getAbsolutePath();
    }
}
