/*
 * Packages ChatBI preset data into SQL script files saved in the temporary file cache and returns
 * their URLs and file names. getAgentScript starts from one agent and follows it to its metric
 * model, to that model's data sources and to any third-party metric a source points to, and then
 * to the agent's rules, writing one script for each group. getSystemScript writes optional scripts
 * for system configs, workflows and one assistant link configuration picked by id. Both methods
 * take the "sql" and "xml" parts of each row from CbiDataSetOperater, join the SQL text, and merge
 * all XML into one ordered map that is written last under an "xml/" subfolder.
 */
package kd.ai.chatbi.service;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.CbiDataScriptBuilder;
import kd.ai.chatbi.common.utils.CbiDataSetOperater;
import kd.ai.chatbi.common.utils.ExportUtil;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 脚本打包实现类
 */
public class ScriptService {

    private static final Log log = LogFactory.getLog(ScriptService.class);

    /**
     * 智能体相关单据标识
     */
    private static final String[] AGENT_FORMID = {
            "cbi_agent_baseinfo",
            "cbi_agent_dataconfig",
            "cbi_agent_bizdata",
            "cbi_agent_role_config",
            "cbi_display_config",
            "cbi_agent_analysis",
            "cbi_advanced_settings",
    };

    /**
     * 指标模型相关单据标识
     */
    private static final String[] DATAMODEL_FORMID = {
            "cbi_aggregation_date_conf",
            "cbi_datamodel_semcnf",
            "cbi_dimension_config",
            "cbi_dm_dim_attr_config",
            "cbi_datamodel_metric_tree",
    };


    /**
     * Cache key prefix shared by every saved file. Script files sit directly under it and
     * large-text XML files under its xml/ subfolder.
     */
    private static final String path = "/chatbi/preinsdata/";

    /**
     * chatbi预制数据包装脚本
     */
    public Map<String, List<String>> getAgentScript(Long agentId){
        // Only the datamodel reference is needed beyond basic fields, because it is what leads the
        // export on to the metric model.
        DynamicObject agent = BusinessDataServiceHelper.loadSingle("cbi_agent_base", "id, number, name, datamodel", new QFilter[]{
                new QFilter("id", "=", agentId)});

        // A missing agent stops the export before anything is saved to the cache.
        if(null == agent) {
            throw new KDBizException("智能体不存在。");
        }

        // One stamp is reused in every file name of this call, so all files of one export share
        // it. For example, agent 100 gives ChatBI_agent_100_<stamp>.sql.
        String dateStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String fileName = "ChatBI_agent_" + agentId + "_" + dateStr;
        // The .sql suffix is appended after the cleaning call, so it reaches the name unchanged.
        fileName = ExportUtil.removeIllegalChar(fileName) + ".sql";
        // urls receives both script and XML file URLs, while fileNames receives only script names,
        // so urls can end up longer than fileNames.
        List<String> urls = new ArrayList<>(4);
        // A LinkedHashMap keeps XML files in the order they were first seen. A key that comes up
        // again from a later group keeps its first position but takes the later value, so only one
        // file is written for it.
        Map<String, Object> xmls = new LinkedHashMap<>(8);
        List<String> fileNames = new ArrayList<>(4);
        // 智能体
        List<Map<String, Object>> sqlList = new CbiDataSetOperater("cbi_agent_base").
                getExpDataSetSqlWithIds(Collections.singletonList(String.valueOf(agentId)));
        // The list already starts with the agent's own header rows, so its SQL comes first. Each
        // child form's records linked through agentbaseid are then appended after it.
        for (String formId : AGENT_FORMID) {
            DynamicObject[] loads = BusinessDataServiceHelper.load(formId, "id, number, name" , new QFilter[]{
                    new QFilter("agentbaseid", "=", agentId)});
            // Ids are converted to strings because the export call takes String ids. A form with
            // no records passes an empty list.
            List<String> ids = Arrays.stream(loads).map(dynamicObject -> dynamicObject.getLong("id"))
                    .map(String::valueOf).collect(Collectors.toList());

            sqlList.addAll(new CbiDataSetOperater(formId).getExpDataSetSqlWithIds(ids));
        }

        // Rows whose xml part is missing or empty add nothing to the XML map.
        sqlList.stream().map(m -> (Map<String, Object>) m.get("xml")).filter(m -> null != m && !m.isEmpty())
                .forEach(xmls::putAll);

        // With no rows the joined text is empty and an empty file is still saved.
        String sql = sqlList.stream().map(m -> (String) m.get("sql")).collect(Collectors.joining(System.getProperty("line.separator")));
        // The returned URL is what the caller receives. The key combines the shared prefix and the
        // file name.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + fileName,
                sql.getBytes(StandardCharsets.UTF_8), 300);
        urls.add(url);
        fileNames.add(fileName);
        log.info("构建智能体脚本成功，fileName:{}", fileName);
        // 指标模型
        DynamicObject dataModel = agent.getDynamicObject("datamodel");
        // This check runs after the agent script is already in the cache, so failing here leaves
        // that entry saved but returns nothing to the caller.
        if(null == dataModel) {
            throw new KDBizException("指标模型不存在。");
        }
        Long dataModelId = dataModel.getLong("id");
        fileName = "ChatBI_metricmodel_" + dataModelId + "_" + dateStr;
        fileName = ExportUtil.removeIllegalChar(fileName) + ".sql";
        // The metric model's header rows go first, then the child forms linked through
        // datamodelid, following the same pattern as the agent section.
        CbiDataSetOperater dataModelOperater = new CbiDataSetOperater("cbi_agent_datamodel");
        sqlList = dataModelOperater.getExpDataSetSqlWithIds(Collections.singletonList(String.valueOf(dataModelId)));
        for (String formId : DATAMODEL_FORMID) {
            DynamicObject[] loads = BusinessDataServiceHelper.load(formId, "id, number, name" , new QFilter[]{
                    new QFilter("datamodelid", "=", dataModelId)});
            List<String> ids = Arrays.stream(loads).map(dynamicObject -> dynamicObject.getLong("id"))
                    .map(String::valueOf).collect(Collectors.toList());

            sqlList.addAll(new CbiDataSetOperater(formId).getExpDataSetSqlWithIds(ids));
        }

        sqlList.stream().map(m -> (Map<String, Object>) m.get("xml")).filter(m -> null != m && !m.isEmpty())
                .forEach(xmls::putAll);

        sql = sqlList.stream().map(m -> (String) m.get("sql")).collect(Collectors.joining(System.getProperty("line.separator")));
        // Join-message configs are not reached through a form. Instead, the entry ids of cnfd rows
        // whose semcnf header belongs to this model are read directly.
        List<Map<String, Object>> cnfds = SQLUtil.queryData("select a.fentryid from t_cbi_datamodel_cnfd a " +
                "left join t_cbi_datamodel_semcnf b on a.fid = b.fid where b.fdatamodelid = ?", Collections.singletonList("fentryid"),
                new Object[]{dataModelId});
        // Entries 5 and 7, for example, give "5,7" for the in clause below.
        String entryId = cnfds.stream().map(m -> String.valueOf(m.get("fentryid"))).collect(Collectors.joining(","));
        Map<String, String> messageCnfFieldNames = CbiDataSetOperater.getMapFields("aidb", "t_cbi_join_message_cnf");
        // Generation is skipped when no entry ids were found, which would otherwise leave the in
        // list empty.
        Map<String, Object> map = entryId.isEmpty() ? null : CbiDataScriptBuilder.getInstance().genInsertSQLScript(DBRoute.of("aidb"),
                "t_cbi_join_message_cnf",
                String.join(",", messageCnfFieldNames.keySet()),
                String.format("fentryId in (%s)", entryId),
                null,
                null);

        if(null != map && !map.isEmpty()) {
            // The insert text is appended straight after the last joined statement, without an
            // added line separator.
            sql = sql + map.get("sql");
        }
        url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + fileName,
                sql.getBytes(StandardCharsets.UTF_8), 300);
        urls.add(url);
        fileNames.add(fileName);
        log.info("构建指标模型脚本成功，fileName:{}", fileName);
        // 数据源
        DynamicObjectCollection dataSources = QueryServiceHelper.query("cbi_aggregation_date_conf", "id,dateentity.datasourceid", new QFilter[]{
                new QFilter("datamodelid", "=", dataModelId)
        });
        // A model with no aggregation date config rows aborts the export after the agent and model
        // scripts are already cached.
        if(null == dataSources || dataSources.size() == 0) {
            throw new KDBizException("数据源不存在。");
        }
        // Tracks third-party metric ids across all source rows. add returns false for an id
        // already exported, so two sources sharing metric 9 yield a single trdapi file.
        Set<Long> trdIndexs = new HashSet<>();
        for (DynamicObject dataSource : dataSources) {
            // Data source ids themselves are not tracked across rows, unlike third-party metrics.
            Long dataSourceId = dataSource.getLong("dateentity.datasourceid");
            DynamicObject dataSourceInfo = BusinessDataServiceHelper.loadSingle("cbi_datasource", "id, number, name, trdmetricid" , new QFilter[]{
                    new QFilter("id", "=", dataSourceId)});
            // fileName is reassigned for each source, so the log line after the loop reports only
            // the last source's name.
            fileName = "ChatBI_datasource_" + dataSourceId + "_" + dateStr;
            fileName = ExportUtil.removeIllegalChar(fileName) + ".sql";

            sqlList = new CbiDataSetOperater("cbi_datasource").getExpDataSetSqlWithIds(Collections.singletonList(String.valueOf(dataSourceId)));
            // The third-party metric file is saved before its source file, so in urls the trdapi
            // entry comes before the source that referenced it.
            DynamicObject trdInfo = dataSourceInfo.getDynamicObject("trdmetricid");
            if(null != trdInfo) {
                // The primary key is cast straight to Long so it can go into the Long set above.
                Long trdmetricid = (Long) trdInfo.getPkValue();
                if(trdIndexs.add(trdmetricid)) {
                    String trdFileName = "ChatBI_trdapi_" + trdmetricid + "_" + dateStr;
                    trdFileName = ExportUtil.removeIllegalChar(trdFileName) + ".sql";
                    List<Map<String, Object>> trdSqls = new CbiDataSetOperater("cbi_trd_metric")
                            .getExpDataSetSqlWithIds(Collections.singletonList(String.valueOf(trdmetricid)));
                    trdSqls.stream().map(m -> (Map<String, Object>) m.get("xml")).filter(m -> null != m && !m.isEmpty())
                            .forEach(xmls::putAll);

                    String trdSql = trdSqls.stream().map(m -> (String) m.get("sql")).collect(Collectors.joining(System.getProperty("line.separator")));
                    url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + trdFileName,
                            trdSql.getBytes(StandardCharsets.UTF_8), 300);
                    urls.add(url);
                    fileNames.add(trdFileName);
                }
            }
            // Value mappings of this source are appended to the source's own rows, so each source
            // gets one file that holds both.
            DynamicObject[] loads = BusinessDataServiceHelper.load("cbi_dsvalue_mapping", "id", new QFilter[]{
                    new QFilter("datasourceid", "=", dataSourceId)});
            List<String> ids = Arrays.stream(loads).map(dynamicObject -> dynamicObject.getLong("id"))
                    .map(String::valueOf).collect(Collectors.toList());
            sqlList.addAll(new CbiDataSetOperater("cbi_dsvalue_mapping").getExpDataSetSqlWithIds(ids));
            sqlList.stream().map(m -> (Map<String, Object>) m.get("xml")).filter(m -> null != m && !m.isEmpty())
                    .forEach(xmls::putAll);

            sql = sqlList.stream().map(m -> (String) m.get("sql")).collect(Collectors.joining(System.getProperty("line.separator")));
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + fileName,
                    sql.getBytes(StandardCharsets.UTF_8), 300);
            urls.add(url);
            fileNames.add(fileName);
        }
        // Logged once after the loop, naming the last file written in it.
        log.info("构建数据源脚本成功，fileName:{}", fileName);
        // 智能体规则
        fileName = "ChatBI_rule_" + agentId + "_" + dateStr;
        fileName = ExportUtil.removeIllegalChar(fileName) + ".sql";
        // Rules are linked to the agent through agentid rather than agentbaseid.
        DynamicObject[] loads = BusinessDataServiceHelper.load("chatbi_agent_rules", "id",
                new QFilter[]{new QFilter("agentid", "=", agentId)});
        List<String> ids = Arrays.stream(loads).map(dynamicObject -> dynamicObject.getLong("id"))
                .map(String::valueOf).collect(Collectors.toList());
        sqlList = new CbiDataSetOperater("chatbi_agent_rules").getExpDataSetSqlWithIds(ids);
        sqlList.stream().map(m -> (Map<String, Object>) m.get("xml")).filter(m -> null != m && !m.isEmpty())
                .forEach(xmls::putAll);
        // 删除规则
        sql = "delete from t_cbi_agent_rule where fagentid = " + agentId + ";" + System.getProperty("line.separator");
        // The delete comes before the inserts, so running the script replaces the agent's rules
        // instead of adding to them. With no rules the script holds only the delete.
        sql = sql + sqlList.stream().map(m -> (String) m.get("sql")).collect(Collectors.joining(System.getProperty("line.separator")));
        url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + fileName,
                sql.getBytes(StandardCharsets.UTF_8), 300);
        urls.add(url);
        fileNames.add(fileName);
        log.info("构建规则配置成功，fileName:{}", fileName);
        // XML files are written only after every group has contributed. The key becomes the file
        // name under xml/, the value is written via toString, and no names are added to fileNames.
        for (Map.Entry<String, Object> xml : xmls.entrySet()) {
            String xmlFileName = xml.getKey();
            String value = xml.getValue().toString();
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + "xml/" + xmlFileName,
                    value.getBytes(StandardCharsets.UTF_8), 300);
            urls.add(url);
        }
        log.info("构建大文本xml成功");
        // The result maps "urls" and "fileNames" to the two lists built above.
        return MapUtils.of("urls", urls, "fileNames", fileNames);
    }

    /**
     * 独立数据包装
     */
    public Map<String, List<String>> getSystemScript(List<String> systemConfigIds, List<String> workflowConfigIds, String linkConfigId, List<String> linkConfigEntryIds) {
        // Uses the same list and map layout as getAgentScript, and every group here is optional.
        List<String> urls = new ArrayList<>(4);
        List<String> fileNames = new ArrayList<>(4);
        String url;
        Map<String, Object> xmls = new LinkedHashMap<>(8);
        String dateStr = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss"));
        String fileName;
        // Each group is skipped when isNotEmpty is false for its id list, so a call with nothing
        // selected returns empty lists.
        if(CollectionUtils.isNotEmpty(systemConfigIds)) {
            fileName = "ChatBI_system_config_" + dateStr;
            fileName = ExportUtil.removeIllegalChar(fileName) + ".sql";
            List<Map<String, Object>> sqlList = new CbiDataSetOperater("chatbi_config").getExpDataSetSqlWithIds(systemConfigIds);
            sqlList.stream().map(m -> (Map<String, Object>) m.get("xml")).filter(m -> null != m && !m.isEmpty())
                    .forEach(xmls::putAll);
            String sql = sqlList.stream().map(m -> (String) m.get("sql"))
                    .collect(Collectors.joining(System.getProperty("line.separator")));
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + fileName,
                    sql.getBytes(StandardCharsets.UTF_8), 300);
            urls.add(url);
            fileNames.add(fileName);
            log.info("构建系统配置脚本成功，fileName:{}", fileName);
        }
        // Workflow scripts are built in the same way as system configs, from the chatbi_workflow
        // form.
        if(CollectionUtils.isNotEmpty(workflowConfigIds)) {
            fileName = "ChatBI_workflow_" + dateStr;
            fileName = ExportUtil.removeIllegalChar(fileName) + ".sql";
            List<Map<String, Object>> sqlList = new CbiDataSetOperater("chatbi_workflow").getExpDataSetSqlWithIds(workflowConfigIds);
            sqlList.stream().map(m -> (Map<String, Object>) m.get("xml")).filter(m -> null != m && !m.isEmpty())
                    .forEach(xmls::putAll);
            String sql = sqlList.stream().map(m -> (String) m.get("sql"))
                    .collect(Collectors.joining(System.getProperty("line.separator")));
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + fileName,
                    sql.getBytes(StandardCharsets.UTF_8), 300);
            urls.add(url);
            fileNames.add(fileName);
            log.info("构建工作流脚本成功，fileName:{}", fileName);
        }
        // This group is gated only on linkConfigEntryIds, but it also reads linkConfigId. That
        // value must then be a numeric string, because Long.parseLong throws NumberFormatException
        // otherwise.
        if(CollectionUtils.isNotEmpty(linkConfigEntryIds)) {
            fileName = "ChatBI_assistant_config_" + dateStr;
            fileName = ExportUtil.removeIllegalChar(fileName) + ".sql";
            // The fixed assistant ChatBI-001 is deleted before its row is inserted again, so
            // rerunning the script does not duplicate it.
            String sql = "delete t_cbi_assistant where fnumber = 'ChatBI-001';" + System.getProperty("line.separator");
            // 生成助手脚本
            Map<String, String> assistantFieldNames = CbiDataSetOperater.getMapFields("aidb", "t_cbi_assistant");
            Map<String, Object> assistantMap = CbiDataScriptBuilder.getInstance().genInsertSQLScript(DBRoute.of("aidb"),
                    "t_cbi_assistant",
                    String.join(",", assistantFieldNames.keySet()),
                    "fnumber = 'ChatBI-001'",
                    null,
                    null,
                    false);
            if(null != assistantMap && !assistantMap.isEmpty()) {
                sql =  sql + assistantMap.get("sql") + System.getProperty("line.separator");
            }

            // 生成连接配置
            String connId = String.valueOf(Long.parseLong(linkConfigId.trim()));
            // The whole connection header is deleted by fid, but only the chosen entries are
            // inserted back.
            sql = sql + "delete from t_gai_cbi_assistant_conn where fid = " + connId + ";" + System.getProperty("line.separator");
            Map<String, String> assistantConnFieldNames = CbiDataSetOperater.getMapFields("aidb", "t_gai_cbi_assistant_conn");
            // Each id is trimmed, parsed and printed again, so only a plain number reaches the in
            // clause. For example, " 12 " becomes 12, while a non-numeric id throws before any
            // file is saved.
            String entryIds = linkConfigEntryIds.stream().map(id -> String.valueOf(Long.parseLong(id.trim())))
                    .collect(Collectors.joining(","));
            Map<String, Object> connMap = CbiDataScriptBuilder.getInstance().genInsertSQLScript(DBRoute.of("aidb"),
                    "t_gai_cbi_assistant_conn",
                    String.join(",", assistantConnFieldNames.keySet()),
                    String.format("fid = %s and fentryId in (%s)", connId, entryIds),
                    null,
                    null);
            if(null != connMap && !connMap.isEmpty()) {
                sql =  sql + connMap.get("sql") + System.getProperty("line.separator");
            }
            // 生成智能体配置
            Map<String, String> assistantAgentFieldNames = CbiDataSetOperater.getMapFields("aidb", "t_gai_cbi_assistant_agent");
            // Assistant agent rows are selected by entry id alone, without the fid condition used
            // for the connection table.
            Map<String, Object> agentMap = CbiDataScriptBuilder.getInstance().genInsertSQLScript(DBRoute.of("aidb"),
                    "t_gai_cbi_assistant_agent",
                    String.join(",", assistantAgentFieldNames.keySet()),
                    String.format("fentryId in (%s)", entryIds),
                    null,
                    null);
            // Added last without a trailing separator. The connection and assistant parts above
            // each end with one.
            if(null != agentMap && !agentMap.isEmpty()) {
                sql =  sql + agentMap.get("sql");
            }

            // This one file holds the assistant, connection and agent statements in that order.
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + fileName,
                    sql.getBytes(StandardCharsets.UTF_8), 300);
            urls.add(url);
            fileNames.add(fileName);
            log.info("构建连接配置脚本成功，fileName:{}", fileName);
        }

        // As in getAgentScript, XML files are written once at the end, and only their URLs are
        // recorded.
        for (Map.Entry<String, Object> xml : xmls.entrySet()) {
            String xmlFileName = xml.getKey();
            String value = xml.getValue().toString();
            url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(path + "xml/" + xmlFileName,
                    value.getBytes(StandardCharsets.UTF_8), 300);
            urls.add(url);
        }
        log.info("构建大文本xml成功");
        // Holds URLs for every saved file but names only for the SQL scripts.
        return MapUtils.of("urls", urls, "fileNames", fileNames);
    }

}
