/*
 * A lazily created singleton that makes sure a login user exists and holds the experience role.
 * checkUser finds a user whose phone or email equals the given name, leaving out four reserved
 * account numbers, or else creates and enables a new user and returns the new id. checkUserExpRole
 * resolves the experience role's id from its configured number, with 10008 as the default. It
 * binds that role on the user's main organization when the user's role set lacks the number.
 */
package kd.ai.chatbi.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.thirdauth.UserProperType;
import kd.bos.permission.model.UserParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 判断当前用户是否有体验角色，如果没有需要给当前用户增加体验角色
 * 查找用户时忽略 administrator，auditor，security，cosmic
 * 体验角色编码默认 10008
 */
public class ChatBiUserOrgRoleService {

    private static Log logger = LogFactory.getLog(ChatBiUserOrgRoleService.class);

    /**
     * These account numbers are excluded from the user lookup in checkUser.
     */
    private static final String[] ignores = new String[]{"administrator", "auditor", "security", "cosmic"};

    private ChatBiUserOrgRoleService() {
    }

    /**
     * The holder class is loaded on the first call, so the instance is created once, lazily,
     * through class initialization.
     */
    public static ChatBiUserOrgRoleService getInstance() {
        return kd.ai.chatbi.service.ChatBiUserOrgRoleService.ChatBiUserOrgRoleServiceHolder.instance;
    }

    /**
     * 判断当前用户是否有体验角色
     */
    public boolean checkUserExpRole(Long userId) {
        // A null or zero id returns false; zero is also what checkUser returns for an empty user
        // name.
        if (null == userId || userId == 0) {
            return false;
        }
        String expRoleNumber = ChatBiConfig.getConfigValue("expRole_chat_number", "10008");
        // 根据角色编码查询出对应的角色id
        String sql = " select fid from t_perm_role where fnumber = ? and fenable = '1' ";
        // All matching rows are read and the last fid wins. If no enabled role has the number, the
        // id is null.
        String roleId = DB.query(DBRoute.base, sql, new Object[]{expRoleNumber}, resultSet -> {
            String id = null;
            while (resultSet.next()) {
                id = resultSet.getString("fid");
            }
            return id;
        });
        // 判断用户是否拥有体验角色，如果有不作操作，如果没有则绑定体验角色
        Set<String> rolesByUser = PermissionServiceHelper.getRolesByUser(userId);
        // Membership is tested against the role number, not the looked-up id.
        if (!rolesByUser.contains(expRoleNumber)) {
            long userMainOrgId = UserServiceHelper.getUserMainOrgId(userId);
            Map<Long, List<String>> assignInfo = new HashMap<>();
            Map<Long, Boolean> orgInfo = new HashMap<>(4);
            assignInfo.put(userMainOrgId, Collections.singletonList(roleId));
            orgInfo.put(userMainOrgId,true);
            // The role is bound only on the user's main organization. The bind result is only
            // logged, and the method returns true either way.
            boolean isBind = PermissionServiceHelper.userAssignRole(userId, "bos_org", assignInfo, orgInfo, true);
            logger.info("ChatBiUserOrgRoleService 用户无体验角色 用户id：{} 组织id：{} 绑定结果：{}", userId, userMainOrgId, isBind);
        } else {
            logger.info("ChatBiUserOrgRoleService 用户已拥有体验角色：{}", userId);
        }
        return true;
    }

    /**
     * 判断当前用户是否存在，如果存在则返回用户id，如果不存在则新建用户并返回用户id
     */
    public long checkUser(UserProperType userType, String userName, String trueName, String uid) {
        // An empty user name returns 0 without querying.
        long userId = 0L;
        if (StringUtils.isEmpty(userName)) {
            return 0;
        }
        SqlBuilder sb = new SqlBuilder();
        // The same userName is bound to both fphone and femail, so either one can match.
        sb.appendIn("select fid,fnumber from t_sec_user where fnumber not", ignores)
                .append(" and (fphone = ? or femail = ?)", new Object[]{userName, userName});
        List<Long> userIds = DB.query(DBRoute.base, sb,  resultSet -> {
            List<Long> users = new ArrayList<>(8);
            while (resultSet.next()) {
                users.add(resultSet.getLong("fid"));
            }
            return users;
        });
        // With several matches, the first row returned is used; there is no ORDER BY, so which one
        // that is depends on the database.
        if (userIds.isEmpty()){
            // 不存在创建用户
            List<UserParam> paramList = new ArrayList<>();
            UserParam user = new UserParam();
            // The generated id is set as the user's custom id and is also the value returned.
            userId = ID.genLongId();
            user.setCustomUserId(userId);
            Map<String, Object> dataMap = new HashMap<>(8);
            // Only the Email type stores the name as an email; every other type, including null,
            // stores it as a phone number.
            if (userType == UserProperType.Email) {
                dataMap.put("email", userName);
            } else {
                dataMap.put("phone", userName);
            }
            // The user number is "ID-" plus uid, so uid "abc" becomes "ID-abc".
            dataMap.put("number", "ID-" + uid);
            dataMap.put("fuid", uid);
            dataMap.put("name", trueName);
            dataMap.put("username", userName);
            dataMap.put("usertype","1");
            dataMap.put("status", "C");
            List<Map<String, Object>> posList = new ArrayList<>(8);
            Map<String, Object> entryentity = new HashMap<>(8);
            // The new user gets one position entry in department 100000.
            entryentity.put("dpt", 100000);
            entryentity.put("position", "体验");
            entryentity.put("isincharge", false);
            entryentity.put("ispartjob", false);
            entryentity.put("seq", 1);
            posList.add(entryentity);
            dataMap.put("entryentity", posList);
            user.setDataMap(dataMap);
            paramList.add(user);
            // The user is saved first and then enabled; neither helper's result is checked.
            UserServiceHelper.addOrUpdate(paramList);
            UserServiceHelper.enable(paramList);
            logger.info("ChatBiUserOrgRoleService 用户不存在，创建新用户 ：{}", user.getCustomUserId());
        }else {
            userId = userIds.get(0);
            logger.info("ChatBiUserOrgRoleService 用户已存在：{}",userId);
        }

        return userId;
    }

    private static class ChatBiUserOrgRoleServiceHolder {
        private static final ChatBiUserOrgRoleService instance = new ChatBiUserOrgRoleService();
    }
}
