/*
 * Contract for a per-form save check returning a validation result for one entity.
 */
package kd.ai.chatbi.opplugin.validator.handler;

import kd.ai.chatbi.common.entity.GeneralValResultInfo;
import kd.bos.entity.ExtendedDataEntity;

public interface ValidatorStrategy {
    GeneralValResultInfo execute(String formId, ExtendedDataEntity extend);
}
