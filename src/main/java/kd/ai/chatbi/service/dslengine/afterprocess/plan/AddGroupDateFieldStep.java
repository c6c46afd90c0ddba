/*
 * Appends one string column, named by groupByDateField, to every row, holding the period its date
 * falls in at the chosen aggregation level. execute builds the widened RowMeta once, then maps
 * each row by copying its values and deriving the extra value from the fcbi_columndate column
 * through getDateValueByQueryAggLevel. The constructor's field name only labels the new column;
 * the source date is always read from fcbi_columndate.
 */
package kd.ai.chatbi.service.dslengine.afterprocess.plan;

import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

public class AddGroupDateFieldStep implements PlanStep {

    private final String groupByDateField;
    private final QueryAggLevel queryAggLevel;

    public AddGroupDateFieldStep(String groupByDateField, QueryAggLevel queryAggLevel) {
        this.groupByDateField = groupByDateField;
        this.queryAggLevel = queryAggLevel;
    }

    @Override
    public DataSet execute(DataSet input) throws Exception {
        // The new column is a string at every level, since each level yields text such as 2024-H2
        // or 2024-Q3.
        Field addDateField = new Field(groupByDateField, DataType.StringType);

        List<Field> addDateGroupDataSetFields = new ArrayList<>(input.getRowMeta().getFieldCount());
        // 添加原始字段
        addDateGroupDataSetFields.addAll(Arrays.asList(input.getRowMeta().getFields()));
        // 添加聚合后的日期字段
        addDateGroupDataSetFields.add(addDateField);

        // Built once outside the map function so all mapped rows share it; its last position
        // matches the extra slot each mapped array reserves.
        final RowMeta addDateGroupDataSetRowMeta = new RowMeta(addDateGroupDataSetFields.toArray(new Field[0]));

        return input.map(new MapFunction() {

            @Override
            public Object[] map(Row row) {
                Object[] values = new Object[row.size() + 1];
                // 填充原始数据
                for (int i = 0; i < values.length - 1; i++) {
                    values[i] = row.get(i);
                }
                // 获取日期字段值
                Object dateValue = row.get("fcbi_columndate");
                // Rows with no date keep a null in the added column instead of failing.
                if (dateValue == null) {
                    return values;
                }
                // The cast expects the date column to hold text; a non-String value throws
                // ClassCastException.
                String groupDateValue = getDateValueByQueryAggLevel((String) dateValue);
                values[values.length - 1] = groupDateValue;
                return values;
            }

            @Override
            public RowMeta getResultRowMeta() {
                return addDateGroupDataSetRowMeta;
            }

        });
    }

    /**
     * Cuts or converts a date string that begins with yyyy-MM. For 2024-09-15, YEAR gives 2024,
     * HALF_YEAR 2024-H2, QUARTER 2024-Q3 via (9-1)/3+1, MONTH 2024-09; any other level returns the
     * string unchanged.
     */
    private String getDateValueByQueryAggLevel(String dateValue) {
        if (queryAggLevel == QueryAggLevel.YEAR) {
            // A string shorter than four characters makes substring throw.
            return dateValue.substring(0, 4);
        } else if (queryAggLevel == QueryAggLevel.HALF_YEAR) {
            if (dateValue.length() < 7) {
                // 日期至少应为类似“2024-09”的格式
                throw new RuntimeException("AddGroupDateFieldStep : dateValue length must be greater than 6");
            }
            String yearMonthStr = dateValue.substring(0, 7);
            try {
                YearMonth yearMonth = YearMonth.parse(yearMonthStr); // 解析为YearMonth
                // Months 1 to 6 map to H1 and 7 to 12 to H2.
                String half = yearMonth.getMonthValue() <= 6 ? "H1" : "H2";
                return yearMonth.getYear() + "-" + half;
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("时间格式无效（无法解析年月）：" + dateValue, e);
            }

        } else if (queryAggLevel == QueryAggLevel.QUARTER) {
            if (dateValue.length() < 7) {
                // 日期至少应为类似“2024-09”的格式
                throw new RuntimeException("AddGroupDateFieldStep : dateValue length must be greater than 6");
            }

            try {
                YearMonth yearMonth = YearMonth.parse(dateValue.substring(0, 7)); // 解析为YearMonth
                int month = yearMonth.getMonthValue();
                int quarter = (month - 1) / 3 + 1; // 计算季度
                return yearMonth.getYear() + "-Q" + quarter;
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("时间格式无效（无法解析年月）：" + dateValue, e);
            }

        } else if (queryAggLevel == QueryAggLevel.MONTH) { // 同年同月聚合
            // A string under seven characters makes substring throw
            // StringIndexOutOfBoundsException.
            return dateValue.substring(0, 7);
        }
        return dateValue;
    }

    @Override
    public String getDescription() {
        return "Add GroupDate Field " + groupByDateField + " by " + queryAggLevel.name();
    }
}
