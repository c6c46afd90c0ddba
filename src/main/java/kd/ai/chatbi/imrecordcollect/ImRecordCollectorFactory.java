/*
 * Builds the list of record collectors named in a comma-separated config setting, which defaults
 * to "xk".
 */
package kd.ai.chatbi.imrecordcollect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.imrecordcollect.impl.XKImRecordCollector;

public class ImRecordCollectorFactory {

    public static List<ImRecordCollector> getCollector(){
        String collectorType = ChatBiConfig.getConfigValue("im_record_collector_type", "xk");
        if(collectorType==null || collectorType.isEmpty()){
            // A null or empty setting yields an empty list.
            return Collections.emptyList();
        }
        List<ImRecordCollector> collectors = new ArrayList<>(2);
        // Tokens are not trimmed, so "xk,xk" gives two collectors and "xk, xk" gives one. Unknown
        // names are skipped.
        String[] split = collectorType.split(",");
        for (String type : split) {
            if(type.equals("xk")){
                collectors.add(new XKImRecordCollector());
            }
        }
        return collectors;
    }

}
