// Stands in for the host's save operation kd.bos.servicehelper.operation.SaveServiceHelper: runs the validators that the
// entity's operation service plug-ins add (refusing the save with their messages), then writes through the ORM stand-in.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] objs) {
        validate(objs);
        ORM orm = ORM.create();
        for (DynamicObject obj : objs) {
            orm.save(obj);
        }
        return objs;
    }

    public static void update(DynamicObject obj) {
        save(new DynamicObject[]{obj});
    }

    private static void validate(DynamicObject[] objs) {
        List<String> errors = new ArrayList<>();
        for (DynamicObject obj : objs) {
            for (String plugin : EntityMetadataCache.getOpPlugins(obj.getDataEntityType().getName())) {
                AddValidatorsEventArgs e = new AddValidatorsEventArgs();
                newPlugIn(plugin).onAddValidators(e);
                for (AbstractValidator validator : e.getValidators()) {
                    validator.setDataEntities(new ExtendedDataEntity[]{new ExtendedDataEntity(obj)});
                    validator.validate();
                    errors.addAll(validator.getErrorMessages());
                }
            }
        }
        if (!errors.isEmpty()) {
            throw new KDBizException(String.join("\n", errors));
        }
    }

    private static AbstractOperationServicePlugIn newPlugIn(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }
}
