// Stands in for the host's kd.bos.entity.SubEntryType: the type of rows under an entry row.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name, String table) {
        super(name, table, "fdetailid", "fentryid");
    }
}
