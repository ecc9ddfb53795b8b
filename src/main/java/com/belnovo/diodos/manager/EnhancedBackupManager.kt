/*
 * Builds and restores a backup that extends the BackupRestoreManager snapshot with app-level data:
 * every SharedPreferences file, selected text files under the internal files directory and the
 * external profile_overrides folder, and a listing of the internal directory tree.
 * createEnhancedBackup copies the basic backup's fields into EnhancedBackupData and, for
 * FULL_BACKUP only, attaches a SystemBackupData gathered by the private helpers.
 * restoreEnhancedBackup reverses this: it rebuilds a BackupData, restores that first, and only if
 * it succeeds applies the system part in the order preferences, file contents, directories. File
 * paths are stored relative to their root, and an "external/" prefix marks files under the
 * external files directory.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.util.Log
import com.belnovo.diodos.model.BackupData
import com.belnovo.diodos.model.BackupType
import com.belnovo.diodos.model.EnhancedBackupData
import com.belnovo.diodos.model.SystemBackupData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.nio.ByteBuffer

/**
 * 增强版备份管理器
 * 支持更完整的配置备份和还原，包括自定义JS等文件
 */
class EnhancedBackupManager(private val context: Context) {
    
    companion object {
        private const val TAG = "EnhancedBackupManager"
        /**
         * JSON settings shared by the class: unknown keys in parsed input are ignored instead of
         * failing, and output is indented.
         */
        internal val json = Json {
            ignoreUnknownKeys = true
            prettyPrint = true
        }

        private fun backupFilesRecursively(
            dir: File, 
            relativePath: String, 
            fileContents: MutableMap<String, String>,
            filePatterns: List<String>
        ) {
            // A missing root or a non-directory root adds nothing, so the caller gets an empty map
            // instead of an exception.
            if (!dir.exists() || !dir.isDirectory) return
            
            // listFiles returns null when the directory cannot be read, and the safe call then
            // skips it.
            dir.listFiles()?.forEach { file ->
                val currentRelativePath = if (relativePath.isEmpty()) {
                    file.name
                } else {
                    "$relativePath/${file.name}"
                }
                
                if (file.isDirectory) {
                    backupFilesRecursively(file, currentRelativePath, fileContents, filePatterns)
                } else if (file.isFile) {
                    val shouldBackup = filePatterns.any { pattern ->
                        when {
                            pattern.endsWith("*") -> {
                                val prefix = pattern.removeSuffix("*")
                                currentRelativePath.startsWith(prefix)
                            }
                            pattern.startsWith("*.") -> {
                                // Only the "*" is removed, so "*.js" becomes the suffix ".js" and
                                // a file named "notjs" does not match.
                                val suffix = pattern.removePrefix("*")
                                currentRelativePath.endsWith(suffix)
                            }
                            else -> {
                                currentRelativePath == pattern
                            }
                        }
                    }
                    if (shouldBackup) {
                        try {
                            // Only files strictly smaller than 1 MiB (1,048,576 bytes) are read. A
                            // file of exactly that size is logged and skipped.
                            val MAX_BACKUP_SIZE = 1024 * 1024L
                            if (file.length() < MAX_BACKUP_SIZE) {
                                // Strict UTF-8 decoding throws on non-text bytes, so such files are skipped.
                                val content = Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(file.readBytes())).toString()
                                fileContents[currentRelativePath] = content
                            } else {
                                Log.w(TAG, "跳过大文件: $currentRelativePath (${file.length()} bytes)")
                            }
                        } catch (e: Exception) {
                            // A read failure drops only this file, and the walk continues with its
                            // siblings.
                            Log.w(TAG, "读取文件失败: $currentRelativePath", e)
                        }
                    }
                }
            }
        }
        
        /**
         * Records every entry, whatever the patterns or file sizes, as "dir:<path>" or
         * "file:<path>". Each directory is added before its children, so internal files at a/b.txt
         * yield "dir:a" followed by "file:a/b.txt".
         */
        private fun collectDirectoryStructure(dir: File, relativePath: String, dirStructure: ArrayList<String>) {
            if (!dir.exists() || !dir.isDirectory) return
            
            dir.listFiles()?.forEach { file ->
                val currentRelativePath = if (relativePath.isEmpty()) {
                    file.name
                } else {
                    "$relativePath/${file.name}"
                }
                
                if (file.isDirectory) {
                    dirStructure.add("dir:$currentRelativePath")
                    collectDirectoryStructure(file, currentRelativePath, dirStructure)
                } else {
                    dirStructure.add("file:$currentRelativePath")
                }
            }
        }
    }
    
    /**
     * [path] resolved under [base], or null when it leaves that directory (for example ../x or an
     * absolute path); base itself counts as outside.
     */
    private fun resolve(base: File, path: String): File? {
        val root = base.canonicalFile
        val target = File(root, path).canonicalFile
        return target.takeIf { it.path.startsWith(root.path + File.separator) }
    }

    /**
     * 备份所有SharedPreferences
     */
    private fun backupAllSharedPreferences(): Map<String, Map<String, String>> {
        // Maps each preferences file name (without ".xml") to key → "type:value" strings, which
        // restoreSharedPreferences parses back. For example, an Int 5 becomes "int:5" and the
        // string set {a, "b,c"} becomes "stringsetjson:["a","b,c"]", a JSON array, so elements
        // holding commas stay whole.
        val allPrefs = mutableMapOf<String, Map<String, String>>()
        
        try {
            // 获取所有SharedPreferences文件
            val prefsDir = File(context.filesDir.parentFile, "shared_prefs")
            // The shared_prefs directory is looked up as a sibling of filesDir. If it is absent,
            // the result is empty.
            if (prefsDir.exists()) {
                prefsDir.listFiles()?.forEach { file ->
                    if (file.name.endsWith(".xml")) {
                        val prefsName = file.name.removeSuffix(".xml")
                        try {
                            // Opening the file by its derived name through getSharedPreferences
                            // returns typed values, which the when block turns into prefixes.
                            val sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                            val prefsMap = mutableMapOf<String, String>()
                            
                            sharedPrefs.all.forEach { (key, value) ->
                                prefsMap[key] = when (value) {
                                    is Boolean -> "boolean:$value"
                                    is Int -> "int:$value"
                                    is Long -> "long:$value"
                                    is Float -> "float:$value"
                                    is String -> "string:$value"
                                    is Set<*> -> "stringsetjson:${JsonArray(value.map { JsonPrimitive(it as String?) })}"
                                    else -> "string:$value"
                                }
                            }
                            
                            // Files with no entries are left out, so a restore does not clear
                            // them.
                            if (prefsMap.isNotEmpty()) {
                                allPrefs[prefsName] = prefsMap
                            }
                        } catch (e: Exception) {
                            // A failure here skips one preferences file, and the others are still
                            // collected.
                            Log.w(TAG, "备份SharedPreferences失败: $prefsName", e)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "备份SharedPreferences失败", e)
        }
        
        return allPrefs
    }
    
    /**
     * 备份重要文件
     */
    private fun backupImportantFiles(): Map<String, String> {
        // Keys are relative paths, and the map is later written back by restoreFileContents.
        val fileContents = mutableMapOf<String, String>()
        
        try {
            // The extension patterns match at any depth. The three folder patterns take every file
            // under those top-level directories, whatever its extension.
            val importantFiles = listOf(
                "*.js", "*.yaml", "*.yml", "*.json", "*.conf", "*.txt",
                "override/*", "scripts/*", "themes/*"
            )
            
            backupFilesRecursively(context.filesDir, "", fileContents, importantFiles)
            
            // getExternalFilesDir returns null when shared storage is unavailable. In that case
            // only internal files are backed up.
            val externalFilesDir = context.getExternalFilesDir(null)
            if (externalFilesDir != null) {
                val profileOverridesDir = File(externalFilesDir, "profile_overrides")
                if (profileOverridesDir.exists() && profileOverridesDir.isDirectory) {
                    // Only direct children are read, with no recursion, and each must be under 1
                    // MiB. The "external/" key prefix sends them back under the external directory
                    // on restore.
                    profileOverridesDir.listFiles()?.forEach { file ->
                        if (file.isFile && file.length() < 1024 * 1024) {
                            try {
                                val content = file.readText()
                                val relativePath = "external/profile_overrides/${file.name}"
                                fileContents[relativePath] = content
                            } catch (e: Exception) {
                                Log.w(TAG, "读取覆写配置文件失败: ${file.name}", e)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "备份重要文件失败", e)
        }
        
        return fileContents
    }
    
    /**
     * 还原目录结构
     */
    private fun restoreDirectoryStructure(dirStructure: List<String>) {
        // Only "dir" entries act. "file" entries are ignored because file contents come from
        // fileContents. This step runs last in restoreSystemBackup, so it only adds directories
        // that received no restored file, such as empty ones.
        dirStructure.forEach { entry ->
            try {
                // An entry without ":" throws during destructuring. The exception is logged below,
                // and the loop moves on.
                val (type, path) = entry.split(":", limit = 2)
                when (type) {
                    "dir" -> {
                        val dir = resolve(context.filesDir, path)
                        // A null from resolve is treated as a path outside filesDir, and the entry
                        // is skipped.
                        if (dir == null) {
                            Log.w(TAG, "跳过越界的目录路径: $path")
                            return@forEach
                        }
                        if (!dir.exists()) {
                            dir.mkdirs()
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "重建目录结构失败: $entry", e)
            }
        }
    }
    
    private fun restoreFileContents(fileContents: Map<String, String>) {
        fileContents.forEach { (relativePath, content) ->
            try {
                // Keys with the "external/" prefix go under the external files directory, and all
                // others go under filesDir. Existing files are overwritten.
                val targetFile = if (relativePath.startsWith("external/")) {
                    val externalPath = relativePath.removePrefix("external/")
                    // Without an external directory, external entries are dropped and internal
                    // ones are still restored.
                    val externalDir = context.getExternalFilesDir(null) ?: return@forEach
                    resolve(externalDir, externalPath)
                } else {
                    resolve(context.filesDir, relativePath)
                }
                if (targetFile == null) {
                    Log.w(TAG, "跳过越界的备份文件路径: $relativePath")
                    return@forEach
                }
                // Parent directories are created here because file restore runs before
                // restoreDirectoryStructure.
                targetFile.parentFile?.mkdirs()
                targetFile.writeText(content)
            } catch (e: Exception) {
                Log.e(TAG, "还原文件失败: $relativePath", e)
            }
        }
    }
    
    /**
     * 还原SharedPreferences
     */
    private fun restoreSharedPreferences(allPrefs: Map<String, Map<String, String>>) {
        // Each preferences file is restored independently, so a failure in one does not stop the
        // rest.
        allPrefs.forEach { (prefsName, prefsData) ->
            try {
                // The name must be a single plain file name. Blank names, ".", "..", absolute
                // paths and names with a separator are rejected; for example, File("a/b").name is
                // "b", which differs from "a/b".
                if (prefsName.isBlank() || prefsName == "." || prefsName == ".." || File(prefsName).isAbsolute || File(prefsName).name != prefsName) {
                    Log.w(TAG, "跳过非法的 SharedPreferences 名: $prefsName")
                    return@forEach
                }
                val sharedPrefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE)
                // clear and the puts share one editor, so keys missing from the backup are removed
                // and everything is committed together by apply.
                val editor = sharedPrefs.edit()
                
                // 清除现有数据
                editor.clear()
                
                // 写入备份的数据
                prefsData.forEach { (key, valueWithType) ->
                    val (type, value) = valueWithType.split(":", limit = 2)
                    // The split with limit 2 keeps later colons in the value, so "string:a:b"
                    // restores "a:b". A value with no colon, or a number that fails to parse,
                    // throws before apply, which skips the whole file. Unrecognised types are
                    // silently dropped.
                    when (type) {
                        "boolean" -> editor.putBoolean(key, value.toBoolean())
                        "int" -> editor.putInt(key, value.toInt())
                        "long" -> editor.putLong(key, value.toLong())
                        "float" -> editor.putFloat(key, value.toFloat())
                        "string" -> editor.putString(key, value)
                        "stringset" -> {
                            // The check is needed because "".split(",") yields [""]. Without it,
                            // an empty set saved as "stringset:" would come back as a set holding
                            // one empty string.
                            val stringSet = if (value.isNotEmpty()) {
                                value.split(",").toSet()
                            } else {
                                setOf()
                            }
                            editor.putStringSet(key, stringSet)
                        }
                        // Backups written before sets were stored as JSON arrays use "stringset"
                        // above, which splits on commas.
                        "stringsetjson" -> editor.putStringSet(key, json.parseToJsonElement(value).jsonArray.map { it.jsonPrimitive.content }.toSet())
                    }
                }
                
                // apply queues the write to disk asynchronously and returns at once.
                editor.apply()
            } catch (e: Exception) {
                Log.e(TAG, "还原SharedPreferences失败: $prefsName", e)
            }
        }
    }
    
    /**
     * 创建增强版备份数据
     */
    internal suspend fun createEnhancedBackup(backupType: BackupType): EnhancedBackupData = withContext(Dispatchers.IO) {
        // The basic backup is created first, and its fields are copied one by one into
        // EnhancedBackupData.
        try {
            // 先创建基础备份
            val basicBackupManager = BackupRestoreManager(context)
            val basicBackup = basicBackupManager.createBackup(backupType)
            
            // The system part is gathered for FULL_BACKUP only. Other types carry null, and
            // restoreEnhancedBackup then skips the system step.
            val systemBackup = if (backupType == BackupType.FULL_BACKUP) {
                createSystemBackup()
            } else null
            
            EnhancedBackupData(
                backupType = backupType,
                activeProfile = basicBackup.activeProfile,
                importedProfiles = basicBackup.importedProfiles,
                pendingProfiles = basicBackup.pendingProfiles,
                selections = basicBackup.selections,
                proxyIconConfig = basicBackup.proxyIconConfig,
                serviceSettings = basicBackup.serviceSettings,
                uiSettings = basicBackup.uiSettings,
                webDAVSettings = basicBackup.webDAVSettings,
                appLockSettings = basicBackup.appLockSettings,
                dashboardConfig = basicBackup.dashboardConfig,
                trafficData = basicBackup.trafficData,
                overrideSettings = basicBackup.overrideSettings,
                aiAssistantSettings = basicBackup.aiAssistantSettings,
                systemBackup = systemBackup
            )
        } catch (e: Exception) {
            // The exception is logged and rethrown, so callers of createEnhancedBackup see it. The
            // restore path instead returns false.
            Log.e(TAG, "创建增强版备份失败", e)
            throw e
        }
    }
    
    /**
     * 创建系统级备份数据
     */
    private suspend fun createSystemBackup(): SystemBackupData = withContext(Dispatchers.IO) {
        // Each helper catches its own errors and returns partial or empty results, so an
        // unreadable file yields a smaller backup rather than an exception.
        try {
            val sharedPrefs = backupAllSharedPreferences()
            
            val fileContents = backupImportantFiles()
            
            val directoryStructure = mutableListOf<String>()
            try {
                // If the walk fails partway, the entries collected so far are kept.
                collectDirectoryStructure(context.filesDir, "", directoryStructure as ArrayList<String>)
            } catch (e: Exception) {
                Log.e(TAG, "获取目录结构失败", e)
            }
            
            SystemBackupData(
                sharedPreferences = sharedPrefs,
                fileContents = fileContents,
                directoryStructure = directoryStructure
            )
        } catch (e: Exception) {
            Log.e(TAG, "创建系统级备份失败", e)
            throw e
        }
    }
    
    /**
     * 还原增强版备份数据
     */
    internal suspend fun restoreEnhancedBackup(enhancedBackup: EnhancedBackupData): Boolean = withContext(Dispatchers.IO) {
        // The basic restore runs first. If it fails, false is returned before any system data is
        // written.
        try {
            // 还原基础配置
            val basicBackup = BackupData(
                backupType = enhancedBackup.backupType,
                activeProfile = enhancedBackup.activeProfile,
                importedProfiles = enhancedBackup.importedProfiles,
                pendingProfiles = enhancedBackup.pendingProfiles,
                selections = enhancedBackup.selections,
                proxyIconConfig = enhancedBackup.proxyIconConfig,
                serviceSettings = enhancedBackup.serviceSettings,
                uiSettings = enhancedBackup.uiSettings,
                appLockSettings = enhancedBackup.appLockSettings,
                dashboardConfig = enhancedBackup.dashboardConfig,
                webDAVSettings = enhancedBackup.webDAVSettings,
                trafficData = enhancedBackup.trafficData,
                overrideSettings = enhancedBackup.overrideSettings,
                aiAssistantSettings = enhancedBackup.aiAssistantSettings
            )
            
            val basicRestoreManager = BackupRestoreManager(context)
            val basicSuccess = basicRestoreManager.restoreBackup(basicBackup)
            
            if (!basicSuccess) {
                Log.e(TAG, "基础配置还原失败")
                return@withContext false
            }
            
            // A null systemBackup means only the basic configuration is restored.
            enhancedBackup.systemBackup?.let { systemBackup ->
                val systemSuccess = restoreSystemBackup(systemBackup)
                if (!systemSuccess) {
                    Log.e(TAG, "系统级备份还原失败")
                    return@withContext false
                }
            }
            
            true
        } catch (e: Exception) {
            // Any exception becomes false rather than propagating, unlike createEnhancedBackup.
            Log.e(TAG, "还原增强版备份失败", e)
            false
        }
    }
    
    /**
     * 还原系统级备份数据
     */
    private suspend fun restoreSystemBackup(systemBackup: SystemBackupData): Boolean = withContext(Dispatchers.IO) {
        // The order is preferences, then files, then directories. Since the helpers catch
        // per-entry errors, this returns true even when individual entries were skipped.
        try {
            restoreSharedPreferences(systemBackup.sharedPreferences)
            restoreFileContents(systemBackup.fileContents)
            restoreDirectoryStructure(systemBackup.directoryStructure)
            
            true
        } catch (e: Exception) {
            Log.e(TAG, "还原系统级备份失败", e)
            false
        }
    }
}
