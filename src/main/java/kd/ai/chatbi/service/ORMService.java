/*
 * Turns chat-built query plans into data queries against a topic's datasets, and rewrites
 * chat-built SQL before it runs. Requests arrive either as a JSON plan or as Base64-encoded SQL,
 * which is parsed into an ORMParamVO. The query methods then look up the topic through
 * TopicService, resolve one dataset with getDataSet, and turn its field metadata into Field
 * descriptors. They pass all of this to the SearchEngineHandler that SearchEngineFactroy picks by
 * dataset id. processSql decodes and normalizes SQL, then runs resetField, setConfigField and
 * setDefaultCondition in that fixed order, each rewriting the string the previous step returned.
 * invokeSql runs raw parameterized SQL on the dataset's route key and reshapes the rows into a
 * fields/rows map.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.DataSetDTO;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.entity.SearchFilter;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.ThemeTypeEnum;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.exception.CbiExceptionUtil;
import kd.ai.chatbi.common.utils.Base64Util;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.ORMUtil;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.vo.DataSetVO;
import kd.ai.chatbi.common.vo.FieldVO;
import kd.ai.chatbi.common.vo.MetricVO;
import kd.ai.chatbi.common.vo.ORMParamVO;
import kd.ai.chatbi.common.vo.SQLProcessVO;
import kd.ai.chatbi.common.vo.SQLResultVO;
import kd.ai.chatbi.common.vo.TopicVO;
import kd.ai.chatbi.handler.FormSearchEngineHandler;
import kd.ai.chatbi.handler.SearchEngineFactroy;
import kd.ai.chatbi.handler.SearchEngineHandler;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

public class ORMService {
    private Log log = LogFactory.getLog(ORMService.class);

    /**
     * 根据ORMParamVO 查询数据集分析数据
     *
     * @param chatDataModel
     * @return
     */
    public List<Map<String, Object>> queryAnslysisDataByDataSet(ChatDataModel chatDataModel, List<SearchFilter> filters, boolean replaceCondition) {
        // 查询数据
        SearchData searchData = queryAnslysisData(chatDataModel,filters,replaceCondition);
        // Null here covers every early exit of queryAnslysisData, including a model whose
        // queryData flag is false, so it is not the same as an empty result list.
        return searchData != null ? searchData.getValues() : null;
    }
    /**
     * 根据ORMParamVO 查询数据集分析数据
     *
     * @param chatDataModel
     * @return
     */
    public SearchData queryAnslysisData(ChatDataModel chatDataModel,List<SearchFilter> filters, boolean replaceCondition) {
        // The model holds the plan as a JSON string and it is parsed fresh on each call, so edits
        // made to ormParamVO below reach the model only through the re-serialization further down.
        ORMParamVO ormParamVO = JSONObject.parseObject(chatDataModel.getOrmParamVO(), ORMParamVO.class);
        JSONObject.parseObject(chatDataModel.getSearchData(), SearchData.class).getFields();

        // A topic id inside the plan wins over the model's own topic id; the chosen id is kept in
        // a local because a plan rebuilt from SQL does not carry one.
        String topicId = StringUtils.isNotEmpty(ormParamVO.getTopicId()) ? ormParamVO.getTopicId() : chatDataModel.getTopicId();
        // When replaceCondition is false the stored plan is used as produced and search filters
        // only overwrite values of conditions it already has; when true, the conditions are
        // discarded later and rebuilt from the filters alone.
        if (!replaceCondition) {
            if (StringUtils.isNotEmpty(ormParamVO.getSql())) {
                // 调用解析接口将sql转换成结构体返回
                ormParamVO = sqlConvertToORMParamVO(ormParamVO.getSql(), ormParamVO.getMaxCount());
                if (ormParamVO == null) {
                    log.error("sql解析失败:");
                    return null;
                }
                // sqlConvertToORMParamVO returns a new plan without a topic id, so it is copied
                // back before the plan is stored.
                ormParamVO.setTopicId(topicId);
            }
            // The plan is stored before the filters are merged, so the model keeps the unfiltered
            // values while the in-memory plan sent to the handler carries the filter values.
            chatDataModel.setOrmParamVO(JSONObject.toJSONString(ormParamVO));
            if (CollectionUtils.isNotEmpty(filters)) {
                // 筛选出searchfielt中的条件设置到ormParamVO中
                ormParamVO.getConditions().forEach(c -> {
                    filters.forEach(searchFilter -> {
                        // Filters match conditions by show name. A match replaces the value with
                        // the filter values joined by commas, e.g. [2023, 2024] becomes
                        // "2023,2024", and also replaces the op. Filters with no matching
                        // condition are ignored in this branch.
                        if (searchFilter.getShowName().equals(c.get("field_name"))) {
                            c.put("field_value", String.join(",", searchFilter.getValue().stream().map(o -> o.toString()).collect(Collectors.toList())));
                            c.put("op", searchFilter.getOp());
                        }
                    });
                });
            }
        }
        // This runs before the multi-dataset branch may fill in the entity, so the model gets the
        // entity as the plan first had it.
        chatDataModel.setTableName(ormParamVO.getEntity());
        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        TopicVO topicVO = topicService.queryTopic(topicId, false, false, false);
        if (null == topicVO) {
            return null;
        }
        // 单数据集
        DataSetDTO dataSet;
        List<FieldVO> fieldVOs;
        // A single-dataset topic always uses its first dataset and the topic's own field list. A
        // multi-dataset topic picks the dataset whose name equals the plan's entity and loads that
        // dataset's fields.
        if (ThemeTypeEnum.SINGELDATASET.getCode().equals(topicVO.getScheme())) {
            DataSetVO dsVo = topicVO.getDataSets().get(0);
            dataSet = getDataSet(Long.parseLong(dsVo.getDataSetId()));
            fieldVOs = topicVO.getFields();
        } else {
            // 多数据集
            log.info("多数据集主题，查数据集！");
            String entity;
            // With no entity in the plan, its SQL is parsed only to learn the table name;
            // everything else from that parse is dropped.
            if (StringUtils.isEmpty(ormParamVO.getEntity())) {
                // 调用sql解析接口，获取表名
                ORMParamVO ormParamVO1 = sqlConvertToORMParamVO(ormParamVO.getSql(), ormParamVO.getMaxCount());
                if (null == ormParamVO1) {
                    return null;
                }
                ormParamVO.setEntity(ormParamVO1.getEntity());
                entity = ormParamVO.getEntity();
            } else {
                entity = ormParamVO.getEntity();
            }
            // The dataset is found by an exact, case-sensitive name match and the first match
            // wins; no match ends the query with null.
            DataSetVO dsVo = topicVO.getDataSets().stream().filter(ds -> ds.getDataSetName().equals(entity)).findFirst().orElse(null);
            if (null == dsVo) {
                return null;
            }
            dataSet = getDataSet(Long.parseLong(dsVo.getDataSetId()));
            fieldVOs = topicService.queryFields(topicId, topicVO.getScheme(), dsVo.getDataSetId());
        }
        chatDataModel.setDataSetId(dataSet.getId());
        // 构建返回搜索字段
        List<Field> fields = fieldVOs.stream().map(f -> {
            if (chatDataModel.getAttributeFilter() != null && f.getFieldCode().equals(chatDataModel.getAttributeFilter().getFieldCode())) {
                // 设置筛选字段的统一显示字段
                chatDataModel.getAttributeFilter().setShowName(f.getShowName());
            }
            Field field = new Field();
            field.setFieldCode(f.getFieldCode());
            field.setFieldName(f.getFieldName());
            field.setDisplayName(f.getDisplayName());
            field.setShowName(f.getShowName());
            field.setFieldType(f.getFieldType());
            field.setMetric(f.isMetric());
            field.setFormat(f.getFormat());
            field.setAggMethod(f.getAggMethod());
            field.setDefaultvalue(f.getDefaultValue());
            return field;
        }).collect(Collectors.toList());
        // Source fields are set before the queryData check, so callers that only want metadata
        // still get the dataset id and fields.
        chatDataModel.setSourceFields(fields);

        // Only an explicit FALSE stops here; a null queryData flag still runs the query.
        if (Boolean.FALSE.equals(chatDataModel.getQueryData())) {
            return null;
        }
        // The map is keyed by field code; where codes repeat, the lookups below use the first
        // FieldVO.
        Map<String, List<FieldVO>> fieldsNameMap = fieldVOs.stream().collect(Collectors.groupingBy(FieldVO::getFieldCode));

        // 将字段编码替换为展示名称，并用筛选条件重建查询条件
        if (replaceCondition) {
            // 替换统计字段名称为展示名称
            if (ormParamVO.getGroupBy() != null) {
                // Group-by and select entries hold field codes here and are renamed to show names;
                // entries whose name is not a known code keep their name.
                ormParamVO.getGroupBy().forEach(field -> {
                    List<FieldVO> sfields = fieldsNameMap.get(field.get("field_name"));
                    if (sfields != null) {
                        field.put("field_name", sfields.get(0).getShowName());
                    }
                });
            }
            // 查询字段替换为展示名称
            ormParamVO.getFields().forEach(field -> {
                List<FieldVO> sfields = fieldsNameMap.get(field.get("field_name"));
                if (sfields != null) {
                    field.put("field_name", sfields.get(0).getShowName());
                }
            });

            // The plan's conditions are replaced wholesale by one condition per filter. A filter
            // without a show name is resolved through its field code to the first matching field's
            // show name.
            ormParamVO.setConditions(filters.stream().map(searchFilter -> {
                String showName = searchFilter.getShowName();
                if (StringUtils.isEmpty(showName)) {
                    showName = fieldsNameMap.get(searchFilter.getFieldCode()).get(0).getShowName();
                }
                return MapUtils.<String, String>of("field_name", showName,
                        "field_value", String.join(",", searchFilter.getValue().stream().map(o -> o.toString()).collect(Collectors.toList())),
                        "op", searchFilter.getOp());
            }).collect(Collectors.toList()));
        }
        // The handler is chosen from the dataset id as a string; an unresolved handler yields null
        // rather than an error.
        SearchEngineHandler handler = SearchEngineFactroy.getHandlerBySourceType(String.valueOf(dataSet.getId()));
        if (null == handler) {
            return null;
        }
        // 参数调用
        SearchData searchData1 = handler.queryData(ormParamVO, dataSet, fields, true);
        return searchData1;
    }

    /**
     * 根据ORMParamVO 查询图表数据
     *
     * @param ormParamVO
     * @return
     */
    public SearchData queryChartDataByDataSet(ORMParamVO ormParamVO) {
        // The topic id is read first because a plan rebuilt from SQL does not carry one.
        String topicId = ormParamVO.getTopicId();
        if (StringUtils.isNotEmpty(ormParamVO.getSql())) {
            // 调用解析接口将sql转换成结构体返回
            ormParamVO = sqlConvertToORMParamVO(ormParamVO.getSql(), ormParamVO.getMaxCount());
            if (ormParamVO == null) {
                return null;
            }
        }

        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        TopicVO topicVO = topicService.queryTopic(topicId, false, false, false);
        if (null == topicVO) {
            return null;
        }
        DataSetDTO dataSet;
        List<FieldVO> fieldVOs;

        // Dataset selection mirrors queryAnslysisData, except that a multi-dataset topic relies on
        // the entity already present in the plan, with no SQL fallback.
        if (ThemeTypeEnum.SINGELDATASET.getCode().equals(topicVO.getScheme())) {
            DataSetVO dsVo = topicVO.getDataSets().get(0);
            dataSet = getDataSet(Long.parseLong(dsVo.getDataSetId()));
            fieldVOs = topicVO.getFields();
        } else {
            // 多数据集
            String entity = ormParamVO.getEntity();
            DataSetVO dsVo = topicVO.getDataSets().stream().filter(ds -> ds.getDataSetName().equals(entity)).findFirst().orElse(null);
            if (null == dsVo) {
                return null;
            }
            dataSet = getDataSet(Long.parseLong(dsVo.getDataSetId()));
            fieldVOs = topicService.queryFields(topicId, topicVO.getScheme(), dsVo.getDataSetId());
        }
        // 构建返回搜索字段
        if (null == dataSet || CollectionUtils.isEmpty(fieldVOs)) {
            return null;
        }
        List<Field> fields = fieldVOs.stream().map(f -> {
            Field field = new Field();
            field.setFieldCode(f.getFieldCode());
            field.setFieldName(f.getFieldName());
            field.setDisplayName(f.getDisplayName());
            field.setShowName(f.getShowName());
            field.setFieldType(f.getFieldType());
            field.setMetric(f.isMetric());
            field.setFormat(f.getFormat());
            field.setAggMethod(f.getAggMethod());
            field.setDefaultvalue(f.getDefaultValue());
            return field;
        }).collect(Collectors.toList());
        SearchEngineHandler handler = SearchEngineFactroy.getHandlerBySourceType(String.valueOf(dataSet.getId()));
        if (null == handler) {
            return null;
        }

        SearchData searchData = handler.queryData(ormParamVO, dataSet, fields, true);
        // When a form-backed handler returns no rows, the plan is re-run with top set to 1 and the
        // flag false. If that probe does find a row, the empty first result is reported as a user
        // data-authorization error instead of an empty chart.
        if (CollectionUtils.isEmpty(searchData.getValues()) && handler instanceof FormSearchEngineHandler) {
            ormParamVO.setTop(1);
            SearchData countSearchData = handler.queryData(ormParamVO, dataSet, fields, false);
            if (CollectionUtils.isNotEmpty(countSearchData.getValues())) {
                throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.CHAT_DATA_AUTH_USER_ERROR));
            }
        }
        return searchData;
    }

    /**
     * Decodes the Base64 SQL and parses it into a plan. A failed parse or a plan without an entity
     * yields null; otherwise the row count is capped.
     */
    private ORMParamVO sqlConvertToORMParamVO(String sql, Integer maxCount) {
        String ormSql = Base64Util.getBase64DecodeSql(sql);
        ORMParamVO ormParamVO = SQLUtil.newSql2ORMParamVO(ormSql);
        if (null == ormParamVO || StringUtils.isEmpty(ormParamVO.getEntity())) {
            return null;
        }
        // Example: a null maxCount gives a cap of 1000, and 500000 is clamped to 100000. The SQL's
        // own LIMIT (top) can only lower the cap: top 50 with a cap of 1000 stays 50, and no LIMIT
        // becomes the cap.
        int max = null == maxCount ? 1000 : Math.min(maxCount, 100000);
        ormParamVO.setTop(null == ormParamVO.getTop() ? max : Math.min(ormParamVO.getTop(), max));
        return ormParamVO;
    }

    /**
     * Builds field descriptors for a metric's data source by source type. ODS sources read the
     * field rows of gai_cbi_ods and return null when none exist. Form pages map the metric's
     * dimensions. Any other type returns an empty list.
     */
    public List<Field> getFields(String sourceType, MetricVO metricVO) {
        List<Field> fields = new ArrayList<>();
        SourceTypeEnum sourceTypeEnum = SourceTypeEnum.getByValue(sourceType);
        switch (sourceTypeEnum) {
            case ODS_SOURCE:
                List<QFilter> odsQFilters = new ArrayList<>();
                // The metric's data source id must be numeric; Long.parseLong throws
                // NumberFormatException otherwise.
                odsQFilters.add(new QFilter("id", "=", Long.parseLong(metricVO.getDataSourceId())));
                DynamicObjectCollection
                    odsDynamicObjects =
                    ORMUtil.queryData("gai_cbi_ods",
                        "fieldmeta.id,fieldmeta.fieldcode,fieldmeta.fieldname,fieldmeta.displayname,fieldmeta.fieldtype",
                        odsQFilters);
                if (CollectionUtils.isEmpty(odsDynamicObjects)) {
                    return null;
                }
                fields =
                    odsDynamicObjects.stream().map(ods -> {
                        Field field = new Field();
                        field.setId(String.valueOf(ods.getLong("fieldmeta.id")));
                        field.setFieldCode(ods.getString("fieldmeta.fieldcode"));
                        field.setFieldName(ods.getString("fieldmeta.fieldname"));
                        field.setDisplayName(ods.getString("fieldmeta.displayname"));
                        field.setFieldType(ods.getString("fieldmeta.fieldtype"));
                        return field;
                    }).collect(Collectors.toList());
                break;
            case FORM_PAGE:
                fields =
                    Optional.ofNullable(metricVO.getDimensions()).orElseGet(ArrayList::new).stream().map(dim -> {
                        Field field = new Field();
                        field.setId(dim.getId());
                        field.setFieldCode(dim.getSourceField());
                        field.setFieldName(dim.getName());
                        field.setDisplayName(dim.getName());
                        field.setFieldType(dim.getType());
                        return field;
                    }).collect(Collectors.toList());
                break;
            default:
        }
        return fields;
    }

    // 获取数据集字段
    public List<Field> getFields(long id) {
        // Reads the field rows of gai_cbi_dataset for one dataset id; null means the query
        // returned nothing at all.
        List<QFilter> odsQFilters = new ArrayList<>();
        odsQFilters.add(new QFilter("id", "=", id));
        DynamicObjectCollection dataSetDynamicObjects =
            ORMUtil.queryData("gai_cbi_dataset",
                "fieldmeta.id,fieldmeta.fieldcode,fieldmeta.fieldname,fieldmeta.displayname,fieldmeta.fieldtype,fieldmeta.indextype,fieldmeta.defaultmethod,fieldmeta.defaultvalue,fieldmeta.displayformatstr",
                odsQFilters);
        if (CollectionUtils.isEmpty(dataSetDynamicObjects)) {
            return null;
        }
        return
            dataSetDynamicObjects.stream().filter(ds -> 0L != ds.getLong("fieldmeta.id")).map(ds -> {
                Field field = new Field();
                field.setId(String.valueOf(ds.getLong("fieldmeta.id")));
                field.setFieldCode(ds.getString("fieldmeta.fieldcode"));
                field.setFieldName(ds.getString("fieldmeta.fieldname"));
                field.setDisplayName(ds.getString("fieldmeta.displayname"));
                field.setFieldType(ds.getString("fieldmeta.fieldtype"));
                // A field counts as a metric only when its indextype equals "metric", ignoring
                // case.
                field.setMetric("metric".equalsIgnoreCase(ds.getString("fieldmeta.indextype")));
                field.setFormat(ds.getString("fieldmeta.displayformatstr"));
                field.setAggMethod(ds.getString("fieldmeta.defaultmethod"));
                field.setDefaultvalue(ds.getString("fieldmeta.defaultvalue"));
                return field;
            }).collect(Collectors.toList());
    }

    // 获取数据集
    public DataSetDTO getDataSet(long id) {
        // Loads one dataset header by id; null when absent. The route key comes from
        // dbconfigid.number, and sourcetype becomes the type that invokeSql maps to
        // SourceTypeEnum.
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("id", "=", id));
        DynamicObject dynamicObject =
            ORMUtil.queryOne("gai_cbi_dataset",
                "id,name,desc,sourcetype,status,tablename,data_filter,dbconfigid.number,appid,cloudid", qFilters);
        if (null == dynamicObject) {
            return null;
        }
        DataSetDTO dataSet = new DataSetDTO();
        dataSet.setId(dynamicObject.getLong("id"));
        dataSet.setName(dynamicObject.getString("name"));
        dataSet.setDesc(dynamicObject.getString("desc"));
        dataSet.setType(dynamicObject.getString("sourcetype"));
        dataSet.setStatus(dynamicObject.getString("status"));
        dataSet.setTableName(dynamicObject.getString("tablename"));
        dataSet.setDataFilter(dynamicObject.getString("data_filter"));
        dataSet.setRouteKey(dynamicObject.getString("dbconfigid.number"));
        dataSet.setCloudId(dynamicObject.getString("cloudid"));
        dataSet.setAppId(dynamicObject.getString("appid"));
        return dataSet;
    }

    /**
     * 根据扩展参数中的数据集和字段查询数据
     *
     * @param ormParamVO
     * @return
     */
    public SearchData queryChartDataByCaseSet(ORMParamVO ormParamVO) {
        // 仅仅支持sql类型
        if (null == ormParamVO || null == ormParamVO.getExtMap() || StringUtils.isEmpty(ormParamVO.getSql())) {
            // Only SQL requests are handled, and the dataset and field list come ready-made from
            // the caller's extMap instead of being looked up from a topic.
            return null;
        }
        // These are read before the plan is replaced by the parsed SQL, because the new plan does
        // not carry the extMap.
        DataSetDTO dataSet = (DataSetDTO) ormParamVO.getExtMap().get("dataSet");
        if (null == dataSet) {
            return null;
        }
        List<Field> fields = new ArrayList<>(16);
        Object fieldObj = ormParamVO.getExtMap().get("fields");
        // The fields entry is used only when it is a non-empty List; it is cast unchecked, so its
        // elements are taken to be Field.
        if (fieldObj instanceof List) {
            if (!CollectionUtils.isEmpty((List) fieldObj)) {
                fields = (List) fieldObj;
            }
        }
        if (CollectionUtils.isEmpty(fields)) {
            return null;
        }

        // 调用解析接口将sql转换成结构体返回
        String ormSql = Base64Util.getBase64DecodeSql(ormParamVO.getSql());
        ormParamVO = SQLUtil.newSql2ORMParamVO(ormSql);
        if (null == ormParamVO || StringUtils.isEmpty(ormParamVO.getEntity())) {
            return null;
        }
        // The cap here comes from the SQL's own LIMIT, at most 1000. Top 20 gives a cap of 20 and
        // stays 20, top 5000 becomes 1000, and no LIMIT becomes 1000.
        int max = null == ormParamVO.getTop() ? 1000 : Math.min(ormParamVO.getTop(), 1000);
        ormParamVO.setTop(null == ormParamVO.getTop() ? max : Math.min(ormParamVO.getTop(), max));

        SearchEngineHandler handler = SearchEngineFactroy.getHandlerBySourceType(String.valueOf(dataSet.getId()));
        if (null == handler) {
            return null;
        }
        return handler.queryData(ormParamVO, dataSet, fields, true);
    }

    public SQLResultVO processSql(SQLProcessVO sqlProcessVO) {
        String sql = sqlProcessVO.getSql();
        Map<String, Object> param = sqlProcessVO.getParam();
        // The compute flag is true only when param holds "compute" with a value reading as true; a
        // missing param or key gives false.
        boolean compute = Optional.ofNullable(param).map(p -> Boolean.parseBoolean(String.valueOf(p.get("compute")))).orElse(false);
        SQLResultVO sqlResultVO = new SQLResultVO();
        sqlResultVO.setSql(sql);
        // Empty SQL returns a result with only the original SQL set, no new SQL and no change
        // flag.
        if (StringUtils.isEmpty(sql)) {
            return sqlResultVO;
        }
        sql = Base64Util.getBase64DecodeSql(sql);
        // Normalizes the decoded SQL: literal backslash-n pairs, newlines and tabs become spaces,
        // and whitespace runs collapse. Backticks and double quotes are removed, e.g. "SELECT
        // `a`,\n  b" becomes "SELECT a, b", so the later text matching sees plain names.
        sql = sql.replaceAll("(\\\\n|\\n|\t)", " ").replaceAll("\\s+", " ").replaceAll("([`\"])", "").trim();
        TopicService topicService = (TopicService) ServiceFactory.getService("TopicService");
        TopicVO topicVO = topicService.queryTopic(sqlProcessVO.getTopicId(), sqlProcessVO.getDataSetId(), false, false, false, false);
        if (null == topicVO) {
            return sqlResultVO;
        }

        // A multi-dataset topic needs an explicit dataset id; otherwise the topic's first dataset
        // is used.
        if (ThemeTypeEnum.MULTIDATASET.getCode().equals(topicVO.getScheme()) && StringUtils.isEmpty(sqlProcessVO.getDataSetId())) {
            throw new KDBizException(new ErrorCode(CBIErrorEnum.PARA_ERROR.getErrorCode(), "数据集不能为空"));
        }
        String dataSetId = Optional.ofNullable(sqlProcessVO.getDataSetId()).orElseGet(() -> topicVO.getDataSets().get(0).getDataSetId());
        ORMParamVO ormParamVO = SQLUtil.newSql2ORMParamVO(sql);
        // sql解析失败则直接返回
        if(ormParamVO == null) return sqlResultVO;
        // The plan keeps the normalized original SQL. Later steps read fields and conditions from
        // this plan, not from the rewritten string, so they see the SQL as first parsed.
        ormParamVO.setSql(sql);
        // 重排序
        if (sqlProcessVO.getResetField()) {
            sql = resetField(sql, topicVO, ormParamVO);
        }
        // 字段一带N
        if (sqlProcessVO.getCarryField() && !compute) {
            sql = setConfigField(sql, sqlResultVO, topicVO, dataSetId, ormParamVO);
        }
        // 字段加默认值
        if (sqlProcessVO.getDefaultCondition()) {
            sql = setDefaultCondition(sql, sqlResultVO, topicVO, ormParamVO);
        }
        //执行结果
        log.info("ORMService.processSql 处理成功，oldsql:{}，newsql:{}",Base64Util.getBase64DecodeSql(ormParamVO.getSql()),sql);
        // The rewritten SQL is returned Base64-encoded, matching the encoding of the incoming SQL.
        sqlResultVO.setNewSql(Base64Util.toBase64EncodeSql(sql));
        return sqlResultVO;
    }

    /**
     * 设置显示配置信息
     *  1、存在聚合函数或count字段需要过滤
     *  2、过滤掉字段中已用到的字段
     *
     * @param sql
     * @param sqlResultVO
     * @param topicVO
     * @param dataSetId
     * @param ormParamVO
     * @return
     */
    private String setConfigField(String sql, SQLResultVO sqlResultVO, TopicVO topicVO, String dataSetId, ORMParamVO ormParamVO) {
        // 如果字段存在count/聚合函数，默认不拼接显示字段
        List<Map<String, String>> fields = ormParamVO.getFields();
        // Tags each selected field that matches a topic field by show name with that field's code;
        // the lookup below depends on this tag. Any field carrying an agg or count entry stops the
        // step with the SQL unchanged.
        long hasAggOrCountField = fields.stream()
                .filter(f -> {
                    topicVO.getFields().stream().filter(field -> field.getShowName().equals(f.get("field_name"))).findFirst().ifPresent(fieldVo -> f.put("fieldCode", fieldVo.getFieldCode()));
                    String agg = f.get("agg");
                    if (StringUtils.isNotEmpty(agg)) return true;
                    agg = f.get("count");
                    if (StringUtils.isNotEmpty(agg)) return true;
                    return false;
                }).count();
        if (hasAggOrCountField != 0) {
            log.info("存在计算字段，跳过一带N设置，sql:{}", sql);
            return sql;
        }
        // Returns the dataset's ask-index and display-index pairs, limited to ask indexes that
        // exist as field codes in the dataset metadata.
        String datSetInfoSql = "select b.faskindex,b.fdisplayindex from T_CBI_DATASET_INDEXCONFIG a  left join T_CBI_DATASET_INDEXCFDATA b on a.fid = b.fid  inner join t_gai_cbi_dataset_meta c on c.fid = a.fdatasetid and c.ffieldcode = b.faskindex where fdatasetid = ?";
        List<Map<String, Object>> configs = SQLUtil.queryData("aidb", datSetInfoSql, Arrays.asList("faskindex", "fdisplayindex"), Long.parseLong(dataSetId));
        if (CollectionUtils.isNotEmpty(configs)) {
            Map<String, List<Map<String, String>>>
                    fieldCodeMap = fields.stream().filter(field -> StringUtils.isNotEmpty(field.get("fieldCode"))).collect(Collectors.groupingBy(f -> f.get("fieldCode")));
            // 提取fdisplayindex且去重
            List<String> fieldStrs = configs
                    .stream().filter(f -> {
                        String fc = (String) f.get("faskindex");
                        List<Map<String, String>> fieldList = fieldCodeMap.get(fc);
                        if (CollectionUtils.isNotEmpty(fieldList)) {
                            return true;
                        }
                        return false;
                    }).map(f -> ((String) f.get("fdisplayindex")).split(",")).flatMap(Arrays::stream).filter(StringUtils::isNotEmpty).distinct().collect(Collectors.toList());
            if (CollectionUtils.isNotEmpty(fieldStrs)) {
                // 字段编码以参数绑定方式传入
                List<Object> fieldCodeParams = new ArrayList<>();
                fieldCodeParams.add(Long.parseLong(dataSetId));
                fieldCodeParams.addAll(fieldStrs);
                // 查询字段是否在sql的字段中存在了
                List<Map<String, Object>>
                        fieldCodes =
                        SQLUtil.queryData("aidb", String.format("select ffieldcode from t_gai_cbi_dataset_meta  where fid = ? and ffieldcode in (%s)", String.join(",", Collections.nCopies(fieldStrs.size(), "?"))), Collections.singletonList("ffieldcode"), fieldCodeParams.toArray());
                // Codes that exist in the metadata but are not already selected become topic show
                // names joined by commas; codes without a topic field are dropped.
                String effectiveFieldName = fieldCodes.stream()
                        .map(f -> f.get("ffieldcode"))
                        .filter(fc -> fields.stream().map(field -> field.get("fieldCode")).noneMatch(code -> fc.equals(code)))
                        .map(fieldCode -> topicVO.getFields().stream()
                                .filter(field -> field.getFieldCode().equals(fieldCode))
                                .findFirst()
                                .orElse(null))
                        .filter(Objects::nonNull)
                        .map(FieldVO::getShowName)
                        .collect(Collectors.joining(","));
                if (StringUtils.isNotEmpty(effectiveFieldName)) {
                    // The show names are inserted just before the first " from ", found in the
                    // lower-cased copy, which keeps the same indexes. Example: "SELECT a, b FROM
                    // t" with "Region,Owner" becomes "SELECT a, b,Region,Owner FROM t".
                    int formIdx = sql.toLowerCase().indexOf(" from ");
                    if (formIdx > -1) {
                        sql = sql.substring(0, formIdx) + "," + effectiveFieldName + sql.substring(formIdx);
                        sqlResultVO.setChange(true);
                    }
                }
            }
        }
        log.info("设置一带N配置成功，oldsql:{}，newsql:{}",Base64Util.getBase64DecodeSql(ormParamVO.getSql()),sql);
        return sql;
    }

    /**
     * 设置缺省值
     * 1、指标不设置缺省值
     * 2、日期字段不设置缺省值
     * 3、维度字段中未设置缺省值的不加默认值
     * @param sql
     * @param sqlResultVO
     * @param topicVO
     * @param ormParamVO
     * @return
     */
    private String setDefaultCondition(String sql, SQLResultVO sqlResultVO, TopicVO topicVO, ORMParamVO ormParamVO) {
        // Candidates are non-metric fields that are not DATE or NUM. TEXT fields whose default
        // value is "无" are excluded as well.
        List<FieldVO> fileds = topicVO.getFields().stream().filter(f -> !f.isMetric())
                .filter(f -> {
                    if ("TEXT".equals(f.getFieldType())) {
                        // 维度字段设置了缺省值，就不是无
                        if ("无".equals(f.getDefaultValue())) {
                            return false;
                        }
                    }
                    if ("DATE".equals(f.getFieldType()) || "NUM".equals(f.getFieldType())) {
                        return false;
                    }
                    return true;
                })
                .collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(fileds)) {
            if (CollectionUtils.isNotEmpty(ormParamVO.getConditions())) {
                // Conditions are tagged with field codes by show name, and candidates already
                // constrained by a condition are dropped, so a default never overrides a user
                // filter.
                ormParamVO.getConditions()
                        .forEach(c -> topicVO.getFields().stream().filter(field -> field.getShowName().equals(c.get("field_name"))).findFirst().ifPresent(fieldVo -> c.put("fieldCode", fieldVo.getFieldCode())));
                fileds = fileds.stream().filter(f -> ormParamVO.getConditions().stream().map(c -> c.get("fieldCode")).noneMatch(c -> {
                    return f.getFieldCode().equals(c);
                })).collect(Collectors.toList());
            }
            if (CollectionUtils.isNotEmpty(fileds)) {
                // Each remaining field becomes ShowName = 'default', joined with AND, e.g. "Region
                // = 'East' AND Channel = 'Online'".
                String defaultCondition = fileds
                        .stream()
                        .map(f -> {
                            String defaultValue = f.getDefaultValue();
                            if (!"NUM".equals(f.getFieldType())) {
                                defaultValue = "'" + defaultValue + "'";
                            }
                            return f.getShowName() + " = " + defaultValue;
                        }).collect(Collectors.joining(" AND "));
                int groupByIdx = sql.toLowerCase().indexOf(" group by ");
                int havingIdx = sql.toLowerCase().indexOf(" having ");
                int orderByIdx = sql.toLowerCase().indexOf(" order by ");
                int limitIdx = sql.toLowerCase().indexOf(" limit");
                if (groupByIdx != -1 || havingIdx != -1 || orderByIdx != -1 || limitIdx != -1) {
                    // The first clause present in the order group by, having, order by, limit
                    // receives the condition. For "... WHERE x=1 ORDER BY y LIMIT 10" it goes
                    // before ORDER BY.
                    List<Integer> idxs = Arrays.asList(groupByIdx, havingIdx, orderByIdx, limitIdx);
                    for (Integer idx : idxs) {
                        if (idx > -1) {
                            // WHERE or AND is chosen from the parsed plan's conditions, not by
                            // scanning the string.
                            if (CollectionUtils.isEmpty(ormParamVO.getConditions())) {
                                sql = sql.substring(0, idx) + " WHERE " + defaultCondition + sql.substring(idx);
                            } else {
                                sql = sql.substring(0, idx) + " AND " + defaultCondition + sql.substring(idx);
                            }
                            sqlResultVO.setChange(true);
                            break;
                        }
                    }
                } else {
                    // With no trailing clause, the condition is appended at the end of the SQL.
                    if (CollectionUtils.isEmpty(ormParamVO.getConditions())) {
                        sql += " WHERE " + defaultCondition;
                    } else {
                        sql += " AND " + defaultCondition;
                    }
                    sqlResultVO.setChange(true);
                }
            }
            log.info("设置缺省值成功，oldsql:{}，newsql:{}",Base64Util.getBase64DecodeSql(ormParamVO.getSql()),sql);
        } else {
            log.info("字段未设置默认值，跳过默认值设置，sql:{}", sql);
        }
        return sql;
    }

    /**
     * 字段排序
     * 日期维度在前，其次是其他维度、指标，未匹配到主题字段的放在最后
     *
     * @param sql
     * @return
     */
    private String resetField(String sql, TopicVO topicVO, ORMParamVO ormParamVO) {
        // The lazy match captures the select list up to the first FROM, ignoring case.
        Pattern selectPattern = Pattern.compile("SELECT\\s+(.*?)\\s+FROM\\s", Pattern.CASE_INSENSITIVE);
        Matcher fieldsMatcher = selectPattern.matcher(sql);
        if (fieldsMatcher.find()) {
            String field = fieldsMatcher.group(1).trim();
            if (ormParamVO.isDistinct()) {
                field = field.substring("distinct".length());
            }
            List<Map<String, String>> fields = new ArrayList<>();
            // Splits on commas only at parenthesis depth 0, so "sum(a, b)" stays one item. Each
            // item keeps its full text plus the name SQLUtil.getFieldName extracts; "day, sum(amt)
            // as total" gives two items.
            int parenCount = 0;
            StringBuilder currentField = new StringBuilder();
            for (char c : field.trim().toCharArray()) {
                if (c == '(') {
                    parenCount++;
                } else if (c == ')') {
                    parenCount--;
                }
                if (c == ',' && parenCount == 0) {
                    fields.add(MapUtils.of("fieldName", SQLUtil.getFieldName(currentField.toString().trim()), "fullName", currentField.toString().trim()));
                    currentField.setLength(0);
                } else {
                    currentField.append(c);
                }
            }
            if (currentField.length() > 0) {
                fields.add(MapUtils.of("fieldName", SQLUtil.getFieldName(currentField.toString().trim()), "fullName", currentField.toString().trim()));
            }

            // 分类为维度、指标和未匹配字段(日期维度在前)
            LinkedList<Map<String, String>> dimFields = new LinkedList<>(), metricFields = new LinkedList<>(), noMatchFields = new LinkedList<>();
            // Items match topic fields by show name, ignoring case. A non-metric whose expression
            // starts with count goes with the metrics. DATE dimensions are pushed to the front, so
            // several dates end up in reverse order. Other dimensions are appended, and unmatched
            // items go last.
            for (Map<String, String> f : fields) {
                boolean match = false;
                for (FieldVO fieldVO : topicVO.getFields()) {
                    if (!fieldVO.getShowName().equalsIgnoreCase(f.get("fieldName"))) continue;
                    if (!fieldVO.isMetric()) {
                        if (f.get("fullName").toLowerCase().startsWith("count")) {
                            metricFields.add(f);
                        } else if ("DATE".equalsIgnoreCase(fieldVO.getFieldType())) {
                            dimFields.addFirst(f);
                        } else {
                            dimFields.add(f);
                        }

                    } else {
                        metricFields.add(f);
                    }
                    match = true;
                }
                if (!match) noMatchFields.add(f);
            }
            // Rebuilds the list as dimensions, then metrics, then unmatched items. Example:
            // "SELECT sum(amt), region, day FROM t" with day a DATE field becomes "SELECT
            // day,region,sum(amt) FROM t".
            String fieldStr = dimFields.stream().map(dim -> dim.get("fullName")).collect(Collectors.joining(","));
            if (CollectionUtils.isNotEmpty(metricFields)) {
                if (kd.ai.chatbi.common.utils.StringUtils.isNotEmpty(fieldStr)) fieldStr += ",";
                fieldStr += metricFields.stream().map(dim -> dim.get("fullName")).collect(Collectors.joining(","));
            }
            if (CollectionUtils.isNotEmpty(noMatchFields)) {
                if (kd.ai.chatbi.common.utils.StringUtils.isNotEmpty(fieldStr)) fieldStr += ",";
                fieldStr += noMatchFields.stream().map(dim -> dim.get("fullName")).collect(Collectors.joining(","));
            }
            sql = sql.replaceFirst("(?i)SELECT\\s+(.*?)\\s+FROM\\s", "SELECT " + fieldStr + " FROM ");
            log.info("sql字段重排成功，oldsql:{}，newsql:{}",Base64Util.getBase64DecodeSql(ormParamVO.getSql()),sql);
        }
        return sql;
    }

    /**
     * 根据sql查询数据
     * @param invokeParam
     * @return
     */
    public Map<String, Object> invokeSql(Map<String, Object> invokeParam) {
        // The casts need exact types: dataSetId must be a Long and params an Object array, or a
        // ClassCastException is thrown.
        Long dataSetId= (Long) invokeParam.get("dataSetId");
        String sql= (String) invokeParam.get("sql");
        Object[] params= (Object[]) invokeParam.get("params");
        if(null==dataSetId){
            throw new KDBizException(new ErrorCode(CBIErrorEnum.PARA_ERROR.getErrorCode(), "数据集ID不能为空"));
        }
        //获取数据集
        DataSetDTO dataSet = getDataSet(dataSetId);
        if(null==dataSet){
            throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "数据集不存在"));
        }
        SourceTypeEnum sourceTypeEnum= SourceTypeEnum.getByValue(dataSet.getType());
        // Form-page datasets are rejected. Other datasets run on their route key, falling back to
        // "aidb" when none is set.
        if(SourceTypeEnum.FORM_PAGE == sourceTypeEnum){
            throw new KDBizException(new ErrorCode(CBIErrorEnum.SERVICE_ERROR.getErrorCode(), "不支持业务实体查询"));
        }
        String routeKey = Optional.ofNullable(dataSet.getRouteKey()).orElse("aidb");
        List<Map<String, Object>> datas = SQLUtil.queryData(routeKey, sql, null, params);
        // No rows gives null rather than an empty map.
        if (CollectionUtils.isEmpty(datas)) return null;
        Map<String, Object> result = new HashMap<>(2);
        List<Map<String, Object>> fields = new ArrayList<>();
        List<List<Object>> rows = new ArrayList<>(datas.size());
        // 遍历结果集
        for (int i=0;i<datas.size();i++) {
            Map<String,Object> data=datas.get(i);
            List<Object> row = new ArrayList<>();
            // The first-row test is copied into a local because the lambda below cannot read the
            // changing loop index.
            boolean flag = i == 0;
            // 遍历字段
            data.forEach((k, v) -> {
                if (flag) {
                    fields.add(MapUtils.of("fieldCode", k));
                }
                row.add(v);
            });
            rows.add(row);
        }
        result.put("fields",fields);
        result.put("rows",rows);
        return result;
    }

}
