/*
 * Converts SQL text to and from a marker-prefixed Base64 form so it can travel as an opaque
 * string, and decoding tolerates input that was never encoded.
 */
package kd.ai.chatbi.common.utils;

import java.util.Base64;

public class Base64Util {

    private static final String SQL_BASE64_TAG = "&#base64#&";

    public static String getBase64DecodeSql(String base64SQL) {
        //以固定标记开头的SQL先去掉标记，再进行base64解码，解码失败则原样返回
        if (base64SQL.startsWith("&#base64#&")) {
            // replace removes every occurrence of the marker, not only the leading one.
            base64SQL = base64SQL.replace("&#base64#&", "");
        }

        String sql = "";
        try{
            sql = new String(Base64.getDecoder().decode(base64SQL.getBytes()));
        }catch (IllegalArgumentException e){
            sql = base64SQL;
        }
        return sql;
    }

    public static String toBase64EncodeSql(String sql) {
        if (StringUtils.isNotEmpty(sql)) {
            return "&#base64#&" + Base64.getEncoder().encodeToString(sql.getBytes());
        }
        return sql;
    }
}
