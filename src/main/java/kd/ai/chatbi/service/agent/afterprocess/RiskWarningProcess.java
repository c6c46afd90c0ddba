/*
 * Flags risky metric cells in a query result and records them in the result's extra data, under a
 * "risk" map keyed by row and column. It gets the agent's data model and that model's risk
 * settings, then takes the shown fields in display order, with dimensions before metrics. Each
 * metric whose setting is switched on is checked row by row using one of four rules. The rule is
 * picked by warning method (FIXED or COMPARE) and evaluation method ("1" or "2"). FIXED checks the
 * cell value itself, and COMPARE checks the ratio of the cell to another metric in the same row.
 */
package kd.ai.chatbi.service.agent.afterprocess;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.entity.RiskConfig;
import kd.ai.chatbi.common.entity.SearchData;
import kd.ai.chatbi.common.utils.DataProcessUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.service.agent.dao.AgentMapper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/*
  特殊后处理-风险预警
 */
public class RiskWarningProcess implements IAfterProcess {
    private static final Log log = LogFactory.getLog(RiskWarningProcess.class);

    @Override
    public void afterProcess(SearchData searchData, AfterProcessContext context) {
        log.info("========风险预警后处理=======");
        // The agent id must be a decimal long. Otherwise NumberFormatException leaves this method
        // before any risk data is written.
        Long agentId = Long.parseLong(context.getAgentId());

        //查询agent对应的模型
        long dataModelId = AgentMapper.getDatamodelIdByAgent(agentId);

        // Only fields that checkShowField keeps become columns. Sorting on the metric flag puts
        // dimensions first, and stream sorting of a list is stable, so each group keeps its
        // original order. For example, shown fields [m1, d1, m2, d2] become [d1, d2, m1, m2].
        List<Field> sortedFieldList = searchData.getFields().stream()
                .filter(f -> DataProcessUtils.checkShowField(f, searchData.getValues()))
                .sorted(Comparator.comparing(f -> f.getMetric() ? 1 : 0))
                .collect(Collectors.toList());
        // The position of a metric in this list, plus the dimension count, gives its column index
        // in the risk key.
        List<Field> metricFieldList = sortedFieldList.stream().filter(Field::getMetric).collect(Collectors.toList());
        // This is the number of shown non-metric columns. With [d1, d2, m1, m2] it is 2, so m1
        // maps to column 2 and m2 to column 3.
        Integer dimensionNameCount = sortedFieldList.size() - metricFieldList.size();

        // Settings are looked up by field name, while row cells are read by field code.
        Map<String, RiskConfig> riskConfigMap = AgentMapper.getRiskConfig(dataModelId);

        // The "risk" map is put into extra later, so extra must exist first.
        if(searchData.getExtra() == null){
            searchData.setExtra(new HashMap<>(2));
        }

        for (int i = 0; i < metricFieldList.size(); i++) {
            //遍历指标字段，判断指标字段是否需要预警
            Field field = metricFieldList.get(i);
            // A metric with no setting under its name gets no risk entries.
            RiskConfig riskConfig = riskConfigMap.get(field.getFieldName());
            //如果获取不到风险预警配置的指标字段不做处理
            if (riskConfig == null) {
                continue;
            }
            //1-开启风险
            String activateRiskWarn = riskConfig.getActivateRiskWarn();
            // Only the exact string "1" enables warnings, so null or any other value skips the
            // field.
            if (!"1".equals(activateRiskWarn)) {
                continue;
            }
            String warningMethod = riskConfig.getWarningMethod();//FIXED-固定值预警/COMPARE-同级预警
            String evaluationMethod = riskConfig.getEvaluationMethod();//1-绝对值，2-比率
            String highRiskValue = riskConfig.getHighRiskValue();//高风险阈值
            String midRiskValue = riskConfig.getMidRiskValue();//中风险阈值
            String lowRiskValue = riskConfig.getLowRiskValue();//低风险阈值
            String compareTarget = riskConfig.getCompareTarget();//对比指标字段编码
            // All three thresholds must be present for every rule. A present but non-numeric
            // threshold passes this check, then fails parsing inside each row's try block, so
            // every row is logged and skipped.
            if (lowRiskValue == null || midRiskValue == null || highRiskValue == null) {
                log.warn("指标字段 [" + field.getFieldCode() + "] 的风险阈值未配置，跳过风险判定");
                continue;
            }

            //固定值预警、绝对值预警
            if (warningMethod.equals("FIXED") && evaluationMethod.equals("1")) {
                for (int j = 0; j < searchData.getValues().size(); j++) {
                    Map<String, Object> row = searchData.getValues().get(j);
                    Object fieldValue = row.get(field.getFieldCode());
                    // A missing cell skips only this row. No entry is written for it.
                    if (fieldValue == null) {
                        log.warn("指标字段 [" + field.getFieldCode() + "] 的值为 null，跳过风险判定");
                        continue;
                    }

                    try {
                        // Thresholds are parsed per row inside the try block, so a bad threshold
                        // skips rows one by one instead of aborting the method.
                        BigDecimal lowRisk = new BigDecimal(lowRiskValue);
                        BigDecimal midRisk = new BigDecimal(midRiskValue);
                        BigDecimal highRisk = new BigDecimal(highRiskValue);
                        BigDecimal currentFieldVal;
                        // "N/A" is parsed as zero only so the code can go on. The next check sets
                        // level E for it regardless of the thresholds.
                        if (fieldValue.toString().equals("N/A")) {
                            currentFieldVal = new BigDecimal("0.0");
                        } else {
                            currentFieldVal = new BigDecimal(fieldValue.toString());
                        }
                        //风险等级：L低风险、M中风险、H高风险、none无风险，E是预警异常
                        String level = "none";
                        BigDecimal warnValue = BigDecimal.ZERO;
                        // For an "N/A" cell the level is E and warnValue stays zero.
                        if (fieldValue.toString().equals("N/A")) {
                            log.warn("ratio 为负数或分母为零，判定为预警异常");
                            level = "E";
                        } else if (currentFieldVal.compareTo(highRisk) <= 0) {
                            // 高风险，考虑等于
                            level = "H";
                            warnValue = highRisk;
                        } else if (currentFieldVal.compareTo(midRisk) <= 0 && currentFieldVal.compareTo(highRisk) > 0) {
                            // 中风险，小于等于中阈值，且大于高阈值
                            level = "M";
                            warnValue = midRisk;
                        } else if (currentFieldVal.compareTo(lowRisk) <= 0 && currentFieldVal.compareTo(midRisk) > 0) {
                            // 低风险，小于等于低阈值，且大于中阈值
                            level = "L";
                            warnValue = lowRisk;
                        }
                        // Level "none" writes nothing, so a cell with no key in the risk map has
                        // no warning.
                        if (level.equals("L") || level.equals("M") || level.equals("H") || level.equals("E")) {
                            Integer i1 = i + dimensionNameCount;
                            // 生成 key：行号-列号
                            String key = j + "-" + i1;
                            Map<String, Object> riskInfo = new HashMap<>(16);

                            // fieldalias holds the field name, value holds the raw cell object,
                            // and warnValue holds the threshold that matched (zero for E).
                            riskInfo.put("fieldalias", field.getFieldName());
                            riskInfo.put("type", "fixed");
                            riskInfo.put("level", level);
                            riskInfo.put("value", fieldValue);
                            riskInfo.put("warnValue", warnValue);

                            // The shared risk map is created on first use and reused by every rule
                            // and field. The cast assumes any existing "risk" value already has
                            // this map shape.
                            Map<String, Map<String, Object>> riskMap = (Map<String, Map<String, Object>>) searchData.getExtra().get("risk");
                            if (riskMap == null) {
                                riskMap = new HashMap<>(16);
                                searchData.getExtra().put("risk", riskMap);
                            }
                            // Each metric has its own column index, so one field's entries never
                            // replace another's.
                            riskMap.put(key, riskInfo);
                        }

                    } catch (NumberFormatException e) {
                        // This catch covers both threshold and cell parsing. A non-numeric cell
                        // other than "N/A" ends up here and is skipped.
                        log.warn("指标字段 [" + field.getFieldCode() + "] 的值转换失败，跳过风险判定", e);
                    }
                }
            }
            //固定值预警、比率预警
            if (warningMethod.equals("FIXED") && evaluationMethod.equals("2")) {
                for (int j = 0; j < searchData.getValues().size(); j++) {
                    Map<String, Object> row = searchData.getValues().get(j);
                    Object fieldValue = row.get(field.getFieldCode());
                    if (fieldValue == null) {
                        log.warn("指标字段 [" + field.getFieldCode() + "] 的值为 null，跳过风险判定");
                        continue;
                    }

                    try {
                        BigDecimal lowRisk = new BigDecimal(lowRiskValue);
                        BigDecimal midRisk = new BigDecimal(midRiskValue);
                        BigDecimal highRisk = new BigDecimal(highRiskValue);

                        BigDecimal currentFieldVal;
                        if (fieldValue.toString().equals("N/A")) {
                            currentFieldVal = new BigDecimal("0.0");
                        } else {
                            currentFieldVal = new BigDecimal(fieldValue.toString());
                        }
                        BigDecimal warnValue = BigDecimal.ZERO;
                        //风险等级：L低风险、M中风险、H高风险、none无风险，E是预警异常
                        String level = "none";

                        // As in the other FIXED rule, "N/A" is flagged E before any threshold is
                        // compared.
                        if (fieldValue.toString().equals("N/A")) {
                            log.warn("ratio 为负数或分母为零，判定为预警异常");
                            level = "E";
                        } else if (currentFieldVal.compareTo(highRisk) >= 0) {
                            // 高风险，考虑等于
                            level = "H";
                            warnValue = highRisk;
                        } else if (currentFieldVal.compareTo(midRisk) >= 0 && currentFieldVal.compareTo(highRisk) < 0) {
                            // 中风险，大于等于中阈值，且小于高阈值
                            level = "M";
                            warnValue = midRisk;
                        } else if (currentFieldVal.compareTo(lowRisk) >= 0 && currentFieldVal.compareTo(midRisk) < 0) {
                            // 低风险，大于等于低阈值，且小于中阈值
                            level = "L";
                            warnValue = lowRisk;
                        }

                        // The key and entry are built the same way as in the other FIXED rule,
                        // with type "fixed" and no comparison fields.
                        if (level.equals("L") || level.equals("M") || level.equals("H") || level.equals("E")) {
                            // 起始值加维度列数得到坐标
                            Integer i1 = i + dimensionNameCount;
                            // 生成 key
                            String key = j + "-" + i1;
                            Map<String, Object> riskInfo = new HashMap<>(16);
                            riskInfo.put("fieldalias", field.getFieldName());
                            riskInfo.put("type", "fixed");
                            riskInfo.put("level", level);
                            riskInfo.put("value", fieldValue);
                            riskInfo.put("warnValue", warnValue);

                            Map<String, Map<String, Object>> riskMap = (Map<String, Map<String, Object>>) searchData.getExtra().get("risk");
                            if (riskMap == null) {
                                riskMap = new HashMap<>(16);
                                searchData.getExtra().put("risk", riskMap);
                            }
                            riskMap.put(key, riskInfo);
                        }

                    } catch (NumberFormatException e) {
                        // A bad threshold or a non-numeric cell logs this row and moves on to the
                        // next one.
                        log.warn("指标字段 [" + field.getFieldCode() + "] 的值转换失败，跳过风险判定", e);
                    }
                }
            }


            //同级预警、绝对值预警
            if (warningMethod.equals("COMPARE") && evaluationMethod.equals("1")) {
                // COMPARE with "1" checks the ratio of this metric to a configured comparison
                // metric in the same row, and a lower ratio is riskier. A blank comparison target
                // skips the whole field.
                if (StringUtils.isBlank(compareTarget)) {
                    log.warn("未配置对比指标字段，逃过风险判定");
                    continue;
                }
                //获取对比指标对应的字段编码
                String compareTargetCode = AgentMapper.getCompareTargetCode(agentId, compareTarget);

                // The comparison metric must be among the shown fields and is matched by field
                // code. If it is filtered out, the field is skipped. The code from
                // getCompareTargetCode is used only as the "measure" label in the entry.
                Field compareField = sortedFieldList.stream()
                        .filter(f -> f.getFieldCode().equals(compareTarget))
                        .findFirst()
                        .orElse(null);
                log.info("compareField:{}, sortedFieldList:{}", JSONObject.toJSONString(compareField), sortedFieldList.toString());
                if (compareField == null) {
                    log.warn("对比指标字段 [" + compareTarget + "] 不存在，跳过风险判定");
                    continue;
                }

                for (int j = 0; j < searchData.getValues().size(); j++) {
                    Map<String, Object> row = searchData.getValues().get(j);
                    Object fieldValue = row.get(field.getFieldCode());
                    // The comparison cell is read directly by the configured target code.
                    Object compareValue = row.get(compareTarget);
                    log.info("filedValue,compareValue:{},{}", String.valueOf(fieldValue), String.valueOf(compareValue));
                    // A row that lacks either cell gets no entry.
                    if (fieldValue == null || compareValue == null) {
                        log.warn("指标字段 [" + field.getFieldCode() + "] 或对比指标字段 [" + compareTarget + "] 的值为 null，跳过风险判定");
                        continue;
                    }

                    try {
                        BigDecimal highRisk = new BigDecimal(highRiskValue);
                        BigDecimal midRisk = new BigDecimal(midRiskValue);
                        BigDecimal lowRisk = new BigDecimal(lowRiskValue);
                        BigDecimal currentFieldVal;
                        if (fieldValue.toString().equals("N/A")) {
                            currentFieldVal = new BigDecimal("0.0");
                        } else {
                            currentFieldVal = new BigDecimal(fieldValue.toString());
                        }
                        BigDecimal compareVal;
                        if (compareValue.toString().equals("N/A")) {
                            compareVal = new BigDecimal("0.0");
                        } else {
                            compareVal = new BigDecimal(compareValue.toString());
                        }

                        BigDecimal ratio;
                        BigDecimal warnValue = BigDecimal.ZERO;

                        // A zero or "N/A" denominator, or an "N/A" numerator, gets the placeholder
                        // Long.MAX_VALUE instead of a division, so divide never sees zero.
                        if (compareVal.compareTo(BigDecimal.ZERO) == 0 || compareValue.toString().equals("N/A") || fieldValue.toString().equals("N/A")) {
                            log.warn("对比指标字段 [" + compareTarget + "] 的值为 0，设置 ratio 为 正无穷大");
                            ratio = BigDecimal.valueOf(Long.MAX_VALUE);
                        } else {
                            // The ratio is kept to ten decimal places, rounding half up. For
                            // example, 45 / 60 gives 0.7500000000, and 1 / 3 gives 0.3333333333.
                            ratio = currentFieldVal.divide(compareVal, 10, RoundingMode.HALF_UP);
                        }

                        String level = "none";//风险等级

                        // A negative ratio, or any zero or "N/A" operand, gives E before the
                        // thresholds are checked. Otherwise the bands match the first FIXED rule
                        // but use the ratio. For example, with high 0.5, mid 0.8 and low 1.0, the
                        // ratio 0.75 gives M.
                        if (ratio.compareTo(BigDecimal.ZERO) < 0 || compareVal.compareTo(BigDecimal.ZERO) == 0 || compareValue.toString().equals("N/A") || fieldValue.toString().equals("N/A")) {
                            log.warn("ratio 为负数或分母为零，判定为预警异常");
                            level = "E";
                        } else if (ratio.compareTo(highRisk) <= 0) {
                            // 高风险，小于等于高阈值
                            level = "H";
                            warnValue = highRisk;
                        } else if (ratio.compareTo(midRisk) <= 0 && ratio.compareTo(highRisk) > 0) {
                            // 中风险，小于等于中阈值，且大于高阈值
                            level = "M";
                            warnValue = midRisk;
                        } else if (ratio.compareTo(lowRisk) <= 0 && ratio.compareTo(midRisk) > 0) {
                            // 低风险，小于等于低阈值，且大于中阈值
                            level = "L";
                            warnValue = lowRisk;
                        }

                        if (level.equals("L") || level.equals("M") || level.equals("H") || level.equals("E")) {
                            Integer i1 = i + dimensionNameCount;
                            String key = j + "-" + i1;
                            Map<String, Object> riskInfo = new HashMap<>(16);

                            riskInfo.put("fieldalias", field.getFieldName());
                            // Compare entries also carry "measure", the comparison cell and the
                            // rate. They are marked "compare" so readers can tell them from the
                            // fixed entries.
                            riskInfo.put("type", "compare");
                            riskInfo.put("measure", compareTargetCode);
                            riskInfo.put("level", level);
                            riskInfo.put("value", fieldValue);
                            riskInfo.put("compareValue", compareValue);
                            riskInfo.put("warnValue", warnValue);
                            // For the zero or "N/A" cases, rate is the text "NA" rather than the
                            // placeholder. Otherwise trailing zeros are dropped, so 0.7500000000
                            // is shown as "0.75". A negative ratio is still shown as its number.
                            if (compareVal.compareTo(BigDecimal.ZERO) == 0 || compareValue.toString().equals("N/A") || fieldValue.toString().equals("N/A")) {
                                riskInfo.put("rate", "NA");
                            } else {
                                riskInfo.put("rate", ratio.stripTrailingZeros().toPlainString());
                            }

                            Map<String, Map<String, Object>> riskMap = (Map<String, Map<String, Object>>) searchData.getExtra().get("risk");
                            if (riskMap == null) {
                                riskMap = new HashMap<>(16);
                                searchData.getExtra().put("risk", riskMap);
                            }
                            riskMap.put(key, riskInfo);
                        }


                    } catch (NumberFormatException e) {
                        log.warn("指标字段 [" + field.getFieldCode() + "] 或对比指标字段 [" + compareTarget + "] 的值转换失败，跳过风险判定", e);
                    }
                }
            }

            // COMPARE with "2" uses the same ratio, but a higher ratio is riskier. The bands are
            // those of the second FIXED rule, applied to the ratio.
            if (warningMethod.equals("COMPARE") && evaluationMethod.equals("2")) {

                if (StringUtils.isBlank(compareTarget)) {
                    log.warn("未配置对比指标字段，跳过风险判定");
                    continue;
                }
                //获取对比指标对应的字段编码
                String compareTargetCode = AgentMapper.getCompareTargetCode(agentId, compareTarget);

                Field compareField = sortedFieldList.stream()
                        .filter(f -> f.getFieldCode().equals(compareTarget))
                        .findFirst()
                        .orElse(null);
                log.info("compareField:{}, sortedFieldList:{}", JSONObject.toJSONString(compareField), sortedFieldList.toString());

                // When a comparison field is found, its code equals compareTarget, so this key
                // reads the same column as compareTarget would. When none is found, the check
                // below skips the field.
                String compareTargetkey = sortedFieldList.stream()
                        .filter(f -> f.getFieldCode().equals(compareTarget))
                        .findFirst()
                        .map(Field::getFieldCode)
                        .orElse(null);

                if (compareField == null) {
                    log.warn("对比指标字段 [" + compareTarget + "] 不存在，跳过风险判定");
                    continue;
                }
                for (int j = 0; j < searchData.getValues().size(); j++) {
                    Map<String, Object> row = searchData.getValues().get(j);
                    Object fieldValue = row.get(field.getFieldCode());
                    // A null key can't reach this line, because the field is skipped above when no
                    // comparison field is found.
                    Object compareValue = row.get(compareTargetkey);

                    log.info("filedValue,compareValue:{},{}", String.valueOf(fieldValue), String.valueOf(compareValue));

                    if (fieldValue == null || compareValue == null) {
                        log.warn("指标字段 [" + field.getFieldCode() + "] 或对比指标字段 [" + compareTarget + "] 的值为 null，跳过风险判定");
                        continue;
                    }

                    try {
                        BigDecimal highRisk = new BigDecimal(highRiskValue);
                        BigDecimal midRisk = new BigDecimal(midRiskValue);
                        BigDecimal lowRisk = new BigDecimal(lowRiskValue);
                        BigDecimal currentFieldVal;

                        if (fieldValue.toString().equals("N/A")) {
                            currentFieldVal = new BigDecimal("0.0");
                        } else {
                            currentFieldVal = new BigDecimal(fieldValue.toString());
                        }

                        BigDecimal compareVal;
                        if (compareValue.toString().equals("N/A")) {
                            compareVal = new BigDecimal("0.0");
                        } else {
                            compareVal = new BigDecimal(compareValue.toString());
                        }

                        BigDecimal ratio = BigDecimal.ZERO;
                        BigDecimal warnValue = BigDecimal.ZERO;


                        // The log text says zero, but the ratio is set to the Long.MAX_VALUE
                        // placeholder. The E check below catches the same cases before any band is
                        // tested.
                        if (compareVal.compareTo(BigDecimal.ZERO) == 0 || compareValue.toString().equals("N/A") || fieldValue.toString().equals("N/A")) {
                            log.warn("对比指标字段 [" + compareTarget + "] 的值为 0，设置 ratio 为 0");
                            ratio = BigDecimal.valueOf(Long.MAX_VALUE);
                        } else {
                            ratio = currentFieldVal.divide(compareVal, 10, RoundingMode.HALF_UP);
                        }

                        String level = "none";
                        if (ratio.compareTo(BigDecimal.ZERO) < 0 || compareVal.compareTo(BigDecimal.ZERO) == 0 || compareValue.toString().equals("N/A") || fieldValue.toString().equals("N/A")) {
                            log.warn("ratio 为负数或分母为零，判定为预警异常");
                            level = "E";
                        } else if (ratio.compareTo(highRisk) >= 0 && !isInvalidRatio(ratio)) {
                            level = "H";
                            warnValue = highRisk;
                        } else if (ratio.compareTo(midRisk) >= 0 && ratio.compareTo(highRisk) < 0) {
                            level = "M";
                            warnValue = midRisk;
                        } else if (ratio.compareTo(lowRisk) >= 0 && ratio.compareTo(midRisk) < 0) {
                            level = "L";
                            warnValue = lowRisk;
                        }
                        if (level.equals("L") || level.equals("M") || level.equals("H") || level.equals("E")) {
                            Integer i1 = i + dimensionNameCount;
                            String key = j + "-" + i1;
                            Map<String, Object> riskInfo = new HashMap<>(16);
                            riskInfo.put("fieldalias", field.getFieldName());
                            riskInfo.put("type", "compare");
                            riskInfo.put("level", level);
                            riskInfo.put("value", fieldValue);
                            // This rule stores the comparison cell under comparValue, while the
                            // COMPARE "1" rule uses compareValue. Code that reads the risk map
                            // sees both names.
                            riskInfo.put("comparValue", compareValue);
                            riskInfo.put("warnValue", warnValue);
                            riskInfo.put("measure", compareTargetCode);
                            if (compareVal.compareTo(BigDecimal.ZERO) == 0 || compareValue.toString().equals("N/A") || fieldValue.toString().equals("N/A")) {
                                riskInfo.put("rate", "NA");
                            } else {
                                riskInfo.put("rate", ratio.stripTrailingZeros().toPlainString());
                            }
                            Map<String, Map<String, Object>> riskMap = (Map<String, Map<String, Object>>) searchData.getExtra().get("risk");
                            if (riskMap == null) {
                                riskMap = new HashMap<>(16);
                                searchData.getExtra().put("risk", riskMap);
                            }
                            riskMap.put(key, riskInfo);
                        }

                    } catch (NumberFormatException e) {
                        // A failed parse affects only this row. Earlier entries for the field stay
                        // in place.
                        log.warn("指标字段 [" + field.getFieldCode() + "] 或对比指标字段 [" + compareTarget + "] 的值转换失败，跳过风险判定", e);
                    }
                }
            }
        }
    }


    // 负数或作为“正无穷大”占位的 Long.MAX_VALUE 视为无效比率
    private static boolean isInvalidRatio(BigDecimal ratio) {
        // This is called only from the H branch of COMPARE with "2". The comparison is done with
        // compareTo, so the scale of the ratio does not affect the match with Long.MAX_VALUE.
        return ratio.compareTo(BigDecimal.ZERO) < 0 ||
                ratio.compareTo(BigDecimal.valueOf(Long.MAX_VALUE)) == 0;
    }

    private void handleRiskLevelForNullCompareValue(String fieldCode, String compareTarget, String level, Map<String, Object> row, int i, int j, int dimensionNameCount, Map<String, Map<String, Object>> riskMap, String fieldAlias, String compareTargetCode) {
        Map<String, Object> riskInfo = new HashMap<>(16);
        riskInfo.put("fieldalias", fieldAlias);
        riskInfo.put("type", "compare");
        riskInfo.put("measure", compareTargetCode);
        riskInfo.put("level", "E");
        riskInfo.put("value", row.get(fieldCode));
        riskInfo.put("compareValue", "N/A");
        riskInfo.put("warnValue", BigDecimal.ZERO);
        riskInfo.put("rate", "分母为零");

        String key = j + "-" + (i + dimensionNameCount);
        riskMap.put(key, riskInfo);
    }

}
