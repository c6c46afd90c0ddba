/*
 * Adjusts a parsed BusinessQueryModel so that its queried fields can be served from compatible
 * physical tables of the agent's data model. vmetricProcess replaces each virtual metric in the
 * field list and filter condition with first-level candidates, or second-level ones if none match.
 * It keeps only candidates that share a physical table with the other queried and filtered fields.
 * rewrite drops one-to-many fields that no mapped table of theirs links to all query dimensions
 * and filter fields. Table compatibility comes from getPhysicalTableName, which resolves names
 * through the field-name map and the first logical table.
 */
package kd.ai.chatbi.service.dslengine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.chatdsl.model.VMetric;
import kd.ai.chatbi.dslengine.dslrule.IPostRewriteRule;
import kd.ai.chatbi.dslengine.utils.MetricExtractorUtil;
import kd.ai.chatbi.service.agent.AgentService;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.ColumnMapping;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.collections4.CollectionUtils;

public class PostRewriteRuleService implements IPostRewriteRule {

    private static final Log log = LogFactory.getLog(PostRewriteRuleService.class);

    /**
     * Id of the agent whose data model is loaded; getDataModel parses it as a long, so it must be
     * numeric.
     */
    private String agentId;

    public PostRewriteRuleService(String agentId) {
        this.agentId = agentId;
    }

    public BusinessQueryModel vmetricProcess(BusinessQueryModel input) {
        if (input.getvMetrics() == null || input.getvMetrics().size() == 0) {
            return input;
        }
        // Collects candidates from all virtual metrics. They are appended to the field list only
        // after the loop, so the table checks of later metrics do not see them.
        List<String> replacedAllFields = new ArrayList<>(2); // 记录找到的的补全字段
        List<String> functions = input.getFunctions();
        for (VMetric vMetric : input.getvMetrics()) {
            boolean matchedFirstLevel = false; // 是否找到虚拟指标可匹配的字段，一级匹配
            boolean matchedSecondLevel = false; // 是否找到虚拟指标可匹配的字段，二级匹配
            String vMetricName = vMetric.getName();
            List<String> replacedFields = new ArrayList<>(2); // 记录找到的的补全字段
            List<String> ignoreFields = new ArrayList<>(2); // 记录找到的被丢弃字段
            List<String> filterVmFields = new ArrayList<>(2); // 记录过滤后的字段，这些字段中不要含有vm字段
            List<String> vmCollect = input.getvMetrics().stream().map(VMetric::getName).collect(Collectors.toList());

            if (CollectionUtils.isNotEmpty(input.getFields())) {
                // Targets for the first-level check are the current fields minus every
                // virtual-metric name, so metrics are never compared with each other.
                filterVmFields.addAll(input.getFields().stream().filter(field -> !vmCollect.contains(field)).collect(Collectors.toList()));
            }

            // When a function already uses this metric, its candidates still rewrite the filter
            // and fill validVmetricMap, but they are not added to the selected fields.
            boolean skipVMetricByFunction = isSkipVMetricByFunction(vMetricName, functions);
            // 一级匹配
            for (String fieldName : vMetric.getFirstLevel()) {

                // A candidate is kept only if isSampleTable accepts it against both the
                // non-virtual fields and the filter fields.
                boolean isSampleTable1 = isSampleTable(input, fieldName, filterVmFields);
                boolean isSampleTable2 = isSampleTable(input, fieldName, input.getFilterConditionFields());
                if (isSampleTable1 && isSampleTable2) {
                    matchedFirstLevel = true;
                        if (!skipVMetricByFunction) {
                            replacedAllFields.add(fieldName);
                        }
                        replacedFields.add(fieldName);
                } else {
                    ignoreFields.add(fieldName);
                }
            }
            // 若无一级匹配时则二级匹配
            if (!matchedFirstLevel && vMetric.getSecondLevel() != null) {
                // 二级匹配
                for (String fieldName : vMetric.getSecondLevel()) {
                    // Unlike the first level, this check runs against the full field list, which
                    // at this point still holds the virtual-metric names.
                    boolean isSampleTable1 = isSampleTable(input, fieldName, input.getFields());
                    boolean isSampleTable2 = isSampleTable(input, fieldName, input.getFilterConditionFields());
                    if (isSampleTable1 && isSampleTable2) {
                            if (!skipVMetricByFunction) {
                                replacedAllFields.add(fieldName);
                            }
                            replacedFields.add(fieldName);
                    } else {
                        ignoreFields.add(fieldName);
                    }
                }
            }

            log.info(String.format("VMetrics虚拟指标：%s，补全字段：%s，丢弃字段：%s", vMetricName, replacedFields, ignoreFields));
            // The virtual metric is removed from the fields whether or not any candidate was
            // found.
            input.getFields().remove(vMetricName); //目前全部移除
            if (!replacedFields.isEmpty()) {
                //记录有效的VMetric字段
                if (input.getValidVmetricMap() == null) {
                    input.setValidVmetricMap(new HashMap<>(4));
                }
                input.getValidVmetricMap().put(vMetricName, replacedFields);

                // 将过滤条件中的虚拟指标替换为补全字段
                String[] replacedConditions = splitCondition(input.getFilterCondition());
                // Conditions are split on the literal ' AND ' only, so a piece such as 'a OR
                // metric > 1' does not start with the metric name and is left unchanged.
                for (int i = 0; i < replacedConditions.length; i++) {
                    String condtion = replacedConditions[i].trim();
                    if (condtion.startsWith(vMetricName)) {
                        // With condition 'sales > 100' and candidates [a, b], value is ' > 100'
                        // and the loop builds '(a  > 100 OR b  > 100)'; a single candidate gives
                        // 'a  > 100' without parentheses.
                        String value = condtion.replaceFirst(vMetricName, "");
                        StringBuilder newCondtion = new StringBuilder();
                        int count = 0;
                        for (String replaceField : replacedFields) {
                            if (++count > 1) {
                                newCondtion.append(" OR ");
                            }
                            newCondtion.append(String.format("%s %s", replaceField, value));
                        }
                        if (count <= 1) {
                            replacedConditions[i] = newCondtion.toString();
                        } else {
                            replacedConditions[i] = String.format("(%s)", newCondtion.toString());
                        }

                    }
                }
                // Untouched pieces keep their original spacing, since only the local copy used for
                // matching was trimmed.
                input.setFilterCondition(String.join(" AND ", replacedConditions));
            }
        }
        // 最后才添加补全字段

        if (!replacedAllFields.isEmpty()) {
            input.getFields().addAll(replacedAllFields);
        }
        return input;
    }

    private boolean isSkipVMetricByFunction(String vMetricName, List<String> functions) {
        if (functions != null && !functions.isEmpty()) {
            for (String function : functions) {
                List<String> extract = MetricExtractorUtil.extract(function);
                // extract有可能是基础度量，也有可能是度量
                if (!extract.isEmpty() && extract.contains(vMetricName)) {
                    return true;
                }
            }
        }
        return false;
    }

    private String[] splitCondition(String condition) {
        String[] result = condition.split(" AND ");
        return result;
    }

    private boolean isSampleTable(BusinessQueryModel input, String vmField,  List<String> targetFields){
        boolean matchedField = true;
        for (String targetField : targetFields) {
            // Every target must avoid -1. A target that is not a physical field (0) passes, and an
            // empty target list always passes, even for an unmapped source.
            if (isSamplePhysicalTableName(agentId,input, vmField, targetField) == -1) {
                matchedField = false; // 不在同一个物理表
                break;
            }
        }
        return matchedField;
    }

    public BusinessQueryModel rewrite(BusinessQueryModel input) {
        return removeInvalidNAFields(agentId, input);
    }


    public static DataModel getDataModel(String agentId) {
        AgentService agentService = (AgentService) ServiceFactory.getService("AgentService");

        // AgentService is looked up by name on every call, and getPhysicalTableName calls this
        // each time, so one isSamplePhysicalTableName comparison requests the model twice.
        DataModel dataModel = agentService.getDataModel(Long.parseLong(agentId), "");
        return dataModel;
    }

    public static List<String> getPhysicalTableName(String agentId, BusinessQueryModel businessQueryModel, String fieldName) {
        DataModel dataModel = getDataModel(agentId);
        if (dataModel != null && businessQueryModel.getFieldEnMap() != null) {
            String enFieldName = businessQueryModel.getFieldEnMap().get(fieldName);
            // Only the first logical table is searched, using the English name from the field map.
            LogicalColumn column = dataModel.getLogicalTables().get(0).getColumn(enFieldName);
            if (column != null) {
                return column.getMappings().stream().map(ColumnMapping::getPhysicalTable).collect(Collectors.toList());
            }
            // null tells callers the field has no column, which they read as not a physical field.
            return null;
        }
        return null;
    }

    //是否为同物理表，有 返回1 无返回-1 目标字段非物理字段返回0
    public static int isSamplePhysicalTableName(String agentId, BusinessQueryModel businessQueryModel, String sourceFieldName, String targetFieldName) {
        //source为虚拟指标，需要得到的物理字段
        List<String> physicalTableName1 = getPhysicalTableName(agentId, businessQueryModel, sourceFieldName);

        //target为待比较的指标
        List<String> physicalTableName2 = getPhysicalTableName(agentId, businessQueryModel, targetFieldName);
        //源字段不是物理字段
        if (physicalTableName1 == null) {
            // An unmapped source fails every comparison, so isSampleTable rejects it for any
            // non-empty target list.
            return -1;
        }

        if (physicalTableName2 == null) {
            // An unmapped target is neutral: 0 does not make isSampleTable fail.
            return 0;
        }
        // One shared table is enough: a source on [T1, T2] and a target on [T2] gives 1.
        boolean isSameTable = physicalTableName1.stream().anyMatch(s -> physicalTableName2.contains(s));
        return isSameTable ? 1 : -1;
    }

    // 多物理表时，移除与查询维度或过滤字段不在同一物理表的1拖N实体指标
    public BusinessQueryModel removeInvalidNAFields(String agentId, BusinessQueryModel businessQueryModel) {
        List<String> naFields = businessQueryModel.getNaFields();
        if (naFields == null || naFields.isEmpty()) {
            return businessQueryModel;
        }
        DataModel dataModel = getDataModel(agentId);
        // With at most one physical table every field shares it, so nothing needs removing.
        if (dataModel.getPhysicalTables().size() <= 1 || dataModel.getLogicalTables().isEmpty()) {
            return businessQueryModel;
        }
        // subtract removes one occurrence per naFields entry, leaving the ordinary fields whose
        // tables must match.
        List<String> orgFields = new ArrayList<>(CollectionUtils.subtract(businessQueryModel.getFields(), naFields));// 所有非 naFields 的 fields 字段
        List<String> filterFields = businessQueryModel.getFilterConditionFields();//获取过滤条件字段
        //移除过滤字段里的日期字段
        List<String> dateFieldsToRemove = Arrays.asList("日期[日]", "日期[月]", "日期[季]", "日期[半年]", "日期[年]");
        // The date-granularity names are removed from the returned list in place, so date filters
        // never constrain the table choice.
        filterFields.removeAll(dateFieldsToRemove);

        List<String> replacedFields = new ArrayList<>(2); // 记录找到的的补全字段
        List<String> ignoredFields = new ArrayList<>(2); // 记录找到的被丢弃字段
        //从此处开始看是哪些字段 不符合要求
        for (String naField : naFields) {
            String enFieldName = businessQueryModel.getFieldEnMap().get(naField);
            LogicalColumn column = dataModel.getLogicalTables().get(0).getColumn(enFieldName);
            // A field without a column is skipped: it stays in the fields and appears in neither
            // log list.
            if (column == null) {
                continue;
            }
            // The AtomicBoolean holders let the lambda record results. Once a flag is true, later
            // mappings skip that check, so each flag means some mapped table passed.
            AtomicBoolean foundSameTable1 = new AtomicBoolean(false); // 是否存在相同的物理表(Select维度)
            AtomicBoolean foundSameTable2 = new AtomicBoolean(false); // 是否存在相同的物理表(Filter条件)
            column.getMappings().forEach(mapping -> {
                String physicalTableName = mapping.getPhysicalTable();
                //第一个判断,判断是否为 select Fields的物理表
                if (!foundSameTable1.get()) {
                    boolean allQueryFieldSameTable = true;
                    for (String orgField : orgFields) {
                        String enOrgFieldName = businessQueryModel.getFieldEnMap().get(orgField);
                        LogicalColumn orgColumn = dataModel.getLogicalTables().get(0).getColumn(enOrgFieldName);
                        // An unresolved query field fails this table, while measures and other
                        // non-dimension columns do not constrain it.
                        if (orgColumn == null) {
                            allQueryFieldSameTable = false;
                            break;
                        } else if (orgColumn.getKind() == ColumnKind.DIMENSION) {// 若是一个维度，则判断该维度的物理表有同一个
                            if (orgColumn.getMappings().stream()
                                    .noneMatch(s -> s.getPhysicalTable().equalsIgnoreCase(physicalTableName))) {
                                allQueryFieldSameTable = false;
                                break;
                            }
                        }
                    }
                    if (allQueryFieldSameTable) {
                        log.info("1拖N实体指标【" + naField + "】Select维度判断，找到符合条件的表，physicalTableName ：" + physicalTableName);
                    }
                    foundSameTable1.set(allQueryFieldSameTable);
                }

                //第二个判断,判断是否为Filter条件的物理表
                if (!foundSameTable2.get()) {
                    boolean allFilterFieldSameTable = true;
                    // Unlike the select check, every filter field must map to the table, not just
                    // dimensions; with no filter fields this check passes.
                    for (String filterField : filterFields) { // 判断所有filter字段是否与 naField 属于同一张表
                        String enFilterFieldName = businessQueryModel.getFieldEnMap().get(filterField);
                        LogicalColumn orgColumn = dataModel.getLogicalTables().get(0).getColumn(enFilterFieldName);
                        if (orgColumn == null) {
                            allFilterFieldSameTable = false;
                            break;
                        }

                        // 判断是否所有的字段都是在这张表上
                        if (orgColumn.getMappings().stream()
                                .noneMatch(s -> s.getPhysicalTable().equalsIgnoreCase(physicalTableName))) {
                            allFilterFieldSameTable = false;
                            break;
                        }
                    }
                    if (allFilterFieldSameTable) {
                        log.info("1拖N实体指标【" + naField + "】Filter条件判断，找到符合条件的表，physicalTableName ：" + physicalTableName);
                    }
                    foundSameTable2.set(allFilterFieldSameTable);
                }
            });
            // The two checks may be met by different tables: mappings [T1, T2], a dimension on T2
            // and a filter field on T1 keep the field. A column with no mappings fails both checks
            // and is removed.
            if (foundSameTable1.get() && foundSameTable2.get()) {
                replacedFields.add(naField);
            } else {
                businessQueryModel.getFields().remove(naField);
                ignoredFields.add(naField);
            }
        }
        log.info(String.format("(1拖N实体指标：补全字段：%s，丢弃字段：%s", replacedFields, ignoredFields));
        return businessQueryModel;
    }
}
