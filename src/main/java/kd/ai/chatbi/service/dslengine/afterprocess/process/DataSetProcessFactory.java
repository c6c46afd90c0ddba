/*
 * Maps a post-processing type to a new processor instance on each call: cumulative indicators and
 * entity ranking each get their own class, while a null or any other type yields null, which the
 * caller must handle.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.process;

import kd.ai.chatbi.dslengine.common.ProcessTypeEnum;
import kd.ai.chatbi.service.dslengine.afterprocess.process.impl.CumulativeIndicatorsProcess;
import kd.ai.chatbi.service.dslengine.afterprocess.process.impl.RankOfEntityProcess;

public class DataSetProcessFactory {
    public static IDataSetProcess getDataSetProcess(ProcessTypeEnum processType) {
        if (processType == null) {
            return null;
        }
        if (processType == ProcessTypeEnum.CUMULATIVE_INDICATORS) {
            return new CumulativeIndicatorsProcess();
        }
        if (processType == ProcessTypeEnum.RANKOFENTITY) {
            return new RankOfEntityProcess();
        }
        return null;
    }
}
