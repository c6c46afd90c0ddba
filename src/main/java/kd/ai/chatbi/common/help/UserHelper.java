/*
 * Looks up the current user's bos_user record through the business data service and returns its
 * phone field. Throws a business exception when no record exists.
 */
package kd.ai.chatbi.common.help;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserHelper {

    /**
     * 获取当前操作人的手机号
     * @return 手机号
     */
    public static String getUserPhoneFromBosUser() {

        String formId =  "bos_user" ;
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.valueOf(RequestContext.get().getCurrUserId()),formId);
        if(dynamicObject !=null){
            return dynamicObject.getString("phone");
        }else {
            //找不到用户
            throw new KDBizException("用户不存在！");
        }
    }

}
