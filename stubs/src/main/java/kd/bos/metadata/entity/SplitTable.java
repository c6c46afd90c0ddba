// Stands in for the host's kd.bos.metadata.entity.SplitTable: an extra table of an entity.
package kd.bos.metadata.entity;

public class SplitTable {
    private String suffix;

    public String getSuffix() {
        return suffix;
    }
}
