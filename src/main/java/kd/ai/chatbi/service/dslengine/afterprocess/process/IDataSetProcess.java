/*
 * Contract for one post-processing step: it takes a dataset, its step config and the query
 * context, and returns the dataset passed on to the next step.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.process;

import kd.ai.chatbi.dslengine.chatdsl.afterprocess.BaseAfterProcessConfig;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.bos.algo.DataSet;

public interface IDataSetProcess {

    /**
     * 执行后处理逻辑
     */
    DataSet execute(DataSet dataSet, BaseAfterProcessConfig param, QueryContext queryContext);

}
