/*
 * Lists vector sync states with an integer code and a Chinese label. getByValue maps a stored code
 * back to its constant.
 */
package kd.ai.chatbi.common.enums;

import java.util.Arrays;

public enum  VectorStatusEnum {
    IN_PROGRESS(0,"进行中"),
    SUCCESS(1,"成功"),
    FAIL(2,"失败"),
    ON_PAUSED(3,"已暂停") ,
    NOT_SYNCHRONIZED(4,"未同步") ,
    ON_CANCELLED(5,"已取消") ;



    private final int value;
    private final String name;
    VectorStatusEnum(int value,String name){
        this.value = value;
        this.name = name;
    }



    public String getName() {
        return name;
    }

    public int getValue() {
        return value;
    }

    /**
     * Codes run from 0 to 5; any other value, such as 6 or -1, returns null.
     */
    public static VectorStatusEnum getByValue(int value){
        return Arrays.stream(VectorStatusEnum.values()).filter(sourceTypeEnum -> sourceTypeEnum.getValue() == value).findFirst().orElse(null);
    }
}
