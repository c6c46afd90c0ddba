/*
 * Contract for a sink that receives one chat record per collect call.
 */
package kd.ai.chatbi.imrecordcollect;

import kd.ai.chatbi.common.entity.ChatRecordModel;

public interface ImRecordCollector {

    void collect(ChatRecordModel chatRecordModel);
}
