/*
 * Chooses whether a backup covers only the configuration or everything. Its serializer is obtained
 * through Companion.
 */
package com.belnovo.diodos.model;

import com.belnovo.diodos.remote.Remote$$ExternalSyntheticLambda0;

import kotlin.io.ByteStreamsMergedKt;

public enum BackupType {
    CONFIG_ONLY,
    FULL_BACKUP;

    public static final BackupType$Companion Companion = new BackupType$Companion();
    // Lazily created serializer for this enum.
    public static final Object $cachedSerializer$delegate = kotlin.LazyKt.lazy(kotlin.LazyThreadSafetyMode.PUBLICATION, new Remote$$ExternalSyntheticLambda0(20));
}
