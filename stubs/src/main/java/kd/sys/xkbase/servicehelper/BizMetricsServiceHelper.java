// Stands in for the host's business-metrics service (XK): keeps each recorded metric in memory.
package kd.sys.xkbase.servicehelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BizMetricsServiceHelper {

    private static final List<Map<String, String>> RECORDS = Collections.synchronizedList(new ArrayList<>());

    public static void record(String system, String table, String action, Date time, Map<String, String> labels, double value) {
        RECORDS.add(labels);
    }

    /** The labels of the metrics recorded so far. */
    public static List<Map<String, String>> records() {
        return RECORDS;
    }
}
