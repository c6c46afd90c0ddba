/*
 * Splits a query plan whose KC_TopN or KC_BottomN functions point at a virtual metric into one
 * plan per real metric mapped to it. execute copies the function list and drops each such function
 * whose single extracted metric has a non-empty entry in the valid virtual-metric map. It strips
 * that metric and its real metrics from the model's fields, then rewrites the function once per
 * real metric. Each rewritten function gets its own cloned model and a plan described as TopN or
 * BottomN by its prefix. An empty result means no split, and failures are rethrown as a
 * KDException with the TopN/BottomN split error code.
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

public class VmTopBottomFunctionSplitHandler implements ISplitHandler{
    private static final String TOPN_FUNCTION_NAME = "KC_TopN";
    private static final String BOTTOMN_FUNCTION_NAME = "KC_BottomN";
    private static final Log log = LogFactory.getLog(VmTopBottomFunctionSplitHandler.class);

    @Override
    public List<BusinessQueryPlan> execute(BusinessQueryPlan businessQueryPlan, SplitContext splitContext) {
        List<BusinessQueryPlan> result = new ArrayList<>(4);
        try {
            BusinessQueryModel businessQueryModel = businessQueryPlan.getBusinessQueryModel();
            List<String> functions = businessQueryModel.getFunctions();
            Map<String, List<String>> validVmetricMap = businessQueryModel.getValidVmetricMap();

            // With no mapping or no function nothing can be split, so an immutable empty list is
            // returned.
            if (validVmetricMap.isEmpty() || functions.isEmpty()) {
                return Collections.emptyList();
            }

            // The copy keeps the model's own function list unchanged; it loses the split originals
            // and then seeds every clone's function list.
            List<String> functionList = new ArrayList<>(8);
            functionList.addAll(functions);
            String metric = "N";
            Iterator<String> iterator = functionList.iterator();
            // 1. 提取TopN或BottomN的Metric，存在，则移除原函数并进行虚拟指标拆分
            // 2.取出metric的真实指标列表，替换函数中的指标名为真实指标名，生成新的TopN或BottomN函数
            List<String> newFunctions = new ArrayList<>(8);
            while (iterator.hasNext()) {
                String function = iterator.next();
                // 只处理TopN和BottomN函数，其他函数不用处理。
                if (function.startsWith(TOPN_FUNCTION_NAME) || function.startsWith(BOTTOMN_FUNCTION_NAME)) {
                    List<String> extract = MetricExtractorUtil.extract(function);
                    // Only a function with exactly one extracted metric that maps to a non-empty
                    // real-metric list is split; all others stay in functionList as they are.
                    if (extract.size() == 1 && validVmetricMap.get(extract.get(0)) != null && !validVmetricMap.get(extract.get(0)).isEmpty()) {
                        // 移除原始的虚拟指标函数(topn或bottomn)
                        iterator.remove();
                        metric = extract.get(0);  // 原指标
                        // 原始字段中的虚拟指标字段剔除
                        businessQueryModel.getFields().remove(metric);
                        List<String> relMetrics = validVmetricMap.get(metric); // 从指标映射表中获取相应指标的真实指标
                        if (relMetrics != null && !relMetrics.isEmpty()) {
                            // 循环，生成多个topn或bottomn
                            for (String f : relMetrics) {
                                // For a map entry vm to [a, b], String.replace rewrites every
                                // occurrence of vm, yielding one function naming a and one naming
                                // b.
                                String newFunction = function.replace(metric, f);
                                // Each real metric is removed from the field list as well as the
                                // virtual one, and all of this happens before any clone is made.
                                businessQueryModel.getFields().remove(f);
                                newFunctions.add(newFunction);
                            }
                        }
                    }
                }
            }

            if (!newFunctions.isEmpty()) {
                // 生成多个 计划
                for (String f : newFunctions) {
                    // One clone per rewritten function: two rewritten functions plus two untouched
                    // ones give two plans of three functions each.
                    BusinessQueryModel clone = businessQueryModel.clone();
                    clone.setFunctions(new ArrayList<>(4));
                    clone.getFunctions().addAll(functionList);
                    clone.getFunctions().add(f);
                    BusinessQueryPlan plan = new BusinessQueryPlan(clone);
                    // 根据函数字符串获取Topn或者BottomN
                    String description = (f.startsWith(TOPN_FUNCTION_NAME) ? TOPN_FUNCTION_NAME : BOTTOMN_FUNCTION_NAME) + "函数虚拟指标拆分，Vmetric ：" + metric + " , RelMetric : " + f;
                    plan.setDescription(description);
                    clone.setDescription(plan.getDescription());
                    result.add(plan);
                }
            }


            return result;
        } catch (Exception e) {
            log.error("【chatbi-dslEngine】虚拟指标Ranking函数拆分处理异常：" + e.getMessage(), e);
            throw new KDException(new ErrorCode(ErrorCodeEnum.DSLPREPROCESS_VMTOPNANDBOTTOMNFUNCTIONSPLIT_ERROR.getErrorCode(), "DSL预处理，虚拟指标TopN和BottomN函数拆分处理异常：" + e.getMessage()));
        }
    }
}
