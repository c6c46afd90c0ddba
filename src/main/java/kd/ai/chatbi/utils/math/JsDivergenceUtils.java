/*
 * Turns per-member values into probability lists and measures how far two such lists diverge with
 * base-2 Jensen-Shannon divergence; mapValuesToProbabilityList prepares each period and
 * jsDivergence compares two of its outputs position by position.
 */
package kd.ai.chatbi.utils.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Jensen-Shannon 散度：衡量两期成员分布的差异（以 2 为底，取值 0~1，越大分布变化越大）
 */
public class JsDivergenceUtils {

    private static final int SCALE = 10;

    private JsDivergenceUtils() {
    }

    /**
     * 把各成员的值按成员名排序后归一化为概率；合计为 0 时全为 0
     */
    public static List<BigDecimal> mapValuesToProbabilityList(Map<String, BigDecimal> values, MathContext mc) {
        // Sorting by key makes two periods line up index by index only when both maps have the
        // same keys; for example {b:3, a:1} gives [0.25, 0.75].
        Map<String, BigDecimal> sorted = new TreeMap<>(values);
        BigDecimal sum = sorted.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        List<BigDecimal> result = new ArrayList<>(sorted.size());
        for (BigDecimal value : sorted.values()) {
            result.add(sum.signum() == 0 ? BigDecimal.ZERO : value.divide(sum, mc));
        }
        return result;
    }

    /**
     * JS(P||Q) = (KL(P||M) + KL(Q||M)) / 2，M = (P+Q)/2；0·log0 记 0
     */
    public static BigDecimal jsDivergence(List<BigDecimal> p, List<BigDecimal> q) {
        // Pairs beyond the shorter list are ignored; for example p=[1,0] and q=[0,1] give
        // m=[0.5,0.5] and two terms of 1/2 each, so js=1.
        double js = 0;
        for (int i = 0; i < Math.min(p.size(), q.size()); i++) {
            double pi = p.get(i).doubleValue();
            double qi = q.get(i).doubleValue();
            double mi = (pi + qi) / 2;
            js += term(pi, mi) / 2 + term(qi, mi) / 2;
        }
        return BigDecimal.valueOf(js).setScale(SCALE, RoundingMode.HALF_UP);
    }

    /**
     * x·log2(x/m); a zero or negative x or m counts as 0, which keeps log(0) and division by zero
     * out of the sum.
     */
    private static double term(double x, double m) {
        return x <= 0 || m <= 0 ? 0 : x * Math.log(x / m) / Math.log(2);
    }
}
