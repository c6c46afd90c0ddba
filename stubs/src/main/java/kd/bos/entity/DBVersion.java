// Stands in for the host's kd.bos.entity.DBVersion: the version stamped on exported scripts.
package kd.bos.entity;

public class DBVersion {

    public static String getVer() {
        return "1.0.0";
    }
}
