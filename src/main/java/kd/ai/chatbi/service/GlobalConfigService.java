/*
 * Loads enabled configuration rows whose code starts with "AppGlobal_" into a code-to-value map,
 * decrypting the values of type "3" with Encrypters first.
 */
package kd.ai.chatbi.service;

import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.cons.CBIConstant;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.encrypt.Encrypters;

public class GlobalConfigService {

    public Map<String, Object> getAppGlobalConfig() {
        Map<String, Object> config = new HashMap<>(8);
        String sql = "select fcode,fvalue,ftype from t_cbi_config where fenable = '1' and fcode like ? ";
        // In LIKE, "%" matches any suffix and "_" matches any single character, so the pattern
        // also accepts codes with any character at that position.
        DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{"AppGlobal_%"}, resultSet -> {
            while (resultSet.next()) {
                String type = resultSet.getString("ftype");
                String value = resultSet.getString("fvalue");
                String code = resultSet.getString("fcode");
                if (StringUtils.equals("3", type)) {
                    value = Encrypters.decode(value);
                }
                // If two rows share a code, the later row overwrites the earlier one.
                config.put(code, value);
            }
            return null;
        });
        return config;
    }


}
