// Stands in for the host platform's developer (ISV) information.
package kd.bos.isv;

public class ISVInfo {

    private final String id;

    ISVInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
