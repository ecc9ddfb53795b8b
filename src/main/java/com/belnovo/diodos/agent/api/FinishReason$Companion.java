/*
 * Reads the shared lazy delegate. The first call creates the serializer, and later calls return
 * the same instance.
 */
package com.belnovo.diodos.agent.api;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class FinishReason$Companion {
    public final KSerializer serializer() {
        return (KSerializer) ((Lazy) FinishReason.cachedSerializerDelegate).getValue();
    }
}
