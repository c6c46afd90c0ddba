/*
 * Builds a sqlengine DataModel for one agent from the agent's data-model description, which comes
 * from DataModelUtil.getDataModelForCache. Several raw entries are copied straight into the result
 * map. From the description it makes one PhysicalTable per data source, ordered by that source's
 * "seq". It also makes a single logical table named "t_logicalTable", with dimension columns first
 * and then indicator columns. For each logical column it also records a Field in logicalFieldMap,
 * keyed by the column name, so callers get both the model and the display metadata for every
 * column from one call.
 */
package kd.ai.chatbi.service.agent.util;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.enums.IndicatorCalculationSuffix;
import kd.ai.chatbi.sqlengine.datamodel.AggregateType;
import kd.ai.chatbi.sqlengine.datamodel.Calculate;
import kd.ai.chatbi.sqlengine.datamodel.ColumnKind;
import kd.ai.chatbi.sqlengine.datamodel.ColumnMapping;
import kd.ai.chatbi.sqlengine.datamodel.DataModel;
import kd.ai.chatbi.sqlengine.datamodel.Features;
import kd.ai.chatbi.sqlengine.datamodel.Granularity;
import kd.ai.chatbi.sqlengine.datamodel.LogicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.LogicalTable;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalColumn;
import kd.ai.chatbi.sqlengine.datamodel.PhysicalTable;
import kd.bos.util.CollectionUtils;

public class AgentDataModelUtil {

    /**
     * The DataModel is put into the result before it is filled in. Because the map holds the same
     * reference, every later setter call is visible to callers. The result also carries
     * logicalFieldMap, which is added last.
     */
    public static Map<String, Object> buildDataModel(Long agentId) {
        Map<String, Object> dataModelInfo = DataModelUtil.getDataModelForCache(String.valueOf(agentId));
        String aggregationDateType = dataModelInfo.get("aggregationDateType").toString();
        Map<String, Object> result = new HashMap<>(8);
        result.put("dataModelId", dataModelInfo.get("datamodelId").toString());
        result.put("t_logicalTable", "t_logicalTable");
        result.put("aggregationDateType", aggregationDateType);
        result.put("dataSources", dataModelInfo.get("dataSources"));
        result.put("dataSourceTypes", dataModelInfo.get("dataSourceTypes"));
        result.put("dataModelName", dataModelInfo.get("datamodelName").toString());
        result.put("allSourcefields", dataModelInfo.get("allSourcefields"));
        result.put("aggDateFormat", dataModelInfo.get("aggdateformat"));
        DataModel dataModel = new DataModel();
        result.put("dataModel", dataModel);
        dataModel.setMdlVersion("1.0");
        dataModel.setDescription(dataModelInfo.get("datamodelName").toString());

        // The granularity is parsed once from aggregationDateType and shared by the Features of
        // every physical table.
        Granularity granularity = Granularity.fromValue(aggregationDateType);

        //组装数据源
        Map<Long, Map<String, Object>> allSourcefields = (Map<Long, Map<String, Object>>) dataModelInfo.get("allSourcefields");
        Map<Long, Map<String, String>> datasources = (Map<Long, Map<String, String>>) dataModelInfo.get("dataSources");
        // allSourcefields maps a data source id to that source's fields. Each table is named with
        // the id as a string. The sort turns the name back into a Long to look up the source's
        // "seq", so table names must stay numeric ids and every source needs a "seq" entry that
        // parses as an int.
        List<PhysicalTable> physicalTables = allSourcefields.entrySet().stream().map(entry -> {
            PhysicalTable physicalTable = new PhysicalTable();
            physicalTable.setName(String.valueOf(entry.getKey()));
            Features features = new Features();
            features.setGranularity(granularity);
            physicalTable.setFeatures(features);
            physicalTable.setColumns(entry.getValue().values().stream().map(sourceValue -> {
                // Field values may already be Field instances, or maps when the description was
                // parsed from the cached JSON string. Serialising with toJSONString and then
                // parsing back into Field handles both cases.
                Field field = sourceValue instanceof Field ? (Field) sourceValue :
                        JSONObject.parseObject(JSONObject.toJSONString(sourceValue), Field.class);
                PhysicalColumn physicalColumn = new PhysicalColumn();
                physicalColumn.setName(field.getUniqueCode());
                physicalColumn.setType(field.getFieldType());
                // Only the source's aggregation field gets that source's dateformat, and only when
                // the field's type is not DATE.
                if (field.getFieldCode().equals(datasources.get(entry.getKey()).get("aggFieldKey"))
                        && !field.getFieldType().equals("DATE")) {
                    physicalColumn.setDateFormat(datasources.get(entry.getKey()).get("dateformat"));
                }
                return physicalColumn;
            }).collect(Collectors.toList()));
            return physicalTable;
        }).sorted(Comparator.comparing(physicalTable ->
                Integer.parseInt(datasources.get(Long.parseLong(physicalTable.getName())).get("seq")))).collect(Collectors.toList());
        dataModel.setPhysicalTables(physicalTables);

        //组装逻辑表
        LogicalTable logicalTable = new LogicalTable();
        logicalTable.setName("t_logicalTable");
        logicalTable.setDescription(dataModelInfo.get("datamodelName").toString());
        List<LogicalColumn> logicalColumnList = new ArrayList<>(20);
        //获取日期别名
        String datealias = ChatBiConfig.getConfigValue("cbi_agent_date_default_alias", "日期");
        Map<String, Field> logicalFieldMap = new HashMap<>(80);
        // The dimensions map is keyed by display name. The column name is dimensionkey with a
        // "DIM_" prefix, except "fcbi_columndate", which keeps its name. For example, dimensionkey
        // "region" becomes "DIM_region".
        List<LogicalColumn> dimensions = ((Map<String, Map>) dataModelInfo.get("dimensions")).entrySet().stream().map(entry -> {
            LogicalColumn logicalColumn = new LogicalColumn();
            String dimKey = entry.getValue().get("dimensionkey").toString();
            if (!"fcbi_columndate".equals(dimKey)) {
                dimKey = "DIM_" + entry.getValue().get("dimensionkey").toString();
            }
            logicalColumn.setName(dimKey);
            logicalColumn.setKind(ColumnKind.DIMENSION);
            logicalColumn.setAlias(entry.getKey());
            // A DATE-type dimension is flagged as the default date, and its alias is replaced by
            // the configured date alias. Its Field below still uses the original map key as the
            // show name.
            boolean isDefaultDate = entry.getValue().get("dimensiontype").equals("DATE");
            logicalColumn.setIsDefaultDate(isDefaultDate);
            if (isDefaultDate) {
                logicalColumn.setAlias(datealias);
            }

            // dimdatasources maps a data source id to the physical column name in that source, and
            // each pair becomes one ColumnMapping.
            Map<Long, String> dimdatasources = (Map<Long, String>) entry.getValue().get("dimdatasources");
            List<ColumnMapping> mappings = dimdatasources.entrySet().stream().map(stringEntry -> {
                ColumnMapping columnMapping = new ColumnMapping();
                columnMapping.setPhysicalColumnName(stringEntry.getValue());
                columnMapping.setPhysicalTable(String.valueOf(stringEntry.getKey()));
                return columnMapping;
            }).collect(Collectors.toList());
            logicalColumn.setMappings(mappings);

            //设置类型
            if (CollectionUtils.isNotEmpty(mappings)) {
                // The type comes from the first mapping's physical column only. It falls back to
                // STRING when there are no mappings or the column is not found in that source's
                // fields.
                Map<String, Object> fieldMap = allSourcefields.get(Long.parseLong(mappings.get(0).getPhysicalTable()));
                Object fieldVo = fieldMap.get(mappings.get(0).getPhysicalColumnName());
                if (fieldVo != null) {
                    Field sourcefield = fieldVo instanceof Field ? (Field) fieldVo :
                            JSONObject.parseObject(JSONObject.toJSONString(fieldVo), Field.class);
                    logicalColumn.setType(sourcefield.getFieldType());
                } else {
                    //字段取不到时给一个默认值
                    logicalColumn.setType("STRING");
                }
            } else {
                logicalColumn.setType("STRING");
            }
            Field field = new Field();
            field.setMetric(false);
            field.setShowName(entry.getKey());
            field.setFieldType(logicalColumn.getType());
            field.setFieldCode(dimKey);
            field.setFieldName(entry.getKey());
            // Entries are keyed by column name, so a later dimension or indicator with the same
            // key overwrites the earlier Field.
            logicalFieldMap.put(dimKey, field);
            return logicalColumn;
        }).collect(Collectors.toList());
        logicalColumnList.addAll(dimensions);

        List<LogicalColumn> indicators = new ArrayList<>();
        ((Map<String, Map>) dataModelInfo.get("indicators")).forEach((key, value) -> {
            LogicalColumn logicalColumn = new LogicalColumn();
            String indicatorkey = value.get("indicatorkey").toString();
            logicalColumn.setName(indicatorkey);

            //默认设置是数值
            logicalColumn.setType("DECIMAL");
            logicalColumn.setAggregationType(AggregateType.SUM);
            if ("TEXT".equals(value.get("indicatortype"))) {
                logicalColumn.setType("STRING");
            }

            String aggregationmethod = String.valueOf(value.get("aggregationmethod"));
            if ("maxdate".equals(aggregationmethod)) {
                logicalColumn.setAggregationType(AggregateType.LASTDATE);
            } else if ("nosup".equals(aggregationmethod)) {
                logicalColumn.setAggregationType(AggregateType.NO);
            }

            logicalColumn.setKind(ColumnKind.MEASURE);
            logicalColumn.setAlias(key);
            //是否是计算指标
            String measureType = String.valueOf(value.get("measuretype"));
            // A calculated indicator without calculateexpression is skipped entirely: no column
            // and no Field are added for it.
            if ("calculate".equals(measureType)) {
                if (value.get("calculateexpression") != null) {
                    String calculateexpression = value.get("calculateexpression").toString();
                    Field field = new Field();
                    field.setMetric(true);
                    field.setShowName(key);
                    field.setFieldType("DECIMAL");
                    field.setFieldCode(indicatorkey);
                    field.setFieldName(key);
                    field.setFormat(value.get("format") != null ? value.get("format").toString() : "");
                    logicalFieldMap.put(indicatorkey, field);
                    //计算类型的指标
                    Calculate calculate = new Calculate();
                    calculate.setExpression(calculateexpression);
                    logicalColumn.setCalculate(calculate);
                    indicators.add(logicalColumn);
                }
            } else {
                //指标的关联
                List<ColumnMapping> columnMappings = ((List<?>) value.get("metricRelates")).stream().map(metricRelate -> {
                    ColumnMapping columnMapping = new ColumnMapping();
                    String indicatorcode = metricRelate instanceof Map ? ((Map) metricRelate).get("indicatorkey").toString() :
                            ((JSONObject) metricRelate).getString("indicatorcode");

                    String datasourceid = metricRelate instanceof Map ? ((Map) metricRelate).get("datasourceid").toString() :
                            ((JSONObject) metricRelate).getString("datasourceid");

                    int order = metricRelate instanceof Map ? (int) ((Map) metricRelate).getOrDefault("order", 0) :
                            (int) ((JSONObject) metricRelate).getOrDefault("order", 0);

                    columnMapping.setPhysicalColumnName(indicatorcode);
                    columnMapping.setPhysicalTable(datasourceid);
                    columnMapping.setOrder(order);
                    return columnMapping;
                }).collect(Collectors.toList());
                logicalColumn.setMappings(columnMappings);

                Field field = new Field();
                field.setMetric(true);
                field.setShowName(key);
                field.setFieldType(logicalColumn.getType());
                field.setFieldCode(indicatorkey);
                field.setFieldName(key);
                field.setFormat(value.get("format") != null ? value.get("format").toString() : "");
                logicalFieldMap.put(indicatorkey, field);
                indicators.add(logicalColumn);
                Object type = value.get("indicatortype");
                // For a NUM indicator, one derived MEASURE column is added per
                // IndicatorCalculationSuffix constant. Each is computed by a Calculate whose
                // function is the constant's lowercased name and whose only argument is the base
                // indicator key. For example, base "sales" with YOY gives column "sales_yoy",
                // function "yoy" and arguments ["sales"]. The show name appends the constant's
                // desc rather than the underscore suffix.
                if (type != null && type.toString().equalsIgnoreCase("NUM")){
                    //组装计算字段
                    Arrays.stream(IndicatorCalculationSuffix.values()).forEach(indicatorCalculationSuffix -> {
                        LogicalColumn suffixColumn = new LogicalColumn();
                        String suffix = "_" + indicatorCalculationSuffix.name().toLowerCase();
                        suffixColumn.setName(indicatorkey + suffix);
                        suffixColumn.setType("DECIMAL");
                        suffixColumn.setKind(ColumnKind.MEASURE);
                        suffixColumn.setAlias(key + suffix);

                        Calculate suffixCalculate = new Calculate();
                        suffixCalculate.setArguments(Lists.newArrayList(indicatorkey));
                        suffixCalculate.setFunction(indicatorCalculationSuffix.name().toLowerCase());
                        suffixColumn.setCalculate(suffixCalculate);
                        indicators.add(suffixColumn);

                        Field suffixField = new Field();
                        suffixField.setMetric(true);
                        suffixField.setShowName(key + indicatorCalculationSuffix.getDesc());
                        suffixField.setFieldType("DECIMAL");
                        suffixField.setFieldCode(indicatorkey + suffix);
                        // YOY, MOM, QOQ and HOH get a fixed format string, and every other suffix
                        // inherits the base indicator's format.
                        if (indicatorCalculationSuffix == IndicatorCalculationSuffix.YOY
                                || indicatorCalculationSuffix == IndicatorCalculationSuffix.MOM
                                || indicatorCalculationSuffix == IndicatorCalculationSuffix.QOQ
                                || indicatorCalculationSuffix == IndicatorCalculationSuffix.HOH) {
                            suffixField.setFormat("{-2}0.00%");
                        } else {
                            suffixField.setFormat(field.getFormat());
                        }
                        logicalFieldMap.put(indicatorkey + suffix, suffixField);
                    });
                }
            }
        });
        // The final column order is all dimensions, then indicators in map iteration order, each
        // derived column directly after its base indicator.
        logicalColumnList.addAll(indicators);
        logicalTable.setColumns(logicalColumnList);
        dataModel.setLogicalTables(Lists.newArrayList(logicalTable));
        result.put("logicalFieldMap",logicalFieldMap);
        return result;
    }
}
