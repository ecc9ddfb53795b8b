/*
 * Helpers that read a profile's YAML again from storage on the IO dispatcher and count its rules
 * on the Default dispatcher, so neither step blocks the caller's thread.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.util.ConfigParser
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Latest raw YAML from disk; runs on [Dispatchers.IO]. */
internal suspend fun ConfigVisualEditorActivity.readLatestContent(uuid: UUID): String? =
    withContext(Dispatchers.IO) {
        profileManager.readProfileContent(uuid)
    }

/** Rules count of [latest]; 0 when it can't be parsed. */
internal suspend fun ConfigVisualEditorActivity.countLatestRules(latest: String): Int =
    withContext(Dispatchers.Default) {
        try {
            ConfigParser.parseRules(latest, null).size
        } catch (e: Exception) {
            0
        }
    }
