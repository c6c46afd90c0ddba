package kd.ai.chatbi.service.dslengine.split;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.common.ErrorCodeEnum;
import kd.ai.chatbi.common.utils.JSONUtil;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * OR 条件拆分处理器
 * </p>
 * 本处理器负责将包含  OR 条件的查询拆分为多个独立的查询，
 * 每个查询对应 OR 条件中的一个分支。
 * </p>
 * 处理流程：
 * 1. 检查查询的过滤条件中是否包含 OR 条件。
 * 2. 提取深度为1的 OR 条件块。
 * 3. 对每个 OR 条件块拆分出条件，判断条件个数是否不少于2个。
 * 4. 如果满足，则生成多个查询，每个查询对应 OR 条件中的一个分支。
 * 5. 更新每个查询的过滤条件和字段信息。
 */
public class OrSplitHandler implements ISplitHandler {
    private static final Log log = LogFactory.getLog(OrSplitHandler.class);

    @Override
    public List<BusinessQueryPlan> execute(BusinessQueryPlan businessQueryPlan, SplitContext splitContext) {
        try {
            BusinessQueryModel businessQueryModel = businessQueryPlan.getBusinessQueryModel();
            // The "OR" check is only a quick gate: it is case-sensitive and also matches words
            // that contain OR. The real split below needs uppercase OR with whitespace on both
            // sides. The caller reads a null return as no split, the same as an empty list.
            String filterCondition = businessQueryModel.getFilterCondition();
            //过滤拦截,不包含OR条件,直接返回null
            if (filterCondition == null || !filterCondition.contains("OR")) return null;

            //对过滤条件进行预处理，处理空格问题
            String preprocessed = preFilterCondition(filterCondition);

            //简化处理:只有当 OR 外面有括号时才进行拆分
            if (!preprocessed.contains("(") || !preprocessed.contains(")"))
                return null;

            //获取深度为1的OR块
            List<String> depth1Blocks = extractDepth1OrBlocks(preprocessed);
            //如果提取失败,直接退出返回null
            if (depth1Blocks.isEmpty()) return null;

            //括号外存在OR,或括号块被NOT取反时,按分支替换无法保持原条件含义,不进行拆分
            String topLevel = topLevelText(preprocessed);
            if (topLevel.matches("(?is).*\\bOR\\b.*") || topLevel.matches("(?is).*\\bNOT\\s*\\(.*"))
                return null;

            //对需要拆分的where条件进行拆分,拆分算法:
            //依次处理每个OR块,依次和上一个OR块拆分的结果进行笛卡尔积拆分
            List<BusinessQueryPlan> result = new ArrayList<>(4);
            // Each qualifying block multiplies the plans. "(a=1 OR a=2) AND (b=1 OR b=2)" first
            // yields two plans, then each of those yields two, giving four filters such as "a=1
            // AND b=1".
            for (String orBlock : depth1Blocks) {
                //如果OR外面的括号内的OR连接的条件个数不足2个,则跳过不进行拆分
                List<String> conditions = splitOrConditions(orBlock);
                // Groups with fewer than two branches, such as "(a=1)", are left in the filter as
                // they are.
                if (conditions.size() <= 1 || !areAllValuesEqual(conditions)) continue;

                //生成要拆分的返还业务查询计划对象
                if (result.isEmpty()) {
                    //如果result是空数据,说明是第一个需要拆分的OR块,直接对当前OR块进行拆分处理即可
                    result.addAll(generateSplitWheres(businessQueryModel, conditions, orBlock));
                } else {
                    //result是非空数据,说明是2个甚至多个需要拆分的OR块,需要将当前拆分数据和前面的拆分数据进行笛卡尔积处理
                    List<BusinessQueryPlan> resultNew = new ArrayList<>(4);
                    for (BusinessQueryPlan plan : result) {
                        // Each earlier plan's model already has the previous block replaced, so
                        // only the current block is substituted here.
                        resultNew.addAll(generateSplitWheres(plan.getBusinessQueryModel(), conditions, orBlock));
                    }
                    //拆分结果resultNew不为空的时候才将resultNew作为最终结果
                    if (resultNew.isEmpty()) continue;
                    result = resultNew;
                }
            }
            return result;
        } catch (Exception e) {
            // Any failure, including one from the model, surfaces as a KDException with the OR
            // split error code.
            throw new KDException(new ErrorCode(
                    ErrorCodeEnum.DSLPREPROCESS_ORSPLIT_ERROR.getErrorCode(),
                    "OR拆分异常：" + e.getMessage()));
        }
    }

    /**
     * 生成OR拆分后的业务查询列表
     *
     * @param businessQueryModel
     * @param conditions         OR条件
     * @param orBlock            去除最外层括号后的OR整个条件块,如 province='北京' OR city = '上海'
     * @return
     */
    private List<BusinessQueryPlan> generateSplitWheres(BusinessQueryModel businessQueryModel, List<String> conditions, String orBlock) {
        List<BusinessQueryPlan> children = new ArrayList<>(4);
        for (String condition : conditions) {
            BusinessQueryModel clone = businessQueryModel.clone();
            BusinessQueryPlan plan = new BusinessQueryPlan(clone);

            // A description from an earlier split is kept and extended after " | ".
            String description = StringUtils.isBlank(clone.getDescription()) ?
                    "OR条件拆分：" + condition :
                    clone.getDescription() + " | OR条件拆分：" + condition;
            plan.setDescription(description);
            // Also stored on the model, so later handlers that read the model's description see
            // it.
            clone.setDescription(plan.getDescription());
            updateBusinessQueryModel(clone, orBlock, condition, conditions);
            children.add(plan);
        }
        if (!children.isEmpty())
            log.info("【chatbi-dslEngine】 OR条件拆分结果：{}", JSONUtil.writeAsString(children));
        return children;

    }

    /**
     * 更新拆分后的业务查询对象的数据
     *
     * @param queryModel 要更新的业务查询对象
     * @param orBlock    去除最外层括号后的OR整个条件块,如 province='北京' OR city = '上海'
     * @param condition  某一个拆分的条件，如：province='北京'
     * @param conditions 完整的条件列表，如：[province='北京', city='上海']
     */
    private void updateBusinessQueryModel(BusinessQueryModel queryModel, String orBlock, String condition, List<String> conditions) {
        // 获取查询模型中的过滤条件
        String filterCondition = queryModel.getFilterCondition();
        // 将条件中的多个空白字符替换为一个空格
        filterCondition = filterCondition.replaceAll("\\s+", " ");
        // 将拆分的OR条件用括号包围起来
        // DslHandler writes the parentheses it adds as separate tokens, e.g. "( a OR b )".
        String originalOrBlock = filterCondition.contains("( " + orBlock + " )") ? "( " + orBlock + " )" : "(" + orBlock + ")";
        // 替换原始过滤条件中的OR条件块为单个条件，形成拆分后的过滤条件
        String replace = filterCondition.replace(originalOrBlock, condition);
        //  替换原始存储过滤条件
        queryModel.setFilterCondition(replace);

        // 拆分后剔除不在condition中的条件的字段clauseSelectFieldList \clauseFilterCondtionFieldList
        Set<String> removeFields = new HashSet<>(4);
        // The parenthesised block, "(a OR b)" or "( a OR b )", is swapped for the single branch
        // only where it appears so after whitespace collapsing. Where it does not, the filter
        // keeps its text while fields are still pruned below.
        conditions.forEach(cd -> {
            if (!cd.equals(condition)) {
                // Splits on comparison operators, and only a two-part result yields a field. "city
                // = '上海'" gives city, while "age BETWEEN 1 AND 12" or a value containing an
                // operator gives none.
                String[] split = cd.split("\\s*(<=|>=|<>|!=|=|<|>)\\s*");
                //conditions: [province='北京', city='上海'],拆分后的 filterCondition = province='北京'
                //遍历conditions逐个更新数据模型对象queryModel业务查询对象,查询字段和过滤字段最终都只需要保留 province =’北京‘ 就可以了
                //在当前的拆分逻辑中,remove掉其他的字段:city = '上海'
                if (split.length == 2) {
                    String field = split[0].trim();
                    removeFields.add(field);
                }
            }
        });
        // Fields of the dropped branches, but not the field the kept branch names, are removed
        // from both the select fields and the filter fields of this clone.
        removeFields.remove(condition.split("\\s*(<=|>=|<>|!=|=|<|>)\\s*|(?i)\\s+(not\\s+)?(in|like|between)\\b")[0].trim());
        queryModel.getFields().removeIf(removeFields::contains);
        queryModel.getFilterConditionFields().removeIf(removeFields::contains);


    }

    /**
     * 1. 将filterCondition 的空格进行预处理
     * 例如：
     * (province = '北京'   OR  province ='内蒙古')   ------->     (province = '北京' OR province ='内蒙古')
     *
     * @param filterCondition
     * @return
     */
    public static String preFilterCondition(String filterCondition) {
        // Null or blank input is returned unchanged.
        if (filterCondition == null || filterCondition.trim().isEmpty()) {
            return filterCondition;
        }

        // 将所有连续的空白字符（空格、制表符、换行等）替换为单个空格
        return filterCondition.replaceAll("\\s+", " ").trim();
    }


    /**
     * 提取WHERE后面条件的第一层括号块（深度为1）
     * 例如：
     * - "id = 1 AND name LIKE '%牛%' OR (age BETWEEN 1 AND 12 AND city = '北京' OR city = '上海')"
     * 返回： age BETWEEN 1 AND 12 AND city = '北京' OR city = '上海'
     * <p>
     * - "(id = 1 OR name = '张三') AND age = 18"
     * 返回： id = 1 OR name = '张三'
     * <p>
     * - "id = 1 AND age = 18"
     * 返回： []（没有括号块）
     *
     * @param whereClause 完整的WHERE条件字符串
     * @return 第一层括号块列表（去除最外层括号后）
     */
    public static List<String> extractDepth1OrBlocks(String whereClause) {
        List<String> depth1Blocks = new ArrayList<>();
        Deque<Character> stack = new ArrayDeque<>();
        StringBuilder currentBlock = new StringBuilder();
        boolean inDepth1 = false;
        boolean inString = false;
        char stringDelimiter = '\'';

        // A quote opens a string unless it follows a backslash. Inside a string only the same
        // quote closes it, so parentheses in literals such as 'a(b' are ignored.
        for (int i = 0; i < whereClause.length(); i++) {
            char c = whereClause.charAt(i);

            // 处理字符串（单引号和双引号）
            if ((c == '\'' || c == '"') && (i == 0 || whereClause.charAt(i - 1) != '\\')) {
                if (!inString) {
                    inString = true;
                    stringDelimiter = c;
                } else if (c == stringDelimiter) {
                    inString = false;
                }
            }

            // 字符串内的字符直接拼接,不处理括号
            if (!inString) {
                // 处理括号
                if (c == '(') {
                    // Nested parentheses stay inside the block text; only the outermost pair is
                    // stripped. Every top-level group is returned, whether or not it holds OR:
                    // "(a=1) AND (b=2 OR c=3)" gives ["a=1", "b=2 OR c=3"].
                    stack.push(c);
                    if (stack.size() == 1) {
                        // 进入第一层
                        inDepth1 = true;
                        continue; // 不将第一个左括号加入内容
                    }
                } else if (c == ')') {
                    // A stray ")" with no open "(" is ignored.
                    if (!stack.isEmpty()) {
                        stack.pop();
                        if (stack.isEmpty()) {
                            // 离开第一层
                            inDepth1 = false;
                            // 保存当前块
                            if (currentBlock.length() > 0) {
                                // Empty groups "()" produce no block, and a group that is never
                                // closed is never saved.
                                depth1Blocks.add(currentBlock.toString().trim());
                                currentBlock.setLength(0);
                            }
                            continue; // 不将最后一个右括号加入内容
                        }
                    }
                }
            }

            // 在第一层内，拼接字符
            if (inDepth1) {
                currentBlock.append(c);
            }
        }
        return depth1Blocks;
    }

    /**
     * 返回括号外（深度为0）的条件文本，括号块只保留一对括号，字符串内容替换为空格
     */
    public static String topLevelText(String whereClause) {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean inString = false;
        char delimiter = '\'';
        for (int i = 0; i < whereClause.length(); i++) {
            char c = whereClause.charAt(i);
            if ((c == '\'' || c == '"') && (i == 0 || whereClause.charAt(i - 1) != '\\')) {
                if (!inString) {
                    inString = true;
                    delimiter = c;
                    continue;
                } else if (c == delimiter) {
                    inString = false;
                    if (depth == 0) sb.append(' ');
                    continue;
                }
            }
            if (inString) continue;
            if (c == '(') {
                if (depth++ == 0) sb.append('(');
            } else if (c == ')') {
                if (depth > 0 && --depth == 0) sb.append(')');
            } else if (depth == 0) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * 【轻量处理】拆分OR块获取所有条件
     * 只按 OR 拆分，不做任何语法校验
     *
     * @param orBlock 不含括号的 OR 整个块，例如： age BETWEEN 1 AND 12 AND city = '北京' OR city = '上海'
     * @return 所有非空的OR分支
     */
    public static List<String> splitOrConditions(String orBlock) {
        // Splits on every uppercase OR with whitespace on both sides, including ones inside nested
        // parentheses or quotes. Lowercase "or" is not a separator.
        if (orBlock == null || orBlock.trim().isEmpty()) {
            return Collections.emptyList();
        }
        // 只按 OR 拆分，不管里面是什么！
        return Arrays.stream(orBlock.split("\\s+OR\\s+"))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }


    /**
     * 判断OR条件是否可拆分：目前只要求条件个数不少于2个
     *
     * @param conditions OR分支条件列表（如：["province='内蒙古'", "province='北京'"]）
     * @return true=可继续拆分，false=不拆分
     */
    public static boolean areAllValuesEqual(List<String> conditions) {
        // Only the branch count is checked; the values are not compared.
        return conditions != null && conditions.size() >= 2;
    }


    /**
     * 从条件表达式中提取 = 右边的值，并去除两端的引号
     *
     * @param condition 条件表达式，如：province = '北京'
     * @return 提取的值，如：北京；无法提取时返回 null
     */
    public static String extractConditionValue(String condition) {
        if (condition == null || condition.trim().isEmpty()) {
            return null;
        }
        condition = condition.trim();


        // Splits on every "=". A ">=" condition also yields its right side, so "age >= 18" gives
        // "18". With several "=" only the part between the first and second is returned.
        String[] split = condition.split("\\s*=\\s*");
        if (split.length < 2)
            return null;
        else {
            String value = split[1].trim();
            if ((value.startsWith("'") && value.endsWith("'")) || (value.startsWith("\"") && value.endsWith("\""))) {
                // One pair of matching outer quotes is removed: "province = '北京'" gives 北京.
                value = value.substring(1, value.length() - 1);
            }
            return value;
        }
    }


}
