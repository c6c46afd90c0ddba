/*
 * Shared building blocks for the chart handlers. Each subclass turns one or two query results into
 * a chart input object with buildSingle, buildCompare, buildOther or buildFullData, then passes it
 * to handlerChartData, which picks the renderer for the chart type and returns the rendered
 * string. buildFullData does the most: it labels and filters columns, drops empty rows, and copies
 * request details from the parameter object. When no chart type was requested, it picks one with
 * getChartType from the kinds of columns.
 */
package kd.ai.chatbi.handler.chart.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.ChartDataTypeEnum;
import kd.ai.chatbi.common.utils.DataProcessUtils;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.vo.GenerateParamVO;
import kd.ai.chatbi.handler.chart.DataToChartHandler;
import kd.ai.chatbi.sdk.chart.handler.CosmicChartHandler;
import kd.ai.chatbi.sdk.chart.handler.CosmicChartHandlerFactory;
import kd.ai.chatbi.sdk.dto.chart.in.BaseData;
import kd.ai.chatbi.sdk.dto.chart.in.CompareData;
import kd.ai.chatbi.sdk.dto.chart.in.FieldData;
import kd.ai.chatbi.sdk.dto.chart.in.FilterData;
import kd.ai.chatbi.sdk.dto.chart.in.SingleData;
import kd.ai.chatbi.sdk.dto.chart.in.TableData;
import kd.ai.chatbi.sdk.util.NumberFormater;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * @desc 数据转图表构建-抽象类，封装一些通用方法.<br>
 */
public abstract class AbstractDataToChartHandler implements DataToChartHandler {

    /**
     * Looks up the renderer by the enum's chart type and returns null when none is registered, so
     * callers can get null as well as a string. The SQL statements are reformatted only when the
     * list is non-empty, before the renderer reads them.
     */
    protected String handlerChartData(BaseData baseData, ChartDataTypeEnum type) {
        CosmicChartHandler<BaseData> handler = CosmicChartHandlerFactory.getHandler(type.getChartType());
        if (null == handler) {
            return null;
        }
        if (CollectionUtils.isNotEmpty(baseData.getSql())) {
            baseData.setSql(SQLUtil.formatSqls(baseData.getSql()));
        }
        return handler.buildChart(baseData);
    }

    // 单值类型的数据构建
    protected BaseData buildSingle(List<Field> fields, List<Map<String, Object>> values, String format) {
        // 获取度量字段
        Field metricField = fields.stream().filter(Field::getMetric).findFirst().orElse(null);
        // Takes the first field flagged as a metric and reads its value from the first row only,
        // so values must hold at least one row and fields at least one metric.
        SingleData singleData = new SingleData();
        singleData.setMetricName(metricField.getDisplayName());
        singleData.setMetricValue(values.get(0).get(metricField.getValueField()));
        singleData.setNumberFormat(format);
        return singleData;
    }

    // 相同指标不同条件下的数据构建
    protected CompareData buildCompare(Field metricFieldA, List<Map<String, Object>> valuesA, Field metricFieldB,
        List<Map<String, Object>> valuesB, String format) {
        // Each side reads only the first row of its own result, by its own value field. One number
        // format from the caller covers both values, and no type is set here.
        CompareData compareData = new CompareData();
        compareData.setBaseMetricName(metricFieldA.getDisplayName());
        compareData.setBaseMetricValue(valuesA.get(0).get(metricFieldA.getValueField()));
        compareData.setCompareMetricName(metricFieldB.getDisplayName());
        compareData.setCompareMetricValue(valuesB.get(0).get(metricFieldB.getValueField()));
        compareData.setNumberFormat(format);
        return compareData;
    }

    // 其他类型的数据构建，针对分组情况下一个指标一个维度
    protected BaseData buildOther(List<Field> fields, List<Map<String, Object>> values, String format) {
        // 获取度量字段
        Field metricField = fields.stream().filter(Field::getMetric).findFirst().orElse(null);
        // 维度字段
        Field dimField = fields.stream().filter(f -> !f.getMetric()).findFirst().orElse(null);
        // 指标名称数据对象组装
        List<FieldData> fieldDatas = new ArrayList<>();
        // 度量列
        if (null != metricField) {
            // Columns run metric first, then dimension, and the row lists below follow the same
            // order. Header columns are named by fieldCode, while row values are read by
            // valueField.
            FieldData metricFieldData = new FieldData();
            metricFieldData.setField(metricField.getFieldCode());
            metricFieldData.setFieldName(metricField.getDisplayName());
            metricFieldData.setNumerical(true);
            fieldDatas.add(metricFieldData);
        }
        // 维度列
        if (null != dimField) {
            FieldData dimFieldData = new FieldData();
            dimFieldData.setField(dimField.getFieldCode());
            dimFieldData.setFieldName(dimField.getDisplayName());
            fieldDatas.add(dimFieldData);
        }
        // 字段值获取
        List<List<Object>> fieldValues = values.stream().map(v -> {
            // Example: fields [amount (metric), dept] and a row keyed by value field {amount: 10,
            // dept: 'A'} give the row [10, 'A']. If the metric or the dimension is missing, every
            // row is one value shorter.
            List<Object> list = new ArrayList<>();
            if (null != metricField) {
                list.add(v.get(metricField.getValueField()));
            }
            if (null != dimField) {
                list.add(v.get(dimField.getValueField()));
            }
            return list;
        }).collect(Collectors.toList());
        // 表格数据构建
        TableData tableData = new TableData();
        tableData.setFields(fieldDatas);
        tableData.setFieldValues(fieldValues);
        tableData.setNumberFormat(format);
        assert metricField != null;
        tableData.setTitle(metricField.getDisplayName());
        return tableData;
    }

    // 完整表格类型，所有字段都返回
    protected BaseData buildFullData(GenerateParamVO param, List<Field> fields, List<Map<String, Object>> values) {
        // Same as the full form with no filter or having conditions, so the table data carries
        // neither.
        return buildFullData(param, fields, values, null, null);
    }

    protected BaseData buildFullData(GenerateParamVO param, List<Field> fields, List<Map<String, Object>> values,
        List<SearchFilter> filters, List<SearchFilter> havings) {
        // 表头数据
        List<FieldData> fieldDatas = new ArrayList<>(fields.size());
        // The column key is the value field, so the row maps below can be read by it directly.
        for (Field field : fields) {
            // 优先级：alias > showName > displayName > fieldName
            String fieldName = field.getFieldName();
            if (StringUtils.isNotEmpty(field.getAlias())) {
                fieldName = field.getAlias();
            } else if (StringUtils.isNotEmpty(field.getShowName())) {
                fieldName = field.getShowName();
            } else if (StringUtils.isNotEmpty(field.getDisplayName())) {
                fieldName = field.getDisplayName();
            }

            FieldData fieldData = new FieldData();
            fieldData.setField(field.getValueField());
            fieldData.setFieldName(fieldName);
            fieldData.setNumerical(field.getMetric());
            fieldData.setFieldType(field.getFieldType());

            // 设置数值格式
            if (!"COUNT".equalsIgnoreCase(field.getAggMethod())) {
                fieldData.setNumberFormat(field.getFormat());
            } else {
                // COUNT 聚合：强制设为数字类型
                fieldData.setNumerical(true);
                fieldData.setFieldType("NUM");
            }

            // 过滤不需要展示的字段，值也只按展示字段组装
            boolean showField = DataProcessUtils.checkShowField(field, values, true);
            if (showField) {
                fieldDatas.add(fieldData);
            }
        }
        // 字段值组装 - 使用 fieldDatas（过滤后的字段）
        List<List<Object>> fieldValues = values.stream().map(v -> {
            // 根据 valueField 字段顺序一一对应值
            List<Object> vs = new ArrayList<>(fieldDatas.size());
            // If no column is shown, allNull stays true and every row is dropped. A row returned
            // as null is removed by the isNotEmpty filter. Example: with columns [dept, amount],
            // {dept: null, amount: null} is dropped and {dept: null, amount: 5} is kept as [null,
            // 5].
            boolean allNull = true;
            for (FieldData field : fieldDatas) {
                Object o = v.get(field.getField());
                if (null != o) {
                    allNull = false;
                }
                vs.add(o);
            }
            // 所有字段值为null 视为废值(在不存在数值型字段等情况下，如group by部门id这类，会出现null)
            return allNull ? null : vs;
        }).filter(CollectionUtils::isNotEmpty).collect(Collectors.toList());

        // 图表类型
        String chartType = Optional.ofNullable(param.getChartType()).orElseGet(() -> getChartType(param, fieldDatas));
        // 图表标签
        String chartTag = Optional.ofNullable(param.getTag()).map(tag -> tag.get("chartTag")).map(String::valueOf)
            .orElse(null);

        // 表格数据构建
        TableData tableData = new TableData();
        // An explicit chart type on param wins; otherwise it is inferred from the shown columns
        // only. The chart tag is taken from the tag map's chartTag entry. A missing entry stays
        // null rather than becoming the text 'null', because Optional.map skips null results.
        tableData.setFields(fieldDatas);
        tableData.setFieldValues(fieldValues);
        // Title, SQL, operations and the other request values are copied straight from param, so
        // subclasses must set them on param before calling.
        tableData.setTitle(param.getTitle());
        tableData.setSql(param.getSql());
        tableData.setChartType(chartType);
        // 设置 filter 和 having
        if (CollectionUtils.isNotEmpty(filters)) {
            // Filter and having lists are converted and set only when non-empty; otherwise the
            // table data's own values are left as they are.
            List<FilterData> filterDatas =
                filters.stream().map(SearchFilter::convertToFilterData).collect(Collectors.toList());
            tableData.setFilter(filterDatas);
        }
        if (CollectionUtils.isNotEmpty(havings)) {
            List<FilterData> havingDatas =
                havings.stream().map(SearchFilter::convertToFilterData).collect(Collectors.toList());
            tableData.setHaving(havingDatas);
        }
        tableData.setOperations(param.getOperations());
        tableData.setReturnCosmic(param.getReturnCosmic());
        tableData.setDataLinks(param.getDataLinks());
        tableData.setExtra(param.getExtra());
        tableData.setDataId(param.getDataId());
        tableData.setChartTag(chartTag);
        return tableData;
    }

    /**
     * A title containing 趋势 gives line at once. Otherwise numeric columns count as metrics and the
     * rest as dimensions, and any DATE-typed dimension sets hasDate.
     */
    private String getChartType(GenerateParamVO param, List<FieldData> fields) {
        //是否是趋势
        if(StringUtils.isNotEmpty(param.getTitle()) && param.getTitle().contains("趋势")){
            return "line";
        }
        int metricCount = 0;
        int dimCount = 0;
        String lastSuffix = null;
        boolean sameSubfix = true;
        boolean hasDate = false;
        for (FieldData fieldData : fields) {
            if (fieldData.isNumerical()) {
                if (StringUtils.isNotEmpty(fieldData.getNumberFormat())) {
                    NumberFormater numberFormater = new NumberFormater(fieldData.getNumberFormat());
                    NumberFormater.RichFormatString rich = numberFormater.getFirstRichFormatString();
                    String suffix = rich.getSuffix();
                    if (StringUtils.isNotEmpty(suffix)) {
                        // 消除分母扰动
                        suffix = suffix.replaceFirst("十万|百万|千万|亿|百|千|万", "");
                        suffix = "".equals(suffix) ? null : suffix;
                        if (StringUtils.isNotEmpty(lastSuffix)) {
                            if (sameSubfix && Objects.equals(lastSuffix, suffix)) {
                                lastSuffix = suffix;
                            } else {
                                sameSubfix = false;
                            }
                        } else {
                            if (StringUtils.isNotEmpty(suffix)) {
                                if (metricCount > 0) {
                                    sameSubfix = false;
                                }else{
                                    lastSuffix = suffix;
                                }
                            }
                        }
                    } else {
                        if (StringUtils.isNotEmpty(lastSuffix) && sameSubfix) {
                            sameSubfix = false;
                        }
                    }
                } else {
                    if (StringUtils.isNotEmpty(lastSuffix) && sameSubfix) {
                        sameSubfix = false;
                    }
                }
                metricCount++;
            } else {
                if ("DATE".equalsIgnoreCase(fieldData.getFieldType())) {
                    hasDate = true;
                }
                dimCount++;
            }
        }
        //只有一个非日期维度和一个指标时，用柱状图
        if (dimCount == 1 && !hasDate && metricCount == 1) {
            return "bar";
        }
        //只有一个日期维度和一个指标时，用折线图
        else if (dimCount == 1 && hasDate && metricCount == 1) {
            return "line";
        }else{
            return "table";
        }
    }
}
