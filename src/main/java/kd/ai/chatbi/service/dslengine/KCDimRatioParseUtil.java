/*
 * Rewrites every KC_DimRatio call in a DSL string that has exactly three top-level arguments, so
 * KC_DimRatio(x, dim=val, y) becomes KC_DimRatio(dim,val,y). kcRatioConvert finds each call with a
 * regex and hands the matched text to extractDimRatioParameters. That method matches it again and
 * passes the inner text to extractParameters, which splits on commas while respecting parentheses.
 */
package kd.ai.chatbi.service.dslengine;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KCDimRatioParseUtil {
    public static String kcRatioConvert(String dsl){
        // The argument group allows parentheses nested only one level deep, such as f(a); a call
        // with deeper nesting is not matched and stays as it is.
        Pattern pattern = Pattern.compile("KC_DimRatio\\s*\\(([^()]*(?:\\([^()]*\\)[^()]*)*)\\)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(dsl);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String paramsStr = matcher.group(0).trim();
            List<String> params = extractDimRatioParameters(paramsStr);
            if (params.size() == 3) {
                String param1 = params.get(1).trim();
                String[] tm1 = param1.split("=");
                // A second argument without '=' skips the rewrite, and appendTail later copies the
                // skipped call unchanged along with the rest of the text.
                if (tm1.length < 2) {
                    continue;
                }
                String dm = tm1[0].trim();
                String p1 = tm1[1].trim();
                String p3 = params.get(2).trim();
                // The first argument is dropped; only the text before the first '=', the piece
                // after it (up to any further '=') and the third argument are kept.
                matcher.appendReplacement(result, "KC_DimRatio("+dm+","+p1+","+p3+")");
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    public static List<String> extractDimRatioParameters(String functionString) {
        if (functionString == null || functionString.trim().isEmpty()) {
            return new ArrayList<>();
        }
        List<String> parameters = new ArrayList<>();
        // 匹配 KC_DimRatio( 开头到最后的 ) 结尾
        Pattern pattern = Pattern.compile("KC_DimRatio\\s*\\(([^()]*(?:\\([^()]*\\)[^()]*)*)\\)",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(functionString);
        if (matcher.find()) {
            String paramsStr = matcher.group(1); // 获取括号内的内容
            parameters = extractParameters(paramsStr);
        }
        return parameters;
    }

    /**
     * 处理括号内的参数，正确处理嵌套括号
     */
    private static List<String> extractParameters(String parametersString) {
        List<String> params = new ArrayList<>();
        if (parametersString == null || parametersString.trim().isEmpty()) {
            return params;
        }
        // Only commas at depth zero split arguments, so the inner text of KC_DimRatio(a, f(b,c),
        // d) gives [a, f(b,c), d].
        int bracketCount = 0;
        StringBuilder currentParam = new StringBuilder();
        char[] chars = parametersString.trim().toCharArray();
        for (char c : chars) {
            if (c == '(') {
                bracketCount++;
                currentParam.append(c);
            } else if (c == ')') {
                bracketCount--;
                currentParam.append(c);
            } else if (c == ',' && bracketCount == 0) {
                // 遇到顶层逗号，保存当前参数
                String param = currentParam.toString().trim();
                // Empty arguments are dropped, so 'a,,b,c' yields three entries and passes the
                // size-three check in kcRatioConvert.
                if (!param.isEmpty()) {
                    params.add(param);
                }
                currentParam = new StringBuilder();
            } else {
                currentParam.append(c);
            }
        }
        // 添加最后一个参数
        String lastParam = currentParam.toString().trim();
        if (!lastParam.isEmpty()) {
            params.add(lastParam);
        }
        return params;
    }
}
