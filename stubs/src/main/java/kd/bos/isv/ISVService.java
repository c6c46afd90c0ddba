// Stands in for the host platform's developer (ISV) service; the id comes from a setting.
package kd.bos.isv;

public class ISVService {

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("chatbi.isv", "isv"));
    }
}
