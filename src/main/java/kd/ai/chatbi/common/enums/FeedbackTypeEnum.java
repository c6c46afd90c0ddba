/*
 * Feedback categories keyed by the type codes "0" to "3", each with a Chinese description.
 */
package kd.ai.chatbi.common.enums;

public enum FeedbackTypeEnum {
    A("0","理解错误"),
    B("1","有事实错误"),
    C("2","专业度不高"),
    D("3","其他"),

    ;
    private String type;
    private String desc;

    private FeedbackTypeEnum(String type,String desc){
        this.type=type;
        this.desc=desc;
    }

    public String getType() {
        return type;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * Exact match on the type code, e.g. "3" gives the 其他 category; unmatched or null input gives
     * null.
     */
    public static FeedbackTypeEnum getFeedbackType(String type){
        for(FeedbackTypeEnum feedbackTypeEnum : FeedbackTypeEnum.values()){
            if(feedbackTypeEnum.getType().equals(type)){
                return feedbackTypeEnum;
            }
        }

        return null;
    }
}
