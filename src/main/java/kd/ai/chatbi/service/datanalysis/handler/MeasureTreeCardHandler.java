/*
 * Turns an indicator expression tree plus per-indicator figures into the MeasureTreeData card
 * model, and hands that model to the chart factory for rendering. createAnalyzerTableData builds
 * the root from a Variable. buildChildrenNodes and buildFromExpression then recurse through the
 * expression, emitting indicator nodes and separate operator nodes as flat sibling lists.
 * fillIndicatorData gives each indicator node its prior, current, change and change-rate items. A
 * node also gets a contribution title when the contribution map holds an entry for it under its
 * parent's name. Format patterns are turned into Formatter descriptors through NumberFormater.
 */
package kd.ai.chatbi.service.datanalysis.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.IndicatorExpression;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.sdk.dto.chart.in.MeasureTreeData;
import kd.ai.chatbi.sdk.enums.ChartType;
import kd.ai.chatbi.sdk.util.NumberFormater;

/**
 * 指标拆解卡片处理类
 */
public class MeasureTreeCardHandler {

    /**
     * Serializes a finished tree by passing it to DataToChartFactory under the measure-tree chart
     * type; buildChartData produces the input.
     */
    public static String buildChart(MeasureTreeData measureTreeData) {
        String data = DataToChartFactory.buildChart(ChartType.measureTree, measureTreeData);
        return data;
    }

    /**
     * Forwards every argument unchanged: rootName supplies the number format for the root's items,
     * while formatterField is searched by name for each descendant.
     */
    public static MeasureTreeData buildChartData(Map<String, Map<String, BigDecimal>> contributionData,
                                                 Map<String, Map<String, String>> userDataMap,
                                                 List<Field> formatterField,
                                                 Field rootName,
                                                 String Type,
                                                 IndicatorExpression indicatorTree
    ) {
        MeasureTreeData result = createAnalyzerTableData(contributionData, userDataMap,formatterField,rootName,Type,indicatorTree);
        return result;
    }

    /**
     * 从指标表达式树生成 MeasureTreeData
     *
     * @param contributionData 贡献率数据，格式：{父节点title: {子节点title: 值}}
     * @param userDataMap      指标数据，格式：{指标名: {数据项: 值}}
     * @param indicatorTree    指标表达式树根节点
     * @return MeasureTreeData
     */
    private static MeasureTreeData createAnalyzerTableData( Map<String, Map<String, BigDecimal>> contributionData,
                                                            Map<String, Map<String, String>> userDataMap,
                                                            List<Field> formatterField,
                                                            Field rootName,
                                                            String type,
                                                            IndicatorExpression indicatorTree
    ) {
        // The root must be a single Variable because its name and id become the card's root; a sum
        // or product at the top level is rejected with IllegalArgumentException.
        if (!(indicatorTree instanceof IndicatorExpression.Variable)) {
            throw new IllegalArgumentException("Root must be a Variable");
        }

        // 根节点处理（变量类型）
        IndicatorExpression.Variable rootVar = (IndicatorExpression.Variable) indicatorTree;
        String rootNodeTitle = rootVar.getName();
        String rootNodeId = rootVar.getId();

        MeasureTreeData root = new MeasureTreeData();
        root.setId(rootNodeId);
        root.setTitle(rootNodeTitle);
        root.setType("indicator");
        // The root takes its format from rootName, not from a lookup in formatterField.
        fillIndicatorData(root, rootNodeTitle, userDataMap, type, rootName);

        // 处理子节点
        if (rootVar.getChildren() != null) {
            List<MeasureTreeData.ContributionTreeNode> childrenNodes =
                    buildChildrenNodes(
                            rootVar.getChildren(),
                            rootNodeTitle,
                            contributionData,
                            userDataMap,
                            type,
                            formatterField);
            root.setChildren(childrenNodes);
        }

        return root;
    }

    /**
     * 递归构建子节点列表
     */
    private static List<MeasureTreeData.ContributionTreeNode> buildChildrenNodes(
            IndicatorExpression expr,
            String parentTitle,
            Map<String, Map<String, BigDecimal>> contributionData,
            Map<String, Map<String, String>> userDataMap,
            String type,
            List<Field> formatterFields
    ) {
        // Children come back as one flat list where operators are their own nodes: for terms a,
        // -b, c the list is a, "-", b, "+", c. The first term gets no operator node whatever its
        // sign.
        List<MeasureTreeData.ContributionTreeNode> result = new ArrayList<>(16);
        if (expr instanceof IndicatorExpression.AddExpression) {
            List<IndicatorExpression> terms = ((IndicatorExpression.AddExpression) expr).getTerms();
            for (int i = 0; i < terms.size(); i++) {
                if (i > 0) {
                    IndicatorExpression term = terms.get(i);
                    MeasureTreeData.ContributionTreeNode opNode = new MeasureTreeData.ContributionTreeNode();
                    opNode.setId(generateOperatorId());
                    // A sign of zero counts as positive and shows "+".
                    opNode.setTitle(term.getSign() >= 0 ? "+" : "-");
                    opNode.setType("operator");
                    result.add(opNode);
                }
                // A sum nested inside a term is expanded by buildFromExpression's own
                // AddExpression branch, so its pieces join this same flat list.
                result.addAll(buildFromExpression(terms.get(i), parentTitle, contributionData, userDataMap, type,formatterFields));
            }
        } else {
            result.addAll(buildFromExpression(expr, parentTitle, contributionData, userDataMap, type,formatterFields));
        }
        return result;
    }


    /**
     * A Variable becomes one indicator node with its subtree hung below it. Products and quotients
     * become left nodes, an operator node, then right nodes, without grouping, so a*(b+c) appears
     * as a, *, b, +, c. Any other expression kind yields an empty list.
     */
    private static List<MeasureTreeData.ContributionTreeNode> buildFromExpression(
            IndicatorExpression expr,
            String parentTitle,
            Map<String, Map<String, BigDecimal>> contributionData,
            Map<String, Map<String, String>> userDataMap,
            String type,
            List<Field> formatterFields
    ) {

        List<MeasureTreeData.ContributionTreeNode> nodes = new ArrayList<>(16);

        if (expr instanceof IndicatorExpression.Variable) {
            IndicatorExpression.Variable var = (IndicatorExpression.Variable) expr;
            MeasureTreeData.ContributionTreeNode node = new MeasureTreeData.ContributionTreeNode();
            node.setId(var.getId());
            node.setTitle(var.getName());
            node.setType("indicator");
            // With a null formatterFields or no name match, an empty Field is passed, so the item
            // pattern depends on what that Field reports as its format.
            Field fieldName = new Field();
            if (formatterFields != null) {
                    for (Field f : formatterFields) {
                        // The first field whose name equals the variable's name wins; the match is
                        // exact and case-sensitive.
                        if(f.getFieldName().equals(var.getName())){
                            fieldName = f;
                            break;
                        }
                    }

            }
            // 填充指标数据
            fillIndicatorData(node, var.getName(), userDataMap, type,fieldName);

            // 添加贡献率
            Map<String, BigDecimal> contribMap = contributionData.get(parentTitle);
            // Lookup is by parent title, then child name: with {"Sales": {"Price": 0.4}}, the node
            // Price under Sales gets a 贡献率 title holding "0.4" with a 0.00% formatter. No entry
            // means no title data.
            if (contribMap != null && contribMap.containsKey(var.getName())) {
                MeasureTreeData.TitleData titleData = new MeasureTreeData.TitleData();
                titleData.setLabel("贡献率");
                titleData.setValue(contribMap.get(var.getName()).toPlainString());
                String patternTwo = "0.00%";
                MeasureTreeData.Formatter formatter = buildFormatter(patternTwo);
                titleData.setFormatter(formatter);
                node.setTitleData(titleData);
            }

            nodes.add(node);

            // 递归处理子节点
            if (var.getChildren() != null) {
                List<MeasureTreeData.ContributionTreeNode> childNodes =
                        buildChildrenNodes(var.getChildren(), var.getName(), contributionData, userDataMap, type,formatterFields);
                node.setChildren(childNodes);
            }

        } else if (expr instanceof IndicatorExpression.MulExpression) {
            // 乘法表达式处理
            // 左操作数
            nodes.addAll(buildFromExpression(((IndicatorExpression.MulExpression) expr).getLeft(), parentTitle, contributionData, userDataMap, type,formatterFields));

            // 添加操作符节点
            MeasureTreeData.ContributionTreeNode opNode = new MeasureTreeData.ContributionTreeNode();
            opNode.setId(generateOperatorId());
            opNode.setTitle("*");
            opNode.setType("operator");
            nodes.add(opNode);

            // 右操作数
            nodes.addAll(buildFromExpression(((IndicatorExpression.MulExpression) expr).getRight(), parentTitle, contributionData, userDataMap, type,formatterFields));

        } else if (expr instanceof IndicatorExpression.DivExpression) {
            // 除法表达式处理
            // 左操作数
            nodes.addAll(buildFromExpression(((IndicatorExpression.DivExpression) expr).getLeft(), parentTitle, contributionData, userDataMap, type,formatterFields));

            // 添加操作符节点
            MeasureTreeData.ContributionTreeNode opNode = new MeasureTreeData.ContributionTreeNode();
            opNode.setId(generateOperatorId());
            opNode.setTitle("/");
            opNode.setType("operator");
            nodes.add(opNode);

            // 右操作数
            nodes.addAll(buildFromExpression(((IndicatorExpression.DivExpression) expr).getRight(), parentTitle, contributionData, userDataMap, type,formatterFields));

        } else if (expr instanceof IndicatorExpression.AddExpression) {
            // 加法表达式处理（递归处理所有项）
            List<IndicatorExpression> terms = ((IndicatorExpression.AddExpression) expr).getTerms();
            for (int i = 0; i < terms.size(); i++) {
                if (i > 0) {
                    IndicatorExpression term = terms.get(i);
                    MeasureTreeData.ContributionTreeNode opNode = new MeasureTreeData.ContributionTreeNode();
                    opNode.setId(generateOperatorId());
                    opNode.setTitle(term.getSign() >= 0 ? "+" : "-");
                    opNode.setType("operator");
                    nodes.add(opNode);
                }
                nodes.addAll(buildFromExpression(terms.get(i), parentTitle, contributionData, userDataMap, type,formatterFields));
            }
        }

        return nodes;
    }

    /**
     * An indicator with no entry in userDataMap keeps no data list. The node is typed Object so
     * both the root and tree nodes can be filled; any other type is built but discarded.
     */
    private static void fillIndicatorData(Object node, String nodeName,
                                          Map<String, Map<String, String>> userDataMap, String type,Field rootName) {
        Map<String, String> userValues = userDataMap.get(nodeName);
        if (userValues == null) {
            return;
        }

        String periodKey = getPeriodKey(type);
        String now = getValueFromUserData(userValues, "now");
        // The comparison value comes from "compare" when type is yoy in any case, and from
        // "compareMOM" otherwise.
        String compare = getValueFromUserData(userValues, periodKey);
        String sort = getValueFromUserData(userValues, "sort");
        // 按同比（yoy）或环比取波动量和波动率
        String change, changeRate;
        // Change fields are chosen by an exact match on "yoy"; any other type reads the momChange
        // and momChangeRate keys.
        if (type.equals("yoy")) {
            change = getValueFromUserData(userValues, "yoyChange");
            changeRate = getValueFromUserData(userValues, "yoyChangeRate");
        } else {
            change = getValueFromUserData(userValues, "momChange");
            changeRate = getValueFromUserData(userValues, "momChangeRate");
        }
        // Item order is fixed: prior period, current period, change, change rate. Absent keys
        // become "", while present-but-empty values arrive as "NA". Only the change item carries
        // the sort value.
        List<MeasureTreeData.IndicatorDataItem> data = Arrays.asList(
                newIndicatorItem("同期", compare != null ? compare : "",rootName),
                newIndicatorItem("本期", now != null ? now : "",rootName),
                newIndicatorItem("波动量", change != null ? change : "",sort,rootName),
                newIndicatorItem("波动率", changeRate != null ? changeRate : "",rootName)
        );
        if (node instanceof MeasureTreeData) {
            ((MeasureTreeData) node).setData(data);
        } else if (node instanceof MeasureTreeData.ContributionTreeNode) {
            ((MeasureTreeData.ContributionTreeNode) node).setData(data);
        }
    }

    private static MeasureTreeData.IndicatorDataItem newIndicatorItem(String label, String value,Field rootName) {
        return newIndicatorItem(label, value, null,rootName);
    }

    /**
     * The pattern is rootName's format when non-blank, else "#,##0.00"; the change-rate item
     * always uses 0.00% instead.
     */
    private static MeasureTreeData.IndicatorDataItem newIndicatorItem(String label, String value, String sort,Field rootName) {
        MeasureTreeData.IndicatorDataItem item = new MeasureTreeData.IndicatorDataItem();
        String pattern = "#,##0.00";
        if(rootName!= null && StringUtils.isNotBlank(rootName.getFormat())){
            pattern = rootName.getFormat();
        }
        String patternTwo = "0.00%";
        // Only the exact label 波动率 switches to the percent pattern, so relabelling that item in
        // fillIndicatorData changes its formatting.
        if ("波动率".equals(label)) {
            MeasureTreeData.Formatter formatter = buildFormatter(patternTwo);
            item.setLabel(label);
            item.setValue(value);
            item.setSort(sort);
            item.setFormatter(formatter);
        } else {
            MeasureTreeData.Formatter formatter = buildFormatter(pattern);
            item.setLabel(label);
            item.setValue(value);
            item.setSort(sort);
            item.setFormatter(formatter);
        }
        return item;
    }

    /**
     * Ids come from the clock rather than the expression, so rebuilding the same tree gives
     * different operator ids.
     */
    private static String generateOperatorId() {
        return "op_" + System.nanoTime(); // 以纳秒时间生成操作符ID
    }

    private static String getPeriodKey(String type) {
        return "yoy".equalsIgnoreCase(type) ? "compare" : "compareMOM";
    }

    private static String getValueFromUserData(Map<String, String> data, String key) {
        // A missing key yields null, leaving the fallback to the caller. An empty string is
        // shown as "NA".
        String value = data.get(key);
        if (value == null) {
            return null;
        }
        return !value.equals("") ? value : "NA";
    }

    /**
     * Precision is the decimal-part length NumberFormater reports minus two, so a length of 4
     * gives precision "2"; rounding is always "round" and pow carries the pattern's unit power.
     */
    private static MeasureTreeData.Formatter buildFormatter(String pattern) {
        if (pattern == null || pattern.isEmpty()) {
            pattern = "#,##0.00";
        }
        NumberFormater numberFormater = new NumberFormater(pattern);
        NumberFormater.RichFormatString rich = numberFormater.getFirstRichFormatString();
        MeasureTreeData.Formatter formatter = new MeasureTreeData.Formatter();
        formatter.setPrecision(String.valueOf(rich.getDecimalPure().length() - 2));
        formatter.setPrecisionType("round");
        formatter.setSeparator(rich.getSeparator());
        formatter.setPrefix(rich.getPrefix());
        formatter.setSuffix(rich.getSuffix());
        formatter.setPow(String.valueOf(rich.getUnitPower()));
        return formatter;
    }

    /**
     * A null amount returns the literal "0.00" without applying any pattern.
     */
    private static String formatAmount(BigDecimal val) {
        if (val == null) {
            return "0.00";
        }
        NumberFormater formatter = new NumberFormater("#,##0.00");
        return formatter.format(val);
    }

    private static String formatAmount(BigDecimal val, String pattern) {
        if (val == null) {
            return "0.00";
        }
        NumberFormater formatter = new NumberFormater(pattern);
        return formatter.format(val);
    }

    /**
     * Commas are stripped before parsing, so "1,234.5" becomes 1234.5; unparseable text, and a
     * null argument whose toString throws, return zero instead of failing.
     */
    private static BigDecimal parseBigDecimal(Object obj) {
        if (obj instanceof BigDecimal) {
            return (BigDecimal) obj;
        }
        try {
            return new BigDecimal(obj.toString().replace(",", ""));
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }
}
