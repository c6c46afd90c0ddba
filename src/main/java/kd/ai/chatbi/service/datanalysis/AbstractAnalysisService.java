/*
 * Base for the data analysis services; it wraps each analysis in a fixed request flow. The public
 * analysis method checks the request, stores the analysis type as the service type, builds a chat
 * record and loads the stored chat data by the id in the extend map. It then calls the subclass
 * analysis with a StringBuffer for the answer text. In finally, it stamps the end time and saves
 * that text with the record. sendMsg pushes text to the client either whole or two characters at a
 * time. The date helpers sort values into day, month or plain year to derive year-earlier
 * comparison values.
 */
package kd.ai.chatbi.service.datanalysis;

import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.ai.chatbi.common.config.ChatBiConfig;
import kd.ai.chatbi.common.entity.ChatDataModel;
import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.entity.Field;
import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.ai.chatbi.common.help.AIMsssageHelper;
import kd.ai.chatbi.common.utils.DateUtil;
import kd.ai.chatbi.common.utils.MapUtils;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.common.vo.AiChatMessageVO;
import kd.ai.chatbi.common.vo.AiChatResponseVO;
import kd.ai.chatbi.dao.ChatDataMapper;
import kd.ai.chatbi.service.chat.AiChatAbstractService;
import kd.bos.context.RequestContext;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public abstract class AbstractAnalysisService extends AiChatAbstractService implements DataAnalysisService {

    private static final Log log = LogFactory.getLog(AbstractAnalysisService.class);


    /**
     * 数据分析
     *
     * @param aiChatMessageVo 输入参数
     * @param printWriter     流式输出
     */
    @Override
    public void analysis(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter) {
        log.info("AbstractAnalysisService-analysis:{}", JSONObject.toJSONString(aiChatMessageVo));

        // Only an exact empty string is rejected here. A missing analysisDataId passes this check,
        // then fails inside the try when toString is called on null, so it goes through the error
        // path instead.
        if ("".equals(aiChatMessageVo.getExtend().get("analysisDataId"))) {
            log.error("analysis-error:{}", CBIErrorEnum.CHAT_DATA_ANALYSIS_PARPAMS_ERROR.getMessage());
            throw new KDBizException(new ErrorCode(CBIErrorEnum.CHAT_DATA_ANALYSIS_PARPAMS_ERROR.getErrorCode(),
                    CBIErrorEnum.CHAT_DATA_ANALYSIS_PARPAMS_ERROR.getMessage()));
        }
        // Must run before buildImRecord, which copies the service type into the record.
        aiChatMessageVo.setServiceType(aiChatMessageVo.getExtend().get("analysisType").toString());//用于写入对话记录
        // 构建im记录
        ChatRecordModel chatRecordModel = buildImRecord(aiChatMessageVo);
        // Gathers the answer text the subclass writes. It is saved as the record's answer content
        // even when the analysis fails part way.
        StringBuffer historyMsg = new StringBuffer();
        try {
            Long dataAnalysisDataId = Long.parseLong(aiChatMessageVo.getExtend().get("analysisDataId").toString());
            ChatDataModel chatDataModel = ChatDataMapper.queryChatData(null, dataAnalysisDataId);
            chatDataModel.setTopicId(aiChatMessageVo.getTopicId());
            analysis(aiChatMessageVo, printWriter, chatDataModel, historyMsg);
            // The record is null when the message had no content; in that case nothing is saved.
            if (chatRecordModel != null) {
                chatRecordModel.setAnswerBeginTime(chatDataModel.getAnswerBeginTime());
                chatRecordModel.setServiceType(aiChatMessageVo.getServiceType());
            }
        } catch (Exception e) {
            log.error("analysis-error:", e);
            if (chatRecordModel != null) {
                chatRecordModel.setIsError(true);
            }
            error(e);
        } finally {
            // Runs on both success and failure, so each created record is saved with an end time
            // and whatever answer text was gathered.
            if (chatRecordModel != null) {
                chatRecordModel.setAnswerEndTime(new Date());
                chatRecordModel.setAnsContent(historyMsg.toString());
                asyncChatRecord(chatRecordModel);
            }
        }
    }


    /**
     * 数据分析实现
     */
    protected abstract void analysis(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, ChatDataModel chatDataModel, StringBuffer historyMsg);



    /**
     * With isStream, the text goes out in two-character chunks with a pause of cbi_analysis_sleep
     * milliseconds (default 20) between chunks and none after the last. For example, "abcde" is
     * sent as "ab", "cd", "e" with two pauses. Empty text sends nothing. Each chunk overwrites the
     * VO's content, so afterwards it holds the last chunk.
     */
    protected static void sendMsg(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter, String msg, boolean isStream) {
        if (StringUtils.isEmpty(msg)) {
            log.warn("sendMsg-null");
            return;
        }
        if (isStream) {
            // Read once per message. A non-numeric value makes Integer.parseInt throw at the first
            // pause.
            String sleep = ChatBiConfig.getConfigValue("cbi_analysis_sleep", "20");
            // 每次推送两个字符
            for (int i = 0; i < msg.length(); i += 2) {
                aiChatMessageVo.setContent(msg.substring(i, Math.min(i + 2, msg.length())));
                sendMsg(aiChatMessageVo, printWriter);
                if (i + 2 >= msg.length()) {
                    break;
                }
                try {
                    Thread.sleep(Integer.parseInt(sleep));
                } catch (InterruptedException e) {
                }
            }
        } else {
            aiChatMessageVo.setContent(msg);
            sendMsg(aiChatMessageVo, printWriter);
        }
    }

    private static void sendMsg(AiChatMessageVO aiChatMessageVo, PrintWriter printWriter) {
        AiChatResponseVO aiChatResponse = AIMsssageHelper.buildSuccessMsg(aiChatMessageVo);
        AIMsssageHelper.writedata(aiChatResponse, printWriter);
    }

    /**
     * Returns null only when the message has no content. Any exception while filling fields is
     * logged, and the partly filled record is still returned.
     */
    @Override
    protected ChatRecordModel buildImRecord(AiChatMessageVO aiChatMessageVO) {
        ChatRecordModel imRecord = new ChatRecordModel();
        try {
            if (StringUtils.isEmpty(aiChatMessageVO.getContent())) {
                return null;
            }
            imRecord.setSource("web");
            imRecord.setType(aiChatMessageVO.getType());
            imRecord.setTraceId(RequestContext.get().getTraceId());
            imRecord.setGroupId(aiChatMessageVO.getGroupId());
            imRecord.setSessionId(aiChatMessageVO.getSessionId());
            imRecord.setGroupId(aiChatMessageVO.getGroupId());

            imRecord.setUserId(String.valueOf(RequestContext.get().getCurrUserId()));
            imRecord.setUserName(getUser(false));

            imRecord.setCreateTime(new Date());
            imRecord.setAiSessionId(aiChatMessageVO.getAiSessionId());
            imRecord.setRequestId(aiChatMessageVO.getRequestId());

            // 授权配置
            imRecord.setAuthConfig("");
            String assistantId = aiChatMessageVO.getAssistantId();
            imRecord.setAssistantId(assistantId);
            imRecord.setAskTime(new Date());

            imRecord.setContent(aiChatMessageVO.getContent());
            Map<String, Object> extend = aiChatMessageVO.getExtend();
            if (extend != null) {
                // A missing messageInputType becomes the text "null" through String.valueOf. The
                // topic id prefers the extend map's topic_id over the VO's own.
                imRecord.setDialogueType(String.valueOf(extend.get("messageInputType")));
                imRecord.setTopicId(String.valueOf(extend.getOrDefault("topic_id", aiChatMessageVO.getTopicId())));
                imRecord.setExtend(extend.toString());
            }

            if (StringUtils.isNotBlank(aiChatMessageVO.getRequeryId())) {
                // 重新查询返回的结果 就需要设置此存储记录中的requery_id用于查询
                imRecord.setRequeryId(aiChatMessageVO.getRequeryId());
            }
            imRecord.setServiceType(aiChatMessageVO.getServiceType());
        } catch (Exception exception) {
            log.error("buildImRecord-error:{}", exception.getMessage(), exception);
        }
        return imRecord;
    }

    /**
     * 日期格式列表
     */
    private static final List<String> DAY_FORMAT_LIST = Lists.newArrayList("\\d{4}\\d{2}\\d{2}", "\\d{4}-\\d{2}-\\d{2}",
            "\\d{4}/\\d{2}/\\d{2}",
            "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}");
    private static final List<String> MONTH_FORMAT_LIST = Lists.newArrayList("\\d{4}\\d{2}", "\\d{4}-\\d{2}", "\\d{4}/\\d{2}");

    /**
     * 获取可对比的日期列表
     *
     * @param dateList 对比日期列表
     * @param field    维度字段
     * @return 可对比的日期列表和默认日期
     */
    protected Map<String, Object> getCompareDateList(List<Object> dateList, Field field, List<Map<String, Object>> dateMap) {
        // Configured values are comma-separated regular expressions tried before the built-in
        // ones. A blank setting leaves only the built-ins.
        String dayFormat = ChatBiConfig.getConfigValue("cbi_attribution_date_format_day", "");
        String monthFormat = ChatBiConfig.getConfigValue("cbi_attribution_date_format_month", "");

        List<String> dayFormatList = StringUtils.isBlank(dayFormat) ? new ArrayList<>(2) : Arrays.stream(dayFormat.split(",")).collect(Collectors.toList());
        dayFormatList.addAll(DAY_FORMAT_LIST);

        List<String> monthFormatList = StringUtils.isBlank(monthFormat) ? new ArrayList<>(2) : Arrays.stream(monthFormat.split(",")).collect(Collectors.toList());
        monthFormatList.addAll(MONTH_FORMAT_LIST);
        // Braces are stripped from the field format to make a SimpleDateFormat pattern. That
        // pattern is used only for non-string input values.
        String dateFormat = field.getFormat() != null ? field.getFormat().replace("{", "").replace("}", "") : "yyyy-MM-dd";
        // The one-element array lets the lambda swap the formatter. Each day or month match
        // installs yyyy-MM-dd or yyyy-MM, so later non-string values and the dates list below use
        // the format of the last match.
        final SimpleDateFormat[] sdf = {new SimpleDateFormat(dateFormat)};

        List<String> compareDateList = new ArrayList<>();
        List<String> sourcedates = new ArrayList<>();
        dateList.forEach(sourcedate -> {
            String date = "";
            if (sourcedate instanceof String) {
                date = sourcedate.toString();
            } else {
                date = sdf[0].format(sourcedate);
            }
            String compareDefaultDate = null;
            try {
                Date compareDate = null;
                // Day values are normalized and then shifted back a year: "20240315" becomes
                // "2024-03-15" with compare value "2023-03-15". For "2024-03-15 10:00:00" only the
                // date is kept, because parse reads just the leading pattern.
                if (isValidTime(date, dayFormatList)) {
                    sdf[0] = new SimpleDateFormat("yyyy-MM-dd");
                    Date format = sdf[0].parse(toDashDate(date));
                    sourcedates.add(sdf[0].format(format));
                    compareDate = DateUtil.addYears(format, -1);
                    compareDefaultDate = sdf[0].format(compareDate);
                } else if (isValidTime(date, monthFormatList)) {
                    sourcedates.add(date);
                    sdf[0] = new SimpleDateFormat("yyyy-MM");
                    Date format = sdf[0].parse(toDashDate(date));
                    compareDate = DateUtil.addYears(format, -1);
                    compareDefaultDate = sdf[0].format(compareDate);
                } else {
                    // Any other value is treated as a plain year, so "2024" gives "2023".
                    // Non-numeric text throws inside the try, which keeps the value in sourcedates
                    // but adds no compare entry.
                    sourcedates.add(date);
                    compareDefaultDate = String.valueOf(Integer.parseInt(date) - 1);

                }
                compareDateList.add(compareDefaultDate);
            } catch (Exception e) {
                log.error("getCompareDateList-error:", e);
            }
        });

        final SimpleDateFormat finalSdf = sdf[0];
        List<String> dates;
        // The dates list holds this field's values from the data rows, formatted with the last
        // formatter, minus those already in dateList, in string order. A null dateMap gives an
        // empty list.
        if (dateMap == null) {
            dates = new ArrayList<>(16);
        } else {
            dates = dateMap.stream().map(stringObjectMap -> {
                Object value = stringObjectMap.get(field.getFieldCode());
                Date date = DateUtil.toDate(value);
                if (date != null) {
                    return finalSdf.format(date);
                }
                return null;
            }).filter(Objects::nonNull).filter(s -> !dateList.contains(s)).sorted().collect(Collectors.toList());
        }
        // Result keys are dates, compareDefaultDate (one entry per value handled without error)
        // and showDate (the source values joined by commas).
        return MapUtils.of("dates", dates, "compareDefaultDate", compareDateList, "showDate", String.join(",", sourcedates));
    }


    /**
     * 将日格式的日期统一格式化为 yyyy-MM-dd，其余日期原样保留
     *
     * @param dateList 日期列表
     * @return 格式化后的日期列表
     */
    protected List<Object> formatDateList(List<Object> dateList) {

        String dayFormat = ChatBiConfig.getConfigValue("cbi_attribution_date_format_day", "");
        String monthFormat = ChatBiConfig.getConfigValue("cbi_attribution_date_format_month", "");

        List<String> dayFormatList = StringUtils.isBlank(dayFormat) ? new ArrayList<>(2) : Arrays.stream(dayFormat.split(",")).collect(Collectors.toList());
        dayFormatList.addAll(DAY_FORMAT_LIST);

        List<String> monthFormatList = StringUtils.isBlank(monthFormat) ? new ArrayList<>(2) : Arrays.stream(monthFormat.split(",")).collect(Collectors.toList());
        monthFormatList.addAll(MONTH_FORMAT_LIST);

        List<Object> sourcedates = new ArrayList<>();
        dateList.forEach(sourcedate -> {
            // Only day-pattern values are rewritten; month and other values pass through as the
            // original objects. Each entry must be non-null for toString.
            if (isValidTime(sourcedate.toString(), dayFormatList)) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date format = null;
                try {
                    format = sdf.parse(toDashDate(sourcedate.toString()));
                } catch (ParseException e) {
                }
                sourcedates.add(sdf.format(format));
            } else {
                sourcedates.add(sourcedate);
            }

        });
        return sourcedates;
    }

    /**
     * Needs a full match against at least one pattern. Each pattern is compiled on every call, and
     * an empty list gives false.
     */
    public static boolean isValidTime(String time, List<String> formats) {
        for (String form : formats) {
            final Pattern pattern = Pattern.compile(form);
            final Matcher matcher = pattern.matcher(time);
            if (matcher.matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites compact or slash-separated day and month values into dash-separated form.
     */
    private static String toDashDate(String date) {
        // For example, "2024/03/15" and "20240315" both give "2024-03-15", and "202403" gives
        // "2024-03". Dash forms return unchanged.
        String value = date.replace("/", "-");
        if (value.matches("\\d{8}")) {
            return value.substring(0, 4) + "-" + value.substring(4, 6) + "-" + value.substring(6);
        }
        if (value.matches("\\d{6}")) {
            return value.substring(0, 4) + "-" + value.substring(4);
        }
        return value;
    }
}
