/*
 * Saves an ODS record with two field rows, then uses the service that ModelServiceFactory builds
 * for the odsSource action to list those fields and to fill a model from a row chosen in the list.
 * The model is backed by a plain map and the view ignores every call, so the assertions read
 * exactly what closedCallBack wrote. An unknown action id must raise KDBizException.
 */
package kd.ai.chatbi.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.ai.chatbi.service.IModelService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The ODS model source of the metric catalogue: its fields, and the choice made in its list written to the model. */
class ModelServiceFactoryTest {

    @BeforeAll
    static void schema() {
        // The schema must exist before the save below.
        DB.applySchema();
    }

    @Test
    void odsSourceListsItsFieldsAndFillsTheModelFromTheChosenRow() {
        DynamicObject ods = BusinessDataServiceHelper.newDynamicObject("gai_cbi_ods");
        ods.set("name", "销售明细");
        // Each field becomes one row of the fieldmeta entry, in the order expected back from
        // getIndexFieldMeta.
        for (String[] f : new String[][]{{"famount", "金额", "NUM"}, {"forg", "组织", "TEXT"}}) {
            DynamicObject row = ods.getDynamicObjectCollection("fieldmeta").addNew();
            row.set("fieldcode", f[0]);
            row.set("displayname", f[1]);
            row.set("fieldtype", f[2]);
        }
        // Saving assigns the primary key that the lookups below use.
        SaveServiceHelper.save(new DynamicObject[]{ods});
        IModelService service = ModelServiceFactory.newBuilder().buildWithActionId("odsSource_closedCallBackId");
        // Each field reports fieldcode as id, displayname as name and fieldtype as data type.
        assertEquals(Arrays.asList("famount 金额 NUM", "forg 组织 TEXT"), service.getIndexFieldMeta(ods.getPkValue().toString()).stream()
                .map(m -> m.getId() + " " + m.getName() + " " + m.getDataType()).collect(Collectors.toList()));

        Map<String, Object> values = new HashMap<>();
        // name starts as an empty locale value; after the callback it holds the plain name of the
        // chosen row.
        values.put("name", new OrmLocaleValue(""));
        Map<String, Object> chosen = new HashMap<>();
        // The chosen row carries its key under primaryKeyValue, next to its name.
        chosen.put("primaryKeyValue", ods.getPkValue());
        chosen.put("name", "销售明细");
        service.closedCallBack(model(values), view(), Collections.singletonList(chosen));
        assertEquals("销售明细", values.get("name"));
        // The chosen name is also written as source, and its key, as text, into modelid.
        assertEquals("销售明细", values.get("source"));
        assertEquals(ods.getPkValue().toString(), values.get("modelid"));

        assertThrows(KDBizException.class, () -> ModelServiceFactory.newBuilder().buildWithActionId("unknown_closedCallBackId"));
    }

    private static IDataModel model(Map<String, Object> values) {
        // Reads and writes go to the given map, so the test sees every value the callback set.
        return new IDataModel() {
            public Object getValue(String key) {
                return values.get(key);
            }

            public void setValue(String key, Object v) {
                values.put(key, v);
            }
        };
    }

    private static IFormView view() {
        // Every view call is ignored; only the model's values are checked.
        return new IFormView() {
            public void setVisible(Boolean b, String... keys) {
            }

            public void setEnable(Boolean b, String... keys) {
            }

            public void setEnable(Boolean b, int row, String... keys) {
            }

            public void updateView() {
            }

            public void showForm(FormShowParameter p) {
            }
        };
    }
}
