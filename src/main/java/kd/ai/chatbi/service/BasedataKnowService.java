/*
 * Keeps a knowledge store of master-data forms and their text fields in the tables
 * t_cbi_basedata_know, t_cbi_basedata_know_L and t_cbi_basedata_field, and reads alias values back
 * from it. writeBasedataKnow finds the header row by form number and creates it with a zh_CN name
 * row if it is absent. If the header already exists, it drops field codes that are already active
 * and continues numbering after the highest fseq. buildBasedataFieldParams turns the remaining
 * codes into field rows, keeping only TEXT fields, and the service registered as
 * RecallProxyService then writes keywords for the header id. getBasedataData joins the alias,
 * header and field tables for each requested form.
 */
package kd.ai.chatbi.service;

import com.alibaba.fastjson.JSONObject;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.BillUtil;
import kd.ai.chatbi.common.utils.SQLUtil;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.bos.xdb.id.IDUtil;

public class BasedataKnowService {

    private Log log = LogFactory.getLog(BasedataKnowService.class);

    /**
     * 写入主数据知识库
     */
    public boolean writeBasedataKnow(String formId, List<String> fieldCodes) {
        // An empty form id or empty code list returns false before any query or write.
        if (StringUtils.isEmpty(formId) || CollectionUtils.isEmpty(fieldCodes)) {
            return false;
        }
        // The row is looked up by fnumber equal to the form id, so a null result means the form
        // has no header yet and takes the creation branch.
        Map<String, Object> basedataInfo = SQLUtil.queryDataOne("select fid,fnumber from t_cbi_basedata_know where fnumber = ?",
                Arrays.asList("fid", "fnumber"), Collections.singletonList(formId).toArray());
        long id;
        // A new header numbers its fields from 1; for an existing header the else branch moves
        // this past the current maximum.
        int seq = 1;
        if (null == basedataInfo) {
            // This one generated id is written as both FId and fmasterid of the header, and it
            // also keys the locale row and every field row.
            id = ORM.create().genLongId("cbi_basedata_know");
            String formName = BillUtil.getFormName(formId);
            String appId = BillUtil.getAppId(formId);
            String appPkId = BillUtil.getAppPkId(appId);
            String cloudId = BillUtil.getCloudId(appId);
            // The values must be added in exactly the column order of the INSERT below, because
            // they bind positionally to the thirteen placeholders.
            List<Object> basedataKnowParam = new ArrayList<>();
            basedataKnowParam.add(appPkId); //fappid
            basedataKnowParam.add(cloudId); //fcloudid
            basedataKnowParam.add(RequestContext.get().getCurrUserId()); //fmodifierid
            basedataKnowParam.add(RequestContext.get().getCurrUserId()); //fcreatorid
            basedataKnowParam.add(formName); //fbasedata
            basedataKnowParam.add(id); //fmasterid
            basedataKnowParam.add(Timestamp.valueOf(LocalDateTime.now())); //fcreatetime
            basedataKnowParam.add(Timestamp.valueOf(LocalDateTime.now())); //fmodifytime
            basedataKnowParam.add("1"); //fenable
            basedataKnowParam.add("B"); //fstatus
            basedataKnowParam.add(formName); //fname
            basedataKnowParam.add(formId); //fnumber
            basedataKnowParam.add(id); //FId
            SQLUtil.execute("INSERT INTO t_cbi_basedata_know(fappid,fcloudid,fmodifierid,fcreatorid,fbasedata,fmasterid,fcreatetime,fmodifytime,fenable,fstatus,fname,fnumber,FId) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)",basedataKnowParam.toArray());

            // Only a zh_CN name row is written; it points back to the header through FId and gets
            // its own generated Fpkid.
            List<Object> basedataKnowLParam = new ArrayList<>();
            basedataKnowLParam.add(id);
            basedataKnowLParam.add(formName);
            basedataKnowLParam.add("zh_CN");
            basedataKnowLParam.add(ORM.create().genLongId("cbi_basedata_know"));//Fpkid
            SQLUtil.execute("INSERT INTO t_cbi_basedata_know_L(FId,fname,FLocaleId,Fpkid) VALUES (?,?,?,?)",basedataKnowLParam.toArray());
        } else {
            // 如果存在，看当前的字段，如果存在则不需要再写入,不存在则需要根据fseq进行排序插入
            id = (long) basedataInfo.get("fid");
            // Only fields with ffieldstatus '1' take part in both the sequence maximum and the
            // duplicate check.
            List<Map<String, Object>> fields = SQLUtil.queryData("select fseq,fentryid,ffieldcode,ffieldname from t_cbi_basedata_field where fid = ? and ffieldstatus = '1'",
                    Arrays.asList("fseq", "ffieldcode", "ffieldname"), new Object[]{id});
            if (CollectionUtils.isNotEmpty(fields)) {
                // The next sequence is the highest existing fseq plus one. For example, rows with
                // fseq 1, 2 and 5 give seq 6. The casts require fseq to come back as an Integer.
                seq = fields.stream().map(f -> f.get("fseq")).max((o1, o2) -> Integer.compare((int) o1, (int) o2)).map(i -> (int) i + 1).orElseGet(() -> 1);
                // This removes requested codes that are already registered, so a request of [a, b]
                // with a present keeps [b]. The log line further down prints this filtered list.
                fieldCodes = fieldCodes.stream().filter(fc -> fields.stream().noneMatch(f -> fc.equals(f.get("ffieldcode")))).collect(Collectors.toList());
            }
            // For an existing header with nothing new to add, the method returns false without
            // refreshing keywords; the creation branch has no such check.
            if (CollectionUtils.isEmpty(fieldCodes)) {
                return false;
            }
        }
        // Codes can be skipped inside the builder, so the batch may be empty. A newly created
        // header still leads to the keyword write and a true return.
        List<Object[]> basedataFieldParams = buildBasedataFieldParams(formId, id, seq, fieldCodes);
        if (CollectionUtils.isNotEmpty(basedataFieldParams)) {
            SQLUtil.executeBatch("INSERT INTO t_cbi_basedata_field(FId,ffieldstatus,ffieldtype,ffieldname,ffieldcode,FSeq,FEntryId) VALUES (?,?,?,?,?,?,?)",basedataFieldParams);
        }
        log.info("BasedataKnowService.writeBasedataKnow 写入主数据知识库成功，formId:{}，fieldCodes:{}", formId, JSONObject.toJSONString(fieldCodes));
        // The keyword write runs after all inserts and uses the header id in both branches, so it
        // sees the newly written fields.
        RecallProxyService recallProxyService = (RecallProxyService) ServiceFactory.getService("RecallProxyService");
        recallProxyService.writeBasedataKeyword(id);
        return true;
    }

    /**
     * Each code is resolved against the form's field metadata, and FSeq values are consecutive
     * from seq. Codes that are unknown or not TEXT are skipped without using up a number. For
     * example, seq 6 with codes x (TEXT), y (unknown) and z (TEXT) gives x 6 and z 7.
     */
    private List<Object[]> buildBasedataFieldParams(String formId, long basedataId, int seq, List<String> fieldCodes) {
        List<Map<String, Object>> fieldList = BillUtil.getFieldList(formId, false);
        // Metadata is grouped by fieldCode, and only the first entry of each group is used below.
        Map<String, List<Map<String, Object>>> fieldMap = fieldList.stream().collect(Collectors.groupingBy(field -> (String) field.get("fieldCode")));
        List<Object[]> basedataFieldParams = new ArrayList<>();
        String fieldName;
        String fieldType;
        for (int i = 0; i < fieldCodes.size(); i++) {
            String fieldCode = fieldCodes.get(i);
            Map<String, Object> fieldObj = Optional.ofNullable(fieldMap.get(fieldCode))
                    .map(l -> l.get(0))
                    .orElse(null);
            if (null == fieldObj) {
                continue;
            }
            fieldName = (String) fieldObj.get("displayName");
            fieldType = (String) fieldObj.get("fieldType");
            if (!"TEXT".equals(fieldType)) {
                continue;
            }
            List<Object> basedataFieldParam = new ArrayList<>();
            basedataFieldParam.add(basedataId);//FId
            basedataFieldParam.add("1");//ffieldstatus
            basedataFieldParam.add(fieldType);//ffieldtype
            basedataFieldParam.add(fieldName);//ffieldname
            basedataFieldParam.add(fieldCode);//ffieldcode
            basedataFieldParam.add(seq++);//FSeq
            // Each field row gets its own FEntryId from IDUtil rather than from the ORM id
            // sequence used for the header.
            basedataFieldParam.add(IDUtil.id());//FEntryId
            basedataFieldParams.add(basedataFieldParam.toArray());
        }
        return basedataFieldParams;
    }

    /**
     * 根据表单 Id 和字段 Code 获取主数据信息
     */
    public Map<String, List<Map<String, Object>>> getBasedataData(LinkedHashMap<String, List<String>> queryParam) {
        // A LinkedHashMap keeps the result entries in the iteration order of queryParam, with one
        // entry per form id.
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>(8);
        for (Map.Entry<String, List<String>> entry : queryParam.entrySet()) {
            String formId = entry.getKey();
            List<String> fieldCodes = entry.getValue();
            // One placeholder is built per field code, and param binds the form id first and then
            // the codes in order. For example, three codes give "?,?,?" and [formId, c1, c2, c3].
            String fcStr = fieldCodes.stream().map(fc -> "?").collect(Collectors.joining(","));
            List<Object> param = new ArrayList<>();
            param.add(formId);
            param.addAll(fieldCodes);
            // 根据表单 id 查询
            List<Map<String, Object>> data = SQLUtil.queryData(String.format(" select c.ffieldname as fieldName," +
                            " a.faliasfieldname as fieldCode," +
                            " a.ffieldvalue as fieldValue," +
                            " a.ffieldvaluealias as fieldValueAlias from t_cbi_basedata_alias a " +
                            " left join t_cbi_basedata_know b on a.fid = b.fid " +
                            " left join t_cbi_basedata_field c on c.fid = b.fid and c.ffieldcode = a.faliasfieldname " +
                            " where b.fnumber = ? and a.faliasfieldname in (%s)", fcStr),
                    Arrays.asList("fieldName", "fieldCode", "fieldValue", "fieldValueAlias"), param.toArray());
            // Because the field table is left-joined, fieldName is null for alias rows whose code
            // has no matching field row.
            result.put(formId, data);
        }
        return result;
    }
}
