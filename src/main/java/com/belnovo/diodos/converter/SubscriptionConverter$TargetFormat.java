/*
 * Lists the converter's target formats; the constants match OutputFormat except for SINGBOX and
 * the absence of URI.
 */
package com.belnovo.diodos.converter;

public enum SubscriptionConverter$TargetFormat {
    CLASH,
    CLASH_META,
    SINGBOX,
    SURGE,
    QUANTUMULT_X,
    SHADOWROCKET,
    V2RAY,
    BASE64
}
