/*
 * Turns a query that has two or more functions into one query per function whose text starts with
 * KC_. Each new query keeps every non-KC_ function plus its single KC_ function. The KC_ functions
 * are removed from the model's own function list, because the iterator walks that live list rather
 * than a copy. Failures are logged and rethrown as KDException, and an empty list means no split.
 */
package kd.ai.chatbi.service.dslengine.split;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.ai.chatbi.dslengine.common.ErrorCodeEnum;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * DSL预处理 Select中函数多拆多 拆分处理器
 * 本处理器负责将包含多个KC函数的查询拆分为多个独立的查询， 例如select KC_XX,KC_YY ---->>对select中的KC_XX,KC_YY依次进行拆分
 * <p>
 * 当前的处理逻辑：
 * 只有functions多于1个时才判断是否拆分,每个KC函数会拆分成单独的BusinessQueryModel对象,
 * 其functions = 不需要拆分的functions + 当前KC函数
 */
public class SelectFunctionSplitHandler implements ISplitHandler{
    private static final Log log = LogFactory.getLog(SelectFunctionSplitHandler.class);

    @Override
    public List<BusinessQueryPlan> execute(BusinessQueryPlan businessQueryPlan, SplitContext splitContext) {
        try {
            BusinessQueryModel businessQueryModel = businessQueryPlan.getBusinessQueryModel();
            List<String> functions = businessQueryModel.getFunctions();
            //保存需要拆分的KC函数
            Set<String> splitFunctios = new HashSet<>(4);
            // A lone function is never split, even one that starts with KC_. For example, [KC_A]
            // leaves splitFunctios empty and the method returns an empty list.
            if (functions != null && !functions.isEmpty() && functions.size() > 1) {
                //判断是否需要拆分
                Iterator<String> iterator = functions.iterator();
                while (iterator.hasNext()) {
                    String function = iterator.next();  // 获取当前元素
                    // The prefix test is case-sensitive. The matches go into a HashSet, so
                    // duplicate KC_ functions collapse into one query, and the order of the
                    // resulting plans does not follow the input order.
                    if (function != null && function.startsWith("KC_")) {
                        splitFunctios.add(function);
                        //Functions中删除已经放入到splitFunctios中的function
                        iterator.remove();
                    }

                }

            }
            // After the loop, this copy holds only the non-KC_ functions. Each clone below builds
            // its own list from it.
            List<String> remainFunctions = new ArrayList<>(2); //剩余的Functions,不需要拆分的functions
            if (functions != null) {
                remainFunctions.addAll(functions);
            }
            //只有函数多拆多有需要拆分的function才需要进行生成新的BusinessQueryModel对象
            if (!splitFunctios.isEmpty()) {
                // Example: functions [SUM(x), KC_A, KC_B] yield two queries, with functions
                // [SUM(x), KC_A] and [SUM(x), KC_B], in set iteration order.
                return splitFunctios.stream()
                        .map(
                                //clone保存原始约束条件
                                f -> {
                                    BusinessQueryModel clone = businessQueryModel.clone();
                                    //functions = 剩余的functions + 当前KC函数
                                    List<String> functionList = new ArrayList<>(remainFunctions);
                                    functionList.add(f);
                                    clone.setFunctions(functionList);

                                    BusinessQueryPlan plan = new BusinessQueryPlan(clone);
                                    // A description left by an earlier handler is kept, and this
                                    // split is appended after a separator.
                                    String description = StringUtils.isBlank(clone.getDescription()) ?
                                            "KC函数拆分：" + f :
                                            clone.getDescription() + " | KC函数拆分：" + f;
                                    plan.setDescription(description);
                                    clone.setDescription(plan.getDescription());
                                    return plan;
                                }
                        )
                        .collect(Collectors.toList());
            }


        } catch (Exception e) {
            log.error("【chatbi-dslEngine】DSL预处理,Select中KC函数拆分处理异常："+e.getMessage(), e);
            throw new KDException(new ErrorCode(ErrorCodeEnum.DSLPREPROCESS_SELECTFUNCTIONSPLIT_ERROR.getErrorCode(),
                    "DSL预处理,Select中KC函数拆分处理异常："+ e.getMessage()));
        }


        // Reached when no KC_ function qualifies. The empty list tells the caller to keep the node
        // as a leaf.
        return Collections.emptyList();
    }
}
