/*
 * Stores and reads the current user's chat UI settings, keyed by the user id from RequestContext
 * as a string. The large-font value is written to t_cbi_userdefined by updating first and
 * inserting only when no row changed. Feature-guide keys are recorded once per user in
 * t_cbi_feature_guide. getUserDefined merges the font mode, the guide state for a configured key
 * and an export permission flag into one map.
 */
package kd.ai.chatbi.service;

import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.cons.CBIConstant;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.id.ID;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class UserDefinedService {

    private static final String USER_DEFINED_TYPE_LARGEFONT_MODE = "largefont_mode";
    private static final String USER_DEFINED_TYPE_FEATURE_GUIDE = "feature_guide";

    /**
     * Dispatches on the type entry. Any other or missing type writes nothing and returns true, and
     * a non-String value throws ClassCastException on the cast.
     */
    public boolean userDefined(Map<String, Object> params){
        String type = (String) params.get("type");
        if (USER_DEFINED_TYPE_LARGEFONT_MODE.equals(type)){
            String value = (String) params.get("value");
            return updateLargeMode(value);
        }
        if (USER_DEFINED_TYPE_FEATURE_GUIDE.equals(type)){
            String value = (String) params.get("value");
            return updateFeatureGuide(value);
        }
        return true;
    }

    /**
     * The update is tried first. Only when it touches no row for this user and type is a new row
     * inserted with a generated id, and then the insert's result is returned.
     */
    private boolean updateLargeMode(String value){
        String uid = String.valueOf(RequestContext.get().getCurrUserId());
        String updateSql = "update t_cbi_userdefined set fmodifytime = ?,fvalue = ? where fuid = ? and ftype = ?";
        int update = DB.update(CBIConstant.DB_ROUTE,
                updateSql, new Object[]{new Date(),value,uid,USER_DEFINED_TYPE_LARGEFONT_MODE});
        if (update > 0){
            return true;
        }
        String insertSql = "insert into t_cbi_userdefined(fid,fuid,fcreatetime,fmodifytime,ftype,fvalue) values(?,?,?,?,?,?)";
        return DB.execute(CBIConstant.DB_ROUTE, insertSql,new Object[]{ID.genLongId(),uid,new Date(),new Date(),USER_DEFINED_TYPE_LARGEFONT_MODE,value});
    }

    /**
     * largefont_mode starts as "false" and is overwritten only if a stored row exists. The
     * feature_guide and exportPermission entries are merged in after it.
     */
    public Map<String,Object> getUserDefined(){
        Map<String,Object> map = new HashMap<>(4);
        map.put(USER_DEFINED_TYPE_LARGEFONT_MODE, "false");
        String sql = "select fvalue,ftype from t_cbi_userdefined where fuid = ?";
        DB.query(CBIConstant.DB_ROUTE,sql, new Object[]{String.valueOf(RequestContext.get().getCurrUserId())},rs -> {
            // All of the user's rows are scanned, and when several have type largefont_mode, the
            // last one read wins.
            while (rs.next()){
                if (USER_DEFINED_TYPE_LARGEFONT_MODE.equals(rs.getString("ftype"))){
                    map.put(USER_DEFINED_TYPE_LARGEFONT_MODE,rs.getString("fvalue"));
                }
            }
            return null;
        });
        map.putAll(getFeatureGuide());
        map.putAll(getUserPremission());
        return map;
    }

    private Map<String, String> getUserPremission() {
        long currUserId = RequestContext.get().getCurrUserId();
        String appId = "chatbi";
        // The boolean result is returned as the string "true" or "false" under exportPermission.
        boolean permission = PermissionServiceHelper.checkPermission(
            //用户id
            currUserId,
            //appId
            appId,
            //业务实体标识
            "chatbi_h5_index",
            //权限项Id
            "4730fc9f000004ae");
        return MapUtils.of("exportPermission", String.valueOf(permission));

    }

    /**
     * A row is inserted only when none exists for this key and user, so repeating the call with
     * the same value keeps one row. The method returns true either way.
     */
    private boolean updateFeatureGuide(String value){
        String uid = String.valueOf(RequestContext.get().getCurrUserId());
        String sql = "select fid,ffeaturekey,fuid from t_cbi_feature_guide where ffeaturekey = ? and fuid = ?";
        // ResultSet::next as the handler yields true when at least one row matches.
        boolean exist = DB.query(CBIConstant.DB_ROUTE, sql, new Object[]{value, uid}, ResultSet::next);
        if (!exist){
            String insertSql = "insert into t_cbi_feature_guide(fid,fuid,ffeaturekey,fcreatetime) values (?,?,?,?)";
            DB.execute(CBIConstant.DB_ROUTE,insertSql,new Object[]{ID.genLongId(), uid, value, new Date()});
        }
        return true;
    }

    /**
     * Returns {"feature_guide": {key: flag}}, where key comes from config (default
     * largefont_mode). The flag is "true" when the user has no row for that key yet and "false"
     * once updateFeatureGuide has recorded it.
     */
    private Map<String,Object> getFeatureGuide(){
        Map<String,Object> map = new HashMap<>(2);
        String uid = String.valueOf(RequestContext.get().getCurrUserId());
        String featureKey = ChatBiConfig.getConfigValue("feature_guide_key","largefont_mode");
        String sql = "select ffeaturekey,fuid from t_cbi_feature_guide where ffeaturekey = ? and fuid = ? ";
        DB.query(CBIConstant.DB_ROUTE, sql,new Object[]{featureKey,uid},rs -> {
            Map<String,String> tmp = new HashMap<>(2);
            if (rs.next()){
                tmp.put(featureKey,"false");
            }else {
                tmp.put(featureKey,"true");
            }
            map.put("feature_guide",tmp);
            return null;
        });
        return map;
    }
}
