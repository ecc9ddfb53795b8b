/*
 * Returns the enum's serializer, building it on first call and reusing it afterwards.
 */
package com.belnovo.diodos.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class BackupType$Companion {
    public final KSerializer serializer() {
        return (KSerializer) ((Lazy) BackupType.$cachedSerializer$delegate).getValue();
    }
}
