/*
 * Restores override settings from a backup into app storage. The full-config override text goes to
 * js_override_config.yaml. When items is non-empty, each item becomes a JsScript and the whole
 * list is stored as one Gson JSON string under "scripts" in the js_scripts preferences, after
 * which overrides are reapplied for the active profile. With no items, it falls back to the older
 * format, decoding yamlOverrideContent as a string map and writing each pair as its own preference
 * key. Every failure is logged rather than thrown.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.util.Log
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.model.OverrideSettingsBackup
import com.google.gson.Gson
import java.io.File
import java.util.UUID
import kotlin.io.writeText
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer

/**
 * 还原覆盖设置内容
 */
internal suspend fun BackupRestoreManager.restoreOverrideSettings(
    settings: OverrideSettingsBackup
) {
    try {
        // 1. 还原YAML覆写设置内容
        val jsOverride = settings.jsOverrideContent
        val yamlSettings = settings.yamlOverrideContent
        val scripts = settings.items

        // 1.1 还原全配置YAML覆写正文
        if (jsOverride.isNotEmpty()) {
            // An empty jsOverrideContent leaves any existing file untouched instead of clearing
            // it.
            val jsOverrideFile = File(context.filesDir, "js_override_config.yaml")
            jsOverrideFile.writeText(jsOverride)
        }

        // 2. 优先按新版本格式还原 JS 脚本列表（scripts）
        if (scripts.isNotEmpty()) {
            // Unparseable profile UUIDs are dropped: ["abc", "<valid uuid>"] yields a one-element
            // set.
            val jsScripts = scripts.map { item ->
                val selectedProfiles = item.selectedProfiles
                    .mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
                    .toSet()
                val linkedProfileUuid = item.linkedProfileUuid?.let { runCatching { UUID.fromString(it) }.getOrNull() }

                // global takes precedence. Otherwise, scope "SELECTED" or any surviving selected
                // profile picks SELECTED, so global=false, scope="CURRENT" with one valid UUID
                // still becomes SELECTED.
                val scopeType = when {
                    item.global -> JsScript.OverrideScope.ScopeType.GLOBAL
                    item.scope == "SELECTED" || selectedProfiles.isNotEmpty() -> JsScript.OverrideScope.ScopeType.SELECTED
                    else -> JsScript.OverrideScope.ScopeType.CURRENT_ONLY
                }

                // A missing or invalid id gets a fresh random UUID, so such a script receives a
                // different id on each restore.
                val id = runCatching { UUID.fromString(item.id) }.getOrNull()
                    ?: UUID.randomUUID()

                // Only the exact extension "js" maps to JAVASCRIPT; "yaml", "JS" or an empty
                // string all become YAML_OVERRIDE.
                val typeFromExt = if (item.ext == "js") {
                    JsScript.ScriptType.JAVASCRIPT
                } else {
                    JsScript.ScriptType.YAML_OVERRIDE
                }

                JsScript(
                    id = id,
                    name = item.name,
                    content = item.content,
                    type = typeFromExt,
                    enabled = item.enabled,
                    overrideScope = JsScript.OverrideScope(
                        type = scopeType,
                        selectedProfiles = selectedProfiles
                    ),
                    sourceUrl = item.url,
                    isLinkedOverride = item.isLinkedOverride || linkedProfileUuid != null,
                    linkedProfileUuid = linkedProfileUuid,
                    linkedProfileName = item.linkedProfileName
                )
            }

            // This replaces the whole stored script list at once; apply() commits the change
            // asynchronously.
            context.getSharedPreferences("js_scripts", Context.MODE_PRIVATE)
                .edit()
                .putString("scripts", Gson().toJson(jsScripts))
                .apply()

            // 3. 恢复后按当前活跃配置重新应用覆写
            try {
                // Reapplying happens only in the new-format branch, and Throwable is caught so a
                // reapply failure does not abort the restore.
                jsOverrideManager.reapplyAllOverridesForActive()
            } catch (e: Throwable) {
                Log.w("BackupRestoreManager", "重新应用跨平台覆写失败", e)
            }
        } else if (settings.yamlOverrideEnabled && yamlSettings.isNotEmpty()) {
            // 4. 旧格式兼容：yamlOverrideContent 是 JSON(Map<String,String>)，逐项写入 js_scripts
            try {
                // Malformed JSON throws here and is caught below, so nothing is written to the
                // preferences.
                val yamlMetadata = json.decodeFromString(
                    MapSerializer(String.serializer(), String.serializer()),
                    yamlSettings
                )
                val prefs = context.getSharedPreferences("js_scripts", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                // Each map key is written as a preference key as-is, and existing keys absent from
                // the map are left in place.
                yamlMetadata.forEach { (key, value) ->
                    editor.putString(key, value)
                }
                editor.apply()
            } catch (e: Exception) {
                Log.w("BackupRestoreManager", "还原JS脚本元数据失败", e)
            }
        }

        // This is logged even when neither branch ran or a branch's inner catch fired.
        Log.d("BackupRestoreManager", "覆盖设置已还原")
    } catch (e: Exception) {
        Log.e("BackupRestoreManager", "还原覆盖设置失败", e)
    }
}
