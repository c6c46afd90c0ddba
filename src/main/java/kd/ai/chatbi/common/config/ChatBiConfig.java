/*
 * Reads one enabled parameter value by its code from the config table through the platform DB
 * helper. A row whose type marks it as encrypted is decoded before it is returned, and a default
 * is substituted when nothing usable is found. The class is a static utility with a private
 * constructor.
 */
package kd.ai.chatbi.common.config;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;

/**
 * 系统参数（t_cbi_config）：按编码读取启用的参数值
 */
public class ChatBiConfig {

    /**
     * 加密存放的参数类型
     */
    private static final String ENCRYPTED_TYPE = "3";

    private ChatBiConfig() {
    }

    /**
     * @param key 参数编码
     * @return 参数值；没有启用的参数或值为空时返回 null
     */
    public static String getConfigValue(String key) {
        return getConfigValue(key, null);
    }

    /**
     * @param key          参数编码
     * @param defaultValue 没有启用的参数或值为空时返回的值
     */
    public static String getConfigValue(String key, String defaultValue) {
        String sql = "select fvalue,ftype from t_cbi_config where fenable = '1' and fcode = ?";
        String value = DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{key}, rs -> {
            // Only the first matching row is read, so if several enabled rows share a code, the
            // row that wins depends on the database's row order.
            if (!rs.next()) {
                return null;
            }
            String v = rs.getString("fvalue");
            return ENCRYPTED_TYPE.equals(rs.getString("ftype")) ? Encrypters.decode(v) : v;
        });
        // An empty string, including one that decoded to empty, counts as missing: fvalue '' with
        // default 'x' returns 'x'.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
