/*
 * Queries a business form's entity through the ORM query service, after first checking that the
 * current user may open the form. The caller's filters from filterMap have string values on DATE
 * fields parsed into dates. The user's view-permission filter and any default filter stored for
 * the data source are then appended. The selected fields are queried with a row limit. An empty
 * result triggers a second query without the permission filter, so that "no matching data" can be
 * told apart from "no data permission". The columns are finally renamed to their aliases.
 */
package kd.ai.chatbi.service.agent.sqlexecutor.handler;

import com.alibaba.fastjson.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.exception.CbiExceptionUtil;
import kd.ai.chatbi.common.utils.BillUtil;
import kd.ai.chatbi.common.utils.DataSourceFieldValidatorUtil;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.agent.sqlexecutor.AbstractPhysicalSqlExecutor;
import kd.ai.chatbi.service.agent.util.DataModelUtil;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.ai.chatbi.sqlengine.sql.common.QueryStruct;
import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @desc： 本地取数
 */
public class FromSimplePhysicalSqlExecutor extends AbstractPhysicalSqlExecutor {
    private static final Log log = LogFactory.getLog(FromSimplePhysicalSqlExecutor.class);

    @Override
    public DataSet execute(QueryStruct queryStruct, QueryContext queryContext, Map<String, Object> filterMap, Map<String, Object> extendParams) {
        String formId = queryStruct.getTableName();
        Object appIdStr = extendParams.get("appId");
        log.info("FromPhysicalSqlExecutor execute appId:{} ,formId:{} ", appIdStr, formId);
        // A non-blank "appId" in extendParams wins; otherwise the app is derived from the form id,
        // so the permission checks below always get an app id.
        String appId = appIdStr != null && !StringUtils.isBlank(appIdStr.toString()) ? appIdStr.toString() : BillUtil.getAppId(formId);
        // This form-level check runs before any filter is built, so a user without it never
        // reaches a query.
        boolean formPermission = PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), appId, formId, "47150e89000000ac");
        if (!formPermission) {
            log.info("FormSearchEngineHandler 业务实体无权限 appid:{} ,formId:{} ", appId, formId);
            throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.CHAT_FORM_AUTH_USER_ERROR));
        }

        // This list is changed in place: date values are overwritten and permission and
        // data-source filters are appended, so the caller's list sees these changes.
        List<QFilter> qFilters = (List<QFilter>) filterMap.get("filters");
        // Keys are the field names that form the select list; each inner map carries the "alias"
        // used to rename columns at the end.
        Map<String, Map<String, String>> showFieldMap = getShowFieldsAndAltas(queryStruct, (Map<String, String>) extendParams.get(queryStruct.getTableName()));
        List<String> showFileds = showFieldMap.entrySet().stream().map(stringStringEntry -> stringStringEntry.getKey()).collect(Collectors.toList());

        // 日期时间字段转换
        convertDate(qFilters, extendParams);

        // convertDate has already run, so only the caller's filters get date conversion. This
        // object is kept by reference because the empty-result retry removes exactly it. The data
        // rule is and-ed into it, so that removal drops both.
        QFilter qFilter = ServiceFactory.getService(PermissionService.class).getViewPermFilter(RequestContext.get().getCurrUserId(), appId, formId);
        Boolean checkBaseDataCtrl = BaseDataServiceHelper.checkBaseDataCtrl(formId);
        if (checkBaseDataCtrl) {
            qFilter.and(ServiceFactory.getService(PermissionService.class).getDataRuleWithoutDim(RequestContext.get().getCurrUserId(), appId, formId, "47150e89000000ac", new ArrayList<>()));
        }
        qFilters.add(qFilter);

        //引入确定数据源默认过滤条件
        Object datasourceId = extendParams.getOrDefault("logicalTable", "");
        String dataFilter = getDataDefaultFilter(Long.parseLong(datasourceId != null ? datasourceId.toString() : ""));
        // The stored text is a serialized FilterCondition, turned into a QFilter against this
        // form's entity before being added.
        if (StringUtils.isNotEmpty(dataFilter)) {
            //生成常用过滤方案的临时filter
            FilterCondition filterCondition = SerializationUtils.fromJsonString(dataFilter, FilterCondition.class);
            //根据FilterCondition获取qfilter
            QFilter dataQFilter = PermCommonUtil.getQFilterFromEntNumFilterCondition(formId, filterCondition);
            qFilters.add(dataQFilter);
        }

        log.info("fromquery-qFilters:{}", JSONObject.toJSONString(qFilters));
        // The list stays empty, so the query is sent without ordering.
        List<String> orderByArray = new ArrayList<>(1);

        int limit = getLimit(queryStruct);
        DataSet resultDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), queryStruct.getTableName(),
                String.join(",", showFileds), qFilters.toArray(new QFilter[qFilters.size()]),
                String.join(",", orderByArray), limit);
        // The retry drops only the permission filter. If rows appear, the user's permissions hid
        // them and an error is thrown; if it is still empty, the empty DataSet is returned.
        if (resultDataSet.isEmpty()) {
            // 去掉权限过滤后重查，有数据则说明是无数据权限
            qFilters.remove(qFilter);
            resultDataSet = QueryServiceHelper.queryDataSet(getClass().getName(), queryStruct.getTableName(),
                    String.join(",", showFileds), qFilters.toArray(new QFilter[qFilters.size()]),
                    String.join(",", orderByArray), getLimit(queryStruct));
            if (!resultDataSet.isEmpty()) {
                log.info("FormSearchEngineHandler 无数据查询权限 appid:{} ,formId:{} ", appId, formId);
                throw new KDBizException(CbiExceptionUtil.buildErr(CBIErrorEnum.CHAT_DATA_AUTH_USER_ERROR));
            }
        }

        // Each entry becomes "name alias"; for example, key "billno" with alias "number" yields
        // "billno number", which the select below uses to rename the column.
        List<String> shows = showFieldMap.entrySet().stream().map(stringStringEntry -> stringStringEntry.getKey() + " " + stringStringEntry.getValue().get("alias")).collect(Collectors.toList());

        resultDataSet = resultDataSet.select(String.join(",", shows));
        return resultDataSet;
    }

    /**
     * Reads the fdatafilter column of the matching t_cbi_datasource row through the "aidb" route.
     * It returns an empty string when no row matches.
     */
    private String getDataDefaultFilter(Long datasourceId) {
        String datasourceSql = "select fdatafilter from t_cbi_datasource where fid = ?";
        String fdatafilter = DB.query(DBRoute.of("aidb"), datasourceSql, new Object[]{datasourceId}, rs -> {
            // 处理结果
            if (rs.next()) {
                return rs.getString("fdatafilter");
            }
            return "";
        });
        return fdatafilter;
    }

    /**
     * Field metadata for the logical table drives the conversion. Each filter on a DATE field has
     * its value parsed with the pattern yyyy-MM-dd and replaced by a Date. A parse failure is only
     * logged, leaving that value unchanged.
     */
    private void convertDate(List<QFilter> qfilters, Map<String, Object> extendParams) {
        // 日期字段转换
        Map<String, Map<String, Field>> allSourcefields = (Map<String, Map<String, Field>>) extendParams.get("allSourcefields");
        Map<String, Field> fieldMap = allSourcefields.get(extendParams.get("logicalTable").toString());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        qfilters.forEach(qFilter -> {
            // The first lookup uses the filter property exactly as written.
            Field value = fieldMap.get(qFilter.getProperty());
            if (value == null) {
                String property = qFilter.getProperty();
                // Properties containing an underscore are re-encoded with generateCode before a
                // second lookup; a match here is converted immediately.
                String propertyCode = parseFiledCode(property);
                Field valueTmp = fieldMap.get(propertyCode);
                if (valueTmp != null) {
                    if ("DATE".equals(valueTmp.getFieldType())) {
                        try {
                            qFilter.__setValue(sdf.parse(qFilter.getValue().toString()));
                        } catch (ParseException e) {
                            log.error("时间字段转换失败", e);
                        }
                    }
                } else {
                    // With no field match, getDateDesc may describe the property and supply a
                    // fieldCode to look up. A null result means the property is not a date, and
                    // the return skips only this filter.
                    Map<String, Object> dateDesc = DataModelUtil.getDateDesc(qFilter.getProperty());
                    if (dateDesc == null) {
                        return;
                    }
                    value = fieldMap.get(dateDesc.get("fieldCode"));
                }

            }
            // Reached by a direct match or through dateDesc. When the generateCode path matched,
            // value is still null, so a filter is never parsed twice.
            if (value != null && "DATE".equals(value.getFieldType())) {
                try {
                    qFilter.__setValue(sdf.parse(qFilter.getValue().toString()));
                } catch (ParseException e) {
                    log.error("时间字段转换失败", e);
                }
            }
        });
    }

    // 本地单据中文字段编码转换
    private String parseFiledCode(String input) {
        // Null and names without an underscore pass through unchanged.
        if (input == null) {
            return input;
        }
        if (input.contains("_")) {
            return DataSourceFieldValidatorUtil.generateCode(input);
        }
        return input;
    }

}
