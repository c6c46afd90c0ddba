/*
 * Decides whether a field's column should be shown for a set of result rows. A non-metric field is
 * hidden only when the config value cbi_show_field_repeatvalue is false, there is more than one
 * row and every row holds the same value for the field. Hidden fields can be collected in a
 * per-thread list for later use on the same thread.
 */
package kd.ai.chatbi.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.Field;
import kd.bos.util.CollectionUtils;

public class DataProcessUtils {

    /**
     * Holds the hidden fields for each thread; nothing here clears it, so entries from repeated
     * calls on one thread pile up.
     */
    public static final ThreadLocal<List<Field>> NOT_SHOW_FIELDS = new ThreadLocal<>();

    public static boolean checkShowField(Field field, List<Map<String, Object>> values) {
        return checkShowField(field, values, false);
    }

    public static boolean checkShowField(Field field, List<Map<String, Object>> values, boolean threadLocal) {
        // A single row always shows every field, since a repeated value cannot be told apart
        // there.
        if (values.size() == 1) {
            return true;
        } else if (field.getMetric()) {
            return true;
        } else {
            // The default "true" keeps all fields visible unless the config value is set to false.
            boolean showFieldRepeatValue = Boolean.parseBoolean(ChatBiConfig.getConfigValue("cbi_show_field_repeatvalue", "true"));
            if (showFieldRepeatValue) {
                return true;
            }
            // Counts distinct values under the field's value key, e.g. three rows all with "East"
            // give 1 and the field is hidden; with no rows the count is 0 and the field is shown.
            long count = values.stream().map(v -> v.get(field.getValueField())).distinct().count();
            if (count == 1) {
                // Only the three-argument call with true records the field; the two-argument call
                // passes false.
                if (threadLocal) {
                    List<Field> fields = NOT_SHOW_FIELDS.get();
                    if (CollectionUtils.isEmpty(fields)) {
                        fields = new ArrayList<>();
                        NOT_SHOW_FIELDS.set(fields);
                    }
                    fields.add(field);
                }
                return false;
            }
            return true;
        }
    }
}
