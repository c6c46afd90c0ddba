/*
 * Reads the single enabled assistant from chatbi_assistant into an AssistantVO for the client. It
 * also sets a voice flag from whether an enabled volcengine_config entry exists in chatbi_config.
 * Instances are obtained through ServiceFactory under the name "AssistantService".
 */
package kd.ai.chatbi.service.assistant;

import kd.ai.chatbi.common.vo.assistant.AssistantVO;
import kd.ai.chatbi.servicehelper.ServiceFactory;
import kd.ai.chatbi.utils.PathUtil;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class AssistantServiceImpl {
    private static final String formId = "chatbi_assistant";


    public static AssistantServiceImpl getInstance(){
        return (AssistantServiceImpl) ServiceFactory.getService("AssistantService");
    }

    /* 获取助手信息 */
    public AssistantVO getAssistantInfo() {

        // 查询启用状态的助手
        QFilter qFilter = new QFilter("enable", "=", "1");
        // Loads one assistant whose enable field is "1".
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(formId, new QFilter[]{qFilter});
        AssistantVO assistantVO = new AssistantVO();
        // With no enabled assistant, an empty AssistantVO with no fields set is returned instead
        // of null.
        if (dynamicObject != null) {
            assistantVO.setId(dynamicObject.getPkValue().toString());
            assistantVO.setName(dynamicObject.getString("name"));
            assistantVO.setNumber(dynamicObject.getString("number"));
            assistantVO.setDescription(dynamicObject.getString("desc"));

            // The stored picture path is turned into a full image URL by PathUtil.
            assistantVO.setIcon(PathUtil.getImageFullUrl(dynamicObject.getString("picture")));
            assistantVO.setIntroduce(dynamicObject.getString("introduce"));
            assistantVO.setInputTips(dynamicObject.getString("inputtips"));
            assistantVO.setType(dynamicObject.getString("type"));
            //判断语音配置项是否存在且启用
            DynamicObject config = QueryServiceHelper.queryOne("chatbi_config", "code, enable",
                    new QFilter[] { new QFilter("code", "=", "volcengine_config")
                            .and(new QFilter("enable", "=", "1")) });
            // Voice is true only when a chatbi_config row with code volcengine_config and enable
            // "1" exists.
            assistantVO.setVoice(config != null);
        }
        return assistantVO;
    }




}
