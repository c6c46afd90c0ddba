/*
 * Assembles chat-BI topic and metric definitions from platform ORM entities into view objects for
 * callers. The main queryTopic overload reads one announced topic and resolves its datasets.
 * Single-dataset topics use the topic's own dataset column, and other topics use their enabled
 * dataset entry rows. It then attaches business terms, recommended prompts, display rules and case
 * sets as the flags request, and finally the topic's fields for the resolved dataset id. Metric
 * lookups read the index catalogue and resolve source field ids and dimensions against field lists
 * from ORMService.
 */
package kd.ai.chatbi.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.enums.FieldTypeEnum;
import kd.ai.chatbi.common.enums.SingleThemeStatusEnum;
import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.common.enums.ThemeTypeEnum;
import kd.ai.chatbi.common.enums.platform.DimensionTypeEnum;
import kd.ai.chatbi.common.utils.ORMUtil;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.common.vo.DataSetVO;
import kd.ai.chatbi.common.vo.DimensionVO;
import kd.ai.chatbi.common.vo.FieldVO;
import kd.ai.chatbi.common.vo.MetricVO;
import kd.ai.chatbi.common.vo.ShowConfigVO;
import kd.ai.chatbi.common.vo.TopicVO;
import kd.ai.chatbi.common.vo.topic.TopicDataSetVO;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;

/**
 * Declares no fields, so every call works only from its arguments and fresh queries. Many methods
 * issue one query per id, topic or entry row, so cost grows with input size.
 */
public class TopicService {



    /**
     * 查询最新版的主题
     *
     * @param topicId
     * @param business
     * @return
     */
    public TopicVO queryTopic(String topicId, boolean business, boolean prompt, boolean caseSet) {
        // Delegates with no dataset id, no display rules and no caller filters. For a
        // multi-dataset topic this means only prompts scoped to "all" are kept and the field list
        // comes back empty, because queryFields needs a dataset id.
        return queryTopic(topicId, null, business, prompt, false, null,caseSet);
    }

    /**
     * 查询最新版的主题
     *
     * @param topicId
     * @param dsId
     * @param business
     * @param prompt
     * @return
     */
    public TopicVO queryTopic(String topicId, String dsId, boolean business, boolean prompt, boolean showConfig, boolean caseSet) {
        // Same as the full overload with the default id-plus-announced filter, because the filter
        // list passed on is null.
        return queryTopic(topicId, dsId, business, prompt, showConfig, null,caseSet);
    }

    /**
     * 查询最新版的主题
     *
     * @param topicId
     * @param dsId
     * @param business
     * @param prompt
     * @param finalTopicFilter
     * @return
     */
    public TopicVO queryTopic(String topicId, String dsId, boolean business, boolean prompt, boolean showConfig, List<QFilter> finalTopicFilter, boolean caseSet) {
        List<QFilter> topicQFilters;
        // With no caller filters, the topic is matched by id and must be in the announced status.
        // Otherwise the caller's list is used as given, but topicId is still parsed later for the
        // multi-dataset entry query and for queryFields, so it must be numeric either way.
        if(CollectionUtils.isEmpty(finalTopicFilter)){
            topicQFilters = new ArrayList<>();
            topicQFilters.add(new QFilter("id", "=", Long.parseLong(topicId)));
            topicQFilters.add(new QFilter("status", "=", "announced"));
        }else{
            topicQFilters = finalTopicFilter;
        }
        DynamicObject topicDynamicObject = ORMUtil.queryOne("gai_cbi_theme_singledata", "id,name,desc,scheme,type,dataset", topicQFilters, true);

        // No matching topic, for example an unpublished one, gives null rather than an empty
        // TopicVO.
        if(null == topicDynamicObject) {
            return null;
        }
        TopicVO topicVO = new TopicVO();
        topicVO.setId(String.valueOf(topicDynamicObject.getLong("id")));
        topicVO.setName(topicDynamicObject.getString("name"));
        topicVO.setDesc(topicDynamicObject.getString("desc"));
        // The scheme is filled from the type column, not the scheme column, and every later branch
        // compares against this value.
        topicVO.setScheme(topicDynamicObject.getString("type"));
        // A single-dataset topic stores its dataset id directly on the header row. If that dataset
        // record is missing, the whole topic resolves to null.
        if(ThemeTypeEnum.SINGELDATASET.getCode().equals(topicVO.getScheme())){
            long dataSetId = topicDynamicObject.getLong("dataset");
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "=", dataSetId));
            DynamicObject dataSetDynamicObject = ORMUtil.queryOne("gai_cbi_dataset", "id,name,desc,sourcetype,status,tablename,dbconfigid", qFilters,false);
            if(null == dataSetDynamicObject) {
                return null;
            }
            DataSetVO dataSetVO = new DataSetVO();
            dataSetVO.setDataSetId(String.valueOf(dataSetId));
            dataSetVO.setDataSetName(dataSetDynamicObject.getString("name"));
            dataSetVO.setSourceType(dataSetDynamicObject.getString("sourcetype"));
            dataSetVO.setDesc(dataSetDynamicObject.getString("desc"));
            dataSetVO.setTableName(dataSetDynamicObject.getString("tablename"));
            setDbConfigInfo(dataSetDynamicObject.getLong("dbconfigid"), dataSetVO);
            topicVO.setDataSets(Collections.singletonList(dataSetVO));
            // Overwrites the caller's dsId with the topic's own dataset, so the prompt scope check
            // and queryFields below always use the dataset this topic is bound to.
            dsId = String.valueOf(dataSetId);
        }else{
            // Multi-dataset path: reads the topic's dataset entry rows that are marked enable,
            // then loads each dataset record separately. Entries whose dataset no longer exists
            // are dropped instead of failing the topic, and dsId keeps the caller's value.
            List<QFilter> qFilters = new ArrayList<>();
            qFilters.add(new QFilter("id", "=", Long.parseLong(topicId)));
            qFilters.add(new QFilter("dataset_entryentity.dataset_status","=","enable"));
            // No rows leaves dataSets unset rather than setting it to an empty list.
            DynamicObjectCollection dataSetDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "dataset_entryentity.datasetid,dataset_entryentity.dataset_type", qFilters);
            if(CollectionUtils.isNotEmpty(dataSetDynamicObjects)){
                topicVO.setDataSets(dataSetDynamicObjects.stream().map(ds->{
                    List<QFilter> dataSetQFilters = new ArrayList<>();
                    dataSetQFilters.add(new QFilter("id", "=", ds.getLong("dataset_entryentity.datasetid")));
                    DynamicObject dataSetDynamicObject1 = ORMUtil.queryOne("gai_cbi_dataset", "id,name,desc,sourcetype,status,tablename,dbconfigid", dataSetQFilters,false);
                    if(null == dataSetDynamicObject1) {
                        return null;
                    }
                    DataSetVO dataSetVO1 = new DataSetVO();
                    dataSetVO1.setDataSetId(dataSetDynamicObject1.getString("id"));
                    dataSetVO1.setDataSetName(dataSetDynamicObject1.getString("name"));
                    dataSetVO1.setSourceType(dataSetDynamicObject1.getString("sourcetype"));
                    dataSetVO1.setDesc(dataSetDynamicObject1.getString("desc"));
                    dataSetVO1.setTableName(dataSetDynamicObject1.getString("tablename"));
                    setDbConfigInfo(dataSetDynamicObject1.getLong("dbconfigid"), dataSetVO1);
                    return dataSetVO1;
                }).filter(Objects::nonNull).collect(Collectors.toList()));
            }
        }

        // 查询业务术语
        if(business){
            // Each optional section copies topicQFilters before adding its own conditions. This
            // keeps the sections from piling conditions onto one list, and it leaves a
            // caller-supplied filter list unmodified.
            List<QFilter> businessQFilters = new ArrayList<>(topicQFilters);
            businessQFilters.add(new QFilter("business_entryentity.id", "is not null", null));
            // Only business terms whose status is "1" are returned, ordered by their entry
            // sequence.
            businessQFilters.add(new QFilter("business_entryentity.businesstermstatus", "=", "1"));
            DynamicObjectCollection busunessDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "business_entryentity.id,business_entryentity.business_name,business_entryentity.business_synonyms,business_entryentity.business_desc, business_entryentity.businesstermstatus", businessQFilters,false,"business_entryentity.seq asc");
            List<Map<String, Object>> businesss = new ArrayList<>();
            if(CollectionUtils.isNotEmpty(busunessDynamicObjects)){
                businesss = busunessDynamicObjects.stream().map(bs->{
                    Map<String,Object> result = new HashMap<>(4);
                    result.put("id", bs.getLong("business_entryentity.id"));
                    result.put("name", bs.getString("business_entryentity.business_name"));
                    result.put("synonym", bs.getString("business_entryentity.business_synonyms"));
                    result.put("desc", bs.getString("business_entryentity.business_desc"));
                    return result;
                }).filter(Objects::nonNull).collect(Collectors.toList());
            }
            // When business is requested, the list is always set, even if empty.
            topicVO.setBusinesss(businesss);
        }
        // 查询推荐问题
        if(prompt){
            List<Map<String, Object>> prompts = new ArrayList<>();
            List<QFilter>  promptQFilters = new ArrayList<>(topicQFilters);
            promptQFilters.add(new QFilter("prompt_entryentity.id", "is not null", null));
            promptQFilters.add(new QFilter("prompt_entryentity.promptstatus", "=", "1"));
            // Single-dataset topics return every enabled prompt in entry order, with no dataset
            // scope check.
            if(ThemeTypeEnum.SINGELDATASET.getCode().equals(topicVO.getScheme())){
                DynamicObjectCollection promptDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "prompt_entryentity.prompt_name_tag,prompt_entryentity.prompt_question_tag,prompt_entryentity.promptstatus", promptQFilters,false,"prompt_entryentity.seq asc");
                if(CollectionUtils.isNotEmpty(promptDynamicObjects)){
                    prompts = promptDynamicObjects.stream().map(p->{
                        String name = p.getString("prompt_entryentity.prompt_name_tag");
                        String sampleQuestion = p.getString("prompt_entryentity.prompt_question_tag");
                        Map<String,Object> result = new HashMap<>(4);
                        result.put("name", name);
                        result.put("sampleQuestion", sampleQuestion);
                        return result;
                    }).collect(Collectors.toList());
                }
            }else{
                DynamicObjectCollection promptDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "prompt_entryentity.prompt_name_tag,prompt_entryentity.prompt_question_tag,prompt_entryentity.prompt_applyscale,prompt_entryentity.prompt_apply_dataset,prompt_entryentity.promptstatus", promptQFilters,false,"prompt_entryentity.seq asc");
                if(CollectionUtils.isNotEmpty(promptDynamicObjects)){
                    // Copied into an effectively final local so the lambda can read it, since dsId
                    // is reassigned above.
                    String finalDsId = dsId;
                    prompts = promptDynamicObjects.stream().map(p->{
                        String name = p.getString("prompt_entryentity.prompt_name_tag");
                        String sampleQuestion = p.getString("prompt_entryentity.prompt_question_tag");
                        String applyscale = p.getString("prompt_entryentity.prompt_applyscale");
                        String applyDataset = p.getString("prompt_entryentity.prompt_apply_dataset");
                        Map<String,Object> result = new HashMap<>(4);
                        result.put("name", name);
                        result.put("sampleQuestion", sampleQuestion);
                        // A prompt is kept when its scope is "all" or when the stored dataset list
                        // contains the id enclosed by commas. For example, with applyDataset
                        // ",12,34,", dsId "34" matches ",34,", but dsId "3" does not, because
                        // ",3," is not present. With no dsId, only "all" prompts survive.
                        if("all".equals(applyscale) || (StringUtils.isNotEmpty(finalDsId) && applyDataset.contains("," + finalDsId + ","))){
                            return result;
                        }
                        return null;
                    }).filter(Objects::nonNull).collect(Collectors.toList());
                }

            }
            topicVO.setPrompts(prompts);
        }

        // 查询设置展示规则
        if(showConfig){
            // Display rules have no status condition; all rows with an id are returned in seq
            // order.
            List<QFilter> showconfigQFilters = new ArrayList<>(topicQFilters);
            showconfigQFilters.add(new QFilter("showconfig_entryentity.id", "is not null", null));
            DynamicObjectCollection questionDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "showconfig_entryentity.id,showconfig_entryentity.seq,showconfig_entryentity.config_name,showconfig_entryentity.config_shortname", showconfigQFilters,false,"showconfig_entryentity.seq asc");
            List<ShowConfigVO> showConfigs = new ArrayList<>();
            if(CollectionUtils.isNotEmpty(questionDynamicObjects)){
                showConfigs = questionDynamicObjects.stream().map(bs->{
                    ShowConfigVO showConfigVO = new ShowConfigVO();
                    showConfigVO.setId(bs.getInt("showconfig_entryentity.id"));
                    showConfigVO.setSeq(bs.getInt("showconfig_entryentity.seq"));
                    showConfigVO.setName(bs.getString("showconfig_entryentity.config_name"));
                    showConfigVO.setShortName(bs.getString("showconfig_entryentity.config_shortname"));
                    return showConfigVO;
                }).filter(Objects::nonNull).collect(Collectors.toList());
            }
            topicVO.setShowConfigs(showConfigs);
        }

        // Case sets pair a question with its expected SQL, again read in entry sequence order.
        if (caseSet) {
            List<QFilter> caseSetQFilters = new ArrayList<>(topicQFilters);
            caseSetQFilters.add(new QFilter("caseset_entryentity.id", "is not null", null));
            DynamicObjectCollection  dynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "caseset_entryentity.id,caseset_entryentity.question,caseset_entryentity.expectedsql", caseSetQFilters,false,"caseset_entryentity.seq asc");
            List<Map<String,Object>> caseSetList = new ArrayList<>();
            if(CollectionUtils.isNotEmpty(dynamicObjects)){
                caseSetList = dynamicObjects.stream().map(bs -> {
                    Map<String,Object> result = new HashMap<>(4);
                    result.put("id", bs.getLong("caseset_entryentity.id"));
                    result.put("question", bs.getString("caseset_entryentity.question"));
                    result.put("expectedsql", bs.getString("caseset_entryentity.expectedsql"));
                    return result;
                }).filter(Objects::nonNull).collect(Collectors.toList());
            }
            topicVO.setCaseSets(caseSetList);
        }
        // Fields are resolved last, after dsId may have been replaced by the single dataset's id.
        topicVO.setFields(queryFields(topicVO.getId(),topicVO.getScheme(),dsId));
        return topicVO;
    }

    /**
     * Only datasets whose source type is the external-source value look up their database config,
     * and dbName is set only when that config row exists. For any other source type, dbName is
     * left untouched. sourceType must already be set on the VO before this call.
     */
    private void setDbConfigInfo(Long dbConfigId, DataSetVO dataSetVO) {
        if(SourceTypeEnum.EXTERNAL_SOURCE.getValue().equals(dataSetVO.getSourceType())){
            List<QFilter> dbConfigQFilters = new ArrayList<>();
            dbConfigQFilters.add(new QFilter("id", "=",dbConfigId));
            DynamicObject dbConfigDynamicObject = ORMUtil.queryOne("chatbi_dbconfig_base", "id,name,number,dbtype,dbname", dbConfigQFilters, false);
            if(null != dbConfigDynamicObject) {
                dataSetVO.setDbName(dbConfigDynamicObject.getString("dbname"));
            }
        }
    }


    /**
     * 根据ID批量查询指标
     *
     * @param metricIds
     * @return
     */
    public List<MetricVO> queryMetricByIds(List<String> metricIds) {

        // Each id is parsed as a long, so a non-numeric id throws NumberFormatException. Only
        // metrics in status "C" are matched, and ids with no match, or metrics that buildMetricVO
        // rejects, are left out of the result.
        return metricIds.stream().map(metricId -> {
            List<QFilter> metricQFilters = new ArrayList<>();
            metricQFilters.add(new QFilter("id", "=", Long.parseLong(metricId)));
            metricQFilters.add(new QFilter("status", "=", "C"));
            return buildMetricVO(metricQFilters);
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 根据名称批量查询指标
     *
     * @param metricNames
     * @return
     */
    public List<MetricVO> queryMetricByNames(List<String> metricNames) {

        // Unlike the id lookup, name lookup adds no status condition, so metrics in any status can
        // be returned.
        return metricNames.stream().map(metricName -> {
            List<QFilter> metricQFilters = new ArrayList<>();
            metricQFilters.add(new QFilter("name", "=", metricName));
            return buildMetricVO(metricQFilters);
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /**
     * 构建指标VO
     * @param metricQFilters
     * @return
     */
    private MetricVO buildMetricVO(List<QFilter> metricQFilters) {
        // Shared by both batch lookups: the caller's filters decide which catalogue row is read,
        // and a missing row yields null so the caller can filter it out.
        DynamicObject metricDynamicObject = ORMUtil.queryOne("gai_cbi_indexcatalogue", "id,name,number,expression,description,sourcetype,modelid,sourcefield", metricQFilters);
        if (null == metricDynamicObject) {
            return null;
        }
        MetricVO metricVO = new MetricVO();
        metricVO.setId(String.valueOf(metricDynamicObject.getLong("id")));
        metricVO.setName(metricDynamicObject.getString("name"));
        metricVO.setNumber(metricDynamicObject.getString("number"));
        metricVO.setFormat(metricDynamicObject.getString("expression"));
        metricVO.setDesc(metricDynamicObject.getString("description"));
        String modelid = metricDynamicObject.getString("modelid");
        String sourcetype = metricDynamicObject.getString("sourcetype");
        metricVO.setDataSourceId(modelid);
        metricVO.setDataSourceType(sourcetype);
        // The field list is fetched from ORMService using the source type and the partly filled
        // metric, which by now carries the data source id and type. The same list is used both for
        // the source field id and for dimension matching.
        List<Field> fields = ((ORMService) ServiceFactory.getService("ORMService")).getFields(sourcetype, metricVO);

        String sourceField = metricDynamicObject.getString("sourcefield");
        // A metric without a source field is rejected as null and so vanishes from the batch
        // results, even though its fields were already loaded.
        if(StringUtils.isBlank(sourceField)) {
            return null;
        }

        // For ODS_SOURCE the stored source field is a field code and is translated to that field's
        // id, or null if no field has that code. For FORM_PAGE the stored value is used as the id
        // directly. Other source types leave sourceFieldId unset.
        switch (SourceTypeEnum.getByValue(sourcetype)) {
            case ODS_SOURCE:
                String sourceFieldId = fields.stream().filter(f -> sourceField.equals(f.getFieldCode())).map(Field::getId).findFirst().orElse(null);
                metricVO.setSourceFieldId(sourceFieldId);
                break;
            case FORM_PAGE:
                metricVO.setSourceFieldId(sourceField);
                break;
            default:
                break;
        }

        // The id was set from a long above, so parsing it back cannot fail here.
        metricVO.setDimensions(queryDimensions(Long.parseLong(metricVO.getId()), fields));
        return metricVO;
    }


    /**
     * Reads metric references from a topic's entry rows in a different entity from the one
     * queryTopic uses. The indexname column is treated as a metric id, so each value must be
     * numeric for queryMetricByIds.
     */
    public List<MetricVO> queryMetricByTopicId(String topicId){
        List<QFilter> topicQFilters = new ArrayList<>();
        topicQFilters.add(new QFilter("id", "=", Long.parseLong(topicId)));
        DynamicObjectCollection dynamicObjects = ORMUtil.queryData("gai_cbi_topic", "entryentity.indexname,entryentity.indexdesc", topicQFilters);
        // An unknown topic or one with no entries gives an empty list, never null.
        if(CollectionUtils.isEmpty(dynamicObjects)){
            return Collections.emptyList();
        }
        List<String> metricIds = dynamicObjects.stream().map(dynamicObject->dynamicObject.getString("entryentity.indexname")).collect(Collectors.toList());
        return queryMetricByIds(metricIds);
    }

    /**
     * 查询指标下的维度
     *
     * @param metricId
     * @param fields
     * @return
     */
    private List<DimensionVO> queryDimensions(long metricId, List<Field> fields) {
        // Returns null, not an empty list, when the metric has no dimension rows. Callers of
        // MetricVO.getDimensions must allow for that.
        List<QFilter> metricQFilters = new ArrayList<>();
        metricQFilters.add(new QFilter("id", "=", metricId));
        String selectFields = "dimensionentry" + "." + "id" + "," + "dimensionentry" + "." + "dimensionname" + "," + "dimensionentry" + "." + "dimensiontype" + "," + "dimensionentry" + "." + "fielddescription" + "," + "dimensionentry" + "." + "acquiesce" + "," + "dimensionentry" + "." + "dimensionfield";
        DynamicObjectCollection metricDynamicObjects = ORMUtil.queryData("gai_cbi_indexcatalogue", selectFields, metricQFilters);
        if (null == metricDynamicObjects || metricDynamicObjects.size() <= 0) {
            return null;
        }
        List<DimensionVO> dimensions = metricDynamicObjects.stream().map(s -> {

            DimensionVO dimensionVO = new DimensionVO();
            String sourceField = s.getString("dimensionentry.dimensionfield");
            dimensionVO.setSourceField(sourceField);
            // Dimensions are matched to source fields by field code. Fields with a null code are
            // skipped, and the first match wins.
            Field field = fields.stream().filter(f -> f.getFieldCode() != null && f.getFieldCode().equals(sourceField)).findFirst().orElse(null);
            String dimensiontype = s.getString("dimensionentry.dimensiontype");
            // A matched field supplies both its id and its field type. Without a match, no source
            // field id is set, and the type is inferred instead: the ACQUIESCE dimension type
            // becomes TEXT, and every other dimension type becomes DATE.
            if(null != field){
                dimensionVO.setSourceFieldId(field.getId());
                dimensionVO.setSourceType(field.getFieldType());
            }else{
                if(DimensionTypeEnum.ACQUIESCE.getKey().equals(dimensiontype)){
                    dimensionVO.setSourceType(FieldTypeEnum.TEXT.name());
                }else{
                    dimensionVO.setSourceType(FieldTypeEnum.DATE.name());
                }
            }
            dimensionVO.setId(String.valueOf(s.getLong("dimensionentry.id")));
            dimensionVO.setName(s.getString("dimensionentry.dimensionname"));
            dimensionVO.setType(dimensiontype);
            dimensionVO.setDesc(s.getString("dimensionentry.fielddescription"));
            return dimensionVO;
        }).collect(Collectors.toList());
        return dimensions;
    }

    /**
     * True exactly when the string parses as a signed long. For example, "123" and "-7" are true,
     * while "12.5", "" and a value beyond the long range are false.
     */
    public boolean isNumeric(String str) {
        try {
            Long.parseLong(str);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 查询所有主题信息
     *
     * @return
     */
    public List<TopicVO> queryAllTopic() {
        // Finds ids of all announced topics first, then builds each one through the four-argument
        // queryTopic, giving one full load per topic.
        List<QFilter> topicQFilters = new ArrayList<>();
        topicQFilters.add(new QFilter("status", "=", SingleThemeStatusEnum.ANNOUNCED.getCode()));
        DynamicObjectCollection topicDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "id", topicQFilters,false);
        if(CollectionUtils.isEmpty(topicDynamicObjects)) {
            return Collections.emptyList();
        }
        List<TopicVO> results = topicDynamicObjects.stream().map(topicDynamicObject -> {
            long id = topicDynamicObject.getLong("id");
            // Loads without business terms, prompts, case sets or display rules, and with no
            // dataset id, so multi-dataset topics come back with an empty field list. Topics that
            // resolve to null are dropped.
            return queryTopic(String.valueOf(id), false, false, false);
        }).filter(Objects::nonNull).collect(Collectors.toList());
        return results;
    }

    /**
     * 查询指定数据集的主题
     *
     * @return
     */
    public List<TopicVO> queryTopicByDataSetId(String dataSetId) {
        // Matches topics by their single dataset column only, with no status condition, so
        // unpublished topics are included.
        List<QFilter> topicQFilters = new ArrayList<>();
        topicQFilters.add(new QFilter("dataset", "=", Long.parseLong(dataSetId)));
        DynamicObjectCollection topicDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "id,name,desc,scheme,type,dataset", topicQFilters);
        // Returns null, not an empty list, when no topic uses the dataset.
        if(CollectionUtils.isEmpty(topicDynamicObjects)) {
            return null;
        }

        // Only header values are copied; datasets, fields and other sections are not loaded here.
        List<TopicVO> topicVOs = topicDynamicObjects.stream().map(topicDynamicObject -> {
            TopicVO topicVO = new TopicVO();
            topicVO.setId(String.valueOf(topicDynamicObject.getLong("id")));
            topicVO.setName(topicDynamicObject.getString("name"));
            topicVO.setDesc(topicDynamicObject.getString("desc"));
            topicVO.setScheme(topicDynamicObject.getString("type"));
            return topicVO;
        }).collect(Collectors.toList());
        return topicVOs;
    }

    public List<Map<String, Object>> queryAllDimension() {
        // Raw SQL returning distinct (source type, model id, dimension field) triples. The filters
        // keep only dimensions of type ACQUIESCE that belong to metrics in status 'C'.
        String sql = "select distinct indexcatalogue.fsourcetype,indexcatalogue.fmodelid,dimensionentry.fdimensionfield from t_gai_cbi_dimensionentry dimensionentry left join t_gai_cbi_indexcatalogue indexcatalogue on dimensionentry.fid = indexcatalogue.fid where indexcatalogue.fstatus = 'C' and dimensionentry.fdimensiontype = 'ACQUIESCE' ";
        // Each row is returned as a map keyed by the three listed column names.
        return SQLUtil.queryData(sql, Arrays.asList("fsourcetype", "fmodelid", "fdimensionfield"), null);
    }

    public List<FieldVO> queryFields(String topicId,String scheme,String dsId){

        // Without a dataset id there is no source field list to match against, so the result is
        // empty.
        if (StringUtils.isEmpty(dsId)){
            return Collections.emptyList();
        }
        List<QFilter> topicQFilters = new ArrayList<>();
        topicQFilters.add(new QFilter("id", "=", Long.parseLong(topicId)));
        // Multi-dataset topics keep field entries for several datasets, so entries are narrowed to
        // the requested dataset. Single-dataset topics need no such condition.
        if(StringUtils.isNotEmpty(dsId) && ThemeTypeEnum.MULTIDATASET.getCode().equals(scheme)){
            topicQFilters.add(new QFilter("field_entryentity.field_datasetid","=",Long.parseLong(dsId)));
        }
        DynamicObjectCollection topicDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "field_entryentity.id,field_entryentity.field_originname,field_entryentity.field_indicator,field_entryentity.field_name,field_entryentity.field_synonyms,field_entryentity.field_desc,field_entryentity.field_id", topicQFilters);
        if(CollectionUtils.isNotEmpty(topicDynamicObjects)){
            // Source fields are loaded once per call, then searched linearly for each entry. The
            // work is therefore proportional to entries times fields.
            List<Field> sourceFields = ((ORMService) ServiceFactory.getService("ORMService")).getFields(Long.parseLong(dsId));
            return topicDynamicObjects.stream().map(k-> {
                long id = k.getLong("field_entryentity.id");
                long fieldId = k.getLong("field_entryentity.field_id");
                // Matches on the numeric value of each source field id, so every Field id in the
                // dataset must parse as a long.
                Field field = sourceFields.stream().filter(f -> Long.parseLong(f.getId()) == fieldId).findFirst().orElse(null);
                // Topic field entries whose source field no longer exists in the dataset are
                // dropped.
                if(null == field){
                    return null;
                }

                // The result merges two sources. Code, name, type, format, aggregation and default
                // value come from the dataset field. Show name, synonyms, description and the
                // metric flag come from the topic's own entry.
                FieldVO fieldVO = new FieldVO();
                fieldVO.setId(String.valueOf(id));
                fieldVO.setFieldCode(field.getFieldCode());
                fieldVO.setFieldName(field.getFieldName());
                fieldVO.setDisplayName(field.getDisplayName());
                fieldVO.setShowName(k.getString("field_entryentity.field_name"));
                // The metric flag is true only when the indicator is exactly "METRIC"; any other
                // value, including null, gives false.
                fieldVO.setMetric("METRIC".equals(k.getString("field_entryentity.field_indicator")));
                fieldVO.setAggMethod(field.getAggMethod());
                fieldVO.setDefaultValue(field.getDefaultvalue());
                fieldVO.setSynonym(k.getString("field_entryentity.field_synonyms"));
                fieldVO.setDesc(k.getString("field_entryentity.field_desc"));
                fieldVO.setFieldType(field.getFieldType());
                fieldVO.setFormat(field.getFormat());
                return fieldVO;
            }).filter(Objects::nonNull).distinct().collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 查询最新版的主题
     *
     * @param topicId
     * @return
     */
    public DynamicObject queryTopic(Long topicId) {
        // Applies the same id and announced-status filter as the TopicVO overload, but returns the
        // raw header row, or null when none matches.
        List topicQFilters = new ArrayList<>();
        topicQFilters.add(new QFilter("id", "=", topicId));
        topicQFilters.add(new QFilter("status", "=", "announced"));
        DynamicObject topicDynamicObject = ORMUtil.queryOne("gai_cbi_theme_singledata", "id,name,desc,scheme,type,dataset", topicQFilters, true);
        return topicDynamicObject;
    }

    /**
     * 查询最新版的主题
     * @param topicId
     * @return
     */
    public TopicDataSetVO getTopicInfo(String topicId, String dataSetId, Boolean business, Boolean prompt, Boolean showConfig,
        Boolean caseSet) {
        // The Boolean flags are unboxed in the if statements below, so each must be non-null.
        // Unlike queryTopic, this never loads datasets, prompts or fields.
        List<QFilter> topicQFilters = new ArrayList<>();
        topicQFilters.add(new QFilter("id", "=", Long.parseLong(topicId)));
        topicQFilters.add(new QFilter("status", "=", "announced"));
        DynamicObject topicDynamicObject = ORMUtil.queryOne("gai_cbi_theme_singledata", "id,name,desc,scheme,type,dataset",
            topicQFilters, true);

        if (null == topicDynamicObject){
            return null;
        }
        TopicDataSetVO topicVO = new TopicDataSetVO();
        topicVO.setId(String.valueOf(topicDynamicObject.getLong("id")));
        topicVO.setName(topicDynamicObject.getString("name"));
        topicVO.setDesc(topicDynamicObject.getString("desc"));
        topicVO.setScheme(topicDynamicObject.getString("type"));

        // 查询业务术语
        if (business){
            List<QFilter> businessQFilters = new ArrayList<>(topicQFilters);
            businessQFilters.add(new QFilter("business_entryentity.id", "is not null", null));
            // Unlike queryTopic, business terms here are neither filtered by status nor ordered by
            // entry sequence.
            DynamicObjectCollection busunessDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata",
                "business_entryentity.id,business_entryentity.business_name,business_entryentity.business_synonyms,business_entryentity"
                    + ".business_desc", businessQFilters);
            List<Map<String, Object>> businesss = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(busunessDynamicObjects)){
                businesss = busunessDynamicObjects.stream().map(bs -> {
                    Map<String, Object> result = new HashMap<>(4);
                    result.put("id", bs.getLong("business_entryentity.id"));
                    result.put("name", bs.getString("business_entryentity.business_name"));
                    result.put("synonym", bs.getString("business_entryentity.business_synonyms"));
                    result.put("desc", bs.getString("business_entryentity.business_desc"));
                    return result;
                }).collect(Collectors.toList());
            }
            topicVO.setBusinesss(businesss);
        }

        // 查询设置展示规则
        if (showConfig){
            List<QFilter> showconfigQFilters = new ArrayList<>(topicQFilters);
            showconfigQFilters.add(new QFilter("showconfig_entryentity.id", "is not null", null));
            // Display rules are read without an ordering, and the entry id is not copied onto each
            // ShowConfigVO.
            DynamicObjectCollection questionDynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata",
                "showconfig_entryentity.id,showconfig_entryentity.seq,showconfig_entryentity.config_name,showconfig_entryentity"
                    + ".config_shortname", showconfigQFilters);
            List<ShowConfigVO> showConfigs = new ArrayList<>();
            if (CollectionUtils.isNotEmpty(questionDynamicObjects)){
                showConfigs = questionDynamicObjects.stream().map(bs -> {
                    ShowConfigVO showConfigVO = new ShowConfigVO();
                    showConfigVO.setSeq(bs.getInt("showconfig_entryentity.seq"));
                    showConfigVO.setName(bs.getString("showconfig_entryentity.config_name"));
                    showConfigVO.setShortName(bs.getString("showconfig_entryentity.config_shortname"));
                    return showConfigVO;
                }).collect(Collectors.toList());
            }
            topicVO.setShowConfigs(showConfigs);
        }

        if (caseSet) {
            List<QFilter> caseSetQFilters = new ArrayList<>(topicQFilters);
            caseSetQFilters.add(new QFilter("caseset_entryentity.id", "is not null", null));
            // Case sets here are read without the seq ordering that queryTopic applies.
            DynamicObjectCollection  dynamicObjects = ORMUtil.queryData("gai_cbi_theme_singledata", "caseset_entryentity.id,caseset_entryentity.question,caseset_entryentity.expectedsql", caseSetQFilters);
            List<Map<String,Object>> caseSetList = new ArrayList<>();
            if(CollectionUtils.isNotEmpty(dynamicObjects)){
                caseSetList = dynamicObjects.stream().map(bs -> {
                    Map<String,Object> result = new HashMap<>(4);
                    result.put("id", bs.getLong("caseset_entryentity.id"));
                    result.put("question", bs.getString("caseset_entryentity.question"));
                    result.put("expectedsql", bs.getString("caseset_entryentity.expectedsql"));
                    return result;
                }).collect(Collectors.toList());
            }
            topicVO.setCaseSets(caseSetList);
        }
        // Sections whose flag is false are left unset on the returned object rather than set to
        // empty lists.
        return topicVO;
    }
}
