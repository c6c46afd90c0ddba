/*
 * Holds the chat BI module's fixed keys, entity numbers and permission ids, with static helpers
 * that read tenant configuration and the platform permission tables. Configuration lookups go
 * through ChatBiConfig with defaults, so the cloud client id, the secret and the cloud host all
 * switch together on the cloud_env value. getPreData reads enabled view rules from the permission
 * rule table, and isPreData builds on it. isAdmin and isExpPermission both resolve a role number
 * to an id through queryRoleId and then check the current user's roles. No state is kept between
 * calls, so each helper queries afresh.
 */
package kd.ai.chatbi.common.constants;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.utils.SystemPropertyUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.CollectionUtils;

public class ChatBiConstant {
    public static final String TOPIC = "topic";
    public static final String AGENT = "agent";
    public static final String LOCAL_DOMAIN_PREFIX = "http://localhost:8080/ierp/";
    public static final String GET_OAUTH2_ACCESS_TOKEN = "auth/oauth2/access_token";
    public static final String  THEME_PREDATA = "theme_preData";
    public static final String DATASET_PREDATA = "dataSet_preData";
    public static final String  ENTITY_DATASET = "gai_cbi_dataset";
    public static final String ENTITY_DATASOURCE = "cbi_datasource";

    public static final String ENTITY_THEME = "gai_cbi_theme_singledata";

    //数据智问基础配置
    public static final String ENTITY_AGENT_BASE = "cbi_agent_base";
    //数据智问数据模型
    public static final String ENTITY_AGENT_DATA_MODEL = "cbi_agent_datamodel";
    //k3用户信息获取地址
    public static final String GET_USER_ACCOUNT = "passport/user/account";
    //cloud用户信息获取地址
    public static final String CLOUD_USERINFO = "account/user_info";
    // 插入数据权限
    public static final String INSERT_PERMISSION = "47156aff000000ac";
    // 查看数据权限
    public static final String QUERY_PERMISSION = "47150e89000000ac";
    // 修改数据权限
    public static final String EDIT_PERMISSION = "4715a0df000000ac";
    // 删除数据权限
    public static final String DELETE_PERMISSION = "4715e1f1000000ac";
    // 导出数据权限
    public static final String EXPORT_PERMISSION = "4730fc9f000004ae";
    //智能问数助手照片资源图片id
    public static final Long AGENT_PHOTO_INDEX_ID = 1000000000001L;

    /**
     * Falls back to the local prefix when cbi_local_url_suffix is not configured.
     */
    public static String getLocalDomain() {
        return ChatBiConfig.getConfigValue("cbi_local_url_suffix", LOCAL_DOMAIN_PREFIX);
    }

    /**
     * Only the exact tenant value exp counts; a missing property defaults to official and returns
     * false.
     */
    public static boolean isExpEnv() {
        String env = SystemPropertyUtils.getPropertyByTenant("chatBi.env", "official");
        return env.equals("exp");
    }
    /**
     * Returns the number values listed in enabled view rules for the given entity type, or an
     * empty list when no rule has a number filter.
     */
    public static List<String> getPreData(String entity) {
        String sql =  "select frule from t_perm_operationrule where fentitytypeid = ? and fenabled = '1' and foperationkey = 'view'";
        return DB.query(DBRoute.base,sql,new Object[]{entity},resultSet -> {
            List<String> preData = new ArrayList<>(8);
            // Each rule row with a number filter replaces preData instead of adding to it, so with
            // several such rows only the last row's values survive.
            while (resultSet.next()) {
                String rule = resultSet.getString("frule");
                JSONObject jsonObject = JSONObject.parseObject(rule);
                JSONArray filterRow = jsonObject.getJSONArray("filterRow");
                if(CollectionUtils.isNotEmpty(filterRow)){
                    // Only the first filter row whose fieldName is number is used; other filter
                    // rows are ignored.
                    JSONObject row = (JSONObject)filterRow.stream().filter(f->((JSONObject) f).getString("fieldName").equals("number")).findFirst().orElse(null);
                    if(row!=null){
                        // 处理 JSONArray
                        preData = row.getJSONArray("value")
                                .stream()
                                .map(v -> ((JSONObject) v).getString("value")) // 提取 value 字段
                                .collect(Collectors.toList()); // 转换为 List<String>
                    }
                }
            }
            return preData;
        });
    }

    /**
     * Any cloud_env other than test, including the default prod, selects the production client id.
     * The secret below follows the same switch, so the pair stays matched.
     */
    public static String getCloudClientId() {
        String cloudEnv = ChatBiConfig.getConfigValue("cloud_env", "prod");
        String clientId;
        if (StringUtils.equals(cloudEnv, "test")) {
            clientId = ChatBiConfig.getConfigValue("cloud_clientId_test");
        } else {
            clientId = ChatBiConfig.getConfigValue("cloud_clientId");
        }
        return clientId;
    }

    public static String getCloudClientSecret() {
        String cloudEnv = ChatBiConfig.getConfigValue("cloud_env", "prod");
        String clientSecret;
        if (StringUtils.equals(cloudEnv, "test")) {
            clientSecret = ChatBiConfig.getConfigValue("cloud_clientSecret_test");
        } else {
            clientSecret = ChatBiConfig.getConfigValue("cloud_clientSecret");
        }
        return clientSecret;
    }

    public static String getCloudUrl() {

        String cloudEnv = ChatBiConfig.getConfigValue("cloud_env", "prod");
        // Picks the test host only when cloud_env is exactly test; every other value gets the
        // production host.
        return StringUtils.equals(cloudEnv, "test") ? "http://api.cloudsz.kingdee.com/" : "https://api.kingdee.com/";
    }
    /**
     * An empty or null name returns false without querying; otherwise every call runs the rule
     * query again.
     */
    public static boolean isPreData(String key,String name){
        if(StringUtils.isEmpty(name)){
            return false;
        }
        List<String> preDataList = getPreData(key);
        return preDataList.contains(name);
    }

    /**
     * Reads every matching row and keeps the last fid; returns null when no enabled role has that
     * number.
     */
    private static String queryRoleId(String roleNumber) {
        String sql = " select fid from t_perm_role where fnumber = ? and fenable = '1' ";
        String roleId = DB.query(DBRoute.base, sql, new Object[]{roleNumber}, resultSet -> {
            String id = null;
            while (resultSet.next()) {
                id = resultSet.getString("fid");
            }
            return id;
        });
        return roleId;
    }

    /**
     * True if the user holds the configured admin role (default number Role_chatbi_admin), or is a
     * platform admin or a super user; all three checks run before the result is combined.
     */
    public static boolean isAdmin() {
        long uid = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(uid);
        boolean isSuperUser = PermissionServiceHelper.isSuperUser(uid);
        String adminNumber = ChatBiConfig.getConfigValue("adminRole_number","Role_chatbi_admin");
        String adminRoleId = queryRoleId(adminNumber);
        Set<String> roles = PermissionServiceHelper.getRolesByUser(uid);
        return roles.contains(adminRoleId) || adminUser || isSuperUser;
    }
    /**
     * True only in the exp environment, for a user who holds the experience role (default number
     * TYRY) and is neither an admin user nor a holder of the admin role. Admins and every non-exp
     * tenant get false, and super user status is not checked here.
     */
    public static boolean isExpPermission() {
        if(isExpEnv()){
            Long  uid = RequestContext.get().getCurrUserId();
            boolean adminUser = PermissionServiceHelper.isAdminUser(uid);
            String adminNumber = ChatBiConfig.getConfigValue("adminRole_number","Role_chatbi_admin");
            String adminRoleId = queryRoleId(adminNumber);
            Set<String> roles = PermissionServiceHelper.getRolesByUser(uid);
            if(!roles.contains(adminRoleId) && !adminUser){
                String roleNumber = ChatBiConfig.getConfigValue("expRole_number","TYRY");
                String roleId = queryRoleId(roleNumber);
                return roles.contains(roleId);
            }else{
                return false;
            }
        }else{
            return false;
        }
    }

}
