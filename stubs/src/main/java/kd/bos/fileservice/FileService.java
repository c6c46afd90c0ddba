// Stands in for the host platform's file service.
package kd.bos.fileservice;

public interface FileService {

    String upload(FileItem item);

    FileServiceExt getFileServiceExt();
}
