/*
 * Builds per-profile "effective" copies of subscription configs by running enabled YAML and
 * JavaScript override scripts over each profile's raw config.yaml, then tells the UI and the
 * service to reload. Raw configs are read from filesDir/imported/<uuid>, falling back to
 * pending/<uuid>. Results go to filesDir/effective/<uuid>, and deleting that directory reverts a
 * profile to its raw config. Public entry points and the Broadcasts.Observer callbacks lead into
 * reapplyAllOverrides or applyScriptsToConfig, which collect each profile's script chain, run it
 * through processYamlOverride or processJavaScriptOverride and write the output. Shared state is
 * the cached active profile UUID and an in-memory map of which profiles have an effective copy,
 * and a mutex serialises subscription-update rebuilds with clearing.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.content.Intent
import android.util.Log
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.common.constants.Permissions
import com.belnovo.diodos.common.util.EffectiveProfileWriter
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.core.model.TunnelState
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Broadcasts
import com.belnovo.diodos.remote.Remote
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * 统一的JavaScript覆写管理器
 * 负责管理JavaScript覆写的应用、跟踪和清除
 */
class JsOverrideManager private constructor(private val context: Context) : Broadcasts.Observer {

    private val jsScriptManager = JsScriptManager.getInstance(context)
    private val jsOverrideConfigFile = File(context.filesDir, JS_OVERRIDE_CONFIG_FILE)
    private val profileManager = ProfileManager.getInstance(context)
    private val clashManager = ClashManager.getInstance(context)
    /**
     * One engine instance runs every JavaScript override issued by this manager.
     */
    private val jsEngine = JavaScriptEngine(context)
    /**
     * Gson converts in both directions: YAML-loaded maps become JSON text for scripts, and script
     * output JSON becomes maps again before dumping as YAML.
     */
    private val gson = Gson()

    /**
     * Cached active profile UUID, passed to scope checks as the active profile. It is null until
     * the init coroutine loads it, and handleConfigSwitch, onStarted and
     * reapplyJsOverrideForUpdatedConfig refresh it. The map below holds true for profiles whose
     * effective copy was written here or found on disk, and false after a restore.
     */
    private var currentActiveConfigUuid: UUID? = null
    
    // 跟踪每个配置的覆写状态：uuid -> 是否已应用覆写
    private val configBackupStates = ConcurrentHashMap<UUID, Boolean>()
    
    // 协程作用域，用于处理异步操作
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 串行化订阅更新与 effective 配置重建
    private val profileUpdateOverrideMutex = Mutex()

    /**
     * The observer is registered before the asynchronous load below, so callbacks and public calls
     * can run while the active UUID is still null and the state map is still empty. The mutex
     * below is held by subscription-update rebuilds, prepareEffectiveForProfile and clearing. A
     * kotlinx Mutex is not reentrant, so code that already holds it must call
     * clearJsOverrideLocked rather than clearJsOverride.
     */
    init {
        // 注册广播观察者
        Remote.broadcasts.addObserver(this)

        // 初始化时获取当前活跃配置UUID和恢复备份状态
        scope.launch {
            currentActiveConfigUuid = profileManager.getActiveProfile()?.uuid
            restoreBackupStatesFromFileSystem()
        }
    }

    /**
     * 添加字符串到链接列表，并跳过已存在的重复项。
     */
    private fun appendUniqueStringList(base: List<*>, target: List<*>): List<Any?> {
        // The unique-append path runs only when both lists hold nothing but strings; if either
        // holds anything else, a copy of the target list replaces the base. Example: base [a, b]
        // and target [b, c] give [a, b, c]. Duplicates already inside base are kept, while each
        // target item is added at most once.
        val baseNames = base.filterIsInstance<String>()
        val targetNames = target.filterIsInstance<String>()
        if (baseNames.size != base.size || targetNames.size != target.size) {
            return target.toList()
        }

        val result = mutableListOf<Any?>()
        result.addAll(baseNames)
        val seen = baseNames.toMutableSet()
        targetNames.forEach { item ->
            if (seen.add(item)) {
                result.add(item)
            }
        }
        return result
    }

    /**
     * 应用JavaScript覆写
     */
    suspend fun applyJsOverride() {
        // Enabled scripts are read once and passed to reapplyAllOverrides, so that call does not
        // read them again, and a reload is forced. With no enabled scripts the method returns
        // early and leaves any existing effective directories as they are. Failures are logged and
        // never thrown.
        withContext(Dispatchers.IO) {
            try {
                Log.d(TAG, "Applying JS override with new scope system")

                // 获取所有启用的脚本，按照用户设置的顺序依次执行
                val activeScripts = jsScriptManager.getEnabledScripts()
                if (activeScripts.isEmpty()) {
                    Log.d(TAG, "No active JavaScript scripts found")
                    return@withContext
                }

                Log.d(TAG, "Applying ${activeScripts.size} script(s) with scope system")
                reapplyAllOverrides(currentActiveConfigUuid, true, activeScripts, triggerReload = true)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to apply JS override", e)
            }
        }
    }

    /**
     * 根据作用范围应用JavaScript脚本覆写
     */
    private suspend fun applyJsOverrideByScope(script: JsScript): Boolean {
        try {
            val scope = script.overrideScope

            // The cached active profile's effective directory is deleted first, so for that
            // profile only this script's chain remains. Other profiles' effective copies are
            // overwritten only where the script is applied.
            restoreOriginalConfig()

            return when (scope.type) {
                JsScript.OverrideScope.ScopeType.CURRENT_ONLY -> {
                    val activeProfile = profileManager.getActiveProfile()
                    if (activeProfile == null) {
                        Log.w(TAG, "No active profile found for current-only override")
                        return false
                    }
                    // The active profile is passed as both the target and the active UUID, and
                    // collectScriptsForProfile still appends that profile's linked overrides after
                    // this one script.
                    val collectedScripts = collectScriptsForProfile(activeProfile.uuid, activeProfile.uuid, listOf(script))
                    applyScriptsToConfig(activeProfile.uuid, collectedScripts)
                }

                JsScript.OverrideScope.ScopeType.GLOBAL -> {
                    val allProfiles = profileManager.getAllProfiles()
                    var successCount = 0
                    // Profiles for which no script is collected are skipped and their effective
                    // copy is left untouched. One successful rebuild is enough for true; for
                    // example, with three profiles of which one succeeds, the result is true.
                    for (profile in allProfiles) {
                        val collectedScripts = collectScriptsForProfile(profile.uuid, currentActiveConfigUuid, listOf(script))
                        if (collectedScripts.isNotEmpty() &&
                            applyScriptsToConfig(profile.uuid, collectedScripts)) {
                            successCount++
                        }
                    }
                    successCount > 0
                }

                JsScript.OverrideScope.ScopeType.SELECTED -> {
                    var successCount = 0
                    // Only the UUIDs listed in the scope are visited, and each one is collected
                    // with the cached active UUID in the same way as the GLOBAL branch.
                    for (profileUuid in scope.selectedProfiles) {
                        val collectedScripts = collectScriptsForProfile(profileUuid, currentActiveConfigUuid, listOf(script))
                        if (collectedScripts.isNotEmpty() &&
                            applyScriptsToConfig(profileUuid, collectedScripts)) {
                            successCount++
                        }
                    }
                    successCount > 0
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply JS override by scope", e)
        }
        // Reached only after an exception was caught and logged.
        return false
    }

    /**
     * 将JavaScript覆写应用到所有订阅配置
     */
    private suspend fun applyJsOverrideToAllProfiles(script: JsScript): Boolean {
        try {
            // Applies the single script to each profile separately, without scope checks or linked
            // overrides. One success among all profiles is enough for true.
            val allProfiles = profileManager.getAllProfiles()
            var successCount = 0

            for (profile in allProfiles) {
                if (applyJsOverrideToConfig(profile.uuid, script)) {
                    successCount++
                } else {
                    Log.w(TAG, "Failed to apply JS override to profile: ${profile.name}")
                }
            }

            return successCount > 0
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply JS override to all profiles", e)
        }
        return false
    }

    /**
     * 将JavaScript覆写应用到指定订阅配置
     */
    private suspend fun applyJsOverrideToConfig(configUuid: UUID, script: JsScript): Boolean {
        try {
            // 读取原始配置内容
            val currentConfig = readConfigContentById(configUuid)
            if (currentConfig == null) {
                Log.e(TAG, "Failed to read config content for: $configUuid")
                return false
            }

            // 应用脚本
            val modifiedConfig = when (script.type) {
                JsScript.ScriptType.YAML_OVERRIDE -> {
                    processYamlOverride(currentConfig, script.content)
                }
                JsScript.ScriptType.JAVASCRIPT -> {
                    processJavaScriptOverride(currentConfig, script.content)
                }
            }

            if (modifiedConfig == null) {
                Log.e(TAG, "Script processing failed for config: $configUuid")
                return false
            }

            // Writes the result under effective/<uuid> and marks the profile in the state map.
            return backupAndApplyModifiedConfig(configUuid, modifiedConfig)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply script override to config: $configUuid", e)
        }
        return false
    }

    /**
     * 将JavaScript覆写应用到选中的配置
     */
    private suspend fun applyJsOverrideToSelectedProfiles(script: JsScript, selectedProfiles: Set<UUID>): Boolean {
        try {
            var successCount = 0

            // Same per-profile loop as the all-profiles variant, limited to the given UUID set; an
            // empty set gives false.
            for (profileUuid in selectedProfiles) {
                if (applyJsOverrideToConfig(profileUuid, script)) {
                    successCount++
                } else {
                    Log.w(TAG, "Failed to apply JS override to selected profile: $profileUuid")
                }
            }

            return successCount > 0
        } catch (e: Exception) {
            Log.e(TAG, "Failed to apply JS override to selected profiles", e)
        }
        return false
    }

    /**
     * 将已经按作用域筛选好的脚本链顺序应用到指定配置。
     * 脚本链为空时删除该配置的 effective 目录。
     * 只负责用当前链重建 effective，不在此处等待服务重载。
     */
    private suspend fun applyScriptsToConfig(
        configUuid: UUID,
        scripts: List<JsScript>,
        sendOverrideChanged: Boolean = true,
        sendProfileChanged: Boolean = false
    ): Boolean {
        // An empty chain means the profile has no overrides. Its effective directory is removed so
        // the raw config is used, and the call succeeds when the directory is absent or fully
        // deleted.
        if (scripts.isEmpty()) {
            val effectiveDir = context.filesDir.resolve("effective").resolve(configUuid.toString())
            return !effectiveDir.exists() || effectiveDir.deleteRecursively()
        }
        return withContext(Dispatchers.IO) {
            // Each script receives the previous script's output, starting from the raw config.
            // Example: the chain [Y1 (YAML), J1 (JS)] yields J1(Y1(raw)). Any null step returns
            // false before anything is written, so the previous effective copy stays in place.
            var content = readConfigContentById(configUuid) ?: return@withContext false
            for (script in scripts) {
                content = when (script.type) {
                    JsScript.ScriptType.YAML_OVERRIDE -> processYamlOverride(content, script.content)
                    JsScript.ScriptType.JAVASCRIPT -> processJavaScriptOverride(content, script.content)
                } ?: return@withContext false
            }
            val applied = backupAndApplyModifiedConfig(configUuid, content)
            // With the default true, a rebuild across many profiles sends one override-changed
            // broadcast for each profile written.
            if (applied && sendOverrideChanged) {
                sendOverrideChangedBroadcast()
            }
            applied
        }
    }

    /**
     * 备份原始配置并应用修改后的配置
     */
    private fun backupAndApplyModifiedConfig(
        configUuid: UUID,
        modifiedConfig: String,
        restoreOnServiceVisible: Boolean = false
    ): Boolean {
        return try {
            // imported/<uuid> is preferred over pending/<uuid> when both hold a config.yaml, the
            // same lookup as getOriginalConfigPath.
            val rawConfigPath = context.filesDir.resolve("imported").resolve(configUuid.toString())
                .takeIf { it.resolve("config.yaml").exists() }
                ?: context.filesDir.resolve("pending").resolve(configUuid.toString())
                    .takeIf { it.resolve("config.yaml").exists() }

            if (rawConfigPath == null) {
                Log.e(TAG, "Raw config path not found for UUID: $configUuid")
                return false
            }

            val sourceConfigFile = rawConfigPath.resolve("config.yaml")

            if (!sourceConfigFile.exists()) {
                Log.e(TAG, "Raw config file not found: ${sourceConfigFile.absolutePath}")
                return false
            }

            val effectiveDir = context.filesDir.resolve("effective").resolve(configUuid.toString())
            // The raw profile directory and the new content go to EffectiveProfileWriter. Any
            // exception it throws is caught below and gives false without changing the state map.
            EffectiveProfileWriter.write(rawConfigPath, effectiveDir, modifiedConfig)

            // The profile is marked only after the write returned normally.
            configBackupStates[configUuid] = true

            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to generate effective config for UUID: $configUuid", e)
            false
        }
    }

    /**
     * 清除JavaScript覆写
     */
    internal suspend fun clearJsOverrideLocked() {
        // Deletes every known profile's effective directory, then sends override-changed and a
        // profile-changed broadcast for the active profile with short pauses between them. The
        // caller must already hold profileUpdateOverrideMutex.
        withContext(Dispatchers.IO) {
            for (profile in profileManager.getAllProfiles()) {
                restoreConfigById(profile.uuid)
            }
            triggerEnhancedConfigReload()
        }
    }

    /**
     * 清除JavaScript覆写（持有订阅更新锁）
     */
    suspend fun clearJsOverride() {
        withContext(Dispatchers.IO) {
            // Takes the update mutex around the clear so that it cannot overlap a
            // subscription-update rebuild.
            profileUpdateOverrideMutex.withLock {
                clearJsOverrideLocked()
            }
        }
    }

    /**
     * 清理指定配置的旧备份文件
     */
    private fun clearOldBackupForConfig(configUuid: UUID) {
        try {
            // Unlike restoreConfigById, this removes the state entry only when the directory is
            // actually gone. A failed delete leaves the entry as it was.
            val effectiveDir = context.filesDir.resolve("effective").resolve(configUuid.toString())
            if (!effectiveDir.exists() || effectiveDir.deleteRecursively()) {
                configBackupStates.remove(configUuid)
            } else {
                Log.w(TAG, "Failed to delete old effective config for config: $configUuid")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear old effective config for config: $configUuid", e)
        }
    }

    /**
     * 收集作用于指定配置的脚本链：先是作用域内的启用脚本（排序后），再追加本地链式覆写。
     * 若调用方已预取过启用脚本，可直接传入以避免重复读取文件。
     */
    private suspend fun collectScriptsForProfile(
        profileUuid: UUID?,
        activeProfileUuid: UUID?,
        enabledScripts: List<JsScript>? = null,
    ): List<JsScript> {
        // A null profile yields an empty chain, which applyScriptsToConfig treats as a revert.
        if (profileUuid == null) return emptyList()
        val result = mutableListOf<JsScript>()
        // When the caller passes enabledScripts, they are used as given and not read again.
        val scripts = enabledScripts ?: jsScriptManager.getEnabledScripts()
        // sortedWith is stable, so scripts without linkedOverrideOrder go last (as Int.MAX_VALUE)
        // and ties keep the enabled-list order. Example: orders [2, null, 1] become [1, 2, null].
        // The profile's linked overrides are then appended in the order getLinkedOverrides returns
        // them, so they run last.
        result.addAll(
            scripts
                .filter { it.overrideScope.isProfileInScope(profileUuid, activeProfileUuid) }
                .sortedWith(compareBy<JsScript> { it.linkedOverrideOrder ?: Int.MAX_VALUE })
        )
        // 合并本地链式覆写（按定义依次）
        result.addAll(jsScriptManager.getLinkedOverrides(profileUuid))
        return result
    }

    /**
     * 将JSON转换为YAML格式
     */
    private fun convertJsonToYaml(jsonContent: String): String {
        return try {
            // Gson reads JSON numbers in an untyped Map as Double, so fixNumberTypes turns whole
            // values back into Int before dumping; without it, a port would come out as 7890.0.
            // The dump uses a default Yaml instance rather than the block-style options of the
            // YAML merge paths. Errors are logged and rethrown to processJavaScriptOverride, which
            // turns them into null.
            val jsonMap = gson.fromJson(jsonContent, Map::class.java)
            val fixedMap = fixNumberTypes(jsonMap)
            val yaml = Yaml()
            yaml.dump(fixedMap)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to convert JSON to YAML", e)
            throw e
        }
    }

    /**
     * 将YAML转换为JSON格式
     */
    private fun convertYamlToJson(yamlContent: String): String {
        // The loader allows up to 1000 aliases per collection, an unlimited code-point count and
        // duplicate keys. SafeConstructor builds only plain maps, lists and scalars. An empty
        // document is rejected with IllegalArgumentException instead of becoming a JSON null.
        val yamlOptions = LoaderOptions().apply {
            setMaxAliasesForCollections(1000)
            setCodePointLimit(Int.MAX_VALUE)
            @Suppress("DEPRECATION")
            setAllowDuplicateKeys(true)
        }
        val yaml = Yaml(SafeConstructor(yamlOptions))
        val yamlMap = yaml.load<Map<String, Any?>>(yamlContent)
        return gson.toJson(yamlMap ?: throw IllegalArgumentException("YAML parsing returned null"))
    }

    /**
     * 从配置JSON中提取核心覆写字段
     */
    private fun extractOverrideFromConfig(config: JsonObject): ConfigurationOverride {
        // Each missing key yields null, so absent fields stay unset in the override. Unrecognised
        // mode text falls back to Rule and unrecognised log-level text to Info, and matching
        // ignores case through Locale.ROOT.
        val port = config.get("port")?.asInt
        val socksPort = config.get("socks-port")?.asInt
        val allowLan = config.get("allow-lan")?.asBoolean
        val mode = config.get("mode")?.asString?.let {
            when (it.lowercase(Locale.ROOT)) {
                "direct" -> TunnelState.Mode.Direct
                "global" -> TunnelState.Mode.Global
                "rule" -> TunnelState.Mode.Rule
                else -> TunnelState.Mode.Rule
            }
        }
        val logLevel = config.get("log-level")?.asString?.let {
            when (it.lowercase(Locale.ROOT)) {
                "silent" -> LogMessage.Level.Silent
                "info" -> LogMessage.Level.Info
                "debug" -> LogMessage.Level.Debug
                "error" -> LogMessage.Level.Error
                "warning" -> LogMessage.Level.Warning
                else -> LogMessage.Level.Info
            }
        }
        return ConfigurationOverride(
            httpPort = port,
            socksPort = socksPort,
            allowLan = allowLan,
            mode = mode,
            logLevel = logLevel
        )
    }

    /**
     * 递归修正数据类型，确保数字不被格式化为小数
     */
    private fun fixNumberTypes(obj: Any?): Any? {
        // Map keys are turned into strings and values are fixed recursively. A Double is narrowed
        // only if it is whole and within Int range: 7890.0 becomes 7890, 1.5 stays 1.5, and 3.0E10
        // stays a Double because it exceeds Int.MAX_VALUE.
        return when (obj) {
            is Map<*, *> -> obj.mapKeys { it.key.toString() }.mapValues { fixNumberTypes(it.value) }
            is List<*> -> obj.map { fixNumberTypes(it) }
            is Double -> if (obj % 1.0 == 0.0 && obj >= Int.MIN_VALUE && obj <= Int.MAX_VALUE) {
                obj.toInt()
            } else {
                obj
            }
            else -> obj
        }
    }

    /**
     * 深度合并两个配置Map
     * 合并规则：
     * - Map: 递归深度合并（键以 ! 结尾时直接替换）
     * - List: +key 前部插入，key+ 后部追加，否则使用linked值
     * - 其他类型：使用linked值覆写base值
     * 特殊操作：
     * - <key> : 去除尖括号后作为实际键名
     * - __delete__ : 删除字段
     */
    private fun deepMergeConfigs(
        base: Map<String, Any?>,
        linked: Map<String, Any?>
    ): Map<String, Any?> {
        // The merge works on a copy, so base is never changed, and keys of base that linked does
        // not mention are kept as they are.
        val result = base.toMutableMap()

        for ((key, linkedValue) in linked) {
            // The key markers are checked in this order: a trailing ! (held in isAppend) means
            // replace, a leading + means prepend, and a trailing + means append. Example: "rules+"
            // becomes rules, and "<dns>!" becomes <dns> and then dns after unwrapKey.
            val isAppend = key.endsWith("!")
            val isPrepend = key.startsWith("+")
            val isMerge = key.endsWith("+") && !isAppend

            // 移除特殊符号得到实际的key名
            val actualKey = when {
                isAppend -> key.dropLast(1)
                isPrepend -> key.drop(1)
                isMerge -> key.dropLast(1)
                else -> key
            }.let { unwrapKey(it) }

            // 处理删除操作
            if (linkedValue is Map<*, *> && linkedValue["__delete__"] == true) {
                // A map value containing __delete__: true removes the key from the result,
                // whatever base held.
                result.remove(actualKey)
                continue
            }

            val baseValue = result[actualKey]

            // Recursion happens only when both values are maps and the key has no trailing !; in
            // every other case the values are replaced or combined. For lists with base [a] and
            // linked [b], "+k" gives [b, a], "k+" gives [a, b] and a plain k gives [b]. A missing
            // or non-list base counts as empty. A map under a "k!" key replaces the whole base
            // map.
            when {
                // 处理嵌套Map的深度合并
                linkedValue !is Map<*, *> || baseValue !is Map<*, *> || isAppend -> {
                    if (linkedValue is Map<*, *> && isAppend) {
                        result[actualKey] = linkedValue as Map<String, Any?>
                        continue
                    }

                    // 处理List的各种合并策略
                    if (linkedValue is List<*>) {
                        val baseList = baseValue as? List<Any?> ?: emptyList()
                        result[actualKey] = when {
                            // 前部插入：linked前面
                            isPrepend -> (linkedValue as List<Any?>) + baseList
                            // 后部追加：base后面
                            isMerge -> baseList + (linkedValue as List<Any?>)
                            // 默认行为：使用linked的值（覆盖）
                            else -> linkedValue as List<Any?>
                        }
                    } else {
                        // 处理其他类型，使用linked值覆写
                        result[actualKey] = linkedValue
                    }
                }

                else -> {
                    // Nested maps merge key by key under the same rules, so the markers and
                    // __delete__ work at any depth.
                    @Suppress("UNCHECKED_CAST")
                    result[actualKey] = deepMergeConfigs(
                        baseValue as Map<String, Any?>,
                        linkedValue as Map<String, Any?>
                    )
                }
            }
        }

        return result
    }

    /**
     * 深度合并链式覆写配置Map
     * 支持 <> 包裹键名与 __delete__ 标记
     *
     * 列表处理：
     * - proxies+ : 在 proxies 字符串列表后追加尚不存在的项
     * - 其他列表：若均为带 name 的 Map，则按 name 合并，否则直接使用linked值
     */
    private fun deepMergeConfigsForLinkedOverride(
        base: Map<String, Any?>,
        linked: Map<String, Any?>
    ): Map<String, Any?> {
        // Works on a copy of base as deepMergeConfigs does, but only the exact key "proxies+" is
        // special here. Other + or ! characters stay literally in the key, while <...> unwrapping
        // and the __delete__ marker still apply.
        val result = base.toMutableMap()

        for ((key, linkedValue) in linked) {
            val actualKey = if (key == "proxies+") "proxies" else key
            // 处理删除操作
            if (linkedValue is Map<*, *> && linkedValue["__delete__"] == true) {
                result.remove(unwrapKey(actualKey))
                continue
            }

            val actualKeyUnwrapped = unwrapKey(actualKey)
            val baseValue = result[actualKeyUnwrapped]

            when {
                linkedValue !is Map<*, *> || baseValue !is Map<*, *> -> {

                    // For lists, "proxies+" appends unique strings through appendUniqueStringList.
                    // Any other list key first tries mergeListsByName and replaces the base list
                    // with the linked list when that returns null. Scalars, and maps facing a
                    // non-map, replace the base value.
                    if (linkedValue is List<*>) {
                        val baseList = baseValue as? List<Any?> ?: emptyList()
                        result[actualKeyUnwrapped] = if (key == "proxies+") {
                            appendUniqueStringList(
                                base = baseList,
                                target = linkedValue,
                            )
                        } else {
                            mergeListsByName(baseList, linkedValue) ?: (linkedValue as List<Any?>)
                        }
                    } else {
                        result[actualKeyUnwrapped] = linkedValue
                    }
                }
                else -> {
                    // When both sides are maps they merge recursively, so a nested list of named
                    // items can also merge by name.
                    @Suppress("UNCHECKED_CAST")
                    result[actualKeyUnwrapped] = deepMergeConfigsForLinkedOverride(
                        baseValue as Map<String, Any?>,
                        linkedValue as Map<String, Any?>
                    )
                }
            }
        }

        return result
    }

    /**
     * 合并两个列表（用于proxies等）
     * 检测列表中是否包含以 name 作为关键字的 Map，如果是，则以 name 作为索引进行新旧的深度合并
     * 若 linked 中存在 name 为 null 的项，则不进行按 name 合并
     * 当 item 中包含 __delete__: true 标记时，将删除对应 name 的项
     */
    private fun mergeListsByName(
        baseList: List<Any?>,
        linkedList: List<Any?>
    ): List<Any?>? {
        // 检查是否都是包含 name 字段的 Map
        val linkedMaps = linkedList.filterIsInstance<Map<*, *>>()
        // Merging by name applies only when linked is non-empty, every linked item is a map with a
        // non-null name, and every base item is a map. Otherwise null tells the caller to replace
        // the list outright.
        val baseMaps = baseList.filterIsInstance<Map<*, *>>()

        // 如果 linked 列表为空或不全是 Map，返回 null 表示不需要特殊处理
        if (linkedMaps.isEmpty() || linkedMaps.size != linkedList.size) {
            return null
        }

        // 检查是否存在 name 字段为 null 的项（name 不存在或为 null）
        if (linkedMaps.any { it["name"] == null }) {
            return null
        }

        // 检查 baseList 中的所有项是否都是 Map
        if (baseMaps.size != baseList.size) {
            return null
        }

        // Base items are indexed by their name string, and a base item without a name is keyed by
        // the empty string.
        val baseNameMap = baseMaps.associateBy { item ->
            (item["name"] as? Any)?.toString() ?: ""
        }

        // Output keeps the base names in their original order, then adds new names in the order
        // they appear in linked. Example: base [{name: A, x: 1}, {name: B}] with linked [{name: B,
        // __delete__: true}, {name: A, x: 2}, {name: C}] gives [{name: A, x: 2}, {name: C}].
        val deletedNames = mutableSetOf<String>()
        val appendedItems = mutableMapOf<String, Map<*, *>>()
        val linkedMerges = mutableMapOf<String, MutableList<Map<*, *>>>()

        linkedMaps.forEach { item ->
            val name = item["name"]?.toString() ?: ""
            // Linked items whose name prints as an empty string are skipped entirely.
            if (name.isEmpty()) return@forEach

            // A deletion marker only removes a base item with that name and is never added to the
            // output itself.
            if (item["__delete__"] == true) {
                deletedNames.add(name)
                return@forEach
            }

            // An existing item is deep-merged with the linked item, so linked fields override base
            // fields and base fields that linked does not mention survive.
            if (baseNameMap.containsKey(name)) {
                linkedMerges.getOrPut(name) { mutableListOf() }.add(item)
            } else {
                // If linked repeats a new name, the later item replaces the earlier one here but
                // is placed at the position of the first occurrence.
                appendedItems[name] = item
            }
        }

        val result = mutableListOf<Any?>()
        baseMaps.forEach { baseItem ->
            val name = baseItem["name"]?.toString() ?: ""
            if (!deletedNames.contains(name)) {
                @Suppress("UNCHECKED_CAST")
                result.add(linkedMerges[name].orEmpty().fold(baseItem as Map<String, Any?>) { acc, item ->
                    deepMergeConfigsForLinkedOverride(acc, item as Map<String, Any?>)
                })
            }
        }
        linkedMaps.forEach { item ->
            val name = item["name"]?.toString() ?: ""
            if (name.isNotEmpty() && appendedItems.containsKey(name)) {
                result.add(appendedItems[name])
                // Removing the entry keeps a repeated linked name from being added twice.
                appendedItems.remove(name)
            }
        }

        return result
    }

    /**
     * 执行JavaScript覆写
     */
    private suspend fun executeJavaScriptOverride(script: String): String? = withContext(Dispatchers.IO) {
        // The script sees the active profile's raw config as JSON, or the default JSON when none
        // can be read, and the script's JSON result is returned without conversion.
        val configJson = getCurrentConfigAsJson() ?: return@withContext null
        jsEngine.executeScript(script, configJson)
    }

    /**
     * 处理链式覆写（YAML格式）
     */
    internal suspend fun processLinkedOverride(currentConfig: String, linkedConfig: String): String? {
        return try {
            // Uses the same alias and size limits as convertYamlToJson. An empty document loads as
            // null and becomes an empty map, so an empty linked override returns the current
            // config re-dumped.
            val yamlOptions = LoaderOptions().apply { setMaxAliasesForCollections(1000); setCodePointLimit(Int.MAX_VALUE) }
            val yaml = Yaml(SafeConstructor(yamlOptions))

            val currentMap = yaml.load<Map<String, Any?>>(currentConfig)
                ?: emptyMap()
            val linkedMap = yaml.load<Map<String, Any?>>(linkedConfig)
                ?: emptyMap()
            val mergedMap = deepMergeConfigsForLinkedOverride(currentMap, linkedMap)

            // Output is block style with two-space indentation; comments and the original
            // formatting of the input are not carried over.
            val options = DumperOptions().apply {
                defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
                isPrettyFlow = true
                indent = 2
            }
            val result = Yaml(options).dump(mergedMap)

            result
        } catch (e: Exception) {
            Log.e(TAG, "Failed to process linked override", e)
            null
        }
    }

    /**
     * 处理YAML覆写
     */
    internal suspend fun processYamlOverride(currentConfig: String, overrideScript: String): String? {
        // Loads and dumps the same way as processLinkedOverride, but merges with deepMergeConfigs,
        // so the +k, k+ and k! key forms take effect. Any parse or merge exception yields null,
        // which stops the chain in applyScriptsToConfig.
        return try {
            val yamlOptions = LoaderOptions().apply { setMaxAliasesForCollections(1000); setCodePointLimit(Int.MAX_VALUE) }
            val yaml = Yaml(SafeConstructor(yamlOptions))

            val currentMap = yaml.load<Map<String, Any?>>(currentConfig)
                ?: emptyMap()
            val overrideMap = yaml.load<Map<String, Any?>>(overrideScript)
                ?: emptyMap()

            val mergedMap = deepMergeConfigs(currentMap, overrideMap)

            val options = DumperOptions().apply {
                defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
                isPrettyFlow = true
                indent = 2
            }
            val result = Yaml(options).dump(mergedMap)

            result
        } catch (e: Exception) {
            Log.e(TAG, "Failed to process YAML override", e)
            null
        }
    }

    /**
     * 处理JavaScript覆写
     */
    internal suspend fun processJavaScriptOverride(currentConfig: String, overrideScript: String): String? {
        return try {
            // The current config makes a round trip: YAML to JSON, the script through jsEngine,
            // then JSON back to YAML. A null script result or any exception gives null.
            val configJson = convertYamlToJson(currentConfig)
            val resultJson = jsEngine.executeScript(overrideScript, configJson)

            if (resultJson == null) {
                Log.e(TAG, "JavaScript execution failed")
                return null
            }

            convertJsonToYaml(resultJson)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to process JavaScript override", e)
            null
        }
    }
    
    /**
     * 读取配置文件内容
     */
    private fun readConfigContentById(configUuid: UUID, logError: Boolean = true): String? {
        return try {
            // Reads only the raw config and never effective/<uuid>, so every rebuild starts from
            // the original subscription content.
            val originalConfig = getOriginalConfigPath(configUuid)?.resolve("config.yaml")

            if (originalConfig == null) {
                Log.e(TAG, "Raw config file not found for: $configUuid")
                return null
            }
            if (!originalConfig.exists()) {
                Log.e(TAG, "Source config file not found: ${originalConfig.absolutePath}")
                return null
            }
            originalConfig.readText()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read config content for: $configUuid", e)
            null
        }
    }

    /**
     * 获取原始配置路径
     */
    private fun getOriginalConfigPath(configUuid: UUID): File? {
        // imported/<uuid> is preferred, and pending/<uuid> is used only when imported has no
        // config.yaml. The result is null when neither holds one.
        return context.filesDir.resolve("imported").resolve(configUuid.toString())
            .takeIf { it.resolve("config.yaml").exists() }
            ?: context.filesDir.resolve("pending").resolve(configUuid.toString())
                .takeIf { it.resolve("config.yaml").exists() }
    }
    
    /**
     * 恢复原始配置
     */
    private suspend fun restoreOriginalConfig() = withContext(Dispatchers.IO) {
        // Runs restoreCurrentConfig on the IO dispatcher, and its Boolean becomes this function's
        // result.
        restoreCurrentConfig()
    }
    
    /**
     * 获取默认配置
     */
    private fun getDefaultConfigJson(): String {
        // Fallback that getCurrentConfigAsJson uses when no raw config of the active profile can
        // be read.
        val defaultConfig = mapOf(
            "port" to 7890,
            "socks-port" to 7891,
            "allow-lan" to false,
            "mode" to "rule",
            "log-level" to "info",
            "_simplified" to true // 标记这是简化的默认配置
        )
        return gson.toJson(defaultConfig)
    }
    
    /**
     * 检查是否存在任何已生成的 effective 配置
     */
    private suspend fun hasAnyEffectiveConfig(): Boolean {
        // True when any known profile has a non-empty effective config.yaml. Directories under
        // effective whose UUIDs are not in the profile list are not checked, and errors count as
        // false.
        return try {
            val profiles = profileManager.getAllProfiles()
            profiles.any { profile ->
                val persisted = context.filesDir
                    .resolve("effective")
                    .resolve(profile.uuid.toString())
                    .resolve("config.yaml")
                persisted.exists() && persisted.length() > 0L
            }
        } catch (e: Exception) {
            Log.w(TAG, "Failed to check effective configs", e)
            false
        }
    }

    /**
     * 检查Clash服务是否正在运行
     */
    private fun isClashServiceRunning(): Boolean {
        // A failure reading the flag counts as not running, so in that case reapplyAllOverrides
        // only notifies the UI.
        return try {
            Remote.broadcasts.clashRunning
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check clash service status", e)
            false
        }
    }

    /**
     * 判断覆写是否未设置任何字段
     */
    private fun isEmptyOverride(override: ConfigurationOverride): Boolean {
        // True only when all five fields are null.
        return override.httpPort == null && override.socksPort == null && override.allowLan == null &&
            override.mode == null && override.logLevel == null
    }
    
    /**
     * 获取当前活跃配置并转换为JSON
     */
    private suspend fun getCurrentConfigAsJson(): String? = withContext(Dispatchers.IO) {
        try {
            // Returns the default JSON when there is no active profile, when its raw config is
            // missing, or when conversion throws.
            val activeUuid = profileManager.getActiveProfile()?.uuid
            val yamlContent = activeUuid?.let { readConfigContentById(it, false) }
            if (yamlContent == null) {
                getDefaultConfigJson()
            } else {
                convertYamlToJson(yamlContent)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Failed to get current config as JSON", e)
            getDefaultConfigJson()
        }
    }

    /**
     * 获取JavaScript覆写状态
     */
    suspend fun getJsOverrideStatus() = withContext(Dispatchers.IO) {
        // Reports whether any effective config exists, not whether scripts are enabled.
        hasAnyEffectiveConfig()
    }

    /**
     * 处理配置切换时的JavaScript覆写
     */
    suspend fun handleConfigSwitch() {
        withContext(Dispatchers.IO) {
            // Only a change of active UUID triggers a rebuild. The cache is updated first so that
            // the rebuild's scope checks see the new active profile, and every profile is rebuilt
            // because each one's script set is computed with the active UUID.
            val newActiveConfigUuid = profileManager.getActiveProfile()?.uuid
            if (newActiveConfigUuid != currentActiveConfigUuid) {
                val previousConfigUuid = currentActiveConfigUuid
                currentActiveConfigUuid = newActiveConfigUuid
                profileUpdateOverrideMutex.withLock {
                    // A failed rebuild restores the previous uuid, so a later switch rebuilds again.
                    if (!reapplyAllOverrides(newActiveConfigUuid, true, triggerReload = true)) {
                        currentActiveConfigUuid = previousConfigUuid
                    }
                }
            }
        }
    }

    /**
     * 处理JavaScript覆写开关切换
     */
    suspend fun handleJsOverrideToggle(enabled: Boolean) {
        withContext(Dispatchers.IO) {
            // Enabling rebuilds all profiles without taking the mutex; disabling takes the mutex
            // and deletes every effective copy.
            if (enabled) {
                reapplyAllOverrides(currentActiveConfigUuid, true, triggerReload = true)
            } else {
                profileUpdateOverrideMutex.withLock {
                    clearJsOverrideLocked()
                }
            }
        }
    }

    /**
     * 处理脚本作用域变化
     */
    suspend fun handleOverrideScopeChange(
        oldScope: JsScript.OverrideScope,
        newScope: JsScript.OverrideScope,
        script: JsScript
    ) = withContext(Dispatchers.IO) {
        // Effective copies that are marked as written and fall under the old scope are deleted
        // first. Then every profile is rebuilt with the current scripts and a forced reload.
        restoreConfigByScope(oldScope)
        reapplyAllOverrides(currentActiveConfigUuid, true, triggerReload = true)
    }

    /**
     * 为当前活跃配置重新应用所有覆写
     */
    suspend fun reapplyAllOverridesForActive() = withContext(Dispatchers.IO) {
        // Uses the cached active UUID, which is why onStarted refreshes it before calling this.
        reapplyAllOverrides(currentActiveConfigUuid, true, triggerReload = true)
    }

    /**
     * 从文件系统恢复覆写状态
     */
    internal suspend fun restoreBackupStatesFromFileSystem() {
        withContext(Dispatchers.IO) {
            try {
                // Rebuilds the state map after a restart: each effective subdirectory whose name
                // parses as a UUID and that contains config.yaml is marked true. Other names are
                // skipped, and existing entries are never cleared here.
                val effectiveBase = context.filesDir.resolve("effective")
                effectiveBase.listFiles()?.forEach { dir ->
                    val uuid = runCatching { UUID.fromString(dir.name) }.getOrNull() ?: return@forEach
                    if (dir.resolve("config.yaml").exists()) {
                        configBackupStates[uuid] = true
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to restore backup states from file system", e)
            }
        }
    }

    /**
     * 为所有订阅配置重建 effective 配置，必要时通知并触发重载
     */
    internal suspend fun reapplyAllOverrides(
        activeProfileUuid: UUID?,
        applyScripts: Boolean,
        enabledScripts: List<JsScript>? = null,
        triggerReload: Boolean = false
    ): Boolean {
        return try {
            // With applyScripts false the script list is empty, but each profile's linked
            // overrides are still collected and applied.
            val scripts = if (applyScripts) {
                enabledScripts ?: jsScriptManager.getEnabledScripts()
            } else {
                emptyList()
            }
            val allProfiles = profileManager.getAllProfiles()
            var failedCount = 0
            var activeFailed = false
            var needsReload = triggerReload
            for (profile in allProfiles) {
                val collectedScripts = collectScriptsForProfile(profile.uuid, activeProfileUuid, scripts)
                val persistedConfig = context.filesDir
                    .resolve("effective")
                    .resolve(profile.uuid.toString())
                    .resolve("config.yaml")
                // Read before the rebuild, because applyScriptsToConfig may delete the directory,
                // and reverting a copy that existed before also needs a reload.
                val hadPersistedConfig = persistedConfig.exists() && persistedConfig.length() > 0L

                val copied = applyScriptsToConfig(profile.uuid, collectedScripts)
                if (copied) {
                    // A reload is needed when any profile received scripts or lost a previous
                    // effective copy. A profile with no scripts and no prior copy changes nothing.
                    if (collectedScripts.isNotEmpty() || hadPersistedConfig) {
                        needsReload = true
                    }
                } else {
                    Log.e(TAG, "Failed to rebuild effective config for profile: ${profile.name} (${profile.uuid})")
                    failedCount++
                    if (profile.uuid == activeProfileUuid) {
                        activeFailed = true
                    }
                }
            }
            if (failedCount > 0) {
                Log.w(TAG, "Override rebuild finished with $failedCount/${allProfiles.size} failed profiles")
            }
            if (needsReload) {
                // When the service is running, pauses of 200 and 100 ms separate the UI
                // notification from the profile-changed broadcast for the active profile.
                // Otherwise only the UI is notified.
                if (isClashServiceRunning()) {
                    delay(200)
                    sendOverrideChangedBroadcast()
                    delay(100)
                    triggerConfigReload()
                } else {
                    sendOverrideChangedBroadcast()
                    Log.d(TAG, "Clash service not running, notified UI to refresh core preview")
                }
            }
            // Succeeds unless the active profile failed or every profile failed. Example: with
            // three profiles and one failure on a non-active profile the result is true, and with
            // three failures it is false. An empty profile list gives true.
            !activeFailed && (failedCount == 0 || failedCount < allProfiles.size)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reapply overrides for all profiles", e)
            false
        }
    }

    /**
     * 订阅配置更新后重新应用覆写
     */
    suspend fun reapplyJsOverrideForUpdatedConfig(
        profileUuid: UUID,
        triggerReload: Boolean = true
    ): Boolean = profileUpdateOverrideMutex.withLock {
        try {
            // The whole update runs under the mutex, so it cannot interleave with another update
            // or a clear. The cached active UUID is refreshed from the profile manager first.
            val activeProfileUuid = profileManager.getActiveProfile()?.uuid
            currentActiveConfigUuid = activeProfileUuid
            // Removes the old effective copy, so a profile whose new chain is empty falls back to
            // its raw config.
            clearOldBackupForConfig(profileUuid)
            val collectedScripts = collectScriptsForProfile(
                profileUuid,
                activeProfileUuid,
                jsScriptManager.getEnabledScripts()
            )
            // With no scripts nothing is written and the result is true, since the old copy is
            // already gone.
            val copied = if (collectedScripts.isNotEmpty()) {
                applyScriptsToConfig(
                    configUuid = profileUuid,
                    scripts = collectedScripts,
                    sendOverrideChanged = false,
                    sendProfileChanged = true
                )
            } else {
                true
            }

            // Only an update to the active profile is broadcast as a profile change, and only when
            // triggerReload is true; non-active profiles are rebuilt without a broadcast.
            if (triggerReload && profileUuid == activeProfileUuid) {
                sendProfileChangedBroadcast(profileUuid)
            } else {
                Log.d(TAG, "Updated profile is not active, skip profile changed broadcast: updated=$profileUuid active=$activeProfileUuid")
            }

            copied
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reapply JS override for updated config: $profileUuid", e)
            false
        }
    }

    /**
     * 为指定配置准备 effective 配置
     */
    suspend fun prepareEffectiveForProfile(
        profileUuid: UUID,
        activeProfileUuid: UUID = profileUuid
    ): Boolean = profileUpdateOverrideMutex.withLock {
        try {
            // Works like the update path, but the caller supplies the active UUID (defaulting to
            // the target) and no broadcast is sent. An empty chain deletes the effective
            // directory.
            val collectedScripts = collectScriptsForProfile(
                profileUuid = profileUuid,
                activeProfileUuid = activeProfileUuid,
                enabledScripts = jsScriptManager.getEnabledScripts(),
            )
            applyScriptsToConfig(
                configUuid = profileUuid,
                scripts = collectedScripts,
                sendOverrideChanged = false,
                sendProfileChanged = true,
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to prepare effective config for profile: $profileUuid", e)
            false
        }
    }

    internal fun clearPendingOverride() { }

    override fun onProfileChanged() {
        // Each callback launches on the manager's supervisor scope, so a failure in one does not
        // cancel the others. handleConfigSwitch does nothing when the active UUID has not changed.
        scope.launch {
            handleConfigSwitch()
        }
    }

    override fun onProfileUpdateStarted(uuid: UUID) { }
    
    override fun onProfileUpdateCompleted(uuid: UUID?) {
        // A null UUID names no profile to rebuild, so nothing is done.
        if (uuid != null) {
            scope.launch {
                reapplyJsOverrideForUpdatedConfig(uuid)
            }
        }
    }
    
    override fun onProfileUpdateFailed(uuid: UUID, reason: String?) {
        Log.w(TAG, "Profile update failed: $uuid, reason: $reason")
    }
    
    override fun onProfileLoaded() { }

    override fun onStarted() {
        // The active UUID is reloaded before the full rebuild, so the rebuild uses the profile
        // manager's current active profile instead of the cached value.
        scope.launch {
            currentActiveConfigUuid = profileManager.getActiveProfile()?.uuid
            reapplyAllOverridesForActive()
        }
    }

    override fun onStopped(reason: String?) { }

    override fun onServiceRecreated() { }

    fun destroy() {
        // Only unregisters the observer; the coroutine scope and the singleton instance are left
        // as they are.
        try {
            // 注销广播观察者
            Remote.broadcasts.removeObserver(this)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to destroy JsOverrideManager", e)
        }
    }

    /**
     * 恢复指定配置的原始状态（用于恢复逻辑）
     */
    internal fun restoreConfigById(configUuid: UUID): Boolean {
        return try {
            // Deleting effective/<uuid> is what reverts a profile. The state entry is set to false
            // whatever the delete result, and true is returned when the directory is absent or
            // fully deleted.
            val effectiveDir = context.filesDir.resolve("effective").resolve(configUuid.toString())
            val restored = !effectiveDir.exists() || effectiveDir.deleteRecursively()
            configBackupStates[configUuid] = false
            restored
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore config: $configUuid", e)
            false
        }
    }

    /**
     * 恢复当前活跃配置的原始状态
     */
    private fun restoreCurrentConfig(): Boolean {
        // Without a cached active UUID there is nothing to revert, and that counts as success.
        val currentUuid = currentActiveConfigUuid
        return if (currentUuid != null) {
            restoreConfigById(currentUuid)
        } else {
            Log.w(TAG, "No current active config to restore")
            true
        }
    }

    /**
     * 根据作用域恢复配置
     */
    internal suspend fun restoreConfigByScope(scope: JsScript.OverrideScope): Boolean {
        try {
            // Only profiles marked true in the state map are candidates, so effective copies on
            // disk that the map does not record are not removed here.
            val configsToRestore = configBackupStates.filter { it.value }.keys.toList()
            if (configsToRestore.isEmpty()) {
                return true
            }

            // CURRENT_ONLY narrows the candidates to the active profile if it is tracked, GLOBAL
            // takes all tracked profiles, and SELECTED keeps those in the scope's selected set.
            // Every candidate is tried even after a failure, and the result is false if any one
            // failed.
            val effectiveConfigs = when (scope.type) {
                JsScript.OverrideScope.ScopeType.CURRENT_ONLY -> {
                    val activeProfile = profileManager.getActiveProfile()
                    val activeProfileUuid = activeProfile?.uuid
                    if (activeProfileUuid != null && configsToRestore.contains(activeProfileUuid)) {
                        listOf(activeProfileUuid)
                    } else {
                        emptyList()
                    }
                }

                JsScript.OverrideScope.ScopeType.GLOBAL -> {
                    configsToRestore
                }

                JsScript.OverrideScope.ScopeType.SELECTED -> {
                    configsToRestore.filter { scope.selectedProfiles.contains(it) }
                }
            }

            var success = true
            for (configUuid in effectiveConfigs) {
                if (!restoreConfigById(configUuid)) {
                    success = false
                    Log.e(TAG, "Failed to restore config: $configUuid")
                } else {
                    Log.d(TAG, "Successfully restored config: $configUuid")
                }
            }

            return success
        } catch (e: Exception) {
            Log.e(TAG, "Failed to restore configs by scope", e)
        }
        return false
    }

    /**
     * 发送覆写变化广播
     * 通知UI界面刷新核心预览状态
     */
    internal fun sendOverrideChangedBroadcast() {
        try {
            // Delivered only within this package and only to receivers that hold
            // RECEIVE_SELF_BROADCASTS.
            val intent = Intent(Intents.ACTION_OVERRIDE_CHANGED)
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent, Permissions.RECEIVE_SELF_BROADCASTS)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send override changed broadcast", e)
        }
    }

    /**
     * 发送订阅配置变更广播
     */
    private fun sendProfileChangedBroadcast(activeProfileUuid: UUID) {
        try {
            // The profile UUID travels as the string extra "uuid". The broadcast is limited to
            // this package but is sent without a permission.
            val intent = Intent(Intents.ACTION_PROFILE_CHANGED)
            intent.putExtra("uuid", activeProfileUuid.toString())
            intent.setPackage(context.packageName)
            context.sendBroadcast(intent)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to send profile changed broadcast for: $activeProfileUuid", e)
        }
    }

    /**
     * 触发配置重载
     * 通知服务重新加载当前活跃配置
     */
    private suspend fun triggerConfigReload() {
        withContext(Dispatchers.IO) {
            // No broadcast is sent when there is no active profile.
            val activeUuid = profileManager.getActiveProfile()?.uuid ?: return@withContext
            sendProfileChangedBroadcast(activeUuid)
        }
    }
    
    /**
     * 触发增强的配置重载
     * 发送覆写变化广播后触发配置重载
     */
    private suspend fun triggerEnhancedConfigReload() {
        try {
            // Order: override-changed, a 100 ms pause, profile-changed for the active profile,
            // then another 100 ms before returning.
            sendOverrideChangedBroadcast()
            delay(100)
            triggerConfigReload()

            val initialReloadDelay = 100L // 重载后延迟100毫秒
            delay(initialReloadDelay)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to trigger enhanced config reload", e)
        }
    }

    /**
     * 去除字符串包裹的尖括号（用于替换式覆写 <xxx> 语法）
     */
    private fun unwrapKey(key: String): String {
        // Needs both brackets and a length of at least 2: "<dns>" becomes dns, "<>" becomes an
        // empty string, and "<dns" is left unchanged.
        return if (key.length >= 2 && key.startsWith("<") && key.endsWith(">")) {
            key.substring(1, key.length - 1)
        } else key
    }

    companion object {
        private const val TAG = "JsOverrideManager"
        private const val JS_OVERRIDE_CONFIG_FILE = "js_override_config.yaml"

        @Volatile
        private var INSTANCE: JsOverrideManager? = null
        
        /**
         * Double-checked locking over a volatile field creates one manager per process. Later
         * calls ignore their context argument and reuse the instance built with the first one.
         */
        fun getInstance(context: Context): JsOverrideManager = 
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: JsOverrideManager(context).also { INSTANCE = it }
            }
    }
}
