/*
 * Checks the attribution math helpers against hand-worked numbers: Shapley ratios that split a
 * formula's change among its variables, Jensen–Shannon divergence of two distributions, and
 * per-dimension change rates, contribution rates, sign classes and top-K ranking. Every input map
 * is built by vals. compareTo is used where only the value counts, and equals where the expected
 * scale counts too.
 */
package kd.ai.chatbi.utils.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AttributionMathTest {

    /**
     * Ten significant digits, like the ten-place divergence expected below.
     */
    private static final MathContext MC = new MathContext(10, RoundingMode.HALF_UP);

    /**
     * Takes alternating name, value pairs. A repeated name keeps its last value, and going through
     * toString keeps "0.05" exact.
     */
    private static Map<String, BigDecimal> vals(Object... kv) {
        Map<String, BigDecimal> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], new BigDecimal(kv[i + 1].toString()));
        }
        return map;
    }

    @Test
    void shapleyRatiosAddUpToTheTotalChange() {
        // (130-70)*2 - (100-60)*2 = 40: 收入 adds 60, 成本 takes 20 away
        Map<String, BigDecimal> linear = ShapleyCalculator.calculateShapleyRatio("(收入 - 成本) * 2",
                vals("收入", 100, "成本", 60), vals("收入", 130, "成本", 70), 5000);
        // 60 / 40 = 1.5 and -20 / 40 = -0.5, which together make 1.
        assertEquals(0, new BigDecimal("1.5").compareTo(linear.get("收入")));
        assertEquals(0, new BigDecimal("-0.5").compareTo(linear.get("成本")));

        Map<String, BigDecimal> product = ShapleyCalculator.calculateShapleyRatio("销量*单价",
                vals("销量", 10, "单价", 5), vals("销量", 12, "单价", 6), 5000);
        // The product grows from 50 to 72. An exact Shapley split gives each variable 11 of the
        // 22, so the tolerances cover 0.5 each and a sum of 1.
        BigDecimal sum = product.values().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
        assertEquals(1.0, sum.doubleValue(), 0.0002);
        assertEquals(0.5, product.get("销量").doubleValue(), 0.05);
    }

    @Test
    void jsDivergenceIsZeroForEqualDistributionsAndInBitsOtherwise() {
        // 30:10 and 3:1 both normalize to 0.75 / 0.25, even though the keys are given in a
        // different order, so a divergence of exactly zero is expected.
        Map<String, BigDecimal> current = vals("华东", 30, "华南", 10);
        Map<String, BigDecimal> compare = vals("华南", 1, "华东", 3);
        assertEquals(0, BigDecimal.ZERO.compareTo(JsDivergenceUtils.jsDivergence(
                JsDivergenceUtils.mapValuesToProbabilityList(current, MC),
                JsDivergenceUtils.mapValuesToProbabilityList(compare, MC))));

        // P = (0.5, 0.5), Q = (1, 0): JS = 0.3112781245 bits
        assertEquals(new BigDecimal("0.3112781245"), JsDivergenceUtils.jsDivergence(
                JsDivergenceUtils.mapValuesToProbabilityList(vals("A", 5, "B", 5), MC),
                JsDivergenceUtils.mapValuesToProbabilityList(vals("A", 8, "B", 0), MC)));
    }

    @Test
    void ratesAreClassifiedAndDimensionsRankedByScore() {
        // Current values come first. A going from 100 to 120 gives 20.00 at scale 2, B rising from
        // zero gives 100, and C staying at 0 gives zero; equals checks the scale as well.
        Map<String, Map<String, BigDecimal>> changes = DimensionChangeAnalyzer.calculateChangeRates(
                vals("A", 120, "B", 5, "C", 0), vals("A", 100, "B", 0, "C", 0));
        assertEquals(new BigDecimal("20.00"), changes.get("A").get("changeRate"));
        assertEquals(new BigDecimal("100"), changes.get("B").get("changeRate"));
        assertEquals(BigDecimal.ZERO, changes.get("C").get("changeRate"));

        // A's change of 20 over the total change 135 − 125 = 10, as a percentage, gives 200.00.
        Map<String, BigDecimal> contribution = DimensionChangeAnalyzer.analyzeContributionRates(
                vals("A", 120, "B", 5, "C", 10), vals("A", 100, "B", 15, "C", 10), new BigDecimal(135), new BigDecimal(125));
        assertEquals(new BigDecimal("200.00"), contribution.get("A"));
        // The expected classes hold D but not A (3), and B but not E (-2).
        Map<String, Map<String, BigDecimal>> classes = DimensionChangeAnalyzer.classifyChangeRates(
                vals("A", 3, "B", -40, "C", 0, "D", 12, "E", -2), 1);
        assertEquals(Arrays.asList("D"), Arrays.asList(classes.get("positive").keySet().toArray()));
        assertEquals(Arrays.asList("B"), Arrays.asList(classes.get("negative").keySet().toArray()));
        assertEquals(Arrays.asList("C"), Arrays.asList(classes.get("neutral").keySet().toArray()));

        // Sorted descending by value, 地区 at 0.05 drops out. Comparing the key list expects the
        // returned map to keep that order.
        Map<String, BigDecimal> top = DimensionChangeAnalyzer.getTopKChangeRates(
                vals("地区", "0.05", "产品", "0.31", "渠道", "0.12"), 2, true);
        assertEquals(Arrays.asList("产品", "渠道"), Arrays.asList(top.keySet().toArray()));
    }
}
