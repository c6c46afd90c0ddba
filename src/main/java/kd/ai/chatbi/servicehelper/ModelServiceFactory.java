/*
 * Picks an IModelService implementation either from a SourceTypeEnum or from a dialog callback
 * action id. Both routes map to the same two implementations and throw KDBizException with the
 * same localized message for anything else. newBuilder hands out one shared stateless factory,
 * while each build call creates a new service object.
 */
package kd.ai.chatbi.servicehelper;

import kd.ai.chatbi.common.enums.SourceTypeEnum;
import kd.ai.chatbi.service.IModelService;
import kd.ai.chatbi.service.impl.FormModelServiceImpl;
import kd.ai.chatbi.service.impl.OdsModelServiceImpl;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

/**
 * 模型服务实现工厂类
 * 
 */
public class ModelServiceFactory {

    private static final ModelServiceFactory defaultBuilder = new ModelServiceFactory();

    public static ModelServiceFactory newBuilder() {
        return defaultBuilder;
    }

    /**
     * 构建模型服务实现类
     * 
     * @param sourceTypeEnum 当前数据源类型
     * @return 模型服务实现类
     */
    public IModelService build(SourceTypeEnum sourceTypeEnum) {
        // A null sourceTypeEnum throws NullPointerException at the switch instead of reaching the
        // default branch.
        switch (sourceTypeEnum) {
            case ODS_SOURCE:
                return new OdsModelServiceImpl();
            case FORM_PAGE:
                return new FormModelServiceImpl();
            default:
                throw new KDBizException(ResManager.loadKDString("暂不支持当前数据源类型",
                        "ModelServiceFactory_0", "ai-gai-cbi", new Object[0]));
        }
    }

    /**
     * 通过actionId构建实现类
     * 
     * @param actionId actionId
     * @return 实现类
     */
    public IModelService buildWithActionId(String actionId) {
        // Matching is exact and case-sensitive, and a null actionId throws NullPointerException at
        // the switch.
        switch (actionId) {
            case "odsSource_closedCallBackId":
                return new OdsModelServiceImpl();
            case "formSource_closedCallBackId":
                return new FormModelServiceImpl();
            default:
                throw new KDBizException(ResManager.loadKDString("暂不支持当前数据源类型",
                        "ModelServiceFactory_0", "ai-gai-cbi", new Object[0]));
        }
    }
}
