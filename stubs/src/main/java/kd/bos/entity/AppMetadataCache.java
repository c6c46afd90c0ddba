// Stands in for the host's kd.bos.entity.AppMetadataCache: applications by id (the id is also the number).
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        return new AppInfo(appId);
    }
}
