/*
 * Builds a split tree for one query by applying each registered handler, in registration order, to
 * the current leaves. A handler's non-empty result becomes the children of the leaf it was given,
 * so later handlers refine the pieces that earlier ones produced. The handler map is static and
 * filled once when the class loads. After all handlers run, the original query and the SQL of
 * every leaf are logged.
 */
package kd.ai.chatbi.service.dslengine.split;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.ai.chatbi.dslengine.chatdsl.BusinessQueryModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 拆分查询条件助手工具类
 *
 */
public class SplitDslParseHelper {
    private static final Log log = LogFactory.getLog(SplitDslParseHelper.class);

    /**
     * 拆分确保有序
     */
    private static final Map<String, ISplitHandler> map = new LinkedHashMap<>(5);

    static {
        // 按拆分执行顺序注册
        map.put("SelectFunctionSplit", new SelectFunctionSplitHandler());
        // The keys are used only for ordering: the LinkedHashMap's insertion order is the order in
        // which analysePlan applies the handlers.
        map.put("VmRankingFunctionSplit", new VmRankingFunctionSplitHandler());
        map.put("VmTopNAndBottomNFunctionSplit", new VmTopBottomFunctionSplitHandler());
        map.put("OrSplit", new OrSplitHandler());

    }

    /**
     * 逐个使用 map 中的 ISplitHandler 对象来 对 单个 BusinessQueryPlan对象进行拆分处理,直到拆分完毕为止
     * @param queryModel 业务查询模型对象
     * @param splitContext 拆分context
     * @return 返回拆分计划对象
     */
    public static BusinessQueryPlan execute(BusinessQueryModel queryModel,SplitContext splitContext) {
       //初始化拆分根节点
     BusinessQueryPlan businessQueryPlan = new BusinessQueryPlan(queryModel);
        //获取map的所有处理器
        Set<Map.Entry<String, ISplitHandler>> entries = map.entrySet();
        //子节点拆分,分析计划
        for (Map.Entry<String, ISplitHandler> entry : entries) {
            ISplitHandler handler = entry.getValue();
            // Each pass walks the whole tree again, so a handler sees leaves created by earlier
            // handlers but is never given a node that already has children.
            analysePlan(businessQueryPlan,handler,splitContext);
        }
        logSplitResult(queryModel, businessQueryPlan);
        return businessQueryPlan;
    }

    /**
     * Only leaves are offered to the handler, and a null or empty result leaves the node a leaf.
     * Example: if one handler splits the root in two and the OR handler then splits each of those
     * in two, the tree ends with four leaves.
     */
    private static void analysePlan(BusinessQueryPlan businessQueryPlan , ISplitHandler handler , SplitContext  splitContext) {
        //递归终止条件,当前节点没有子节点,使用handler节点处理器分析该节点
        if (businessQueryPlan.getChildren() == null || businessQueryPlan.getChildren().isEmpty()) {
            List<BusinessQueryPlan> children = handler.execute(businessQueryPlan, splitContext);
            //如果拆分结果非空,更新当前节点下面的子节点
            if(children != null && !children.isEmpty()) {
                businessQueryPlan.setChildren(children);
            }
        }else {
            //如果当前节点有子节点,需要继续递归到最底层的叶子节点进行处理
            for (BusinessQueryPlan child : businessQueryPlan.getChildren()) {
                //递归
                analysePlan(child,handler,splitContext);
            }
        }
    }
    /**
     * 记录拆分结果
     *
     * @param queryModel       原始model
     * @param businessQueryPlan 拆分计划
     */
    private static void logSplitResult(BusinessQueryModel queryModel, BusinessQueryPlan businessQueryPlan) {
        // An exception raised while building SQL or logging is caught here and does not reach the
        // caller, so the split plan is still returned.
        try {
            //业务查询对象中维护了原始ChatDSL
            String dsl = queryModel.getOriginalDsl();
            String queryDsl = queryModel.buildSQL();
            StringBuilder sb = new StringBuilder();
            if (businessQueryPlan != null) {
                // Only leaf models are logged. An unsplit query has the root as its single leaf,
                // so its SQL appears once as the split result.
                businessQueryPlan.getAllBusinessQueryModel().forEach(model -> {
                    sb.append("【拆分SQL】:\n")
                            .append(model.buildSQL()).append("\n");
                });
            }
            //将dsl 拆分结果都记录到日志中
            log.info("【chatbi-dslEngine】 DSL 一拆多，原始ChatDSL：\n{}, \nQueryDsl:{} , \n拆分结果：\n{}\n", dsl, queryDsl, sb.toString());
        } catch (Exception e) {
        }
    }
}
