/*
 * Implements another set of one-argument functions chosen by classId, each casting o to its
 * expected type. The bodies cover JsonBuilder settings, key/value and hex formatting, line
 * filtering, a native override read, a conditional service bind and IntentFilter setup. Several
 * bodies ignore their argument and return Unit or true.
 */
package com.belnovo.diodos.core

import android.content.IntentFilter
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.manager.BackupRestoreManager
import com.belnovo.diodos.navigation.NavigationItem
import com.belnovo.diodos.remote.Remote
import kotlinx.serialization.json.JsonBuilder

/**
 * Shared lambda bodies, selected by [classId].
 */
class ClashLambda1(val classId: Int) : (Any?) -> Any? {
    override fun invoke(o: Any?): Any? {
        return when (classId) {
            0 -> {
                val builder = o as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.encodeDefaults = false
                Unit
            }
            // Reads the override stored natively for the slot. The bridge identifies the slot only
            // by its enum ordinal, so reordering the enum constants changes which slot is read.
            1 -> Bridge.nativeReadOverride((o as Clash.OverrideSlot).ordinal)
            2 -> {
                val pair = o as Pair<*, *>
                "${pair.first}:${pair.second}"
            }
            3 -> Unit
            4 -> Unit
            5 -> Unit
            6 -> Unit
            7 -> Unit
            8 -> Unit
            9 -> true
            10 -> {
                val builder = o as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.isLenient = true
                Unit
            }
            11 -> {
                val entry = o as Map.Entry<*, *>
                "${entry.key}=${entry.value}"
            }
            12 -> {
                val entry = o as Map.Entry<*, *>
                "${entry.key}=${entry.value}"
            }
            13 -> Unit
            14 -> Unit
            15 -> (o as String).trim()
            // Rejects only strings whose very first character is #, so leading spaces let such a
            // line through unless it was trimmed first.
            16 -> !(o as String).startsWith("#")
            // Splits into at most three parts, so any further colons stay in the last part:
            // "a:b:c:d" gives [a, b, c:d].
            17 -> (o as String).split(":", limit = 3)
            18 -> BackupRestoreManager.configureBackupJson(o as JsonBuilder)
            19 -> {
                val builder = o as JsonBuilder
                builder.prettyPrint = true
                builder.ignoreUnknownKeys = true
                Unit
            }
            // Accepts a null string and returns null for it instead of throwing.
            20 -> (o as String?)?.trim()
            21 -> String.format("%02x", o as Byte)
            22 -> {
                val builder = o as JsonBuilder
                builder.ignoreUnknownKeys = true
                builder.encodeDefaults = true
                Unit
            }
            23 -> (o as NavigationItem).id
            24 -> {
                // Binds the remote service only when the flag is true; false does nothing.
                if (o as Boolean) {
                    Remote.service.bind()
                }
                Unit
            }
            // Masks the byte to 0..255 first, so -1 formats as "ff" and 10 as "0a".
            25 -> String.format("%02x", (o as Byte).toInt() and 0xff)
            26 -> String.format("%02x", (o as Byte).toInt() and 0xff)
            27 -> {
                (o as IntentFilter).addAction(Intents.ACTION_CLASH_REQUEST_STOP)
                Unit
            }
            28 -> {
                val filter = o as IntentFilter
                filter.addAction(Intents.ACTION_PROFILE_CHANGED)
                filter.addAction(Intents.ACTION_OVERRIDE_CHANGED)
                Unit
            }
            else -> {
                (o as IntentFilter).addAction(Intents.ACTION_PROFILE_LOADED)
                Unit
            }
        }
    }
}
