package kd.ai.chatbi.common.vo;

import java.util.List;

/**
 * 智能体分析配置
 */
public class AnalysisInfoVO {

    private String id;
    private String name;
    private String keyword;
    private String systemPrompt;
    private List<AnalysisVo> analysiss;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    public String getSystemPrompt() {
        return systemPrompt;
    }

    public void setSystemPrompt(String systemPrompt) {
        this.systemPrompt = systemPrompt;
    }

    public List<AnalysisVo> getAnalysiss() {
        return analysiss;
    }

    public void setAnalysiss(List<AnalysisVo> analysiss) {
        this.analysiss = analysiss;
    }

    /**
     * 分析明细
     */
    public static class AnalysisVo {

        private String entryId;
        private String seq;
        private String title;
        private String type;
        private String dateType;
        private String dateValue;
        private String customFormat;
        private String outFormat;
        private String systemPrompt;
        private String userPrompt;
        private List<String> dimensions;
        private List<String> measures;

        public String getEntryId() {
            return entryId;
        }

        public void setEntryId(String entryId) {
            this.entryId = entryId;
        }

        public String getSeq() {
            return seq;
        }

        public void setSeq(String seq) {
            this.seq = seq;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getDateType() {
            return dateType;
        }

        public void setDateType(String dateType) {
            this.dateType = dateType;
        }

        public String getDateValue() {
            return dateValue;
        }

        public void setDateValue(String dateValue) {
            this.dateValue = dateValue;
        }

        public String getCustomFormat() {
            return customFormat;
        }

        public void setCustomFormat(String customFormat) {
            this.customFormat = customFormat;
        }

        public String getOutFormat() {
            return outFormat;
        }

        public void setOutFormat(String outFormat) {
            this.outFormat = outFormat;
        }

        public String getSystemPrompt() {
            return systemPrompt;
        }

        public void setSystemPrompt(String systemPrompt) {
            this.systemPrompt = systemPrompt;
        }

        public String getUserPrompt() {
            return userPrompt;
        }

        public void setUserPrompt(String userPrompt) {
            this.userPrompt = userPrompt;
        }

        public List<String> getDimensions() {
            return dimensions;
        }

        public void setDimensions(List<String> dimensions) {
            this.dimensions = dimensions;
        }

        public List<String> getMeasures() {
            return measures;
        }

        public void setMeasures(List<String> measures) {
            this.measures = measures;
        }
    }
}
