/*
 * An unchecked error type, subclass of IllegalArgumentException, holding a message.
 */
package com.belnovo.diodos.core.bridge;

import androidx.annotation.Keep;

@Keep
public final class ClashException extends IllegalArgumentException {
    public ClashException(String error) {
        super(error);
    }
}
