/*
 * Compares two periods of per-member values, both given as maps from member name to value.
 * calculateChangeRates and analyzeContributionRates both iterate over the union of members, in the
 * order the current map lists them followed by members found only in the compare map; a member
 * missing from one map counts as zero there. Rates are percentages rounded HALF_UP to two
 * decimals. classifyChangeRates and getTopKChangeRates then split or rank a rate map and return
 * new LinkedHashMaps in ranked order.
 */
package kd.ai.chatbi.utils.math;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * 维度成员变化分析：变动量、变动率、贡献率及其分层
 */
public class DimensionChangeAnalyzer {

    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    private DimensionChangeAnalyzer() {
    }

    /**
     * 每个成员（两期成员的并集，缺失记 0）的变动量 change 与变动率 changeRate（百分数，两位小数）。
     * 对比值为 0 时，两期都为 0 记 0，否则记 100。
     */
    public static Map<String, Map<String, BigDecimal>> calculateChangeRates(Map<String, BigDecimal> current,
                                                                          Map<String, BigDecimal> compare) {
        // The LinkedHashSet keeps the union in first-seen order and drops the duplicate members
        // that both maps share.
        Set<String> keys = new LinkedHashSet<>(current.keySet());
        keys.addAll(compare.keySet());
        Map<String, Map<String, BigDecimal>> result = new LinkedHashMap<>(keys.size() * 2);
        for (String key : keys) {
            BigDecimal cur = current.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal cmp = compare.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal change = cur.subtract(cmp);
            BigDecimal rate;
            if (cmp.signum() != 0) {
                // For example, cur 120 and cmp 100 give change 20 and a rate of 2000 / 100 =
                // 20.00. The sign follows the compare value: cur -50 and cmp -100 give change 50
                // and a rate of -50.00.
                rate = change.multiply(HUNDRED).divide(cmp, 2, RoundingMode.HALF_UP);
            } else {
                // With a compare value of zero, any non-zero current value gets 100, even a
                // negative one.
                rate = cur.signum() == 0 ? BigDecimal.ZERO : HUNDRED;
            }
            Map<String, BigDecimal> item = new LinkedHashMap<>(4);
            item.put("change", change);
            item.put("changeRate", rate);
            result.put(key, item);
        }
        return result;
    }

    /**
     * 每个成员的变动量占总变动量的百分比（两位小数）；总变动量为 0 时记 0。
     */
    public static Map<String, BigDecimal> analyzeContributionRates(Map<String, BigDecimal> current,
                                                                   Map<String, BigDecimal> compare,
                                                                   BigDecimal currentTotal, BigDecimal compareTotal) {
        // The total change comes from the totals passed in, not from summing the maps, so the
        // members' shares need not add up to 100. For example, totals 300 vs 250 give 50, and a
        // member that changed by 20 gets 40.00.
        BigDecimal totalChange = currentTotal.subtract(compareTotal);
        Set<String> keys = new LinkedHashSet<>(current.keySet());
        keys.addAll(compare.keySet());
        Map<String, BigDecimal> result = new LinkedHashMap<>(keys.size() * 2);
        for (String key : keys) {
            BigDecimal change = current.getOrDefault(key, BigDecimal.ZERO).subtract(compare.getOrDefault(key, BigDecimal.ZERO));
            result.put(key, totalChange.signum() == 0 ? BigDecimal.ZERO
                    : change.multiply(HUNDRED).divide(totalChange, 2, RoundingMode.HALF_UP));
        }
        return result;
    }

    /**
     * 按正、负、零分层：positive、negative 各取绝对值最大的 n 个（按绝对值降序），neutral 为值为 0 的成员。
     */
    public static Map<String, Map<String, BigDecimal>> classifyChangeRates(Map<String, BigDecimal> rates, int n) {
        Map<String, Map<String, BigDecimal>> result = new LinkedHashMap<>(4);
        // Positive and negative are each capped at n. Neutral is capped at rates.size(), which
        // keeps every zero-valued member.
        result.put("positive", top(rates, 1, n));
        result.put("negative", top(rates, -1, n));
        result.put("neutral", top(rates, 0, rates.size()));
        return result;
    }

    /**
     * 取值最大（desc）或最小的 k 个，保持顺序
     */
    public static Map<String, BigDecimal> getTopKChangeRates(Map<String, BigDecimal> scores, int k, boolean desc) {
        // Ties keep the map's iteration order, because sorted is stable on an ordered stream; a
        // negative k makes limit throw IllegalArgumentException.
        Comparator<Map.Entry<String, BigDecimal>> byValue = Map.Entry.comparingByValue();
        return toOrderedMap(scores.entrySet().stream()
                .sorted(desc ? byValue.reversed() : byValue)
                .limit(k)
                .collect(Collectors.toList()));
    }

    private static Map<String, BigDecimal> top(Map<String, BigDecimal> rates, int signum, int n) {
        // signum treats 0.00 as zero, so rates rounded to zero land in neutral. compareTo on the
        // absolute values ignores scale, so -30.00 ranks above 20.5.
        return toOrderedMap(rates.entrySet().stream()
                .filter(e -> e.getValue().signum() == signum)
                .sorted((a, b) -> b.getValue().abs().compareTo(a.getValue().abs()))
                .limit(n)
                .collect(Collectors.toList()));
    }

    /**
     * Inserting in list order keeps the sorted ranking as the map's iteration order.
     */
    private static Map<String, BigDecimal> toOrderedMap(List<Map.Entry<String, BigDecimal>> entries) {
        Map<String, BigDecimal> result = new LinkedHashMap<>(entries.size() * 2);
        entries.forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }
}
