/*
 * Control keys for the indicator catalogue form, grouped by area in nested classes: basic info,
 * hidden fields, indicator info with number formatting, and the dimension entry grid. Handlers
 * must use the same strings as the form's controls.
 */
package kd.ai.chatbi.common.cons;

/**
 * 指标目录页面常量
 */
public class IndexCatalogueCons {
    /**
     * 表单标识
     */
    public static final String FORM_ID = "gai_cbi_indexcatalogue";
    /**
     * 标题面板
     */
    public static final String FLEX_TITLE_PANEL="titleapanel";
    /**
     * Key of the toolbar container on the same form.
     */
    public static final String FLEX_ADVCONTOOLBARAP="advcontoolbarap";
    /**
     * 添加维度分录
     */
    public static final String BTN_NEW_DIMENSION_ENTRY="newdimensionentry";
    /**
     * 删除维度分录
     */
    public static final String BTN_DELETE_DIMENSION_ENTRY="deletedimentionentry";

    /**
     * The move-up and move-down buttons reorder rows in the dimension entry grid.
     */
    public static final String BTN_MOVE_ENTRY_UP="moveentryup";

    public static final String BTN_MOVE_ENTRY_DOWN="moveentrydown";

    /**
     * 基础信息区域
     */
    public static class BasicInfo {
        /**
         * Basic-info field keys: number, name and status.
         */
        public static final String KEY_NUMBER = "number";
        public static final String KEY_NAME = "name";
        public static final String KEY_STATUS = "status";

    }
    /**
     * 隐藏字段
     */
    public static class HiddenField {
        /**
         * Hidden fields that carry the indicator id and model id with the form.
         */
        public static final String KEY_INDEX_ID ="indexid";
        public static final String KEY_MODEL_ID ="modelid";

    }
    /**
     * 指标信息
     */
    public static class IndicatorInfo {
        /**
         * Keys for the indicator's source, source type and field, expression, date fields and
         * description.
         */
        public static final String KEY_SOURCE="source";

        public static final String KEY_SOURCE_TYPE="sourcetype";
        public static final String KEY_SOURCE_FIELD="sourcefield";

        public static final String KEY_EXPRESSION="expression";

        public static final String KEY_DATE_FIELD="datefield";

        public static final String KEY_DESCRIPTION="description";

        public static final String KEY_MAIN_DATE_FIELD="maindatefield";

        /**
         * 数字格式化
         */
        public static class DigitalFormat {
            public static final String KEY_EXAMPLE="example";

            public static final String KEY_DECIMAL="decimal";

            /**
             * Holds the same key as KEY_IS_THOUBITAPART, so both refer to one control.
             */
            public static final String KEY_PART="isthoubitapart";

            public static final String KEY_IS_THOUBITAPART="isthoubitapart";

            public static final String KEY_UNIT="unit";

            public static final String KEY_SUFFIX="suffix";
        }
    }
    /**
     * 维度分录
     */
    public static class DimensionEntry {
        /**
         * 分录标识
         */
        public static final String ENTRY_ID="dimensionentry";

        /**
         * Column keys in the dimensionentry grid. KEY_ACQUIESCE holds the string "acquiesce".
         */
        public static final String KEY_DIMENSION_FIELD="dimensionfield";

        public static final String KEY_ORIGINAL_NAME="originalname";

        public static final String KEY_DIMENSION_NAME="dimensionname";

        public static final String KEY_DIMENSION_TYPE="dimensiontype";

        public static final String KEY_ACQUIESCE="acquiesce";
    }

}
