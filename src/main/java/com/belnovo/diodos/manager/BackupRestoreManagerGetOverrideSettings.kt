/*
 * Assembles an OverrideSettingsBackup from the JS override state: the effective-override status, the
 * text of js_override_config.yaml in the app files directory, every js_scripts shared-preference
 * entry serialized into one JSON string, and each script converted to a platform-neutral record.
 * Any exception outside the inner guards produces an empty backup with jsOverrideEnabled and
 * yamlOverrideEnabled false, so callers always receive a value instead of an error.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.util.Log

import com.belnovo.diodos.model.CrossPlatformOverrideBackup
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.model.OverrideSettingsBackup

import java.io.File

import kotlin.io.readText
import kotlin.text.Charsets

import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.builtins.serializer

class BackupRestoreManagerGetOverrideSettings(private val manager: BackupRestoreManager) {

    suspend fun getOverrideSettings(): OverrideSettingsBackup {

        return try {

            val jsOverrideStatus = manager.jsOverrideManager.getJsOverrideStatus()

            // A missing file also yields empty content, the same as an unreadable one.
            val configFile = File(manager.context.filesDir, "js_override_config.yaml")

            // An unreadable config file is backed up as empty content
            val configContent = if (configFile.exists()) {

                try {

                    configFile.readText(Charsets.UTF_8)

                } catch (_: Exception) {

                    ""

                }

            } else ""

            val prefs = manager.context.getSharedPreferences("js_scripts", Context.MODE_PRIVATE)

            // Every stored value becomes text via toString, so a stored Boolean true is kept as
            // "true"; the nullable key type matches the serializer used below.
            val prefsMap: Map<String?, String> = prefs.all.entries.associate { (key, value) ->

                key to value.toString()

            }

            val allScripts = manager.jsScriptManager.getAllScripts()

            // The id and profile ids become strings; a null or blank sourceUrl marks the script
            // "local", any type other than JAVASCRIPT is written as "yaml", and applyToAllProfiles
            // is true only for GLOBAL scope.
            val scriptsBackup = allScripts.map { script ->

                CrossPlatformOverrideBackup(

                    id = script.id.toString(),

                    name = script.name,

                    content = script.content,

                    type = if (script.sourceUrl.isNullOrBlank()) "local" else "remote",

                    ext = if (script.type == JsScript.ScriptType.JAVASCRIPT) "js" else "yaml",

                    enabled = script.enabled,

                    global = script.overrideScope.type == com.belnovo.diodos.model.JsScript.OverrideScope.ScopeType.GLOBAL,

                    url = script.sourceUrl,

                    scope = script.overrideScope.type.name,

                    selectedProfiles = script.overrideScope.selectedProfiles.map { it.toString() }

                        .toSet(),

                    isLinkedOverride = script.isLinkedOverride,

                    linkedProfileUuid = script.linkedProfileUuid?.toString(),

                    linkedProfileName = script.linkedProfileName
                )

            }

            val overrideSettingsBackup = try {

                // A failed encode empties only this field, and the rest of the backup is kept.
                manager.json.encodeToString(
                    MapSerializer(
                        String.serializer().nullable,
                        String.serializer()
                    ), prefsMap
                )

            } catch (_: Exception) {

                ""

            }

            // yamlOverrideEnabled is always true on this path, while jsOverrideEnabled mirrors
            // whether any profile has an effective override.
            OverrideSettingsBackup(

                jsOverrideEnabled = jsOverrideStatus,

                jsOverrideContent = configContent,

                yamlOverrideEnabled = true,

                yamlOverrideContent = overrideSettingsBackup,

                items = scriptsBackup
            )

        } catch (e: Exception) {

            // Logs a warning and returns the empty fallback below.
            Log.w("BackupRestoreManager", "获取覆盖设置失败", e)

            OverrideSettingsBackup(
                jsOverrideEnabled = false,
                jsOverrideContent = "",
                yamlOverrideEnabled = false,
                yamlOverrideContent = "",
                items = emptyList()
            )

        }

    }
}
