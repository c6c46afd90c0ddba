/*
 * Reads and writes workflow node execution log rows in t_cbi_workflow_log on the
 * CBIConstant.DB_ROUTE route. Two queries map the same column list into WorkflowNodeExecutionModel
 * objects. One returns a conversation's rows whose workflow type is not "tool", and the other
 * returns "tool" rows for one provider id. save inserts one model and passes the id and free-text
 * fields through dataStringFormat. That method masks the values of configured sensitive keys,
 * first in JSON form through jsonReplace and then by a regex over key=value or key: value text.
 */
package kd.ai.chatbi.dao;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.engine.model.WorkflowNodeExecutionModel;
import kd.bos.db.DB;

public class WorkFlowNodeMapper {

    /**
     * Returns the matching rows in a new list, so an unmatched conversation id gives an empty
     * list, not null.
     */
    public static List<WorkflowNodeExecutionModel> getWorkflowNodeExecution(String conversationId) {
        // Under SQL comparison rules the != test also drops rows whose fworkflowtype is NULL. Rows
        // that share an findex are ordered by fiterationindex.
        String sql = " select fid, fappid,fnodetype,ftitle, ftenantid, fworkflowid, findex, fworkflowrunid, fnodeid, fnodeinstanceid, finputs, foutputs, fprocessdata, fstatus, ferror, fconversationid, fstarttime, fendtime, fpreviousnodeinstanceid, fpreviousnodedefineid, fparentflowinstanceid, fparentnodeinstanceid, fparentnodedefineid, fiterationrunid, fiterationindex, fretryindex,fexecutionMatedata from t_cbi_workflow_log where fconversationid = ? and " +
                "fworkflowtype != ? order by findex asc ,fiterationindex asc";
        List<WorkflowNodeExecutionModel> list = new ArrayList<>(20);

        // The result-set callback fills the captured list. Its return value is unused, which is
        // why it returns null.
        DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{conversationId, "tool"}, resultSet -> {
            while (resultSet.next()) {
                WorkflowNodeExecutionModel dbModel = new WorkflowNodeExecutionModel();
                dbModel.setId(resultSet.getString("fid"));

                dbModel.setAppId(resultSet.getString("fappid"));
                dbModel.setTenantId(resultSet.getString("ftenantid"));
                dbModel.setWorkflowId(resultSet.getString("fworkflowid"));
                // JDBC getInt and getLong return 0 for SQL NULL, so missing index, time and retry
                // columns read back as 0.
                dbModel.setIndex(resultSet.getInt("findex"));
                dbModel.setWorkflowRunId(resultSet.getString("fworkflowrunid"));
                dbModel.setNodeId(resultSet.getString("fnodeid"));
                dbModel.setNodeInstanceId(resultSet.getString("fnodeinstanceid"));
                dbModel.setInputs(resultSet.getString("finputs"));
                dbModel.setOutputs(resultSet.getString("foutputs"));
                dbModel.setProcessData(resultSet.getString("fprocessdata"));
                dbModel.setStatus(resultSet.getString("fstatus"));
                dbModel.setError(resultSet.getString("ferror"));
                dbModel.setConversationId(resultSet.getString("fconversationid"));
                dbModel.setStartTime(resultSet.getLong("fstarttime"));
                dbModel.setEndTime(resultSet.getLong("fendtime"));
                dbModel.setPreviousNodeInstanceId(resultSet.getString("fpreviousnodeinstanceid"));
                dbModel.setPreviousNodeDefineId(resultSet.getString("fpreviousnodedefineid"));
                dbModel.setParentFlowInstanceId(resultSet.getString("fparentflowinstanceid"));
                dbModel.setParentNodeInstanceId(resultSet.getString("fparentnodeinstanceid"));
                dbModel.setParentNodeDefineId(resultSet.getString("fparentnodedefineid"));
                dbModel.setIterationRunId(resultSet.getString("fiterationrunid"));
                dbModel.setIterationIndex(resultSet.getInt("fiterationindex"));
                dbModel.setRetryIndex(resultSet.getInt("fretryindex"));
                dbModel.setExecutionMetadata(resultSet.getString("fexecutionMatedata"));
                dbModel.setNodeType(resultSet.getString("fnodetype"));
                dbModel.setTitle(resultSet.getString("ftitle"));

                list.add(dbModel);
            }
            return null;
        });
        return list;
    }

    /**
     * Uses the same column mapping as getWorkflowNodeExecution, but selects tool runs by the
     * provider id that save writes to fproviderid, whatever the conversation.
     */
    public static List<WorkflowNodeExecutionModel> getToolWorkflowNodeExecution(String toolId) {
        String sql = " select fid, fappid,fnodetype,ftitle, ftenantid, fworkflowid, findex, fworkflowrunid, fnodeid, fnodeinstanceid, finputs, foutputs, fprocessdata, fstatus, ferror, fconversationid, fstarttime, fendtime, fpreviousnodeinstanceid, fpreviousnodedefineid, fparentflowinstanceid, fparentnodeinstanceid, fparentnodedefineid, fiterationrunid, fiterationindex, fretryindex,fexecutionMatedata from t_cbi_workflow_log where fworkflowtype = ? AND fproviderid = ? order by findex asc ,fiterationindex asc";

        List<WorkflowNodeExecutionModel> list = new ArrayList<>(20);

        DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{"tool", toolId}, resultSet -> {
            while (resultSet.next()) {
                WorkflowNodeExecutionModel dbModel = new WorkflowNodeExecutionModel();
                dbModel.setId(resultSet.getString("fid"));

                dbModel.setAppId(resultSet.getString("fappid"));
                dbModel.setTenantId(resultSet.getString("ftenantid"));
                dbModel.setWorkflowId(resultSet.getString("fworkflowid"));
                dbModel.setIndex(resultSet.getInt("findex"));
                dbModel.setWorkflowRunId(resultSet.getString("fworkflowrunid"));
                dbModel.setNodeId(resultSet.getString("fnodeid"));
                dbModel.setNodeInstanceId(resultSet.getString("fnodeinstanceid"));
                dbModel.setInputs(resultSet.getString("finputs"));
                dbModel.setOutputs(resultSet.getString("foutputs"));
                dbModel.setProcessData(resultSet.getString("fprocessdata"));
                dbModel.setStatus(resultSet.getString("fstatus"));
                dbModel.setError(resultSet.getString("ferror"));
                dbModel.setConversationId(resultSet.getString("fconversationid"));
                dbModel.setStartTime(resultSet.getLong("fstarttime"));
                dbModel.setEndTime(resultSet.getLong("fendtime"));
                dbModel.setPreviousNodeInstanceId(resultSet.getString("fpreviousnodeinstanceid"));
                dbModel.setPreviousNodeDefineId(resultSet.getString("fpreviousnodedefineid"));
                dbModel.setParentFlowInstanceId(resultSet.getString("fparentflowinstanceid"));
                dbModel.setParentNodeInstanceId(resultSet.getString("fparentnodeinstanceid"));
                dbModel.setParentNodeDefineId(resultSet.getString("fparentnodedefineid"));
                dbModel.setIterationRunId(resultSet.getString("fiterationrunid"));
                dbModel.setIterationIndex(resultSet.getInt("fiterationindex"));
                dbModel.setRetryIndex(resultSet.getInt("fretryindex"));
                dbModel.setExecutionMetadata(resultSet.getString("fexecutionMatedata"));
                dbModel.setNodeType(resultSet.getString("fnodetype"));
                dbModel.setTitle(resultSet.getString("ftitle"));

                list.add(dbModel);
            }
            return null;
        });
        return list;
    }


    /**
     * A null model is ignored. The values are added in exactly the column order of the statement,
     * so adding a column means editing both lists in step.
     */
    public static void save(WorkflowNodeExecutionModel dbModel) {
        if (dbModel == null) {
            return;
        }
        String insertSql =
                "INSERT INTO t_cbi_workflow_log(fid, " +
                        "fappid, " +
                        "ftenantid, " +
                        "fworkflowid, " +
                        "findex, " +
                        "fworkflowrunid, " +
                        "fnodeid, " +
                        "fnodeinstanceid, " +
                        "finputs, " +
                        "foutputs, " +
                        "fprocessdata, " +
                        "fstatus, " +
                        "ferror, " +
                        "fconversationid, " +
                        "fstarttime, " +
                        "fendtime, " +
                        "fpreviousnodeinstanceid, " +
                        "fpreviousnodedefineid, " +
                        "fparentflowinstanceid, " +
                        "fparentnodeinstanceid, " +
                        "fparentnodedefineid, " +
                        "fiterationrunid, " +
                        "fiterationindex, " +
                        "fretryindex,fexecutionMatedata," +
                        "fnodetype,"
                        + "ftitle,"
                        + "fworkflowtype,"
                        + "fproviderid"
                        + ") " +
                        "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        List<Object> params = new ArrayList<>(30);


        // The id must be a decimal long string. Any other value throws NumberFormatException
        // before anything is written.
        params.add(Long.parseLong(dbModel.getId()));
        params.add(dbModel.getAppId());
        // Id and text fields go through dataStringFormat, which turns null into a single space and
        // masks sensitive values. Status, error, title and the other plain fields are stored as
        // given.
        params.add(dataStringFormat(dbModel.getTenantId()));
        params.add(dbModel.getWorkflowId());

        params.add(dbModel.getIndex());
        params.add(dbModel.getWorkflowRunId());
        params.add(dbModel.getNodeId());
        params.add(dataStringFormat(dbModel.getNodeInstanceId()));
        params.add(dataStringFormat(dbModel.getInputs()));
        params.add(dataStringFormat(dbModel.getOutputs()));
        params.add(dataStringFormat(dbModel.getProcessData()));
        params.add(dbModel.getStatus());
        params.add(dbModel.getError());
        params.add(dbModel.getConversationId());
        params.add(dbModel.getStartTime());
        params.add(dbModel.getEndTime());
        params.add(dataStringFormat(dbModel.getPreviousNodeInstanceId()));
        params.add(dataStringFormat(dbModel.getPreviousNodeDefineId()));
        params.add(dataStringFormat(dbModel.getParentFlowInstanceId()));
        params.add(dataStringFormat(dbModel.getParentNodeInstanceId()));
        params.add(dataStringFormat(dbModel.getParentNodeDefineId()));
        params.add(dataStringFormat(dbModel.getIterationRunId()));
        params.add(dbModel.getIterationIndex());
        params.add(dbModel.getRetryIndex());
        params.add(dbModel.getExecutionMatedata());
        params.add(dbModel.getNodeType());
        params.add(dbModel.getTitle());
        params.add(dbModel.getWorkflowType());
        // A blank provider id is stored as an empty string.
        params.add(StringUtils.isBlank(dbModel.getProviderId()) ? "" : dbModel.getProviderId());

        DB.execute(CBIConstant.DB_ROUTE, insertSql, params.toArray());
    }

    public static WorkflowNodeExecutionModel findByNodeExecutionId(String nodeExecutionId, String tenantId) {
        return null;
    }

    public static List<WorkflowNodeExecutionModel> findByWorkflowRunId(String workflowRunId, String tenantId) {
        return null;
    }


    /**
     * 格式化字符串
     *
     * @param str 输入字符串
     * @return 格式化后的字符串
     */
    private static String dataStringFormat(String str) {

        // Null or the literal text "null" becomes a single space. Any other input gets the JSON
        // pass and then the regex pass.
        if (str == null || "null".equals(str)) {
            return " ";
        }


        try {
            //外部引入变量 workflownode_log_sensitive_fields,存储敏感字段，过滤敏感字段
            String sensitiveFields = ChatBiConfig.getConfigValue("workflownode_log_sensitive_fields", "access_token,accesstoken,x-acgw-identity,xAcgwIdentity,gatewayAuthConfig");
            // Names are split on commas without trimming, so spaces around names in the configured
            // value become part of the field names.
            String[] sensitiveFieldsList = sensitiveFields.split(",");

            // json格式处理
            str = jsonReplace(str, sensitiveFieldsList);

            // 转化成正则表达式
            String sensitiveFieldsLists = String.join("|", sensitiveFieldsList);
            // Group 1 is an optional quote around the key and group 2 is the key, matched
            // case-insensitively. Group 3 is an optional quote around the value, and group 4 is
            // the value up to whitespace, a comma, a quote or a semicolon. For example,
            // access_token=abc123; id=7 becomes access_token:*******************; id=7, because
            // the separator is always rewritten as a colon.
            Pattern pattern = Pattern.compile(
                    "([\"']?)(" + sensitiveFieldsLists + ")\\1\\s*[=:]\\s*([\"']?)([^\\s,\"';]*)\\3",
                    Pattern.CASE_INSENSITIVE
            );

            Matcher matcher = pattern.matcher(str);
            StringBuffer result = new StringBuffer();


            while (matcher.find()) {
                // Already-masked JSON such as "access_token":"*******************" matches again
                // and is rewritten to identical text, so the JSON and regex passes don't conflict.
                String replacement = matcher.group(1) + matcher.group(2) +
                        matcher.group(1) + ":" + matcher.group(3) + "*******************" + matcher.group(3);
                // quoteReplacement stops any $ or \ in the matched text from being read as a group
                // reference.
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(result);

            return result.toString();
        } catch (Exception e) {
            // By this point str may already hold the JSON-masked text, so a failure in the regex
            // pass, such as an invalid configured name, still keeps the JSON masking.
            return str;
        }
    }

    // 处理json格式的字符串

    private static String jsonReplace(String str, String[] sensitiveFieldsList) {
        // Only exact-case, top-level keys with a non-null value are masked here, and nested or
        // differently cased keys are left to the regex pass. A parsed object is re-serialized even
        // when nothing is masked, so its formatting may change. Text that isn't a JSON object
        // comes back unchanged.
        try {
            JSONObject jsonObject = JSONObject.parseObject(str);
            for (String field : sensitiveFieldsList) {
                Object value = jsonObject.get(field);
                if (value != null) {
                    jsonObject.put(field, "*******************");
                }
            }
            return jsonObject.toJSONString();
        } catch (Exception e) {
            // 不是 json
            return str;
        }
    }


}
