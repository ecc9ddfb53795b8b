/*
 * Returns the single serializer INSTANCE directly; there is no lazy step, since it is created in
 * the serializer's static block.
 */
package com.belnovo.diodos.agent.api;

import kotlinx.serialization.KSerializer;

public final class TokenUsage$Companion {
    public final KSerializer serializer() {
        return TokenUsage$$serializer.INSTANCE;
    }
}
