/*
 * Names the output formats; unlike TargetFormat it includes URI and spells SING_BOX with an
 * underscore.
 */
package com.belnovo.diodos.converter;

public enum OutputFormat {
    CLASH,
    CLASH_META,
    SING_BOX,
    SURGE,
    QUANTUMULT_X,
    SHADOWROCKET,
    V2RAY,
    URI,
    BASE64
}
