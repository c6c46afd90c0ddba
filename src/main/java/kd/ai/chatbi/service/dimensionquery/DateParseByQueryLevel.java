package kd.ai.chatbi.service.dimensionquery;

import java.time.YearMonth;
import java.time.format.DateTimeParseException;

import kd.ai.chatbi.sqlengine.api.QueryAggLevel;
import kd.ai.chatbi.sqlengine.api.QueryContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;

/**
 * 根据指定的查询聚合粒度解析日期字段值，将标准格式日期转换为目标粒度格式。
 * <p>
 * 支持从完整的 {@code yyyy-MM-dd} 格式日期中提取对应聚合粒度的日期信息，
 * 例如：将 {@code 2023-05-20} 转换为 {@code 2023-05}（按月）或 {@code 2023-Q2}（按季度）。
 * </p>
 */
public class DateParseByQueryLevel {
	
	/**
	 * 日期字段常量名，用于在数据集中标识日期维度字段。
	 */
    private static final String DATE_FIELD_NAME = "fcbi_columndate";

    /**
     * 解析数据集中日期字段的值，根据给定的查询聚合粒度进行格式转换。
     * <p>
     * 仅当数据集中存在名为 {@code fcbi_columndate} 的字段时，才执行转换；
     * 否则直接返回原始数据集，不进行任何修改。
     * </p>
     * <p>
     * 转换规则基于 {@link QueryAggLevel} 指定的粒度，例如：
     * <ul>
     *   <li>输入 {@code 2023-08-25}，按月 → {@code 2023-08}</li>
     *   <li>输入 {@code 2023-08-25}，按季度 → {@code 2023-Q3}</li>
     *   <li>输入 {@code 2023-08-25}，按半年 → {@code 2023-H2}</li>
     * </ul>
     * </p>
     *
     * @param queryContext 查询上下文，包含查询结果后的聚合粒度
     * @param inputSet     待处理的数据集
     * @return 处理后的新数据集；若不包含日期字段，则原样返回 {@code inputSet}
     */
    public static DataSet parse(QueryContext queryContext, DataSet inputSet) {
        // The field lookup decides whether to map at all. The index then locates the date column
        // in each row.
        RowMeta rowMeta = inputSet.getRowMeta();
        Field field = rowMeta.getField(DATE_FIELD_NAME);
        int dateFieldIndex = rowMeta.getFieldIndex(DATE_FIELD_NAME);

        // 如果数据集中没有指定的日期字段，则直接返回原始数据集
        if (field != null) {
            // The mapped set keeps the input row meta, so the date column keeps its name and only
            // its values change.
            return inputSet.map(new MapFunction() {
                @Override
                public RowMeta getResultRowMeta() {
                    return rowMeta;
                }

                @Override
                public Object[] map(Row row) {
                    Object[] values = new Object[row.size() + 1];
                    for (int i = 0; i < values.length - 1; i++) {
                        if (i == dateFieldIndex) {
                            // A null cell stays null. Other cells reach the converter as text,
                            // and the level rules below then apply to that text.
                            if (row.get(i) == null) {
                                values[i] = null;
                                continue;
                            }
                            String dateValueByQueryAggLevel = getDateValueByQueryAggLevel(String.valueOf(row.get(i)), queryContext.getQueryAggLevel());
                            values[i] = dateValueByQueryAggLevel;
                            continue;
                        }
                        values[i] = row.get(i);
                    }
                    return values;
                }
            });
        }
        return inputSet;
    }

    /**
     * 根据查询聚合粒度，从标准 {@code yyyy-MM-dd} 格式日期中提取对应粒度的时间表示。
     *
     * @param dateValue      原始日期字符串，应至少包含完整的 {@code yyyy-MM-dd} 信息（或至少足以解析月份）
     * @param queryAggLevel  目标聚合粒度枚举值
     * @return 根据粒度转换后的日期字符串，格式如下：
     *         <ul>
     *           <li>年：{@code yyyy}</li>
     *           <li>半年：{@code yyyy-Hn}（如 {@code 2023-H1}）</li>
     *           <li>季度：{@code yyyy-Qn}（如 {@code 2023-Q2}）</li>
     *           <li>月：{@code yyyy-MM}</li>
     *           <li>日：{@code yyyy-MM-dd}</li>
     *           <li>其他粒度：返回原始 {@code dateValue}</li>
     *         </ul>
     * @throws RuntimeException 当 {@code dateValue} 长度不足以解析所需字段时抛出
     * @throws IllegalArgumentException 当日期格式无法被 {@link YearMonth#parse(CharSequence)} 解析年月时抛出
     */
    private static String getDateValueByQueryAggLevel(String dateValue, QueryAggLevel queryAggLevel) {
        // YEAR, MONTH and DAY cut fixed prefixes without checking them. For example, "2023-08-25"
        // gives "2023", "2023-08" and "2023-08-25". Text shorter than the cut throws
        // StringIndexOutOfBoundsException.
        if (queryAggLevel == QueryAggLevel.YEAR) {
            return dateValue.substring(0, 4);
        }
        if (queryAggLevel == QueryAggLevel.HALF_YEAR) {
            // Seven characters is the minimum for "yyyy-MM". The explicit check fails with its own
            // message instead of a substring index error.
            if (dateValue.length() < 7) {
                throw new RuntimeException("AddGroupDateFieldStep : dateValue length must be greater than 6");
            }
            // Only the "yyyy-MM" prefix is parsed, so anything after it, such as a time part, is
            // ignored.
            String yearMonthStr = dateValue.substring(0, 7);
            try {
                // 解析为YearMonth对象（自动校验格式合法性）
                YearMonth yearMonth = YearMonth.parse(yearMonthStr);
                
                // 获取月份值（1~12）
                int month = yearMonth.getMonthValue();
                
                // 6月及以前为H1，7月及以后为H2
                String half = (month <= 6) ? "H1" : "H2";
                
                // For example, "2023-08-25" has month 8, which is above 6, so it gives "2023-H2".
                return yearMonth.getYear() + "-" + half;    
            } catch (DateTimeParseException e) {
                throw new IllegalArgumentException("时间格式无效（无法解析年月）：" + dateValue, e);
            }
        }
        // This branch uses the same seven-character rule as HALF_YEAR. For "2023-08-25": (8 - 1) /
        // 3 + 1 = 3, giving "2023-Q3".
        if (queryAggLevel == QueryAggLevel.QUARTER) {
            if (dateValue.length() < 7) {
                throw new RuntimeException("AddGroupDateFieldStep : dateValue length must be greater than 6");
            }
            try {
                // 解析为YearMonth对象（自动校验格式合法性）
                YearMonth yearMonth = YearMonth.parse(dateValue.substring(0, 7));
                
                // 获取月份值（1~12）
                int month = yearMonth.getMonthValue();
                
                // 计算季度：(月份-1)/3 + 1，例如1-3月→1，4-6月→2，7-9月→3，10-12月→4
                int quarter = (month - 1) / 3 + 1;
                
                // 拼接结果：年份-Q季度号（如2023-Q3）
                return yearMonth.getYear() + "-Q" + quarter;
                
            } catch (DateTimeParseException e) {
                // 处理格式错误（如非YYYY-MM格式）
                throw new IllegalArgumentException("时间格式无效（无法解析年月）：" + dateValue, e);
            }
        }
        if (queryAggLevel == QueryAggLevel.MONTH) {
            return dateValue.substring(0, 7);
        }
        if (queryAggLevel == QueryAggLevel.DAY) {
            return dateValue.substring(0, 10);
        }
        // Any other level, including a null level, returns the text unchanged.
        return dateValue;
    }
}
