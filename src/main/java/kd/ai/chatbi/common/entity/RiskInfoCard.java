package kd.ai.chatbi.common.entity;

import kd.ai.chatbi.sdk.dto.chart.out.CosmicBi;
import java.util.List;

/**
 * 风险信息卡片
 */
public class RiskInfoCard {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * 卡片数据
     */
    public static class Data {

        private List<FielterItem> filter;
        private List<RiskList> riskItem;

        public List<FielterItem> getFilter() {
            return filter;
        }

        public void setFilter(List<FielterItem> filter) {
            this.filter = filter;
        }

        public List<RiskList> getRiskItem() {
            return riskItem;
        }

        public void setRiskItem(List<RiskList> riskItem) {
            this.riskItem = riskItem;
        }
    }

    /**
     * 过滤项
     */
    public static class FielterItem {

        private String alias;
        private List<String> values;

        public String getAlias() {
            return alias;
        }

        public void setAlias(String alias) {
            this.alias = alias;
        }

        public List<String> getValues() {
            return values;
        }

        public void setValues(List<String> values) {
            this.values = values;
        }
    }

    /**
     * 风险项
     */
    public static class RiskList {

        private String level;
        private String fieldalias;
        private String value;
        private String type;
        private String sort;
        private String measure;
        private String info;
        private List<String> valueInterval;
        private CosmicBi.BiFormat biFormat;

        public String getLevel() {
            return level;
        }

        public void setLevel(String level) {
            this.level = level;
        }

        public String getFieldalias() {
            return fieldalias;
        }

        public void setFieldalias(String fieldalias) {
            this.fieldalias = fieldalias;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSort() {
            return sort;
        }

        public void setSort(String sort) {
            this.sort = sort;
        }

        public String getMeasure() {
            return measure;
        }

        public void setMeasure(String measure) {
            this.measure = measure;
        }

        public String getInfo() {
            return info;
        }

        public void setInfo(String info) {
            this.info = info;
        }

        public List<String> getValueInterval() {
            return valueInterval;
        }

        public void setValueInterval(List<String> valueInterval) {
            this.valueInterval = valueInterval;
        }

        public CosmicBi.BiFormat getBiFormat() {
            return biFormat;
        }

        public void setBiFormat(CosmicBi.BiFormat biFormat) {
            this.biFormat = biFormat;
        }
    }
}
