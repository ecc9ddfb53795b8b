/*
 * Stores JavaScript and override scripts as a JSON list in SharedPreferences, with each script's
 * body also written to a "<id>.js" file under the app's files directory. Every change follows the
 * same pattern: load the whole list through getAllScripts, edit it in memory, then write the whole
 * array back with apply(). There are two kinds of script. User scripts follow scope-based
 * exclusivity rules when they are enabled. Linked overrides are tied to one profile UUID, are
 * toggled only through setLinkedOverrideEnabled, and are left out of getEnabledScripts.
 * getEnabledScripts and getScript merge the file contents back into the metadata.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.reflect.TypeToken
import java.io.File
import java.lang.reflect.Type
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * JavaScript脚本管理器
 * 负责脚本的存储、读取、更新和删除
 * 支持链接配置覆写和用户添加覆写的持久化存储
 */
class JsScriptManager private constructor(private val context: Context) {

    /**
     * KEY_ENABLED_SCRIPT_ID is only ever removed, in setEnabledScript(null). The enabled state
     * otherwise lives in each script's enabled flag.
     */
    companion object {
        private const val TAG = "JsScriptManager"
        private const val PREFS_NAME = "js_scripts"
        private const val KEY_ENABLED_SCRIPT_ID = "enabled_script_id"
        private const val KEY_SCRIPTS = "scripts"
        private const val SCRIPTS_DIR = "js_scripts"

        /**
         * Volatile lets a thread that reads a non-null INSTANCE without the lock see a fully
         * constructed object.
         */
        @Volatile
        private var INSTANCE: JsScriptManager? = null

        /**
         * Uses double-checked locking. The second null check inside synchronized stops two racing
         * threads from each building an instance. applicationContext is kept so that an Activity
         * passed in is not retained.
         */
        fun getInstance(context: Context): JsScriptManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: JsScriptManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    /**
     * The custom ScriptType adapter makes a null or unknown type value read as JAVASCRIPT. Without
     * it, that one entry would make the whole list fail to parse and come back empty.
     */
    private val gson: Gson = GsonBuilder()
        .registerTypeAdapter(JsScript.ScriptType::class.java, ScriptTypeDeserializer())
        .create()
    /**
     * saveScript, deleteScript, getScriptContent and upsertLinkedOverride all build "<id>.js"
     * paths under this directory.
     */
    private val scriptsDir: File = File(context.filesDir, SCRIPTS_DIR)
    private val scriptsLock = Mutex()

    init {
        // 确保脚本目录存在
        if (!scriptsDir.exists()) {
            // Files are only written later, so the directory must exist before any save.
            scriptsDir.mkdirs()
        }
    }

    /**
     * 获取所有脚本
     */
    suspend fun getAllScripts(): List<JsScript> = withContext(Dispatchers.IO) {
        try {
            // Before the first save the key is absent, and the "[]" default parses to an empty
            // list.
            val scriptsJson = prefs.getString(KEY_SCRIPTS, "[]") ?: "[]"
            val type = object : TypeToken<List<JsScript>>() {}.type
            // fromJson returns null for an empty string, so the elvis turns that into an empty
            // list. Any parse exception is caught below, and the store then reads as having no
            // scripts.
            gson.fromJson(scriptsJson, type) ?: emptyList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load scripts", e)
            emptyList()
        }
    }

    /**
     * 获取所有启用的脚本
     */
    suspend fun getEnabledScripts(): List<JsScript> = withContext(Dispatchers.IO) {
        try {
            // Keeps enabled user scripts only. Each one's file content replaces the stored content
            // when a file exists. Entries whose final content is blank are dropped, so a script
            // with neither a file nor stored text never reaches the caller.
            getAllScripts()
                .filter { it.enabled && !it.isLinkedOverride }
                .map { script ->
                    // 从文件读取内容
                    val content = getScriptContent(script.id)
                    if (content != null) script.copy(content = content) else script
                }
                .filter { it.content.isNotBlank() }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get enabled scripts", e)
            emptyList()
        }
    }

    /**
     * 获取所有链接配置覆写脚本
     */
    suspend fun getLinkedOverrides(): List<JsScript> =
        getAllScripts().filter { it.isLinkedOverride && it.linkedProfileUuid != null && it.enabled }

    /**
     * 获取指定配置集的所有链接覆写
     */
    suspend fun getLinkedOverrides(profileUuid: UUID?): List<JsScript> =
        getLinkedOverrides()
            .filter { it.linkedProfileUuid == profileUuid }
            .sortedBy { it.updatedAt }

    /**
     * 获取第一个启用的脚本
     */
    suspend fun getEnabledScript(): JsScript? = getEnabledScripts().firstOrNull()

    /**
     * 设置启用的脚本
     */
    suspend fun setEnabledScript(scriptId: UUID?): Boolean = withContext(Dispatchers.IO) {
        try {
            // A non-null id must name an existing script that is not a linked override. The
            // exclusivity rules are then applied by setScriptEnabled.
            if (scriptId != null) {
                val script = getAllScripts().find { it.id == scriptId }
                if (script == null) {
                    Log.w(TAG, "Cannot enable non-existent script: $scriptId")
                    return@withContext false
                }
                if (script.isLinkedOverride) {
                    Log.w(TAG, "Linked override cannot be toggled as enabled script")
                    return@withContext false
                }
                return@withContext setScriptEnabled(scriptId, true)
            } else {
                // 禁用所有非链接覆写
                val scripts = getAllScripts().map { script ->
                    if (script.isLinkedOverride) script else script.copy(enabled = false)
                }
                // A null id switches off every user script but leaves linked overrides as they
                // are.
                prefs.edit()
                    .putString(KEY_SCRIPTS, gson.toJson(scripts))
                    .remove(KEY_ENABLED_SCRIPT_ID)
                    .apply()
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set enabled script", e)
            false
        }
    }

    /**
     * 设置脚本启用状态
     */
    suspend fun setScriptEnabled(scriptId: UUID, enabled: Boolean): Boolean = withContext(Dispatchers.IO) {
        try { scriptsLock.withLock {
            val scripts = getAllScripts()
            // Linked overrides are rejected here, so they can only be toggled through
            // setLinkedOverrideEnabled.
            val target = scripts.find { it.id == scriptId && !it.isLinkedOverride }
            if (target == null) {
                Log.w(TAG, "Script not found or is linked override: $scriptId")
                return@withContext false
            }

            val updated = if (enabled) {
                // 非 SELECTED 作用域的脚本独占启用
                val exclusive = target.overrideScope.type != JsScript.OverrideScope.ScopeType.SELECTED
                scripts.map { script ->
                    when {
                        // The order of the branches matters. Take A (ALL, target), B (SELECTED,
                        // enabled) and C (ALL, enabled). Enabling A gives A on, B off, C off.
                        // Enabling B instead keeps A's current state if it was off, turns C off,
                        // and leaves other SELECTED scripts on.
                        script.id == scriptId -> script.copy(enabled = true, updatedAt = System.currentTimeMillis())
                        script.isLinkedOverride -> script
                        exclusive -> script.copy(enabled = false)
                        // Even a SELECTED target cannot coexist with an enabled non-SELECTED
                        // script, so any such script is turned off.
                        script.enabled && script.overrideScope.type != JsScript.OverrideScope.ScopeType.SELECTED -> script.copy(enabled = false)
                        else -> script
                    }
                }
            } else {
                // Disabling touches only the target and leaves its updatedAt unchanged.
                scripts.map { script ->
                    if (script.id == scriptId) script.copy(enabled = false) else script
                }
            }

            // apply() writes to disk asynchronously. The in-memory SharedPreferences value is
            // updated at once, so the next getAllScripts already sees the change.
            prefs.edit().putString(KEY_SCRIPTS, gson.toJson(updated)).apply()
            true
        } } catch (e: Exception) {
            Log.e(TAG, "Failed to set script enabled: $scriptId", e)
            false
        }
    }

    /**
     * 设置链接覆写的启用状态
     */
    suspend fun setLinkedOverrideEnabled(scriptId: UUID, enabled: Boolean): Boolean = withContext(Dispatchers.IO) {
        try {
            val scripts = getAllScripts().toMutableList()
            // The match requires isLinkedOverride, so a user script with this id is reported as
            // not found.
            val index = scripts.indexOfFirst { it.id == scriptId && it.isLinkedOverride }
            if (index < 0) {
                Log.w(TAG, "Linked override not found: $scriptId")
                return@withContext false
            }
            val old = scripts[index]
            // Bumping updatedAt moves this override to the end of getLinkedOverrides(profileUuid),
            // which sorts by updatedAt.
            scripts[index] = old.copy(enabled = enabled, updatedAt = System.currentTimeMillis())
            prefs.edit().putString(KEY_SCRIPTS, gson.toJson(scripts)).apply()
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set linked override enabled: $scriptId", e)
            false
        }
    }

    /**
     * Inserts or replaces a script by id, then applies the same exclusivity rules as
     * setScriptEnabled. It returns false on any exception, and nothing is rolled back in that
     * case.
     */
    suspend fun saveScript(script: JsScript): Boolean = withContext(Dispatchers.IO) {
        try {
            // 检查是否是 override 作用域变化
            var oldScope: JsScript.OverrideScope? = null
            var isScopeChanged = false
            scriptsLock.withLock {
            val scripts = getAllScripts().toMutableList()
            val index = scripts.indexOfFirst { it.id == script.id }

            if (index >= 0) {
                val existingScript = scripts[index]
                oldScope = existingScript.overrideScope

                // 检查作用域是否变化且脚本是启用状态
                if (existingScript.enabled && script.enabled &&
                    existingScript.overrideScope != script.overrideScope
                ) {
                    isScopeChanged = true
                }
                // A replaced entry gets a fresh updatedAt. A new script is appended with the
                // timestamp it already carries.
                scripts[index] = script.copy(updatedAt = System.currentTimeMillis())
            } else {
                scripts.add(script)
            }

            // 确保同一时间只有一个脚本启用（单选模式）
            if (script.enabled && !script.isLinkedOverride) {
                // 如果新保存的脚本是 SELECTED 模式，允许多个同时生效；
                // 否则保持单选：关闭其它非链接覆写脚本
                if (script.overrideScope.type != JsScript.OverrideScope.ScopeType.SELECTED) {
                    // Only a non-SELECTED save turns the other user scripts off. A SELECTED save
                    // leaves every other script's flag unchanged, including enabled non-SELECTED
                    // ones.
                    for (i in scripts.indices) {
                        val s = scripts[i]
                        if (s.id != script.id && !s.isLinkedOverride && s.enabled) {
                            scripts[i] = s.copy(enabled = false)
                        }
                    }
                }
            }

            // 保存脚本内容到文件
            val scriptFile = File(scriptsDir, "${script.id}.js")
            // writeText replaces any existing file for this id. The file is written before the
            // list, so an exception here leaves the stored list unchanged.
            scriptFile.writeText(script.content)

            // 保存配置信息
            prefs.edit()
                .putString(KEY_SCRIPTS, gson.toJson(scripts))
                .apply()
            }

            // 如果作用域变化，处理持久化
            if (isScopeChanged) {
                // The scope handler runs after the list is saved. If it fails, that is only
                // logged, and the method still returns true.
                val overrideManager = JsOverrideManager.getInstance(context)
                val success = overrideManager.handleOverrideScopeChange(oldScope!!, script.overrideScope, script)
                if (!success) {
                    Log.w(TAG, "Failed to handle override scope change, but script was saved")
                }
            }

            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to save script: ${script.name}", e)
            false
        }
    }

    /**
     * 删除脚本
     */
    suspend fun deleteScript(scriptId: UUID): Boolean = withContext(Dispatchers.IO) {
        try {
            val scripts = getAllScripts().toMutableList()
            val scriptToDelete = scripts.find { it.id == scriptId }

            // An unknown id returns false and changes neither the list nor the files.
            if (scriptToDelete == null) {
                Log.w(TAG, "Script not found for deletion: $scriptId")
                return@withContext false
            }

            // 从列表中移除
            scripts.removeAll { it.id == scriptId }

            // 删除对应的脚本文件
            val scriptFile = File(scriptsDir, "$scriptId.js")
            // The return value of delete is not checked. The list is rewritten whether or not the
            // file was removed.
            if (scriptFile.exists()) {
                scriptFile.delete()
            }

            // 保存更新后的列表
            prefs.edit()
                .putString(KEY_SCRIPTS, gson.toJson(scripts))
                .apply()

            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to delete script: $scriptId", e)
            false
        }
    }

    /**
     * 获取脚本内容（从文件）
     */
    suspend fun getScriptContent(scriptId: UUID): String? = withContext(Dispatchers.IO) {
        // Returns null both when the file is missing and when reading fails. Callers then keep
        // whatever content the stored entry holds.
        try {
            val scriptFile = File(scriptsDir, "$scriptId.js")
            if (scriptFile.exists()) {
                scriptFile.readText()
            } else {
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read script content: $scriptId", e)
            null
        }
    }

    /**
     * 获取指定ID的脚本
     */
    suspend fun getScript(scriptId: UUID): JsScript? = withContext(Dispatchers.IO) {
        try {
            // An id missing from the list returns null even if a file for it exists.
            val script = getAllScripts().find { it.id == scriptId } ?: return@withContext null
            // 从文件加载内容
            val content = getScriptContent(scriptId)
            if (content != null) script.copy(content = content) else script
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get script: $scriptId", e)
            null
        }
    }

    /**
     * 创建或更新链接配置的覆写脚本
     */
    suspend fun upsertLinkedOverride(
        profileUuid: UUID,
        profileName: String?,
        overrideContent: String,
        scriptType: JsScript.ScriptType = JsScript.ScriptType.YAML_OVERRIDE
    ): JsScript? = withContext(Dispatchers.IO) {
        try {
            val scripts = getAllScripts().toMutableList()
            // Each profile is expected to have one linked override. indexOfFirst picks the first
            // match if there are several.
            val existingIndex = scripts.indexOfFirst { it.isLinkedOverride && it.linkedProfileUuid == profileUuid }

            // 使用指定的脚本类型
            val inferredType = scriptType

            // If the string resource cannot be formatted, a fixed Chinese name built from the UUID
            // is used instead.
            val displayName = try {
                context.getString(R.string.linked_override_name_template, profileName ?: profileUuid.toString())
            } catch (e: Exception) {
                "关联覆写-${profileUuid}"
            }

            // An update keeps the existing id, scope and enabled flag. A null profileName keeps
            // the previously stored name.
            val script = if (existingIndex >= 0) {
                val old = scripts[existingIndex]
                old.copy(
                    name = displayName,
                    content = overrideContent,
                    type = inferredType,
                    enabled = old.enabled, // 保持原有启用状态
                    updatedAt = System.currentTimeMillis(),
                    linkedProfileName = profileName ?: old.linkedProfileName
                )
            } else {
                // A new override starts enabled, with a SELECTED scope that lists only this
                // profile.
                JsScript(
                    name = displayName,
                    content = overrideContent,
                    type = inferredType,
                    enabled = true, // 默认启用
                    overrideScope = JsScript.OverrideScope(
                        type = JsScript.OverrideScope.ScopeType.SELECTED,
                        selectedProfiles = setOf(profileUuid)
                    ),
                    isLinkedOverride = true,
                    linkedProfileUuid = profileUuid,
                    linkedProfileName = profileName
                )
            }

            // 写入文件内容
            val scriptFile = File(scriptsDir, "${script.id}.js")
            // The file takes the id of the copied or new script, so an update overwrites the same
            // "<id>.js".
            scriptFile.writeText(script.content)

            // 更新清单
            if (existingIndex >= 0) scripts[existingIndex] = script else scripts.add(script)
            prefs.edit().putString(KEY_SCRIPTS, gson.toJson(scripts)).apply()

            // Returns the stored script, including its content, or null if any step threw.
            script
        } catch (e: Exception) {
            Log.e(TAG, "Failed to upsert linked override for profile: $profileUuid", e)
            null
        }
    }

    /**
     * 创建示例脚本
     */
    suspend fun createExampleScript(): JsScript {
        // A sample body whose main(config) edits fields of the config object and returns it.
        val exampleContent = """
// Diodos JavaScript 覆写示例
// 此函数会接收当前的配置对象，并返回修改后的配置

function main(config) {
    // 示例：修改代理端口
    config.port = 7890;
    config['socks-port'] = 7891;

    // 示例：启用局域网访问
    config['allow-lan'] = true;

    // 示例：设置日志级别
    config['log-level'] = 'info';

    // 示例：添加自定义DNS
    if (!config.dns) {
        config.dns = {};
    }
    config.dns.enable = true;
    config.dns.nameserver = ['223.5.5.5', '8.8.8.8'];

    // 示例：修改代理组
    if (config['proxy-groups']) {
        config['proxy-groups'].forEach(group => {
            if (group.name === '🚀 节点选择') {
                // 可以修改代理组配置
                console.log('找到节点选择组:', group.name);
            }
        });
    }

    // 返回修改后的配置
    return config;
}
        """.trimIndent()

        // The example script is only built here, never saved. Any field not given takes JsScript's
        // defaults, and the caller must call saveScript to keep it.
        return JsScript(
            name = context.getString(R.string.example_script),
            content = exampleContent,
            type = JsScript.ScriptType.JAVASCRIPT
        )
    }

    /**
     * Gson 反序列化器：处理 JSON 中 type 为 null 的情况，避免调用 asString 抛 NPE
     */
    private class ScriptTypeDeserializer : JsonDeserializer<JsScript.ScriptType> {
        /**
         * Serves Gson's ScriptType adapter. A null or JSON-null value, a name that valueOf
         * rejects, or a non-primitive on which asString throws all fall back to JAVASCRIPT.
         */
        override fun deserialize(
            json: JsonElement?,
            typeOfT: Type,
            context: JsonDeserializationContext
        ): JsScript.ScriptType {
            return try {
                if (json == null || json.isJsonNull) JsScript.ScriptType.JAVASCRIPT
                else JsScript.ScriptType.valueOf(json.asString)
            } catch (e: Exception) {
                JsScript.ScriptType.JAVASCRIPT
            }
        }
    }
}
