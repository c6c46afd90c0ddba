/*
 * Holds one knowledge mapping record and builds it from a database row through convert. convert
 * reads lower-case column names that start with f and accepts the different types a driver may
 * return for id, status and sync time. Status is an int code as the field note describes, syncTime
 * is a LocalDateTime, and every other field is kept as text.
 */
package kd.ai.chatbi.common.entity;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;

/**
 * 知识映射（t_gai_cbi_knowledge）
 */
public class Knowledge {

    private Long id;
    private String knowledge;
    // 0 构建中，1 完成，2 失败，3 停止
    private int status;
    private String type;
    private String sourceType;
    private String sign;
    private String fieldCode;
    private LocalDateTime syncTime;
    private String message;
    private String businessId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getKnowledge() {
        return knowledge;
    }

    public void setKnowledge(String knowledge) {
        this.knowledge = knowledge;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public String getFieldCode() {
        return fieldCode;
    }

    public void setFieldCode(String fieldCode) {
        this.fieldCode = fieldCode;
    }

    public LocalDateTime getSyncTime() {
        return syncTime;
    }

    public void setSyncTime(LocalDateTime syncTime) {
        this.syncTime = syncTime;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    /**
     * 由查询行（键为列名）生成知识映射
     */
    public static Knowledge convert(Map<String, Object> row) {
        Knowledge k = new Knowledge();
        Object id = row.get("fid");
        // Numbers are narrowed with longValue, so a decimal id of 12.0 becomes 12. Any other
        // non-null object is parsed from its text, and text that is not a whole number throws
        // NumberFormatException.
        k.setId(id instanceof Number ? Long.valueOf(((Number) id).longValue()) : id == null ? null : Long.valueOf(id.toString()));
        k.setKnowledge(asString(row.get("fknowledge")));
        Object status = row.get("fstatus");
        // A null or blank status becomes 0. Spaces are trimmed first, so ' 2 ' parses to 2, while
        // text such as '1.0' throws NumberFormatException.
        String statusText = status == null ? "" : status.toString().trim();
        k.setStatus(statusText.isEmpty() ? 0 : Integer.parseInt(statusText));
        k.setType(asString(row.get("ftype")));
        k.setSourceType(asString(row.get("fsourcetype")));
        k.setSign(asString(row.get("fsign")));
        k.setFieldCode(asString(row.get("ffieldcode")));
        // Any other type, including a String or null, leaves syncTime unset.
        Object syncTime = row.get("fsynctime");
        // Timestamp is tested before Date because Timestamp is a subclass of Date. In the other
        // order a Timestamp would go through the millisecond branch and lose any precision finer
        // than a millisecond.
        if (syncTime instanceof Timestamp) {
            k.setSyncTime(((Timestamp) syncTime).toLocalDateTime());
        } else if (syncTime instanceof Date) {
            // A plain Date is converted through its epoch milliseconds, so the result is expressed
            // in the JVM's default time zone.
            k.setSyncTime(new Timestamp(((Date) syncTime).getTime()).toLocalDateTime());
        } else if (syncTime instanceof LocalDateTime) {
            k.setSyncTime((LocalDateTime) syncTime);
        }
        k.setMessage(asString(row.get("fmessage")));
        k.setBusinessId(asString(row.get("fbusinessid")));
        return k;
    }

    /**
     * Any non-null value becomes its toString text, so numbers turn into their text form, and null
     * stays null instead of becoming the text 'null'.
     */
    private static String asString(Object value) {
        return value == null ? null : value.toString();
    }
}
