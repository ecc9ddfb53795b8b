/*
 * Checked exception carrying a message and, in the second form, the cause that triggered it.
 */
package com.belnovo.diodos.agent.api;

public final class AiApiException extends Exception {
    public AiApiException(String message) {
        super(message);
    }

    public AiApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
