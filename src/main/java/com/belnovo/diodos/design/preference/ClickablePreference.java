/*
 * A Preference that can also be given a function to use when it is clicked.
 */
package com.belnovo.diodos.design.preference;

import kotlin.jvm.functions.Function0;

public interface ClickablePreference extends Preference {
    void clicked(Function0 fn);
}
