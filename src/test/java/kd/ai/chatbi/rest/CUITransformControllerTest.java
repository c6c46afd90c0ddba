/*
 * Calls the gai/cbi card endpoints with JSON bodies and checks the card JSON they return: a
 * single-select card, a multi-intention form, a thinking-steps card and charts built from query
 * rows. Card endpoints return the card as a JSON string, while dataToChart wraps it in a
 * cosmic-chart tag that the chart helper strips. Bad input comes back as a result with status
 * false and an error code, not as an exception.
 */
package kd.ai.chatbi.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.ai.chatbi.common.exception.CBIErrorEnum;
import kd.bos.launcher.Launcher;
import kd.bos.openapi.common.result.CustomApiResult;

class CUITransformControllerTest {

    @Test
    void singleSelectCardHoldsTheChoices() throws Exception {
        JSONObject card = data("singleSelectCUICard", "{\"title\":\"请选择指标\",\"field\":\"indicator\",\"fieldName\":\"指标名称\","
                + "\"rowDataList\":[{\"name\":\"销售订单\",\"value\":\"1\"},{\"name\":\"产品销售订单\",\"value\":\"2\"}]}");
        assertEquals("singleSelectCard", card.getString("type"));
        JSONObject data = card.getJSONObject("data");
        assertEquals("请选择指标", data.getString("title"));
        // rowType is 1 although the request never sets it, and rowDataList arrives as rowData in
        // the same order.
        assertEquals(1, data.getIntValue("rowType"));
        assertEquals("产品销售订单", data.getJSONArray("rowData").getJSONObject(1).getString("name"));
    }

    @Test
    void multiIntentionCardKeepsKnownFieldsAndButtons() throws Exception {
        JSONObject data = data("multiIntentionCUICard", "{\"title\":\"请补充\",\"fieldList\":["
                + "{\"field\":\"date\",\"type\":\"DateRangeSelect\",\"tagText\":\"日期\",\"options\":[{\"text\":\"本月\",\"value\":\"m\"}]},"
                + "{\"field\":\"org\",\"type\":\"MutiSelect\",\"tagText\":\"组织\",\"options\":[{\"text\":\"华东\",\"value\":\"1\"}]},"
                + "{\"field\":\"x\",\"type\":\"Unknown\",\"options\":[{\"text\":\"a\"}]},"
                + "{\"field\":\"y\",\"type\":\"SingleSelect\",\"options\":[]}]}").getJSONObject("data");
        // Of the four fields, the Unknown type and the SingleSelect with no options are dropped,
        // which leaves date and org.
        assertEquals(2, data.getJSONArray("fields").size());
        JSONObject org = data.getJSONArray("fields").getJSONObject(1);
        // The org field's valueText comes from the text of its one option, and its tag gets
        // colorType 3.
        assertEquals("华东", org.getString("valueText"));
        assertEquals("3", org.getJSONObject("tag").getString("colorType"));
        // The operations list holds the skip button first and the confirm button second.
        assertEquals("跳过", data.getJSONArray("operations").getJSONObject(0).getJSONObject("btnPayloadExtra").getString("text"));
        assertEquals("确认", data.getJSONArray("operations").getJSONObject(1).getJSONObject("btnPayloadExtra").getString("text"));
    }

    @Test
    void thinkCardHoldsTheSteps() throws Exception {
        JSONObject card = data("thinkCUICard", "{\"id\":\"t1\",\"title\":\"思考\",\"state\":\"running\","
                + "\"steps\":[{\"state\":\"done\",\"title\":\"理解问题\",\"desc\":\"d\",\"summary\":\"s\",\"keywords\":[\"销售额\"]}]}");
        assertEquals("think", card.getString("type"));
        JSONObject step = card.getJSONObject("data").getJSONArray("steps").getJSONObject(0);
        assertEquals("理解问题", step.getString("title"));
        // flow is true even though the step in the request has no flow key.
        assertTrue(step.getBooleanValue("flow"));
        assertEquals("销售额", step.getJSONArray("keywords").getString(0));
    }

    @Test
    void dataToChartRendersTableTrendAndSingleValue() throws Exception {
        // The shared rows are a DATE dimension fmonth and a metric famount, with two months of
        // values, 12.5 and 30.
        String rows = "\"chartData\":[{\"id\":7,\"fields\":["
                + "{\"fieldCode\":\"fmonth\",\"showName\":\"月份\",\"displayName\":\"月份\",\"valueField\":\"fmonth\",\"fieldType\":\"DATE\",\"metric\":false},"
                + "{\"fieldCode\":\"famount\",\"showName\":\"销售额\",\"displayName\":\"销售额\",\"valueField\":\"famount\",\"metric\":true}],"
                + "\"values\":[{\"fmonth\":\"2024-01\",\"famount\":12.5},{\"fmonth\":\"2024-02\",\"famount\":30}]}]";
        JSONObject table = chart("{\"dataType\":\"table\",\"title\":\"月销售额\"," + rows + "}", "table");
        // The table dataType still yields chartType line inside a table wrapper. Each fieldValues
        // row follows field order: month, then amount.
        assertEquals("line", table.getString("chartType"));
        assertEquals("销售额", table.getJSONArray("fields").getJSONObject(1).getString("fieldName"));
        assertEquals("[[\"2024-01\",12.5],[\"2024-02\",30]]", table.getJSONArray("fieldValues").toJSONString());

        JSONObject trend = chart("{\"dataType\":\"trend\"," + rows + "}", "line");
        // For trend, each row puts the metric first, as in [12.5, "2024-01"].
        assertEquals("[[12.5,\"2024-01\"],[30,\"2024-02\"]]", trend.getJSONArray("fieldValues").toJSONString());

        JSONObject single = chart("{\"dataType\":\"singleNoDimension\"," + rows + "}", "single");
        assertEquals("销售额", single.getString("metricName"));
        // singleNoDimension takes the metric's showName and the first row's value, 12.5, returned
        // as a string.
        assertEquals("12.5", single.getString("metricValue"));
    }

    @Test
    void answersTheParameterErrors() throws Exception {
        CustomApiResult<?> noFields = call("multiIntentionCUICard", "{\"title\":\"t\"}");
        assertFalse(noFields.isStatus());
        // A multi-intention body without fieldList is refused with PARA_ERROR, and an unknown
        // dataType gets code 400.
        assertEquals(CBIErrorEnum.PARA_ERROR.getErrorCode(), noFields.getErrorCode());
        CustomApiResult<?> badType = call("dataToChart", "{\"dataType\":\"nope\",\"chartData\":[]}");
        assertEquals("400", badType.getErrorCode());
    }

    /**
     * The chart of the answer: {@code <cosmic-chart type="...">{"chart": type, "data": ...}</cosmic-chart>}.
     */
    private static JSONObject chart(String body, String type) throws Exception {
        CustomApiResult<?> result = call("dataToChart", body);
        assertTrue(result.isStatus(), result.getMessage());
        String text = (String) result.getData();
        String start = "<cosmic-chart type=\"" + type + "\">";
        // The tag's type attribute and the inner chart key must both equal the expected type
        // before the data part is returned.
        assertTrue(text.startsWith(start) && text.endsWith("</cosmic-chart>"), text);
        JSONObject chart = JSON.parseObject(text.substring(start.length(), text.length() - "</cosmic-chart>".length()));
        assertEquals(type, chart.getString("chart"));
        return chart.getJSONObject("data");
    }

    private static CustomApiResult<?> call(String path, String body) throws Exception {
        // Returns the raw result so that callers can check refusals; the data and chart helpers
        // assert success first.
        return (CustomApiResult<?>) Launcher.invokeApi("gai/cbi/" + path, JSON.parseObject(body));
    }

    private static JSONObject data(String path, String body) throws Exception {
        CustomApiResult<?> result = call(path, body);
        assertTrue(result.isStatus(), result.getMessage());
        return JSON.parseObject((String) result.getData());
    }
}
