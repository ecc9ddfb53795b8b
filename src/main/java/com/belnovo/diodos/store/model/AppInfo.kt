/*
 * Immutable record of an installed app's identity, icon, and install and update times.
 */
package com.belnovo.diodos.store.model

import android.graphics.drawable.Drawable

data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: Drawable,
    val installTime: Long,
    val updateDate: Long
)
