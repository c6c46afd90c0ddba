/*
 * Twelve calculation suffixes for year-on-year, month, quarter and half-year comparisons, each in
 * a base, _V (value) and _DELTA (difference) form.
 */
package kd.ai.chatbi.common.enums;

/**
 * 指标计算后缀
 */
public enum IndicatorCalculationSuffix {
	 YOY("同比"),
	 MOM("月环比"),
	 QOQ("季环比"),
	 HOH("半年环比"),

	 YOY_V("同比值"),
	 MOM_V("月环比值"),
	 QOQ_V("季环比值"),
	 HOH_V("半年环比值"),

	 YOY_DELTA("同比差值"),
	 MOM_DELTA("月环比差值"),
	 QOQ_DELTA("季环比差值"),
	 HOH_DELTA("半年环比差值");
	
	 private String desc;

	    private IndicatorCalculationSuffix(String desc) {
	        this.desc = desc;
	    }

	    public String getDesc() {
	        return desc;
	    }

	    /**
	     * Case-insensitive match on the constant name, e.g. "mom_v" gives MOM_V; null or unknown
	     * input returns null.
	     */
	    public static IndicatorCalculationSuffix getSuffix(String suffix) {
	        for (IndicatorCalculationSuffix value : IndicatorCalculationSuffix.values()) {
	            if (value.name().equalsIgnoreCase(suffix)) {
	                return value;
	            }
	        }
	        return null;
	    }
}
