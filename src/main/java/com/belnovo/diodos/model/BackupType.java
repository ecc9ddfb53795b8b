/*
 * Chooses whether a backup covers only the configuration or everything. Its serializer is obtained
 * through Companion.
 */
package com.belnovo.diodos.model;

import kotlin.LazyKt;
import kotlin.LazyThreadSafetyMode;

import kotlinx.serialization.internal.EnumsKt;

public enum BackupType {
    CONFIG_ONLY,
    FULL_BACKUP;

    public static final BackupType$Companion Companion = new BackupType$Companion();
    // Lazily created serializer for this enum.
    public static final Object $cachedSerializer$delegate = LazyKt.lazy(LazyThreadSafetyMode.PUBLICATION, () -> EnumsKt.createSimpleEnumSerializer("com.belnovo.diodos.model.BackupType", values()));
}
