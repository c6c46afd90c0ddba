/*
 * Saves index catalogue records, topics and synonym sets through the host's save path and checks
 * the messages of refused saves. Topic rows point at index records by id, so two distinct records
 * that share a name still count as a duplicate.
 */
package kd.ai.chatbi.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.launcher.Launcher;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The save started as the host's form starts it runs CbiSaveValidator, added by the plug-in the entity file names, and refuses with its messages. */
class CbiSaveOpPluginTest {

    @BeforeAll
    static void schema() {
        DB.applySchema();
    }

    @Test
    void topicWithDuplicateIndexNameIsRefusedAndGoodOneSaved() {
        Object a = index("营业收入"), b = index("营业收入"), c = index("净利润");
        KDBizException e = assertThrows(KDBizException.class, () -> Launcher.save("gai_cbi_topic", topic(a, b)));
        // Each row of a duplicate pair is reported against the other, so two rows give two lines
        // joined by a newline, with the later row named first in the first line.
        assertEquals("第2行、第1行的指标名称【营业收入】相同，请确保指标名称唯一性。\n第1行、第2行的指标名称【营业收入】相同，请确保指标名称唯一性。",
                e.getMessage());

        Object good = Launcher.save("gai_cbi_topic", topic(a, c));
        assertEquals(2, BusinessDataServiceHelper.loadSingle(good, "gai_cbi_topic")
                .getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void synonymWithDuplicateStandardNameIsRefused() {
        KDBizException e = assertThrows(KDBizException.class, () -> Launcher.save("gai_cbi_synonym",
                "{\"name\":\"同义词\",\"entryentity\":[{\"stdname\":\"收入\",\"synonym\":\"营收\"},{\"stdname\":\"收入\",\"synonym\":\"进账\"}]}"));
        // Unlike the topic case, the synonym pair is reported only once, in row order.
        assertEquals("第1行、第2行的标准名称【收入】相同，请确保标准名称唯一性。", e.getMessage());
    }

    private static Object index(String name) {
        return Launcher.save("gai_cbi_indexcatalogue", "{\"name\":\"" + name + "\"}");
    }

    private static String topic(Object... indexIds) {
        StringBuilder rows = new StringBuilder();
        for (Object id : indexIds) {
            // Ids go in unquoted as JSON numbers, and a comma is added only once a row is already
            // in the buffer.
            rows.append(rows.length() == 0 ? "" : ",").append("{\"indexname\":").append(id).append('}');
        }
        return "{\"name\":\"主题\",\"entryentity\":[" + rows + "]}";
    }
}
