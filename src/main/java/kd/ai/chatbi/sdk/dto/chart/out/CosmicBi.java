/*
 * Holds BiFormat, the number display settings that the chart input classes reuse through their own
 * empty Formatter subclasses.
 */
package kd.ai.chatbi.sdk.dto.chart.out;

import java.io.Serializable;

/**
 * Output model of BI charts.
 */
public class CosmicBi {

    /**
     * Number display of a value: precision (decimals), precisionType ("round"), grouping separator,
     * prefix, suffix, pow (power of ten the value is divided by).
     */
    public static class BiFormat implements Serializable {

        /**
         * All six settings are strings, and none is parsed or checked here; a null leaves that
         * setting unset in the object.
         */
        private String precision;
        private String separator;
        private String prefix;
        private String suffix;
        /**
         * A string like the rest, so an exponent must be stored as text, e.g. "4".
         */
        private String pow;
        private String precisionType;

        public String getPrecision() {
            return precision;
        }

        public void setPrecision(String precision) {
            this.precision = precision;
        }

        public String getSeparator() {
            return separator;
        }

        public void setSeparator(String separator) {
            this.separator = separator;
        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public String getSuffix() {
            return suffix;
        }

        public void setSuffix(String suffix) {
            this.suffix = suffix;
        }

        public String getPow() {
            return pow;
        }

        public void setPow(String pow) {
            this.pow = pow;
        }

        public String getPrecisionType() {
            return precisionType;
        }

        public void setPrecisionType(String precisionType) {
            this.precisionType = precisionType;
        }
    }
}
