// Stands in for the host's kd.bos.metadata.entity.BillEntity: the header of a bill's design metadata.
package kd.bos.metadata.entity;

public class BillEntity extends MainEntity {

    public String getPkFieldName() {
        return "fid";
    }
}
