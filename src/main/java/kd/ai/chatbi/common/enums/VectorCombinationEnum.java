/*
 * Names the vector combination modes. getEnum falls back to V3 whenever the name does not match.
 */
package kd.ai.chatbi.common.enums;

import kd.bos.util.StringUtils;

/**
 * 向量类型组合方式
 */
public enum VectorCombinationEnum {


    V1,
    V2,
    V3;


    /**
     * Null, empty or unmatched names all give V3. Matching is case-sensitive, so "v1" also yields
     * V3.
     */
    public static VectorCombinationEnum getEnum(String name) {

        if (StringUtils.isEmpty(name)) {
            return V3;
        }


        for (VectorCombinationEnum vectorCombinationEnum : VectorCombinationEnum.values()) {
            if (vectorCombinationEnum.name().equals(name)) {
                return vectorCombinationEnum;
            }
        }

        return V3;
    }
}
