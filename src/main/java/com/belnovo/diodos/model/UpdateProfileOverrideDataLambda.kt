/*
 * Serializes override data to JSON and writes it to profile_overrides/<uuid>.json under external
 * files, the file GetProfileOverrideDataLambda reads back.
 */
package com.belnovo.diodos.model

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.Json
import java.io.File
import java.util.UUID
import kotlin.io.resolve

class UpdateProfileOverrideDataLambda(
    private val overrideData: RuleOverrideData,
    private val manager: ProfileManager,
    private val uuid: UUID
) {
    suspend operator fun invoke(scope: CoroutineScope) = overrideData.let {
        Json.encodeToString(RuleOverrideData.serializer(), it)
    }.let { data ->
        File(manager.context.getExternalFilesDir(null), "profile_overrides").let { file ->
            if (!file.exists()) file.mkdirs()
            // writeText replaces any earlier file for this UUID, and the directory was created
            // just before if absent.
            file.resolve("$uuid.json").writeText(data)
        }
    }

}
