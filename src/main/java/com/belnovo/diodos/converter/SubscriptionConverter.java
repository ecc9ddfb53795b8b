/*
 * Holds the converter's option types: the target formats the converter screen offers and the
 * switches applied to every converted node.
 */
package com.belnovo.diodos.converter;

public final class SubscriptionConverter {
    /*
     * Lists the converter's target formats; the constants match OutputFormat except for the absence
     * of URI.
     */
    public enum TargetFormat {
        CLASH,
        CLASH_META,
        SING_BOX,
        SURGE,
        QUANTUMULT_X,
        SHADOWROCKET,
        V2RAY,
        BASE64
    }

    /*
     * Immutable set of four conversion switches with value semantics. equals, hashCode and toString
     * all cover every field, so two instances built from the same flags are interchangeable in
     * comparisons and as map keys.
     */
    public static final class ConversionOptions {
        public final boolean autoAddEmoji;
        public final boolean enableTcpFastOpen;
        public final boolean enableUdp;
        public final boolean skipCertificateVerify;

        /**
         * All four parameters are positional booleans, so swapping two arguments still compiles. The
         * order is UDP, TCP Fast Open, certificate skip, then emoji.
         */
        public ConversionOptions(boolean enableUdp, boolean enableTcpFastOpen, boolean skipCertificateVerify, boolean autoAddEmoji) {
            this.enableUdp = enableUdp;
            this.enableTcpFastOpen = enableTcpFastOpen;
            this.skipCertificateVerify = skipCertificateVerify;
            this.autoAddEmoji = autoAddEmoji;
        }

        /**
         * Fields are compared one by one and the first difference returns false; an object of any
         * other class is never equal.
         */
        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof ConversionOptions)) {
                return false;
            }
            ConversionOptions other = (ConversionOptions) obj;
            if (this.enableUdp != other.enableUdp) {
                return false;
            }
            if (this.enableTcpFastOpen != other.enableTcpFastOpen) {
                return false;
            }
            return this.skipCertificateVerify == other.skipCertificateVerify && this.autoAddEmoji == other.autoAddEmoji;
        }

        public final int hashCode() {
            // Uses the Boolean.hashCode values, 1231 for true and 1237 for false, folded with
            // multiplier 31. With every flag false the result is 38079808, well inside int range.
            return ((((((this.enableUdp ? 1231 : 1237) * 31) + (this.enableTcpFastOpen ? 1231 : 1237)) * 31) + (this.skipCertificateVerify ? 1231 : 1237)) * 31) + (this.autoAddEmoji ? 1231 : 1237);
        }

        public final String toString() {
            return "ConversionOptions(enableUdp=" + this.enableUdp + ", enableTcpFastOpen=" + this.enableTcpFastOpen + ", skipCertificateVerify=" + this.skipCertificateVerify + ", autoAddEmoji=" + this.autoAddEmoji + ")";
        }
    }
}
