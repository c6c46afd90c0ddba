/*
 * Finds Chinese and numeric date and period expressions in free text, such as "2022年1月到3月", "近5天"
 * and "2022Q1", using one precompiled regex. That regex joins twelve patterns built from shared
 * year, month and day fragments, and each pattern is a capturing group in a fixed order.
 * extractDateRange walks the matches, keeps the first usable group of each, drops matches that
 * NumberUtil judges to merge into a neighbouring number, and returns the trimmed texts in order of
 * appearance.
 */
package kd.ai.chatbi.common.utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.utils.NumberUtil;

public class DatePatternUtils {
	
	/**
	 * Limits years to 2000–2099; two-digit years are matched separately as \d{2}.
	 */
	private static final String YEAR = "20\\d{2}";
	/**
	 * Accepts 1–12 with an optional leading zero, while MONTH_HASZERO requires two digits so that
	 * run-on forms such as "202209" are split unambiguously.
	 */
	private static final String MONTH = "(1[0-2]|0?[1-9])";
	private static final String MONTH_HASZERO = "(1[0-2]|0[1-9])";
	private static final String DAY = "(3[01]|[12]\\d|0?[1-9])";
	private static final String DAY_HASZERO = "(3[01]|[12]\\d|0[1-9])";
	/**
	 * Joins the two ends of a numeric range, as in "202301~202402".
	 */
	private static final String SEPARATOR = "[-~]";
	
	/**
 	 * 前言 + ("截止" | "截至" ) + 到? + ( "现在" | "当前" | "今天" | "X月份" | "X季度" | ...)
	 * 范例： 截至昨天，截止到现在，截至今天
	 */
	private static final String REGEX_DEADLINE = String.format("(去年|今年)?截[止至]到?(现在|当前|今天|本月|昨天|(?:%s|一|二|三|四|五|六|七|八|九|十)月份?|[1234一二三四]季度|[QqHh][1234])", MONTH);
	
	/**
	 * 
	 * 范例： 2022年第1季度，2022Q1，2022H1，22年上半年
	 * @range 2000 ~ 2099
	 */
	private static final String YEAR_QUARTERORHALF_SEPARATOR = String.format("(%s|\\d{2}|本)年[前|第]?[1234一二三四]个?季度|%s[-/.\\s年]?[Qq][1234]|%s[-/.\\s年]?[Hh][12]|[QqHh][1234]|(%s|\\d{2})年[上下]半年", YEAR, YEAR, YEAR, YEAR);
	
	/**
	 * 
	 * 范例： 2012年8月，2012.9，202209，22年9月，10年前2个月
     * @range 2000 ~ 2099
	 */
	private static final String YEAR_MONTH_SEPARATOR = 
			String.format("%s[-/.\\s年]%s[-/.\\s月]?|%s[-/.\\s年]%s[-/.\\s月]?|%s%s|\\d{2}年%s月|(%s|\\d{2})年前?(\\d{1,2}|一|二|两|两|三|四|五|六|七|八|九|十)个?月", YEAR, MONTH_HASZERO, YEAR, MONTH, YEAR, MONTH_HASZERO, MONTH, YEAR);
	
	/**
	 * 范例： 9月
     * @range 1 ~ 12
	 */
	private static final String MONTH_SEPARATOR = String.format("%s月份?|[%s|一|二|三|四|五|六|七|八|九|十]月份?", MONTH, MONTH);
	
	/**
	 * 
	 * 范例： 9月8号， 9月8日
	 */
	private static final String MONTH_DAY_SEPARATOR = String.format("%s[-/.\\s月]%s[号|日]?|%s[-/.\\s月]%s[号|日]?", MONTH_HASZERO, DAY_HASZERO, MONTH, DAY);

	/**
	 * 
	 * 范例： 2022年， 近10年
     * @range : 2000 ~ 2099
	 */
	private static final String YEAR_SEPARATOR = String.format("%s年?|[近|前]?%s年", YEAR, "\\d{2}");

	/** 范例： 2022年4月1日， 2022.4.1号， 20220401
	 * @range : 2000 ~ 2099
	 * 
	 */
	private static final String FULL_DATE_SEPARATOR = String.format("%s[-/.\\s年]?%s[-/.\\s月]%s[号|日]?|%s[-/.\\s年]?%s[-/.\\s月]%s[号|日]?|%s%s%s", 
			YEAR, MONTH_HASZERO, DAY_HASZERO, YEAR, MONTH, DAY, YEAR, MONTH_HASZERO, DAY_HASZERO);

	/**
	 *  范例： 202301~202402， 2013-01-01~2013-08-08
	 * @range : 2000 ~ 2099
	 * 
	 */
	private static final String REGEX_SEPARATOR =
			String.format("(%s%s)%s(%s%s)|(%s%s)%s(%s%s)|(%s-%s-%s)%s(%s-%s-%s)|(%s-%s-%s)%s(%s-%s-%s)", 
					YEAR, MONTH, SEPARATOR, YEAR, MONTH_HASZERO,
					YEAR, MONTH, SEPARATOR, YEAR, MONTH,
					YEAR, MONTH, DAY, SEPARATOR, YEAR, MONTH, DAY_HASZERO,
					YEAR, MONTH, DAY, SEPARATOR, YEAR, MONTH, DAY);
	
	/**
	 * 范例： 2022年1月到3月， 2022年10月到今天， 3月到5月份， 2010-2012年
	 * @range 2000 ~ 2099
	 */
	private static final String REGEX_TO = String.format("((%s|\\d{2})年?[-~到](%s|\\d{2})年?)|((%s|\\d{2})年%s月?[-~到](((%s|\\d{2})年)?(%s月|今天)))|(%s月?[-~到至]%s月份?)", YEAR, YEAR, YEAR, MONTH, YEAR, MONTH, MONTH, MONTH);
	
	/**
	 * 范例：年初至今，去年至今
	 * @range 2000 ~ 2099
	 */
	private static final String REGEX_UNTIL_NOW = String.format("(年初|去年|今年|(%s|\\d{2})年?)[至迄]今", YEAR);
	
	/**
	 * 范例：今年上半年， 上个月， 近1个月， 近5天， 近2个季度
	 * @range 无
	 */
	private static final String CN_SEPARATOR = 
			"[上这]一年|近半年|半年度|(今年)?[上下]半年|(本|这个)季度|[上下]个?季度|[上下]个?月|[前|近][\\d|一|二|两|三|四|五|六|七|八|九|十]个?(天|月|年|季度)|[前|近|第]?[\\d|一|二|三|四]个?季度|本年|今年|去年|明年|前年|本月|这个月|当月|今日|今天|当天|明天|后天|昨天|前天";

	/**
	 * 范例：今年2月，去年今天，本月5日
	 * @range 无
	 */
	private static final String COMPOSITE_SEPARATOR = 
			String.format("(今年|去年|前年|明年)(%s月|本月|上个月|上月|今日|今天|当天|昨日|昨天|前日|前天)|(本月|上月)%s日", MONTH, DAY);
	
	/**
	 * 以上全部日期表达式的组合，按顺序优先匹配
	 */
	private static final String REGEX_DATERANGE = String.format("(%s)|(%s)|(%s)|(%s)|(%s)|(%s)|(%s)|(%s)|(%s)|(%s)|(%s)|(%s)",
			REGEX_UNTIL_NOW, REGEX_TO, REGEX_SEPARATOR, REGEX_DEADLINE, FULL_DATE_SEPARATOR, YEAR_QUARTERORHALF_SEPARATOR, YEAR_MONTH_SEPARATOR, MONTH_DAY_SEPARATOR, YEAR_SEPARATOR, MONTH_SEPARATOR, COMPOSITE_SEPARATOR, CN_SEPARATOR);

	// 编译正则表达式模式
	private static final Pattern PATTERN_ALL = Pattern.compile(REGEX_DATERANGE);

	public static List<String> extractDateRange(String text) {
		// Null or empty text yields an empty list.
		if (StringUtils.isEmpty(text)) {
			return Collections.emptyList();
		}

		// 创建 Matcher 对象并匹配全局
		Matcher matcher = PATTERN_ALL.matcher(text);
		List<String> timeList = new ArrayList<>();

		// Tracks where the next search in the original text starts, so repeated identical phrases
		// map to successive occurrences.
		int idx = 0;
		// At any start position the earlier alternatives win, so "2022年1月到3月" is taken whole by
		// REGEX_TO rather than as "2022年".
		while (matcher.find()) {
			// groupCount includes nested groups, but an outer wrapper is numbered before its inner
			// groups and is tried first.
			for (int i = 1; i <= matcher.groupCount(); i++) {
				String group = matcher.group(i);
				if (group != null && !group.trim().isEmpty() && !group.contains("\n")) {
					idx = text.indexOf(group,idx);
					// 过滤与前后字符连成数字的场景
					if(idx -1 > 0) {
						String newGroup = text.charAt(idx - 1) + group;
						// When the group plus the preceding character is accepted by
						// NumberUtil.isNumber, the match is treated as part of a longer number and
						// skipped.
						if (NumberUtil.isNumber(newGroup)) {
							continue;
						}
					}
					if(idx + group.length() < text.length()) {
						String newGroup =  group +  text.charAt(idx + group.length());
						if (NumberUtil.isNumber(newGroup)) {
							// Moves the search position past a rejected group so later lookups do
							// not find it again.
							idx = idx + group.length();
							continue;
						}
					}
					idx = idx + group.length();
					// Only one group is stored per match, trimmed, after which break moves on to
					// the next find.
					timeList.add(group.trim());
					break;
				}
			}
		}

		return timeList;
	}

	// 测试方法
	public static void main(String[] args) {
		// Sample sentence containing the same period phrase twice.
		String text = "今年上半年业绩是历史上多少年来我们最好的上半年业绩";
		List<String> timeList = extractDateRange(text);
		System.out.println(timeList);
	}
}
