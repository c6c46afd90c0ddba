package kd.ai.chatbi.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The save runs CbiSaveValidator, added by the plug-in the entity file names, and refuses with its messages. */
class CbiSaveOpPluginTest {

    @BeforeAll
    static void schema() {
        DB.applySchema();
    }

    @Test
    void topicWithDuplicateIndexNameIsRefusedAndGoodOneSaved() {
        long a = index("营业收入"), b = index("营业收入"), c = index("净利润");
        DynamicObject bad = topic(a, b);
        KDBizException e = assertThrows(KDBizException.class, () -> SaveServiceHelper.save(new DynamicObject[]{bad}));
        assertEquals("第2行、第1行的指标名称【营业收入】相同，请确保指标名称唯一性。\n第1行、第2行的指标名称【营业收入】相同，请确保指标名称唯一性。",
                e.getMessage());
        assertEquals(null, bad.getPkValue());

        DynamicObject good = topic(a, c);
        SaveServiceHelper.save(new DynamicObject[]{good});
        assertEquals(2, BusinessDataServiceHelper.loadSingle(good.getPkValue(), "gai_cbi_topic")
                .getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void synonymWithDuplicateStandardNameIsRefused() {
        DynamicObject synonym = BusinessDataServiceHelper.newDynamicObject("gai_cbi_synonym");
        synonym.set("name", "同义词");
        String[][] rows = {{"收入", "营收"}, {"收入", "进账"}};
        for (int i = 0; i < rows.length; i++) {
            DynamicObject row = synonym.getDynamicObjectCollection("entryentity").addNew();
            row.set("seq", i + 1);
            row.set("stdname", rows[i][0]);
            row.set("synonym", rows[i][1]);
        }
        KDBizException e = assertThrows(KDBizException.class, () -> SaveServiceHelper.save(new DynamicObject[]{synonym}));
        assertEquals("第1行、第2行的标准名称【收入】相同，请确保标准名称唯一性。", e.getMessage());
    }

    private static long index(String name) {
        DynamicObject index = BusinessDataServiceHelper.newDynamicObject("gai_cbi_indexcatalogue");
        index.set("name", name);
        SaveServiceHelper.save(new DynamicObject[]{index});
        return (Long) index.getPkValue();
    }

    private static DynamicObject topic(long... indexIds) {
        DynamicObject topic = BusinessDataServiceHelper.newDynamicObject("gai_cbi_topic");
        topic.set("name", "主题");
        for (int i = 0; i < indexIds.length; i++) {
            DynamicObject row = topic.getDynamicObjectCollection("entryentity").addNew();
            row.set("seq", i + 1);
            row.set("indexname", indexIds[i]);
        }
        return topic;
    }
}
