/*
 * Feedback categories, each with a display name and a type code, handed to callers as plain maps.
 */
package kd.ai.chatbi.common.enums;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum ImFeedbackTypeEnum {

	INACCURATE("查数理解出错", "0"), ANSWERWRONG("数据错误", "1"), INCONVENIENTOPERATION("分析不专业", "2"), OTHER("其他", "3");

    private String name;

    private String type;

    private ImFeedbackTypeEnum(String name, String type) {
	this.name = name;
	this.type = type;
    }

    /**
     * Builds a new list on every call, one map per constant in declaration order with keys "name"
     * and "type", ending with {name=其他, type=3}; the list capacity of 4 matches the constant
     * count.
     */
    public static List<Map<String, String>> getAllTypes() {
	List<Map<String, String>> result = new ArrayList<>(4);
	for (ImFeedbackTypeEnum e : ImFeedbackTypeEnum.values()) {
	    Map<String, String> map = new HashMap<>(2);
	    map.put("name", e.name);
	    map.put("type", e.type);
	    result.add(map);
	}
	return result;
    }
}
