/*
 * Four ways a reply can end. The enum's serializer is held behind a lazy delegate and handed out
 * by the companion.
 */
package com.belnovo.diodos.agent.api;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.internal.EnumsKt;

public enum FinishReason {
    STOP,
    TOOL_USE,
    LENGTH,
    ERROR;

    public static final FinishReason$Companion Companion = new FinishReason$Companion();
    /**
     * Built on first access through the delegate, not when the class loads.
     */
    public static final Object cachedSerializerDelegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION,
            () -> EnumsKt.createSimpleEnumSerializer("com.belnovo.diodos.agent.api.FinishReason", FinishReason.values()));
}
