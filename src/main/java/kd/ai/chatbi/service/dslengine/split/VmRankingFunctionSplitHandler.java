/*
 * Splits a query plan whose KC_Ranking functions point at a virtual metric into one plan per real
 * metric mapped to it. execute copies the model's function list and drops each ranking function
 * whose single extracted metric has a non-empty entry in the valid virtual-metric map. It rewrites
 * each dropped function once per real metric by text replacement. Each rewritten function gets its
 * own cloned model and plan. An empty result means nothing was split, and any failure is logged
 * and rethrown as a KDException with the ranking split error code.
 */
package kd.ai.chatbi.service.dslengine.split;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.common.ErrorCodeEnum;
import kd.ai.chatbi.dslengine.utils.MetricExtractorUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class VmRankingFunctionSplitHandler implements ISplitHandler{
    private static final String FUNCTION_NAME = "KC_Ranking";
    private static final Log log = LogFactory.getLog(VmRankingFunctionSplitHandler.class);

    @Override
    public List<BusinessQueryPlan> execute(BusinessQueryPlan businessQueryPlan, SplitContext splitContext) {
        List<BusinessQueryPlan> result = new ArrayList<>(4);
        try {
            BusinessQueryModel businessQueryModel = businessQueryPlan.getBusinessQueryModel();
            List<String> functions = businessQueryModel.getFunctions();
            Map<String, List<String>> validVmetricMap = businessQueryModel.getValidVmetricMap();

            // With no virtual-metric mapping or no function there is nothing to rewrite, so an
            // immutable empty list is returned.
            if (validVmetricMap.isEmpty() || functions.isEmpty()) {
                return Collections.emptyList();
            }

            // Working on a copy leaves the model's own function list untouched, and the copy,
            // minus the split originals, seeds every clone's function list.
            List<String> functionList = new ArrayList<>(8);
            functionList.addAll(functions);
            String metric = "N";
            Iterator<String> iterator = functionList.iterator();
            // 1. 提取RankingN的Metric，存在，且为虚拟指标，则进行虚拟指标拆分
            // 2.取出rankingN的metric的真实指标列表，替换rankingN中的指标名为真实指标名，生成新的rankingN函数
            // 3.如果真实指标列表为空，则rankingN的metric指标用默认的N指标做为真值。
            List<String> newFunctions = new ArrayList<>(8);
            while (iterator.hasNext()) {
                String function = iterator.next();
                if (function.startsWith(FUNCTION_NAME)) {
                    List<String> extract = MetricExtractorUtil.extract(function);
                    // Functions yielding zero or several extracted metrics stay in the list
                    // unchanged.
                    if (extract.size() == 1) {
                        metric = extract.get(0);
                        List<String> relMetrics = validVmetricMap.get(metric);
                        if (relMetrics == null || relMetrics.isEmpty()) {
                            // 无需处理，用默认的metric(N)字段
                        } else {
                            // 需要处理
                            // 从map中取出真实字段，替换metric成真实字段，生成新的rankingN函数
                            iterator.remove();
                            // The virtual metric leaves the field list before any clone is made
                            // below.
                            businessQueryModel.getFields().remove(metric);
                            // 循环，生成多个rankingN
                            for (String f : relMetrics) {
                                // String.replace swaps every occurrence of the metric name, so a
                                // map entry vm to [a, b] turns one ranking function into two, one
                                // naming a and one naming b.
                                String newFunction = function.replace(metric, f);
                                newFunctions.add(newFunction);
                            }
                        }
                    }
                }
            }

            if (!newFunctions.isEmpty()) {
                // 生成多个 计划
                for (String f : newFunctions) {
                    // One clone per rewritten function: two rewritten functions plus one untouched
                    // function give two plans, each holding the untouched one and a single
                    // rewritten one.
                    BusinessQueryModel clone = businessQueryModel.clone();
                    clone.setFunctions(new ArrayList<>(4));
                    clone.getFunctions().addAll(functionList);
                    clone.getFunctions().add(f);
                    BusinessQueryPlan plan = new BusinessQueryPlan(clone);
                    String description = FUNCTION_NAME + "函数虚拟指标拆分，Vmetric ：" + metric + " , RelMetric : " + f;
                    plan.setDescription(description);
                    clone.setDescription(plan.getDescription());
                    result.add(plan);
                }
            }


            return result;
        } catch (Exception e) {
            log.error("【chatbi-dslEngine】虚拟指标Ranking函数拆分处理异常：" + e.getMessage(), e);
            throw new KDException(new ErrorCode(ErrorCodeEnum.DSLPREPROCESS_VMRANKINGFUNCTIONSPLIT_ERROR.getErrorCode(), "DSL预处理，虚拟指标Ranking函数拆分处理异常：" + e.getMessage()));
        }
    }
}
