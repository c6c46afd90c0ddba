// Stands in for the host platform's file-service upload item.
package kd.bos.fileservice;

import java.io.InputStream;

public class FileItem {

    private final String name;
    private final String path;
    private final InputStream in;

    public FileItem(String name, String path, InputStream in) {
        this.name = name;
        this.path = path;
        this.in = in;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public InputStream getInputStream() {
        return in;
    }
}
