/*
 * Traffic counters as the core packs them (two unit bits above a 30-bit value) and their display
 * text, as extensions over the shared helpers in NavUtilsMerged.
 */
package com.belnovo.diodos.common.util

import androidx.core.app.NavUtilsMerged

fun Long.scaleTraffic(): Long = NavUtilsMerged.scaleTraffic(this)

fun Long.trafficString(): String = NavUtilsMerged.trafficString(this)
