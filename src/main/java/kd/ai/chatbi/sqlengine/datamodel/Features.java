/*
 * Holds the traits of a physical table, here only its date granularity.
 */
package kd.ai.chatbi.sqlengine.datamodel;

public class Features {

    private Granularity granularity;

    public Granularity getGranularity() {
        return granularity;
    }

    public void setGranularity(Granularity granularity) {
        this.granularity = granularity;
    }
}
