/*
 * A single-method string listener shared by several of Bridge's subscription calls.
 */
package com.belnovo.diodos.core.bridge;

import androidx.annotation.Keep;

@Keep
public interface LogcatInterface {
    void received(String info);
}
