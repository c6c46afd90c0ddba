/*
 * Runs form-specific validation on save for each entity in the batch. The entity type name serves
 * as the form id for looking up a ValidatorStrategy in ValidatorStrategyFactory. A failing result
 * becomes error messages on that entity: one per entry in its message list, or its single result
 * text when the list is null.
 */
package kd.ai.chatbi.opplugin.validator;

import java.util.List;

import kd.ai.chatbi.common.entity.GeneralValResultInfo;
import kd.ai.chatbi.opplugin.validator.handler.ValidatorStrategy;
import kd.ai.chatbi.opplugin.validator.handler.ValidatorStrategyFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class CbiSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            DynamicObject billObj = dataEntity.getDataEntity();
            // The type name must match an id that the factory holds a strategy for, such as
            // gai_cbi_topic, or the entity is skipped below.
            String formId = billObj.getDataEntityType().getName();
            Object billPkId = dataEntity.getBillPkId();
            ValidatorStrategy strategy = ValidatorStrategyFactory.getStrategy(formId);
            // forms registered without a strategy have nothing to validate
            if (strategy == null) {
                continue;
            }
            GeneralValResultInfo resultInfo= strategy.execute(formId, dataEntity);
            // Messages attach to the entity being checked, so each row error is reported against
            // its own bill.
            if(!resultInfo.getIsVaild()){
                List<String> valResultList = resultInfo.getValResultList();
                if (valResultList != null) {
                    for(String msg:valResultList) {
                        this.addErrorMessage(dataEntity, msg);
                    }
                } else {
                    this.addErrorMessage(dataEntity, resultInfo.getValResult());
                }
            }
        }
    }
}
