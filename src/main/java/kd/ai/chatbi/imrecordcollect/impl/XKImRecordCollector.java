/*
 * Sends a chat record to a metrics helper class that is reached only by reflection, so this code
 * runs whether or not that class is on the classpath. collect first probes for the class.
 * buildMessage then maps the record into a Message holding the agent, the question, the formatted
 * ask time and the DSL pulled from the answer. Finally collectImRecord passes those fields as
 * labels to the helper's static record method. Any failure is logged rather than thrown to the
 * caller.
 */
package kd.ai.chatbi.imrecordcollect.impl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.ai.chatbi.common.entity.ChatRecordModel;
import kd.ai.chatbi.common.utils.StringUtils;
import kd.ai.chatbi.imrecordcollect.ImRecordCollector;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class XKImRecordCollector implements ImRecordCollector {

    private static final Log log = LogFactory.getLog(XKImRecordCollector.class);

    private static final String XK_LOG_CLASS = "kd.sys.xkbase.servicehelper.BizMetricsServiceHelper";

    @Override
    public void collect(ChatRecordModel imRecord) {

        try {
            // Probing first lets a missing helper be logged at info level instead of surfacing as
            // an error from the reflective call.
            Class.forName(XK_LOG_CLASS);
            //组合成要传递的消息体
            Message message = buildMessage(imRecord);
            //通过反射调用 kd.sys.xkbase.servicehelper.BizMetricsServiceHelper 中的方法
            collectImRecord(message);
        } catch (ClassNotFoundException e) {
        	log.info("XKImRecordCollector-collect:kd.sys.xkbase.servicehelper.BizMetricsServiceHelper not found.");
        } catch (Exception e){
        	// Also catches the RuntimeException wrappers thrown by collectImRecord, so only their
        	// message text is logged.
        	log.error("XKImRecordCollector-collect-error:" + e.getMessage());
        }
    }

    private void collectImRecord(Message message) {
        try {
            // Resolves the class and the record overload taking (String, String, String, Date,
            // Map, double). A helper without that exact signature ends in NoSuchMethodException.
            Class<?> clazz = Class.forName(XK_LOG_CLASS);

            // 获取 record 方法，适用于包含 double 参数的版本
            Method method = clazz.getMethod("record",
                    String.class, String.class, String.class,
                    java.util.Date.class, java.util.Map.class, double.class);

            // System, table and action names identify these records to the helper. The timestamp
            // is the send time, while the ask time travels separately as the query_time label.
            String XKCHATBISYSTEM = "chatbi";
            String XKCHATBITABLE = "cbi_agent_base";
            String XKCHATBIACTION = "chatbi_dsl";
            Date timestamp = new Date();

            java.util.Map<String, String> labels = new HashMap<>(4);
            labels.put("agent_id", message.getAgentId());
            labels.put("agent_name", message.getAgentName());
            labels.put("question", message.getQuestion());
            labels.put("query_time", message.getQueryTime());
            labels.put("dsl", message.getChatDSL());
            labels.put("product_line", message.getProductLine());
            // Each call reports a fixed metric value of 1.0.
            double value = 1.0;

            // 静态方法，第一个参数传 null
            if (Modifier.isStatic(method.getModifiers())) {
                // Only a static record is invoked. If the method is not static nothing is sent,
                // yet the DSL line below is still logged.
                method.invoke(null, XKCHATBISYSTEM, XKCHATBITABLE, XKCHATBIACTION, timestamp, labels, value);
            }
            log.info("XKImRecordCollector-collect: dsl : " + message.getChatDSL());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException("类kd.sys.xkbase.servicehelper.BizMetricsServiceHelper不存在。");
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("方法record不存在。");
        } catch (Exception e) {
            // Every reflective failure is rethrown as a RuntimeException carrying only the message
            // text, which collect then logs.
            throw new RuntimeException("反射调用异常: " + e.getMessage());
        }
    }

    private Message buildMessage(ChatRecordModel imRecord) {
        Message message = new Message();
        message.setAgentId(imRecord.getTopicId());
        message.setAgentName(imRecord.getTopicName());
        message.setQuestion(imRecord.getContent());
        message.setProductLine("XK");
        // A missing ask time falls back to the current time, and the result is formatted in the
        // JVM's default time zone.
        Date askTime = imRecord.getAskTime()==null?new Date():imRecord.getAskTime();
        //将 Date 对象转换为 yyyy-MM-dd HH:mm:ss 格式
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String format = askTime.toInstant().atZone(ZoneId.systemDefault()).format(formatter);
        message.setQueryTime(format);
        message.setChatDSL(getChatDslFromContent(imRecord.getAnsContent()));
        return message;
    }

    /**
     * Returns the text inside every <查数DSL生成> tag pair joined with ";", or "" for blank content or
     * no match. Because of DOTALL and the reluctant group,
     * "<查数DSL生成>A</查数DSL生成>x<查数DSL生成>B\nC</查数DSL生成>" yields "A;B\nC".
     */
    private String getChatDslFromContent(String content) {
        if(StringUtils.isBlank(content)){
            return "";
        }
        List<String> results = new ArrayList<>(4);
        Pattern pattern = Pattern.compile("<查数DSL生成>(.*?)</查数DSL生成>", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(content);
        while (matcher.find()) {
            results.add(matcher.group(1));
        }
        return results.isEmpty() ? "" : String.join(";", results);
    }

    /**
     * Flat holder for the six values sent as labels, with productLine set to "XK" by buildMessage.
     */
    static class Message {
        private String agentName;  //智能助理名称
        private String agentId;    //智能助理id
        private String question;   //用户问题
        private String chatDSL;    //数据查询的整体DSL
        private String queryTime;  //查询时间，格式为yyyy-MM-dd HH:mm:ss
        private String productLine; //产品线

        public String getAgentName() {
            return agentName;
        }

        public void setAgentName(String agentName) {
            this.agentName = agentName;
        }

        public String getAgentId() {
            return agentId;
        }

        public void setAgentId(String agentId) {
            this.agentId = agentId;
        }

        public String getQuestion() {
            return question;
        }

        public void setQuestion(String question) {
            this.question = question;
        }

        public String getChatDSL() {
            return chatDSL;
        }

        public void setChatDSL(String chatDSL) {
            this.chatDSL = chatDSL;
        }

        public String getQueryTime() {
            return queryTime;
        }

        public void setQueryTime(String queryTime) {
            this.queryTime = queryTime;
        }

        public String getProductLine() {
            return productLine;
        }

        public void setProductLine(String productLine) {
            this.productLine = productLine;
        }

        @Override
        public String toString() {
            return "Message{" +
                    "agentName='" + agentName + '\'' +
                    ", agentId='" + agentId + '\'' +
                    ", question='" + question + '\'' +
                    ", chatDSL='" + chatDSL + '\'' +
                    ", queryTime='" + queryTime + '\'' +
                    ", productLine='" + productLine + '\'' +
                    '}';
        }
    }
}
