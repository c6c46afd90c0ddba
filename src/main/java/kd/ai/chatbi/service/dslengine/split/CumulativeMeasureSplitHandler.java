/*
 * Splits one query into two when it mixes indicators whose aggregation method is maxdate with
 * indicators that use any other method. Plain fields and functions are both classified by the
 * agent's indicators, which are loaded using the SplitContext agent id. Each matched field or
 * function is moved out of a working copy, and whatever matches no indicator, such as dimensions,
 * is copied into both resulting queries. An empty list means the query is not split.
 */
package kd.ai.chatbi.service.dslengine.split;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.ai.chatbi.common.entity.DataModelIndicatorVO;
import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.utils.MetricExtractorUtil;
import kd.ai.chatbi.service.agent.impl.AgentDataModelService;

/**
 * 累计指标查询拆分处理器--通过数据模型指标的聚合类型来区分:聚合类型为maxdate的指标视为累计指标,其他聚合类型则视为普通指标
 * 拆分处理器接口,用于处理一拆多 --- 累计指标和非累计指标合并查询的场景
 */

public class CumulativeMeasureSplitHandler implements ISplitHandler {

    @Override
    public List<BusinessQueryPlan> execute(BusinessQueryPlan businessQueryPlan, SplitContext splitContext) {
        BusinessQueryModel businessQueryModel = businessQueryPlan.getBusinessQueryModel();
        Set<String> normalMeasureMetrics = new LinkedHashSet<>(4);//保存普通指标
        Set<String> cumulativeMeasureMetrics = new LinkedHashSet<>(4);//保存累计指标

        // Long.parseLong throws NumberFormatException when the agent id is null or not numeric,
        // and nothing in this method catches it.
        List<DataModelIndicatorVO> indicators = AgentDataModelService.getIndicatorsByAgent(Long.parseLong(splitContext.getAgentId()));

        //从Fields字段中筛选普通指标和累计指标
        List<String> fields = new ArrayList<>(businessQueryModel.getFields());
        // The loop walks a copy, so removals leave the model's own field list untouched.
        // Afterwards, fields holds only names that matched no indicator.
        Iterator<String> iterator = fields.iterator();
        while (iterator.hasNext()) {
            String next = iterator.next();
            // The loop stops at the first indicator with an equal name, so when two indicators
            // share a name, the earlier one in the list decides the group.
            for (DataModelIndicatorVO indicator : indicators) {
                //如果fields中的字段是指标,则判断该指标的聚合类型,如果是maxdate则使用累计指标,否则使用普通聚合指标,同时将fields中的当前指标删除
                if (indicator.getIndicatorName().equals(next)) {
                    String aggregationMethod = indicator.getAggregationMethod();
                    // The comparison ignores case: maxdate, MAXDATE and MaxDate all count as
                    // cumulative.
                    if ("maxdate".equalsIgnoreCase(aggregationMethod)) {
                        cumulativeMeasureMetrics.add(indicator.getIndicatorName());
                    } else
                        normalMeasureMetrics.add(indicator.getIndicatorName());
                    iterator.remove();
                    break;
                }
            }

        }


        //保存普通指标和累计指标使用的Function,如:KC_XX(ms_x)
        Set<String> normalMeasureFunction = new LinkedHashSet<>(4);
        Set<String> cumulativeMeasureFunction = new LinkedHashSet<>(4);
        //从Functions字段中筛选普通指标和累计指标
        List<String> functions = new ArrayList<>(businessQueryModel.getFunctions());
        Iterator<String> iterators = functions.iterator();
        while (iterators.hasNext()) {
            String next = iterators.next();

            //提取Function中使用的指标,如:KC_XX(ms_x) 中的 ms_x
            List<String> extract = MetricExtractorUtil.extract(next);
            for (DataModelIndicatorVO indicator : indicators) {
                //如果function中使用了该指标,则判断该指标的聚合类型,如果是maxdate则归入累计指标的function,否则归入普通指标的function,同时将functions中的当前function删除
                if (extract.contains(indicator.getIndicatorName())) {
                    String aggregationMethod = indicator.getAggregationMethod();
                    if ("maxdate".equalsIgnoreCase(aggregationMethod)) {
                        cumulativeMeasureFunction.add(next);
                    } else
                        normalMeasureFunction.add(next);
                    iterators.remove();
                    break;
                }
            }
        }


        List<BusinessQueryPlan> plans = new ArrayList<>(2);
        //只有当普通指标和累计指标都有值的时候才需要拆分查询
        if (normalMeasureMetrics.isEmpty() && normalMeasureFunction.isEmpty()) return plans;
        if (cumulativeMeasureMetrics.isEmpty() && cumulativeMeasureFunction.isEmpty()) return plans;
        //构建普通指标查询对象
        BusinessQueryModel clone = businessQueryModel.clone();
        //fields= 剩余的dims字段+普通指标字段
        List<String> newFields = new ArrayList<>(2);
        // Unmatched fields come first, followed by the normal metrics in first-seen order. The
        // LinkedHashSet keeps only one copy of a metric named twice.
        newFields.addAll(fields);
        newFields.addAll(normalMeasureMetrics);
        clone.setFields(newFields);

        //functions = 剩余的functions + 普通指标的functions
        List<String> newFunctions = new ArrayList<>(2);
        newFunctions.addAll(functions);
        newFunctions.addAll(normalMeasureFunction);
        clone.setFunctions(newFunctions);

        BusinessQueryPlan plan = new BusinessQueryPlan(clone);
        String description = "累计指标拆分，普通指标：" + String.join(",", normalMeasureMetrics) +
                " , " + String.join(",", normalMeasureFunction);
        plan.setDescription(description);
        // The plan and its model carry the same description text.
        clone.setDescription(plan.getDescription());
        plans.add(plan);

        //构建累计指标查询对象
        BusinessQueryModel clone1 = businessQueryModel.clone();

        //fields= 剩余的dims字段+累计指标字段
        List<String> newField1 = new ArrayList<>(2);
        // The cumulative query reuses the same unmatched fields and functions, so dimensions and
        // non-indicator functions appear in both queries.
        newField1.addAll(fields);
        newField1.addAll(cumulativeMeasureMetrics);
        clone1.setFields(newField1);

        //functions = 剩余的functions + 累计指标的functions
        List<String> newFunctions1 = new ArrayList<>(2);
        newFunctions1.addAll(functions);
        newFunctions1.addAll(cumulativeMeasureFunction);
        clone1.setFunctions(newFunctions1);

        BusinessQueryPlan plan1 = new BusinessQueryPlan(clone1);
        String description1 = "累计指标拆分，累计指标：" + String.join(",", cumulativeMeasureMetrics) +
                " , " + String.join(",", cumulativeMeasureFunction);

        plan1.setDescription(description1);
        clone1.setDescription(plan1.getDescription());
        plans.add(plan1);

        return plans;
    }


    /**
     * 从functions表达式中提取指标
     */
    public List<String> getMetricsFromFunctions(List<String> functions) {
        List<String> metrics = new ArrayList<>(2);
        if (functions == null || functions.isEmpty()) return metrics;
        for (String function : functions) {
            try {
                metrics.addAll(MetricExtractorUtil.extract(function));
            } catch (Exception e) {
            }
        }
        return metrics;
    }

    /**
     * 汇总dims和functions中使用到的字段
     */
    public List<String> getAllFields(BusinessQueryModel input) {
        // The result can contain the same name twice when a field also appears inside a function.
        List<String> fields = new ArrayList<>(2);
        fields.addAll(input.getFields());
        fields.addAll(getMetricsFromFunctions(input.getFunctions()));
        return fields;
    }

}
