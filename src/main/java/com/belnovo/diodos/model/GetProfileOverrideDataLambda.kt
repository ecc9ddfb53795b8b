/*
 * Loads a profile's override data from profile_overrides/<uuid>.json under the app's external
 * files directory, decoding it with kotlinx.serialization.
 */
package com.belnovo.diodos.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID
import kotlin.io.resolve

class GetProfileOverrideDataLambda(
    private val manager: ProfileManager,
    private val uuid: UUID
) {
    suspend operator fun invoke(scope: CoroutineScope) =
        File(manager.context.getExternalFilesDir(null), "profile_overrides").resolve("$uuid.json").let { file ->
            if (file.exists()) {
                val jsonString = file.readText()
                // Malformed JSON makes decodeFromString throw, and the exception reaches the
                // caller.
                Json.decodeFromString(RuleOverrideData.serializer(), jsonString)
            } else {
                // A missing file is not an error; it yields default override data.
                RuleOverrideData()
            }
        }
}
