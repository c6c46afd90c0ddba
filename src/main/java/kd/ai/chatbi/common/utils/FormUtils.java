/*
 * Helpers for form plugins. They read the operation key from before- and after-operation events by
 * casting the event source to AbstractOperate, and they register a plugin as the before-F7-select
 * listener on named basedata controls.
 */
package kd.ai.chatbi.common.utils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormUtils {

    /**
     * A source that is not an AbstractOperate causes a ClassCastException.
     */
    public static String getOpKey(BeforeDoOperationEventArgs e) {
        return ((AbstractOperate) e.getSource()).getOperateKey();
    }

    public static String getOpKey(AfterDoOperationEventArgs e) {
        return ((AbstractOperate) e.getSource()).getOperateKey();
    }

    /**
     * The listener must also be an AbstractFormPlugin, because controls are looked up through it;
     * otherwise a localized KDBizException naming the plugin class is thrown. Names whose control
     * lookup returns null are skipped.
     */
    public static void addF7Listener(BeforeF7SelectListener form, String...f7Name) {
        if(!(form instanceof AbstractFormPlugin)) {
            throw new KDBizException(String.format(ResManager
                    .loadKDString("%1$s插件不是kd.bos.form.plugin.AbstractFormPlugin子类，不能使用FormUtils.addF7Listener。", "FormUtils_0",
                            "ai-gai-cbi"), form.getClass().getSimpleName()));
        }
        AbstractFormPlugin loaclForm = (AbstractFormPlugin)form;
        BasedataEdit f7 = null;
        for (String s : f7Name) {
           // A control that exists but is not a BasedataEdit causes a ClassCastException here.
           f7 = (BasedataEdit) loaclForm.getControl(s);
            if (f7 != null) {
                f7.addBeforeF7SelectListener(form);
            }
        }
    }
}
