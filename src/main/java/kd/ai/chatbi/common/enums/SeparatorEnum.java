/*
 * Holds the marker string that delimits recommended-question content, with a description.
 */
package kd.ai.chatbi.common.enums;

public enum SeparatorEnum {

    QA("__@QA__","推荐问");

    private String separator;

    private  String desc;

    SeparatorEnum(String separator, String desc) {
        this.separator = separator;
        this.desc = desc;
    }

    /**
     * Code that splits or joins text on this marker must use the same value.
     */
    public String getSeparator() {
        return separator;
    }

    public String getDesc() {
        return desc;
    }
}
