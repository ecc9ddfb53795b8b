/*
 * Builds a table from JsScript.ScriptType ordinals to branch numbers: JAVASCRIPT maps to 1 and
 * YAML_OVERRIDE to 2, and any other constant keeps 0. Each entry sits in its own try, so a missing
 * constant leaves only its own slot at 0.
 */
package com.belnovo.diodos.adapter;

import com.belnovo.diodos.model.JsScript;

// Maps each script type's ordinal to its branch in the view holder's switch
public abstract class JsScriptAdapter$ScriptViewHolder$WhenMappings {
    public static final int[] $EnumSwitchMapping$0;

    static {
        int[] mapping = new int[JsScript.ScriptType.values().length];
        try {
            mapping[JsScript.ScriptType.JAVASCRIPT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            mapping[JsScript.ScriptType.YAML_OVERRIDE.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        $EnumSwitchMapping$0 = mapping;
    }
}
