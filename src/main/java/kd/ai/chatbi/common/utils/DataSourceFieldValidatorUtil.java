/*
 * Checks, reports and replaces illegal characters in data source field names and field codes, and
 * also derives a camel-case code from a field code and the next numbered data source name from
 * database rows. The illegal sets come from ChatBiConfig as JSON string arrays, with built-in
 * defaults. Name methods use the name key and default, and code methods use the code key and
 * default. The code default differs from the name default by marking '_' illegal instead of ','.
 * Every public method first reads its own switch, and when that value is exactly "false" it
 * returns false, an empty set or its input unchanged. Each call re-reads config and re-parses the
 * set through loadInvalidChars, so config changes apply on the next call.
 */
package kd.ai.chatbi.common.utils;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * 检查字段名、字段编码中是否有非法字符。
 * 非法字符集合取自配置，配置无法解析时回退到默认集合。
 *
 */
public class DataSourceFieldValidatorUtil {
    
    /* ===================== 公共常量 ===================== */
    private static final String NAME_ILLEGAL_CHARS_KEY = "dataSource_fieldName_illegal_chars";
    private static final String CODE_ILLEGAL_CHARS_KEY = "dataSource_fieldCode_illegal_chars";
    
    /**
     * Shared by all static calls and only used to read JSON into a List<String>.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();
    
    // 字段名默认非法字符（不含_）
    private static final String FIELD_NAME_DEFAULT_JSON =
            "[\"-\", \"/\", \"\\\\\\\\\", \"#\", \"$\", \"%\", \"&\", \"*\", \"(\", \")\", \"（\", \"）\", \"+\",\".\",\"。\",\",\",\":\"]";
    
    // 字段编码默认非法字符（含_）
    private static final String FIELD_CODE_DEFAULT_JSON =
            "[\"-\", \"/\", \"\\\\\\\\\", \"#\", \"$\", \"%\", \"&\", \"*\", \"(\", \")\", \"（\", \"）\", \"+\",\".\",\"。\",\"_\",\":\"]";
    
   
    
    /**
     * 检查字符串中是否含有非法字符
     *
     * @param fieldName 字段名
     * @return true=含有非法字符，false=合法
     */
    public static boolean checkInvalid(String fieldName) {
    	
    	//是否开启此功能
    	String isOpen = ChatBiConfig.getConfigValue("biz_datasource_checkInvalidName", "true");
    	// Only the exact lowercase "false" turns the check off; "FALSE" or any other value keeps
    	// it on.
    	if("false".equals(isOpen)){
            return false;
        }
    	
        // Null or empty input has no characters to reject, so it counts as valid.
        if (fieldName == null || fieldName.isEmpty()) {
            return false;
        }
        
        // 加载非法字符集合，优先取配置，解析失败回退默认
        String cfg = ChatBiConfig.getConfigValue(NAME_ILLEGAL_CHARS_KEY, FIELD_NAME_DEFAULT_JSON);
        // A malformed configured value falls back to the name default inside loadInvalidChars,
        // never to an exception here.
        Set<Character> invalid = loadInvalidChars(cfg, FIELD_NAME_DEFAULT_JSON);
        // Stops at the first hit, e.g. "a(b" returns true on '(' without scanning the rest.
        for (char c : fieldName.toCharArray()) {
            if (invalid.contains(c)) {
                return true;
            }
        }
        return false;
    }
    
    /***
     * 返回字段名中非法的字符；
     */
    public static Set<Character> getMatchedInvalidFieldNameSymbols(String fieldCode) {
    	
    	//是否开启此功能
    	String isOpen = ChatBiConfig.getConfigValue("biz_datasource_getMatchedInvalidFieldNameSymbols", "true");
    	if("false".equals(isOpen)){
            return Collections.emptySet();
        }
    	
        if (fieldCode == null || fieldCode.isEmpty()) {
            return Collections.emptySet();
        }
        String cfg = ChatBiConfig.getConfigValue(NAME_ILLEGAL_CHARS_KEY, FIELD_NAME_DEFAULT_JSON);
        // Uses the name set even though the parameter is called fieldCode, so '_' is not reported
        // here.
        Set<Character> symbols = loadInvalidChars(cfg, FIELD_NAME_DEFAULT_JSON);
        // A set collapses repeats and loses order, e.g. "a-b-c" yields just {'-'}.
        Set<Character> matchedSymbols = new HashSet<>();
        for (char c : fieldCode.toCharArray()) {
            if (symbols.contains(c)) {
            	matchedSymbols.add(c);
            }
        }
        return matchedSymbols;
    }
    
    /**
     * 将字段名中的非法字符替换为_
     * @param   fieldName: "-", "/", "\\\\", "#", "$", "%", "&", "*", "(", ")", "（", "）","+","."
     */
    public static String replaceFieldName(String fieldName) {
    	
    	//是否开启此功能
    	String isOpen = ChatBiConfig.getConfigValue("biz_datasource_replaceFieldName", "true");
    	if("false".equals(isOpen)){
            return fieldName;
        }
    	
        // Null passes through, while an empty string falls through the loop and comes back as "".
        if (fieldName == null) {
            return null;
        }
        String cfg = ChatBiConfig.getConfigValue(NAME_ILLEGAL_CHARS_KEY, FIELD_NAME_DEFAULT_JSON);
        Set<Character> invalid = loadInvalidChars(cfg, FIELD_NAME_DEFAULT_JSON);
        StringBuilder sb = new StringBuilder(fieldName.length());
        for (char c : fieldName.toCharArray()) {
            // Replacement is one-for-one, so length is kept, e.g. "销售额(元)" becomes "销售额_元_"; '_'
            // is not in the name default, so the output passes checkInvalid under the same config.
            sb.append(invalid.contains(c) ? '_' : c);
        }
        return sb.toString();
    }
    
    /**
     * 解析配置中的 JSON 字符数组得到非法字符集合（每项取首字符），
     * 解析失败时改用默认配置。
     */
    private static Set<Character> loadInvalidChars(String cfg, String defaultCfg) {
        try {
            // Each array item contributes only its first character, so an item like "ab" marks
            // just 'a' as illegal.
            List<String> list = MAPPER.readValue(cfg, new TypeReference<List<String>>() {
            });
            Set<Character> set = new HashSet<>(16);
            for (String s : list) {
                // Null and empty items are skipped so they add nothing to the set.
                if (s == null || s.isEmpty()) {
                    continue;
                }
               
                char ch = s.charAt(0);
                    set.add(ch);
                
            }
            // Callers get a read-only view and cannot alter the parsed set.
            return Collections.unmodifiableSet(set);
        } catch (Exception e) {
            // 解析失败，回退默认
            try {
                // Reached when the configured text is not a JSON array of strings; the default is
                // parsed the same way without the empty-item check.
                List<String> list = MAPPER.readValue(defaultCfg, new TypeReference<List<String>>() {
                });
                Set<Character> set = new HashSet<>(16);
                for (String s : list) {
                        set.add(s.charAt(0));
                }
                return Collections.unmodifiableSet(set);
            } catch (Exception ignore) {
                // If even the default fails to parse, the set is empty and every check in this
                // class passes.
                return Collections.emptySet();
            }
        }
    }
    
    /***
     * 生成下一个数据源名称，如 输入chatbi_ds, 已有chatbi_ds_006 时返回chatbi_ds_007.
     */
    public static String generateNextDataSourceName(String prefix) {
    	
    	//是否开启此功能
    	String isOpen = ChatBiConfig.getConfigValue("biz_datasource_generateNextDataSourceName", "true");
    	// With the switch off, the bare prefix is returned without querying the database.
    	if("false".equals(isOpen)){
            return prefix;
        }
    	
    	// 1. 查询所有以 prefix 开始的 名称
    	String sql = "SELECT fname FROM t_cbi_datasource WHERE fname LIKE ?";
        // 使用 aidb 数据库路由
        List<String> existingNames = DB.query(DBRoute.of("aidb"), sql, new Object[]{prefix + "%"},
            rs -> {
                List<String> names = new ArrayList<>(16);
                while (rs.next()) {
                    names.add(rs.getString("fname"));
                }
                return names;
            });
        
        //2. 有的话，找出fname中 最大序号, 如chatbi_ds_006. 取006
        //无的话，直接返回 chatbi_ds
        if (existingNames.isEmpty()) {
            // No row starts with the prefix, so the prefix itself is used unnumbered.
            return prefix;
        }

        // 查找已存在的最大序号
        int maxSeq = 0;
        
        // Only a numeric suffix after the last '_' counts; if the only row is "chatbi_ds", its
        // suffix "ds" is skipped, maxSeq stays 0 and the result is "chatbi_ds_001".
        for (String name : existingNames) {
        	int lastUnderscoreIndex = name.lastIndexOf('_');
            // Requires the underscore to be neither the first nor the last character, so the
            // suffix is never empty.
            if (lastUnderscoreIndex > 0 && lastUnderscoreIndex < name.length() - 1) {
                String suffix = name.substring(lastUnderscoreIndex + 1);
                // 检查后缀是否为数字
                if (kd.bos.util.StringUtils.isNumeric(suffix)) {
                    int seq = Integer.parseInt(suffix);
                    if (seq > maxSeq) {
                        maxSeq = seq;
                    }
                }
            } 

        }
        // 生成新的序号，递增并补零到3位
        int newSeq = maxSeq + 1;
        // Pads to at least three digits without truncating: 7 gives "007", 1000 gives "1000".
        String newSeqStr = String.format("%03d", newSeq);
        
        // 3. 在最大序号chatbi_ds_006上，+1：chatbi_ds_007
        return String.format("%s_%s", prefix, newSeqStr);
    }
    
    
    /***
     * 判断字段编码中 是否含有非法符号
     * @param fieldCode: "-", "/", "\\\\", "#", "$", "%", "&", "*", "(", ")", "（", "）","+","."
     */
    public static boolean containsSymbol(String fieldCode) {
    	
    	//是否开启此功能
    	String isOpen = ChatBiConfig.getConfigValue("biz_datasource_containsSymbol", "true");
    	if("false".equals(isOpen)){
            return false;
        }
    	
        if (fieldCode == null || fieldCode.isEmpty()) {
            return false;
        }
        String cfg = ChatBiConfig.getConfigValue(CODE_ILLEGAL_CHARS_KEY, FIELD_CODE_DEFAULT_JSON);
        // The code set marks '_' illegal, so "order_date" is reported as containing a symbol.
        Set<Character> symbols = loadInvalidChars(cfg, FIELD_CODE_DEFAULT_JSON);
        for (char c : fieldCode.toCharArray()) {
            if (symbols.contains(c)) {
                return true;
            }
        }
        return false;
    }
    
    /***
     * 返回字段编码中的非法字符；
     */
    public static Set<Character> getMatchedInvalidSymbols(String fieldCode) {
    	
    	//是否开启此功能
    	String isOpen = ChatBiConfig.getConfigValue("biz_datasource_getMatchedInvalidSymbols", "true");
    	if("false".equals(isOpen)){
            return Collections.emptySet();
        }
    	
        if (fieldCode == null || fieldCode.isEmpty()) {
            return Collections.emptySet();
        }
        String cfg = ChatBiConfig.getConfigValue(CODE_ILLEGAL_CHARS_KEY, FIELD_CODE_DEFAULT_JSON);
        Set<Character> symbols = loadInvalidChars(cfg, FIELD_CODE_DEFAULT_JSON);
        // As with names, each matched symbol appears once and order is not kept.
        Set<Character> matchedSymbols = new HashSet<>();
        for (char c : fieldCode.toCharArray()) {
            if (symbols.contains(c)) {
            	matchedSymbols.add(c);
            }
        }
        return matchedSymbols;
    }
    
    /***
     * 规则：以非法符号和空白切分后，第一个单词保持原样，后续单词首字母大写、其余小写，单词间无任何分隔符
     * 转驼峰命名法（如 undo_date -> undoDate）。
     * @param fieldCode: "-", "/", "\\\\", "#", "$", "%", "&", "*", "(", ")", "（", "）","+","."
     */
    public static String generateCode(String fieldCode) {
    	
    	//是否开启此功能
    	String isOpen = ChatBiConfig.getConfigValue("biz_datasource_generateCode", "true");
    	// With the switch off, the code is returned exactly as given.
    	if("false".equals(isOpen)){
            return fieldCode;
        }
    	
        if (fieldCode == null || fieldCode.isEmpty()) {
            return fieldCode;
        }
        
        String cfg = ChatBiConfig.getConfigValue(CODE_ILLEGAL_CHARS_KEY, FIELD_CODE_DEFAULT_JSON);
        // The split characters are exactly the code set, so '_' acts as a word break.
        Set<Character> symbols = loadInvalidChars(cfg, FIELD_CODE_DEFAULT_JSON);
   
        // 使用非法符号 split 构建正则表达式
        StringBuilder regex = new StringBuilder();
        regex.append("[");
        for (Character c : symbols) {
        	// 特殊字符需要转义
            if ("\\^$.|+()[]{}".indexOf(c) >= 0) {
                regex.append('\\');
            }
            regex.append(c);
        }
        // 将空白字符（空格、制表符等）也加入分隔
        regex.append("\\s");
        // The trailing "+" treats a run of separators as one break, so "a__b" splits into two
        // words, not three.
        regex.append("]+");

        // String.split drops trailing empty strings, but a leading separator leaves an empty first
        // element.
        String[] words = fieldCode.split(regex.toString());
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            String w = words[i];
            if (w.isEmpty()) {
                continue; // 跳过开头分隔符产生的空串
            }
            // Only index 0 keeps its case, so "undo_date" gives "undoDate", while "_order_date"
            // starts with an empty element and gives "OrderDate".
            if (i == 0) {
                result.append(w); // 第一个单词保持编码结构中原有大小写
            } else {
                result.append(capitalize(w));
            }
        }
        return result.toString();
    }

 // 将单词首字母大写，其余小写
    private static String capitalize(String str) {
        if (str == null || str.isEmpty()) {
            return str;
        }
        // Lower-cases everything after the first character, e.g. "DATE" becomes "Date".
        return Character.toUpperCase(str.charAt(0)) + str.substring(1).toLowerCase();
    }

}
