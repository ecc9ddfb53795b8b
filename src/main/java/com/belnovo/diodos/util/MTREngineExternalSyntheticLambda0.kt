/*
 * Runs one of several small one-argument bodies, picked by classId. Each body first casts its
 * input to the type it expects, so input of any other type throws ClassCastException. Bodies that
 * only change their argument, such as the IntentFilter setups or the view color restore, return
 * Unit. All the others return a converted or extracted value.
 */
package com.belnovo.diodos.util

import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.os.Build
import android.os.PowerManager
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.util.network.WifiRoamingMonitor.Probe
import com.belnovo.diodos.util.network.WifiRoamingMonitor.Sample
import com.belnovo.diodos.view.RoutingIconStackView
import com.belnovo.diodos.view.WifiChannelChartView.Network

import io.github.rosemoe.sora.event.SnippetEvent

import java.io.File
import java.util.UUID
import java.util.zip.ZipFile

import kotlinx.serialization.json.JsonBuilder

// Shared lambda bodies; classId selects which one runs.
class MTREngineExternalSyntheticLambda0(val classId: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        when (classId) {
            0 -> {
                val m = input as MatchResult
                // groupValues holds an empty string for a group that did not match, so null comes
                // here only when the pattern has no first group. Text like "abc" then gives null
                // through toFloatOrNull, and "3.5" gives 3.5f.
                val raw = m.groupValues.getOrNull(1) ?: return null
                return raw.toFloatOrNull()
            }
            1 -> {
                val filter = input as IntentFilter
                filter.addAction(Intents.ACTION_PROFILE_LOADED)
                return Unit
            }
            2 -> {
                val filter = input as IntentFilter
                filter.addAction(Intent.ACTION_SCREEN_ON)
                filter.addAction(Intent.ACTION_SCREEN_OFF)
                // The device-idle action exists only from API 23, so older devices register only
                // screen on and off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    filter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
                }
                return Unit
            }
            3 -> {
                val filter = input as IntentFilter
                filter.addAction(Intent.ACTION_TIMEZONE_CHANGED)
                return Unit
            }
            // Blank or whitespace-only text gives null. Any other text must be a valid UUID, or
            // UUID.fromString throws IllegalArgumentException.
            4 -> return if ((input as String).isNotBlank()) UUID.fromString(input) else null
            // A null UUID becomes an empty string rather than null.
            5 -> return (input as UUID?)?.toString().orEmpty()
            // WebDAVStore's Json settings.
            6 -> {
                val builder = input as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.encodeDefaults = true
                return Unit
            }
            // Gives two lowercase hex digits per byte, for example 10 gives "0a" and -1 gives
            // "ff".
            7 -> return "%02x".format(input as Byte)
            8 -> return File(input as String).exists()
            9 -> return ZipFile(input as String).use { it.entries().toList().asSequence() }
            // Unlike case 0, a group that did not take part in the match gives null here, and the
            // text is not converted.
            10 -> return (input as MatchResult).groups[1]?.value
            11 -> {
                input as Boolean
                return Unit
            }
            12 -> return (input as String).trim()
            13 -> return (input as String).contains('=')
            14 -> return (input as JsScript).name
            15 -> return (input as JsScript).name
            16 -> return (input as JsScript).name
            17 -> {
                val entry = input as Map.Entry<*, *>
                // For example, key "a" with value 1 gives "a=1".
                return "${entry.key}=${entry.value}"
            }
            18 -> return "${input as Int}B"
            19 -> return "${input as Int}n"
            20 -> return (input as Sample).time
            21 -> return (input as Probe).time
            22 -> return (input as Probe).time
            23 -> {
                val v = input as View
                // Branch order matters: a TextView subclass such as Button only gets its text
                // color back and never reaches the background tint branch. A view without the
                // matching saved tag keeps its current color.
                when (v) {
                    is TextView -> {
                        val orig = v.getTag(R.id.dashboard_original_text_color) as? Int
                        if (orig != null) v.setTextColor(orig)
                    }
                    is ImageView -> {
                        val origTint = v.getTag(R.id.dashboard_original_image_tint) as? ColorStateList
                        if (origTint != null) v.imageTintList = origTint
                        // The color filter is cleared even when no tint was saved.
                        v.colorFilter = null
                    }
                    is ProgressBar -> {
                        val orig = v.getTag(R.id.dashboard_original_progress_tint) as? Pair<*, *>
                        if (orig != null) {
                            val (indeterminate, progress) = orig
                            // A pair element that is not a ColorStateList sets that tint to null.
                            v.indeterminateTintList = indeterminate as? ColorStateList
                            v.progressTintList = progress as? ColorStateList
                        }
                    }
                    else -> {
                        val orig = v.getTag(R.id.dashboard_original_background_tint) as? ColorStateList
                        if (orig != null) v.backgroundTintList = orig
                    }
                }
                return Unit
            }
            24 -> return (input as RoutingIconStackView.Item).label
            25 -> return (input as Network).rssi
            26 -> throw ClassCastException()
            28 -> {
                input as SnippetEvent
                return false
            }
            else -> return input == null
        }
    }
}
