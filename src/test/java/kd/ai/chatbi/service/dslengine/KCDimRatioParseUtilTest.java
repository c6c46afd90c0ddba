/*
 * Checks that a three-argument KC_DimRatio drops its first argument and splits field=value into
 * two arguments, while a two-argument call is left unchanged.
 */
package kd.ai.chatbi.service.dslengine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KCDimRatioParseUtilTest {

    @Test
    void rewritesThreeArgumentDimRatioAndKeepsOthers() {
        assertEquals("QUERY KC_DimRatio(地区,华东,sum(收入)) FILTER KC_DimRatio(a,b)",
                KCDimRatioParseUtil.kcRatioConvert("QUERY KC_DimRatio(x, 地区=华东, sum(收入)) FILTER KC_DimRatio(a,b)"));
    }
}
