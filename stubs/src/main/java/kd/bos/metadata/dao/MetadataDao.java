// Stands in for the host's design-metadata store kd.bos.metadata.dao.MetadataDao: there is no design metadata here.
package kd.bos.metadata.dao;

public class MetadataDao {

    public static String getIdByNumber(String number, MetaCategory c) {
        return null;
    }

    public static Object readRuntimeMeta(String id, MetaCategory c) {
        return null;
    }
}
