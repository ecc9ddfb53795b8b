/*
 * Immutable prompt, completion and total token counts, serialized with kotlinx.serialization. The
 * four-argument constructor is the serializer's path and checks that all three fields were
 * decoded. The three-argument one builds the value directly, and equality and hashing cover the
 * three counts.
 */
package com.belnovo.diodos.agent.api;

import kotlinx.serialization.internal.PluginExceptionsKt;

public final class TokenUsage {
    public static final TokenUsage$Companion Companion = new TokenUsage$Companion();
    public final int completionTokens;
    public final int promptTokens;
    public final int totalTokens;

    public TokenUsage(int seen, int promptTokens, int completionTokens, int totalTokens) {
        // Bits 1, 2 and 4 mark prompt, completion and total as present, and all three are
        // required. Example: seen = 5 means only prompt and total arrived, 5 & 7 = 5 is not 7, and
        // so the missing-field exception is raised.
        if (7 != (seen & 7)) {
            PluginExceptionsKt.throwMissingFieldException(seen, 7, TokenUsage$$serializer.INSTANCE.getDescriptor());
            throw null;
        }
        this.promptTokens = promptTokens;
        this.completionTokens = completionTokens;
        this.totalTokens = totalTokens;
    }

    public String toString() {
        StringBuilder m = new StringBuilder("TokenUsage(promptTokens=");
        m.append(this.promptTokens);
        m.append(", completionTokens=");
        m.append(this.completionTokens);
        m.append(", totalTokens=");
        m.append(this.totalTokens);
        m.append(")");
        return m.toString();
    }

    /**
     * No presence check is made here, and total is stored as given rather than recomputed from the
     * other two.
     */
    public TokenUsage(int promptTokensIn, int completionTokensIn, int totalTokensIn) {
        this.promptTokens = promptTokensIn;
        this.completionTokens = completionTokensIn;
        this.totalTokens = totalTokensIn;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TokenUsage)) {
            return false;
        }
        TokenUsage tokenUsage = (TokenUsage) other;
        int oPromptTokens = tokenUsage.promptTokens;
        if (this.promptTokens != oPromptTokens) {
            return false;
        }
        int oCompletionTokens = tokenUsage.completionTokens;
        if (this.completionTokens != oCompletionTokens) {
            return false;
        }
        int oTotalTokens = tokenUsage.totalTokens;
        if (this.totalTokens != oTotalTokens) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        // Example: prompt 10, completion 20 and total 30 give (310 + 20) × 31 + 30 = 10260.
        return (((this.promptTokens * 31) + this.completionTokens) * 31) + this.totalTokens;
    }
}
