/*
 * Names the operation kinds: a fallback and the analysis variants.
 */
package kd.ai.chatbi.common.enums;

public enum OptTypeEnum {

    fallback,
    analysis_analysis,
    analysis_suggestion,
    analysis_summary,
    analysis
}
