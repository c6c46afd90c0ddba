/*
 * Runs the dataset post-processing steps listed under the "dataSetProcessStep" key of the
 * extension parameters, in list order. Each step's type is resolved through DataSetProcessFactory,
 * and the dataset returned by one step becomes the input of the next, so the order of steps
 * changes the result. An unknown type stops the whole chain.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.process;

import com.alibaba.fastjson.JSON;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.dslengine.chatdsl.afterprocess.BaseAfterProcessConfig;
import kd.ai.chatbi.dslengine.common.ErrorCodeEnum;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataSetProcessHelper {

    private static final Log log = LogFactory.getLog(DataSetProcessHelper.class);

    private static final String PROCESS_TYPE = "dataset_process_type";
    /**
     * DataSet 后处理
     *
     * @param queryContext 查询上下文
     */
    public static DataSet process(final DataSet resultDataSet, final QueryContext queryContext,
                                  final Map<String, Object> EXTEND_PARAMS) {

        // This is an unchecked cast, so the entry must hold a list of configs. A missing key or an
        // empty list returns the input dataset unchanged.
        List<BaseAfterProcessConfig> paramsList = (List<BaseAfterProcessConfig>) EXTEND_PARAMS.get("dataSetProcessStep");
        if (paramsList == null || paramsList.isEmpty()) {
            return resultDataSet;
        }
        DataSet dataSet = resultDataSet;
        log.info("DataSet 后处理：" + JSON.toJSONString(paramsList));

        for (BaseAfterProcessConfig param : paramsList) {
            IDataSetProcess dataSetProcess = DataSetProcessFactory.getDataSetProcess(param.getProcessType());
            if (dataSetProcess != null) {
                // Results are chained: with steps [A, B], B receives A's output, and the last
                // step's output is returned.
                dataSet = dataSetProcess.execute(dataSet, param, queryContext);
            } else {
                // A type the factory does not know, including a null type, stops processing with a
                // DATASETPROCESS_ERROR instead of skipping the step.
                throw new KDException(new ErrorCode(ErrorCodeEnum.DATASETPROCESS_ERROR.getErrorCode(),
                        "DataSet 后处理异常，不存在的后处理类型：" + param.getProcessType()));
            }
        }
        return dataSet;
    }


    private static void testDataSet(DataSet resultDataSet) {

        DataSet dataSet = resultDataSet.addBalanceField("1", "Ranking");

        DataSet copy = dataSet.copy();

        DataSet filter = dataSet.filter("FCOLUMN1 = '传媒科技' ");
        Iterator<Row> iterator = filter.iterator();
        int ranking = 0;
        if (iterator.hasNext()) {
            Row next = iterator.next();
            ranking = next.getInteger("Ranking");
        }
        copy.print(true);
        DataSet filter1 = copy.filter("Ranking >= " + (ranking - 1) + " and Ranking <= "+ (ranking + 8));
        filter1.print(true);
    }
}
