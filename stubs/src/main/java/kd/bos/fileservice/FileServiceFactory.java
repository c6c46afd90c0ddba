// Stands in for the host platform's file service: files go to a local folder (setting chatbi.filesDir).
package kd.bos.fileservice;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileServiceFactory {

    public static File root() {
        return new File(System.getProperty("chatbi.filesDir",
                new File(System.getProperty("java.io.tmpdir"), "chatbi-files").getPath()));
    }

    public static FileService getAttachmentFileService() {
        final File root = new File(root(), "attachment");
        return new FileService() {
            @Override
            public String upload(FileItem item) {
                File target = new File(root, item.getPath());
                try (InputStream in = item.getInputStream()) {
                    Files.createDirectories(target.getParentFile().toPath());
                    // An upload to a path that already exists replaces that file, and the answer
                    // is the item's own path, not a new location.
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return item.getPath();
            }

            @Override
            public FileServiceExt getFileServiceExt() {
                return new FileServiceExt(root);
            }
        };
    }
}
