// Stands in for the host's kd.bos.entity.AppInfo: an application with its cloud.
package kd.bos.entity;

public class AppInfo {
    private final String id;

    public AppInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return id;
    }

    public String getCloudId() {
        // Every application gets the same fixed cloud here, while the host gives each application
        // its own.
        return "ai";
    }

    public String getCloudNum() {
        return "ai";
    }
}
