/*
 * Small helpers over Android API differences that the service modules share.
 */
package com.belnovo.diodos.common.compat

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Build
import androidx.core.content.ContextCompat

/** Flags for the app's own PendingIntents: updated in place, and immutable where Android has the flag. */
fun pendingIntentFlags(): Int =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    } else {
        PendingIntent.FLAG_UPDATE_CURRENT
    }

/**
 * Registers a receiver that only system or same-app broadcasts reach: not exported, and guarded by
 * the permission when one is given.
 */
fun Context.registerReceiverCompat(
    receiver: BroadcastReceiver,
    filter: IntentFilter,
    permission: String? = null,
) {
    ContextCompat.registerReceiver(this, receiver, filter, permission, null, ContextCompat.RECEIVER_NOT_EXPORTED)
}
