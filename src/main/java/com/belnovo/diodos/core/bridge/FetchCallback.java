/*
 * Two string callbacks, report and complete, used by Bridge's fetch calls.
 */
package com.belnovo.diodos.core.bridge;

import androidx.annotation.Keep;

@Keep
public interface FetchCallback {
    void report(String message);

    void complete(String message);
}
