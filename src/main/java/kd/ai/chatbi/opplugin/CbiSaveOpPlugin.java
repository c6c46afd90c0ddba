/*
 * Hooks into the validator setup of the operation and registers a new CbiSaveValidator each time
 * validators are added.
 */
package kd.ai.chatbi.opplugin;

import kd.ai.chatbi.opplugin.validator.CbiSaveValidator;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;

/**
 * 保存操作插件：为主题、同义词等表单的保存加上 CbiSaveValidator 校验
 */
public class CbiSaveOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new CbiSaveValidator());
    }
}
