/*
 * Splits a question into every contiguous substring with its inclusive positions and finds where a
 * keyword or any of its aliases occurs exactly. getNGramHasIndex builds the substrings once,
 * grouped by length, so matchNgram can reuse them across many keywords. matchNgram turns keyword
 * and alias into distinct terms through terms, and addMatches checks only the substrings of each
 * term's length. Every occurrence is reported, overlaps included: "aa" in "aaa" hits at 0-1 and at
 * 1-2.
 */
package kd.ai.chatbi.recallengine.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 问题的 n-gram 切分与关键词精确匹配。位置均为问题中的下标，结束位置包含在内。
 */
public class NGram {

    /**
     * 连接词，分词时作为未匹配词（UNM）
     */
    public static final List<String> CONNECT_WORDS = Collections.unmodifiableList(Arrays.asList("和", "与", "及", "或", "以及"));

    /**
     * Label for hits on the keyword itself.
     */
    public static final String MATCH_TYPE_VALUE = "VALUE";

    /**
     * Label for hits on an alias, or on any term when no keyword is given.
     */
    public static final String MATCH_TYPE_ALIAS = "ALIAS";

    /**
     * 同义词之间的分隔符
     */
    private static final String ALIAS_SEPARATOR = "[,，;；、|]";

    private NGram() {
    }

    /**
     * 问题的全部 n-gram，按长度 n 分组，每个元素为 [片段, 开始位置, 结束位置]
     */
    public static Map<Integer, List<Object[]>> getNGramHasIndex(String content) {
        Map<Integer, List<Object[]>> nGrams = new HashMap<>();
        // A null question gives an empty map, and so does an empty one, since the loop below does
        // not run.
        if (null == content) {
            return nGrams;
        }
        int length = content.length();
        // A question of length L gives L(L+1)/2 substrings, so "abc" gives a, b, c, ab, bc and
        // abc, and memory grows with the square of the length.
        for (int n = 1; n <= length; n++) {
            List<Object[]> grams = new ArrayList<>(length - n + 1);
            for (int start = 0; start + n <= length; start++) {
                // Positions are boxed Integers and the end is start + n - 1, so "bc" in "abc" is
                // [bc, 1, 2].
                grams.add(new Object[]{content.substring(start, start + n), start, start + n - 1});
            }
            nGrams.put(n, grams);
        }
        return nGrams;
    }

    /**
     * 用问题的 n-gram 精确匹配关键词及其同义词，返回每处命中：type（VALUE/ALIAS）、content（命中的词）、
     * startIndex、endIndex。
     *
     * @param content    问题
     * @param nGrams     getNGramHasIndex 的结果，为空时按 content 重新切分
     * @param keyword    关键词
     * @param alias      同义词，多个以逗号、顿号等分隔，可为空
     * @param ignoreCase 是否忽略大小写
     */
    public static List<Map<String, Object>> matchNgram(String content, Map<Integer, List<Object[]>> nGrams, String keyword, String alias, boolean ignoreCase) {
        List<Map<String, Object>> matches = new ArrayList<>();
        // An empty question gives no matches, even when grams are passed in.
        if (null == content || content.isEmpty()) {
            return matches;
        }
        // Grams passed in are used as given and are not checked against content.
        if (null == nGrams || nGrams.isEmpty()) {
            nGrams = getNGramHasIndex(content);
        }
        List<String> terms = terms(keyword, alias);
        // VALUE goes only to the first term and only when the keyword is not blank; with a blank
        // keyword the first alias is labelled ALIAS.
        boolean hasKeyword = null != keyword && !keyword.trim().isEmpty();
        for (int i = 0; i < terms.size(); i++) {
            String term = terms.get(i);
            // With ignoreCase a term equal, ignoring case, to an earlier one is skipped, so
            // keyword GMV with alias gmv yields only VALUE hits; exact duplicates were already
            // removed by terms.
            if (ignoreCase && terms.subList(0, i).stream().anyMatch(term::equalsIgnoreCase)) {
                continue;
            }
            addMatches(matches, nGrams, term, i == 0 && hasKeyword ? MATCH_TYPE_VALUE : MATCH_TYPE_ALIAS, ignoreCase);
        }
        return matches;
    }

    /**
     * 关键词及各同义词，去掉空白和重复
     */
    public static List<String> terms(String keyword, String alias) {
        Set<String> terms = new LinkedHashSet<>();
        if (null != keyword && !keyword.trim().isEmpty()) {
            // The trimmed keyword goes in first, so index 0 is the keyword whenever one exists; an
            // alias equal to it collapses into it.
            terms.add(keyword.trim());
        }
        if (null != alias) {
            // The alias text "收入，营收、revenue" splits into three terms; empty pieces from adjacent
            // separators are dropped.
            for (String word : alias.split(ALIAS_SEPARATOR)) {
                if (!word.trim().isEmpty()) {
                    terms.add(word.trim());
                }
            }
        }
        return new ArrayList<>(terms);
    }

    private static void addMatches(List<Map<String, Object>> matches, Map<Integer, List<Object[]>> nGrams, String word, String type, boolean ignoreCase) {
        // Only substrings of the term's length can equal it; a term longer than the question has
        // no group and yields nothing.
        List<Object[]> grams = nGrams.get(word.length());
        if (null == grams) {
            return;
        }
        for (Object[] gram : grams) {
            String text = (String) gram[0];
            if (ignoreCase ? text.equalsIgnoreCase(word) : text.equals(word)) {
                Map<String, Object> match = new HashMap<>(4);
                match.put("type", type);
                // Holds the question's own spelling, which under ignoreCase can differ from the
                // term, as when "Gmv" is matched by GMV.
                match.put("content", text);
                match.put("startIndex", gram[1]);
                match.put("endIndex", gram[2]);
                matches.add(match);
            }
        }
    }
}
