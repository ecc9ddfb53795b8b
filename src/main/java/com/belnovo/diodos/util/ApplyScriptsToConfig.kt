/*
 * Applies an ordered list of override scripts to one stored config and writes the result. The raw
 * config text is read once, and each script transforms the text returned by the previous one. The
 * final text goes to the manager's backup-and-apply step. Any failed step ends the run with false
 * before anything is written.
 */
package com.belnovo.diodos.util

import android.util.Log
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.model.JsScript
import java.io.File
import java.util.UUID

internal class ApplyScriptsToConfig(
    private val manager: JsOverrideManager,
    private val configUuid: UUID,
    private val preferBackup: Boolean,
    private val scripts: List<JsScript>,
    private val overwriteBackup: Boolean
) {
    /** @return true 已写入 effective/backup，或原始配置缺失而跳过；false 原文读取、脚本处理或写入失败 */
    suspend fun run(): Boolean {
        return try {
            val rawDir = PathMotionMerged.rawProfileDir(manager.context, configUuid)
            // With no raw profile directory, the stale effective directory for this UUID is
            // deleted and the run still reports true.
            if (rawDir?.resolve("config.yaml") == null) {
                Log.w("JsOverrideManager", "Raw config missing for $configUuid, skip override")
                File(manager.context.filesDir, "effective/${configUuid}").let { effDir ->
                    if (effDir.exists()) effDir.deleteRecursively()
                }
                return true
            }

            // preferBackup lets the manager read the backed-up text instead of the current file; a
            // null read fails the run.
            var current: String = manager.readConfigContentById(configUuid, preferBackup)
                ?: return false

            // Scripts chain in list order: for [A, B] the written text is B(A(raw)), so reordering
            // the list changes the result.
            for (script in scripts) {
                val result = when (script.type) {
                    com.belnovo.diodos.model.JsScript.ScriptType.YAML_OVERRIDE -> 
                        if (script.isLinkedOverride) {
                            manager.processLinkedOverride(current, script.content)
                        } else {
                            manager.processYamlOverride(current, script.content)
                        }
                    com.belnovo.diodos.model.JsScript.ScriptType.JAVASCRIPT -> 
                        manager.processJavaScriptOverride(current, script.content)
                }

                if (result == null) {
                    Log.e("JsOverrideManager", "Failed to process script ${script.name} for config $configUuid")
                    return false
                }
                current = result
            }

            manager.backupAndApplyModifiedConfig(configUuid, current, overwriteBackup)
        } catch (e: Exception) {
            Log.e("JsOverrideManager", "Failed to apply combined scripts to config: $configUuid", e)
            false
        }
    }
}
