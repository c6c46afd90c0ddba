/*
 * Guards ChatBI entry points by checking that the current request user holds a fixed permission
 * item on the ChatBI H5 form.
 */
package kd.ai.chatbi.common.utils;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public class BasicPermissionsUtil {

    public static boolean checkBasicPermission( ) {
        long userId = RequestContext.get().getCurrUserId();
        String chatBiForm = "chatbi_h5_index";
        String appId = "chatbi";
        String needCheck = ChatBiConfig.getConfigValue("openapi_check","true");
        // The check runs only when the setting is exactly "true", and a denial throws, so a return
        // is always true.
        if ("true".equals(needCheck)
                && !PermissionServiceHelper.checkPermission(userId, appId, chatBiForm, "47150e89000000ac")) {
            throw new RuntimeException("您没有权限访问ChatBI应用！");
        }
        return true;
    }
}
