/*
 * Gathers the app's settings from several stores into a backup object, packs backups into ZIP
 * archives, reads archives back, and writes restored settings into the same stores. The base
 * format is one pretty-printed JSON entry. The enhanced format stores metadata JSON with the bulky
 * parts removed. Those parts go into separate entries under system/, profiles/ and icons/, and the
 * readers put them back together by entry name before returning. Restoring handles each settings
 * section on its own, so one failing section does not stop the others. Every store handle is
 * created or fetched once per manager instance and shared by all methods.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.model.AiAssistantSettingsBackup
import com.belnovo.diodos.model.AppLockSettingsBackup
import com.belnovo.diodos.model.BackupData
import com.belnovo.diodos.model.BackupType
import com.belnovo.diodos.model.DashboardConfigBackup
import com.belnovo.diodos.model.EnhancedBackupData
import com.belnovo.diodos.model.ImportedProfileBackup
import com.belnovo.diodos.model.OverrideSettingsBackup
import com.belnovo.diodos.model.PendingProfileBackup
import com.belnovo.diodos.model.ProxyIconConfigBackup
import com.belnovo.diodos.model.SelectionBackup
import com.belnovo.diodos.model.ServiceSettingsBackup
import com.belnovo.diodos.model.SystemBackupData
import com.belnovo.diodos.model.TrafficDataBackup
import com.belnovo.diodos.model.UiSettingsBackup
import com.belnovo.diodos.model.WebDAVConfig
import com.belnovo.diodos.model.WebDAVSettingsBackup
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.store.WebDAVStore
import com.belnovo.diodos.util.AppLockManager
import com.belnovo.diodos.util.JsOverrideManager
import com.belnovo.diodos.util.JsScriptManager
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * 通用备份管理器
 * 提供完整备份和恢复功能，支持WebDAV上传
 */
class BackupRestoreManager(private val context: Context) {

    companion object {
        private const val TAG = "BackupRestoreManager"
        /**
         * Entry name for the single JSON document in a base backup ZIP; the enhanced format uses
         * its own literal metadata name and never this one, so each reader only recognises
         * archives of its own format.
         */
        private const val BACKUP_METADATA_FILE = "backup_metadata.json"
    }

    /**
     * Shared by the base readers and writers and by the optimized and loading paths of the
     * enhanced format. ignoreUnknownKeys lets a backup carrying fields this model lacks still
     * decode instead of failing the whole load.
     */
    internal val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    
    /**
     * Each store below is bound to the given context; ServiceStore, WebDAVStore, UiStore,
     * AgentStore and the traffic and enhanced managers are built fresh per manager, so two
     * managers each hold their own handles.
     */
    internal val serviceStore = ServiceStore(context)
    internal val webDAVStore = WebDAVStore(context)
    internal val uiStore = UiStore(context)
    internal val trafficManager = ProviderTrafficManager(context)
    /**
     * These three come from getInstance, so every manager obtains them through that shared
     * accessor rather than constructing its own.
     */
    internal val appLockManager = AppLockManager.getInstance(context)
    internal val jsOverrideManager = JsOverrideManager.getInstance(context)
    internal val jsScriptManager = JsScriptManager.getInstance(context)
    internal val agentStore = AgentStore(context)
    /**
     * The enhanced create and restore calls are handed straight to this object, and
     * writeEnhancedBackupToZip also uses its json instance for the metadata entry.
     */
    internal val enhancedBackupManager = EnhancedBackupManager(context)
    
    /**
     * 获取WebDAV配置
     */
    fun getWebDAVConfig(): WebDAVConfig {
        return webDAVStore.getWebDAVConfig()
    }
    
    /**
     * 检查是否配置了WebDAV
     */
    fun isWebDAVConfigured(): Boolean {
        return webDAVStore.getWebDAVConfig().isValid()
    }
    
    /**
     * 创建完整备份数据
     */
    suspend fun createBackup(backupType: BackupType = BackupType.CONFIG_ONLY): BackupData = withContext(Dispatchers.IO) {
        // 基础备份数据
        val baseBackupData = BackupData(
            serviceSettings = getServiceSettings(),
            overrideSettings = getOverrideSettings(),
            webdavSettings = getWebDAVSettings(),
            uiSettings = getUiSettings(),
            proxyIconConfig = getProxyIconConfig(),
            appLockSettings = getAppLockSettings(),
            aiAssistantSettings = getAiAssistantSettings(),
            dashboardConfig = getDashboardConfig()
        )
        
        // Exceptions from getServiceSettings and getWebDAVSettings, which have no catch of their
        // own, escape this call; every other section is turned into null on error, so the backup
        // is still built with that section missing.
        baseBackupData
    }
    
    /**
     * 创建增强备份数据
     */
    suspend fun createEnhancedBackup(backupType: BackupType = BackupType.CONFIG_ONLY): EnhancedBackupData =
        enhancedBackupManager.createEnhancedBackup(backupType)
    
    /**
     * 恢复增强备份数据
     */
    suspend fun restoreEnhancedBackup(enhancedData: EnhancedBackupData) =
        enhancedBackupManager.restoreEnhancedBackup(enhancedData)
    
    /**
     * 创建用于局域网传输的备份字节
     */
    suspend fun createLanBackupBytes(backupType: BackupType = BackupType.CONFIG_ONLY): ByteArray {
        // LAN bytes always use the optimized writer, and loadLanBackupBytes reads them with
        // loadEnhancedBackupFromZipBytes, which rebuilds the icon map and profile contents from
        // the separate entries, so both ends must use this pair.
        val enhancedData = createEnhancedBackup(backupType)
        return createOptimizedEnhancedBackupZipBytes(enhancedData)
    }
    
    /**
     * 从局域网传输的字节加载备份
     */
    suspend fun loadLanBackupBytes(bytes: ByteArray): Result<EnhancedBackupData?> =
        loadEnhancedBackupFromZipBytes(bytes)
    
    /**
     * 将基础备份数据打包为ZIP字节
     */
    private suspend fun createBackupZipBytes(backupData: BackupData): ByteArray = withContext(Dispatchers.IO) {
        // The archive is built fully in memory; the size of the result is bounded only by the size
        // of the serialized backup.
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { zos ->
            val backupJson = json.encodeToString(BackupData.serializer(), backupData)
            // Only one entry is written, so loadBackupFromZip and loadBackupFromZipBytes find the
            // data on their first match.
            zos.putNextEntry(ZipEntry(BACKUP_METADATA_FILE))
            zos.write(backupJson.toByteArray(Charsets.UTF_8))
            zos.closeEntry()
        }
        // toByteArray runs after use has closed the ZipOutputStream, which writes the central
        // directory; reading the bytes inside the block would give an archive that cannot be
        // opened.
        baos.toByteArray()
    }
    
    /**
     * 将增强备份数据打包为ZIP字节
     */
    private suspend fun createEnhancedBackupZipBytes(enhancedData: EnhancedBackupData): ByteArray = withContext(Dispatchers.IO) {
        // Same in-memory pattern as the base packer, but the entries come from
        // writeEnhancedBackupToZip, so icons stay in the metadata JSON as well as in icons/
        // entries.
        val baos = ByteArrayOutputStream()
        ZipOutputStream(baos).use { zos ->
            writeEnhancedBackupToZip(enhancedData, zos)
        }
        // Read only after the zip stream is closed, for the same central-directory reason as the
        // base packer.
        baos.toByteArray()
    }
    
    /**
     * 保存完整备份到ZIP文件
     */
    suspend fun saveBackupToZip(backupData: BackupData, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        // Any failure, from opening the URI to packing the bytes, becomes Result.failure, so
        // callers never see a thrown exception from this method.
        try {
            val resolver = context.contentResolver
            // openOutputStream can return null for some providers; throwing here sends that case
            // into the catch as a failure.
            val outputStream = resolver.openOutputStream(uri) ?: throw IllegalStateException("无法打开输出流")
            
            // The whole ZIP is built in memory first and written in one call, so a failure while
            // packing leaves the target untouched apart from any truncation the open itself may
            // cause.
            outputStream.use { os ->
                os.write(createBackupZipBytes(backupData))
            }

            Log.i(TAG, "完整备份已保存到ZIP: $uri")
            Result.success(Unit)
        } catch (e: Exception) {
            Log.e(TAG, "保存备份到ZIP失败", e)
            Result.failure(e)
        }
    }
    
    /**
     * 从ZIP文件加载完整备份
     */
    suspend fun loadBackupFromZip(uri: Uri): Result<BackupData?> = withContext(Dispatchers.IO) {
        try {
            val resolver = context.contentResolver
            val inputStream = resolver.openInputStream(uri) ?: throw IllegalStateException("无法打开输入流")

            // The outer use closes the URI stream even when the loop returns early from inside it.
            ZipInputStream(inputStream.buffered()).use { zis ->
                var entry: ZipEntry?

                while (zis.nextEntry.also { entry = it } != null) {
                    // nextEntry has just been assigned to entry and checked non-null by the loop
                    // condition, so the assertion holds here.
                    val name = entry!!.name

                    // Only the first entry with the metadata name is read; any later duplicate is
                    // never reached because the method returns at once.
                    if (name == BACKUP_METADATA_FILE) {
                        // 读取备份元数据
                        val jsonContent = zis.bufferedReader(Charsets.UTF_8).readText()
                        // A malformed or mismatched JSON throws here and ends up as
                        // Result.failure, not as null.
                        val backupData = json.decodeFromString<BackupData>(jsonContent)
                        Log.i(TAG, "完整备份已从ZIP加载: $uri")
                        // Returning from inside use still closes the ZipInputStream and the
                        // underlying stream.
                        return@withContext Result.success(backupData)
                    }

                    // Skips the rest of a non-matching entry so nextEntry can advance to the next
                    // one.
                    zis.closeEntry()
                }
            }

            // An archive with no metadata entry, including an empty or unrelated ZIP, is a success
            // with a null value; callers must check for null as well as failure.
            Log.w(TAG, "ZIP文件中未找到完整备份元数据")
            Result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "从ZIP加载备份失败", e)
            Result.failure(e)
        }
    }
    
    /**
     * 从ZIP字节加载完整备份
     */
    private suspend fun loadBackupFromZipBytes(bytes: ByteArray): Result<BackupData?> = withContext(Dispatchers.IO) {
        try {
            // Same scan as loadBackupFromZip over bytes in memory: first metadata entry wins, a
            // missing entry gives success(null), and parse errors give failure.
            ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                var entry: ZipEntry?

                while (zis.nextEntry.also { entry = it } != null) {
                    if (entry!!.name == BACKUP_METADATA_FILE) {
                        val jsonContent = zis.bufferedReader(Charsets.UTF_8).readText()
                        val backupData = json.decodeFromString<BackupData>(jsonContent)
                        return@withContext Result.success(backupData)
                    }

                    zis.closeEntry()
                }
            }

            // Reached only when no entry carried the metadata name.
            Result.success(null)
        } catch (e: Exception) {
            Log.e(TAG, "从ZIP加载备份失败", e)
            Result.failure(e)
        }
    }
    
    /**
     * 将增强备份写入ZIP
     */
    private suspend fun writeEnhancedBackupToZip(enhancedData: EnhancedBackupData, zos: ZipOutputStream) {
        // 1. 保存增强备份元数据（系统备份数据单独写入）
        val metadataData = enhancedData.copy(systemBackup = null)
        // The metadata copy drops systemBackup, which is written as separate entries below, but
        // keeps the icon map, so icons appear both inside the JSON and as icons/ entries in this
        // format.
        val backupJson = enhancedBackupManager.json.encodeToString(EnhancedBackupData.serializer(), metadataData)
        // Written first so a reader that scans entries in order meets the metadata before the
        // content entries, though both loaders handle any order.
        zos.putNextEntry(ZipEntry("enhanced_backup_metadata.json"))
        zos.write(backupJson.toByteArray(Charsets.UTF_8))
        zos.closeEntry()
        
        // 2. 保存系统备份数据
        enhancedData.systemBackup?.let { systemData ->
            writeSystemBackupToZip(systemData, zos)
        }
        
        // 3. 保存导入的配置文件
        enhancedData.importedProfiles.forEach { profileBackup ->
            profileBackup.configContent?.let { configContent ->
                zos.putNextEntry(ZipEntry("profiles/${profileBackup.uuid}.yaml"))
                // A profile becomes profiles/<uuid>.yaml only when it has config content; its
                // provider files are written even when it has none.
                zos.write(configContent.toByteArray(Charsets.UTF_8))
                zos.closeEntry()
            }
            
            // 保存Provider文件
            profileBackup.providersContent.forEach { (filename, content) ->
                zos.putNextEntry(ZipEntry("profiles/${profileBackup.uuid}/$filename"))
                // Provider keys are used as entry paths under profiles/<uuid>/, so a key that
                // already contains slashes creates nested entries, which the loaders rejoin with
                // drop(2).
                zos.write(content.toByteArray(Charsets.UTF_8))
                zos.closeEntry()
            }
        }
        
        // 4. 保存图标缓存
        enhancedData.proxyIconConfig?.iconCacheFiles?.let { iconCacheFiles ->
            iconCacheFiles.forEach { (filename, base64Content) ->
                zos.putNextEntry(ZipEntry("icons/$filename"))
                // Icons arrive as Base64 strings and are stored as raw bytes; the loaders encode
                // them back to Base64 when rebuilding iconCacheFiles.
                val decoded = Base64.decode(base64Content, Base64.DEFAULT)
                zos.write(decoded)
                zos.closeEntry()
            }
        }
    }
    
    /**
     * 将系统备份数据写入ZIP文件
     */
    private suspend fun writeSystemBackupToZip(systemBackup: SystemBackupData, zos: ZipOutputStream) {
        // 1. 保存SharedPreferences数据
        systemBackup.sharedPreferences.forEach { (fileName, data) ->
            val prefsJson = json.encodeToString(
                MapSerializer(String.serializer(), String.serializer()),
                data
            )
            // Each preferences file becomes one JSON object of string to string under
            // system/shared_preferences/<name>.json, and the loaders take the name back by
            // removing that prefix and the .json suffix.
            zos.putNextEntry(ZipEntry("system/shared_preferences/${fileName}.json"))
            zos.write(prefsJson.toByteArray(Charsets.UTF_8))
            zos.closeEntry()
        }
        
        // 2. 保存文件系统内容
        systemBackup.fileContents.forEach { (relativePath, content) ->
            zos.putNextEntry(ZipEntry("system/files/$relativePath"))
            // File contents are strings written as UTF-8, so only text files survive unchanged
            // through this path.
            zos.write(content.toByteArray(Charsets.UTF_8))
            zos.closeEntry()
        }
        
        // 3. 保存目录结构信息
        val directoryJson = json.encodeToString(
            ListSerializer(String.serializer()),
            systemBackup.directoryStructure
        )
        // Written for completeness, but neither loader has a branch for this name, so on reading
        // it is skipped and directoryStructure comes back empty.
        zos.putNextEntry(ZipEntry("system/directory_structure.json"))
        zos.write(directoryJson.toByteArray(Charsets.UTF_8))
        zos.closeEntry()
    }
    
    /**
     * 大文件优化：流式保存优化的增强备份到ZIP
     */
    private suspend fun createOptimizedEnhancedBackupZipBytes(data: EnhancedBackupData): ByteArray = withContext(Dispatchers.IO) {
        // The 1 MiB value is only the starting capacity; the stream grows beyond it for larger
        // archives.
        val baos = ByteArrayOutputStream(1024 * 1024) // 预分配1MB缓冲区
        // Closing the inner ZipOutputStream closes and flushes the BufferedOutputStream as well,
        // so both are closed before toByteArray below.
        BufferedOutputStream(baos, 8192).use { bos ->
            ZipOutputStream(bos).use { zos ->
                // 1. 保存增强备份元数据（流式处理）
                val lightweightData = data.copy(
                    systemBackup = null, // 不存储大文件
                    proxyIconConfig = data.proxyIconConfig?.copy(iconCacheFiles = emptyMap()) // 不存储图标内容
                )
                // Unlike writeEnhancedBackupToZip, this metadata carries an empty icon map and no
                // system data, and it is encoded with this class's json; the loaders refill both
                // from the entries written below.
                val backupJson = json.encodeToString(EnhancedBackupData.serializer(), lightweightData)
                zos.putNextEntry(ZipEntry("enhanced_backup_metadata.json"))
                // The writer wraps the zip stream and is flushed, not closed, because closing it
                // would close the whole ZipOutputStream; without flush its buffered characters
                // would land in whichever entry is open later.
                val metaWriter = zos.bufferedWriter(Charsets.UTF_8)
                metaWriter.write(backupJson)
                // Opening and closing entries in strict pairs keeps each piece of content under
                // the right entry name.
                metaWriter.flush()
                zos.closeEntry()

                // 2. 分块保存大文件数据（减少内存占用）
                data.systemBackup?.let { systemData ->
                    writeSystemBackupToZip(systemData, zos)
                }

                // 3. 保存导入的配置文件
                data.importedProfiles.forEach { profileBackup ->
                    profileBackup.configContent?.let { configContent ->
                        zos.putNextEntry(ZipEntry("profiles/${profileBackup.uuid}.yaml"))
                        // A new buffered writer is made for each entry and flushed before
                        // closeEntry, for the same reason as the metadata writer.
                        val profileWriter = zos.bufferedWriter(Charsets.UTF_8)
                        profileWriter.write(configContent)
                        profileWriter.flush()
                        zos.closeEntry()
                    }
                    // Provider names follow the profiles/<uuid>/<name> layout that the provider
                    // branch of the loaders splits apart.
                    profileBackup.providersContent.forEach { (providerName, content) ->
                        zos.putNextEntry(ZipEntry("profiles/${profileBackup.uuid}/$providerName"))
                        val providerWriter = zos.bufferedWriter(Charsets.UTF_8)
                        providerWriter.write(content)
                        providerWriter.flush()
                        zos.closeEntry()
                    }
                }

                // 4. 保存图标缓存（流式处理）
                data.proxyIconConfig?.iconCacheFiles?.forEach { (iconName, iconContent) ->
                    zos.putNextEntry(ZipEntry("icons/$iconName"))
                    // The icon map on the original data is still used here, so icons are stored as
                    // entries even though the metadata copy was emptied.
                    zos.write(Base64.decode(iconContent, Base64.DEFAULT))
                    zos.closeEntry()
                }
            }
        }
        // Taken only after both streams are closed, so the central directory and buffered bytes
        // are included.
        baos.toByteArray()
    }
    
    /**
     * 大文件优化：分块解析ZIP备份文件
     */
    private suspend fun loadEnhancedBackupFromZipBytes(bytes: ByteArray): Result<EnhancedBackupData?> = withContext(Dispatchers.IO) {
        // Any exception, including a missing or bad metadata entry, becomes Result.failure here,
        // and nothing is logged on this path.
        try {
            val bais = ByteArrayInputStream(bytes)
            BufferedInputStream(bais, 8192).use { bis ->
                ZipInputStream(bis).use { zis ->
                    var entry: ZipEntry?
                    var enhancedData: EnhancedBackupData? = null
                    // Content is gathered per entry name while scanning and joined with the
                    // metadata only after the loop, so entries may appear in any order relative to
                    // the metadata.
                    val profilesContent = mutableMapOf<String, StringBuilder>()
                    val providersContent = mutableMapOf<String, MutableMap<String, StringBuilder>>()
                    val iconContent = mutableMapOf<String, ByteArrayOutputStream>()
                    val systemData = mutableMapOf<String, Map<String, String>>()
                    val systemFiles = mutableMapOf<String, StringBuilder>()
                    // A later entry with the same name replaces what an earlier one put in these
                    // maps.
                    while (zis.nextEntry.also { entry = it } != null) {
                        val name = entry!!.name
                        when {
                            // If the archive holds several metadata entries, the last one parsed
                            // is the one returned.
                            name == "enhanced_backup_metadata.json" -> {
                                val jsonContent = zis.bufferedReader(Charsets.UTF_8).readText()
                                enhancedData = json.decodeFromString(jsonContent)
                            }
                            name.startsWith("system/shared_preferences/") && name.endsWith(".json") -> {
                                // For example system/shared_preferences/app.json gives the
                                // preferences name app.
                                val prefName = name.substring("system/shared_preferences/".length).removeSuffix(".json")
                                val jsonContent = zis.bufferedReader(Charsets.UTF_8).readText()
                                systemData[prefName] = json.decodeFromString(MapSerializer(String.serializer(), String.serializer()), jsonContent)
                            }
                            // Every entry under system/files/ is read as UTF-8 text keyed by the
                            // path after the prefix; system/directory_structure.json matches no
                            // branch and is skipped.
                            name.startsWith("system/files/") -> {
                                val filePath = name.substring("system/files/".length)
                                val content = zis.bufferedReader(Charsets.UTF_8).readText()
                                systemFiles[filePath] = StringBuilder(content)
                            }
                            // This branch is tested before the provider branch, so a top-level
                            // profiles/<uuid>.yaml entry never falls through to it;
                            // profiles/abc.yaml gives uuid abc.
                            name.startsWith("profiles/") && name.endsWith(".yaml") && !name.contains("/providers/") -> {
                                val uuid = name.substring("profiles/".length).removeSuffix(".yaml")
                                val content = zis.bufferedReader(Charsets.UTF_8).readText()
                                profilesContent[uuid] = StringBuilder(content)
                            }
                            name.startsWith("profiles/") && name.contains("/") -> {
                                // For example profiles/abc/rules.txt splits into profiles, abc and
                                // rules.txt, so uuid is abc and filename is rules.txt;
                                // profiles/abc/sub/x.txt gives filename sub/x.txt.
                                val providerPath: List<String> = name.split("/")
                                // Needs at least a uuid part and a file part after profiles;
                                // shorter names are ignored.
                                if (providerPath.size >= 3) {
                                    val uuid: String = providerPath[1]
                                    val filename: String = providerPath.drop(2).joinToString("/")
                                    if (!providersContent.containsKey(uuid)) {
                                        providersContent[uuid] = mutableMapOf()
                                    }
                                    val providerFiles = providersContent[uuid]
                                    if (providerFiles != null) {
                                        val content = zis.bufferedReader(Charsets.UTF_8).readText()
                                        providerFiles[filename] = StringBuilder(content)
                                    }
                                }
                            }
                            // Icon entries are copied as raw bytes, not text, and re-encoded to
                            // Base64 when the result is assembled.
                            name.startsWith("icons/") -> {
                                val filename = name.substring("icons/".length)
                                val baos = java.io.ByteArrayOutputStream()
                                zis.copyTo(baos)
                                iconContent[filename] = baos
                            }
                        }
                        // Closing each entry, handled or not, lets nextEntry move on cleanly.
                        zis.closeEntry()
                    }
                    // Without a metadata entry the result is success(null) even if content entries
                    // were found. Content is only attached to profiles named in the metadata, so
                    // entries for unknown uuids are dropped.
                    return@withContext Result.success(enhancedData?.let { data ->
                        data.copy(
                            systemBackup = if (systemData.isNotEmpty() || systemFiles.isNotEmpty()) {
                                // Built only when any system entry was present; directoryStructure
                                // is always empty because its entry is not read back.
                                SystemBackupData(
                                    sharedPreferences = systemData,
                                    fileContents = systemFiles.mapValues { it.value.toString() },
                                    directoryStructure = emptyList()
                                )
                            } else null,
                            importedProfiles = data.importedProfiles.map { profileBackup ->
                                profileBackup.copy(
                                    configContent = profilesContent[profileBackup.uuid]?.toString(),
                                    providersContent = providersContent[profileBackup.uuid]?.mapValues { it.value.toString() } ?: emptyMap()
                                )
                            },
                            proxyIconConfig = data.proxyIconConfig?.copy(
                                iconCacheFiles = iconContent.mapValues { Base64.encodeToString(it.value.toByteArray(), Base64.DEFAULT) }
                            )
                        )
                    })
                }
            }
        } catch (e: Exception) {
            // Mirrors the catch of loadBackupFromZipBytes but without logging, so the error is
            // only visible through the Result.
            Result.failure(e)
        }
    }
    
    /**
     * 从ZIP文件加载增强备份数据
     */
    suspend fun loadEnhancedBackupFromZip(uri: Uri): Result<EnhancedBackupData?> = withContext(Dispatchers.IO) {
        // Same entry scan and assembly as loadEnhancedBackupFromZipBytes, but streaming from a
        // content URI and keeping icons as byte arrays.
        try {
            val resolver = context.contentResolver
            // A null stream from the resolver throws into the catch below and returns as
            // Result.failure.
            BufferedInputStream(resolver.openInputStream(uri) ?: throw IllegalStateException("无法打开输入流")).use { bis ->
                ZipInputStream(bis).use { zis ->
                var entry: ZipEntry?
                var enhancedData: EnhancedBackupData? = null
                // Keyed by preferences name, each value being the decoded string-to-string map.
                var systemData: MutableMap<String, Map<String, String>> = mutableMapOf()
                var systemFiles: MutableMap<String, StringBuilder> = mutableMapOf()
                val profilesContent = mutableMapOf<String, StringBuilder>()
                val providersContent = mutableMapOf<String, MutableMap<String, StringBuilder>>()
                // Raw icon bytes per file name, turned into Base64 strings when the result is
                // assembled.
                val iconContent = mutableMapOf<String, ByteArray>()

                // Duplicate entry names overwrite earlier values in the maps, and the last
                // metadata entry read wins.
                while (zis.nextEntry.also { entry = it } != null) {
                    val name = entry!!.name

                    when {
                        name == "enhanced_backup_metadata.json" -> {
                            // 读取增强备份元数据
                            val jsonContent = zis.bufferedReader(Charsets.UTF_8).readText()
                            enhancedData = json.decodeFromString<EnhancedBackupData>(jsonContent)
                        }
                        name.startsWith("system/shared_preferences/") && name.endsWith(".json") -> {
                            // 读取系统SharedPreferences数据
                            val prefName = name.substring("system/shared_preferences/".length).removeSuffix(".json")
                            val jsonContent = zis.bufferedReader(Charsets.UTF_8).readText()
                            val prefsData = json.decodeFromString<Map<String, String>>(jsonContent)
                            systemData[prefName] = prefsData
                        }
                        name.startsWith("system/files/") -> {
                            // 读取系统文件系统内容
                            val filePath = name.substring("system/files/".length)
                            val content = zis.bufferedReader(Charsets.UTF_8).readText()
                            systemFiles[filePath] = StringBuilder(content)
                        }
                        name.startsWith("profiles/") && name.endsWith(".yaml") && !name.contains("/providers/") -> {
                            // 读取配置文件内容
                            val uuid = name.substring("profiles/".length).removeSuffix(".yaml")
                            val content = zis.bufferedReader(Charsets.UTF_8).readText()
                            profilesContent[uuid] = StringBuilder(content)
                        }
                        // For example profiles/abc/rules.txt gives uuid abc and filename
                        // rules.txt; names with fewer than three parts are skipped.
                        name.startsWith("profiles/") && name.contains("/") -> {
                            // 读取Provider文件内容
                            val parts = name.split("/")
                            if (parts.size >= 3) {
                                val uuid = parts[1]
                                val filename = parts.drop(2).joinToString("/")

                                if (!providersContent.containsKey(uuid)) {
                                    providersContent[uuid] = mutableMapOf()
                                }
                                // Cannot be null here because the key was inserted just above when
                                // it was missing.
                                val providerFiles = providersContent[uuid]!!
                                val content = zis.bufferedReader(Charsets.UTF_8).readText()
                                providerFiles[filename] = StringBuilder(content)
                            }
                        }
                        // Every icons/ entry is read whole into memory as bytes.
                        name.startsWith("icons/") -> {
                            // 读取图标缓存文件
                            val filename = name.substring("icons/".length)
                            val content = zis.readBytes()
                            iconContent[filename] = content
                        }
                    }

                    // Advances past the rest of the entry whether or not a branch handled it.
                    zis.closeEntry()
                }

                    // 组合完整的数据
                    enhancedData = enhancedData?.let { data ->
                        data.copy(
                            systemBackup = if (systemData.isNotEmpty() || systemFiles.isNotEmpty()) {
                                // Present only when system entries were found; directoryStructure
                                // is always empty on load.
                                SystemBackupData(
                                    sharedPreferences = systemData,
                                    fileContents = systemFiles.mapValues { it.value.toString() },
                                    directoryStructure = emptyList()
                                )
                            } else null,
                            importedProfiles = data.importedProfiles.map { profileBackup ->
                                profileBackup.copy(
                                    configContent = profilesContent[profileBackup.uuid]?.toString(),
                                    providersContent = providersContent[profileBackup.uuid]?.mapValues { it.value.toString() } ?: emptyMap()
                                )
                            },
                            proxyIconConfig = data.proxyIconConfig?.copy(
                                iconCacheFiles = iconContent.mapValues { android.util.Base64.encodeToString(it.value, android.util.Base64.DEFAULT) }
                            )
                        )
                    }

                    // success(null) when the archive had no enhanced metadata entry.
                    Result.success(enhancedData)
                }
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 保存增强备份到 ZIP 文件
     */
    suspend fun saveEnhancedBackupToZip(enhancedData: EnhancedBackupData, uri: Uri): Result<Unit> = withContext(Dispatchers.IO) {
        // Any failure, including an unavailable output stream, comes back as Result.failure with
        // nothing logged.
        try {
            val resolver = context.contentResolver
            // Null from openOutputStream is turned into an exception so it reaches the catch.
            val outputStream = resolver.openOutputStream(uri) ?: throw IllegalStateException("无法打开输出流")
            
            // Entries stream straight to the target as they are written; closing the zip stream
            // finishes the archive and closes the buffered and output streams too.
            BufferedOutputStream(outputStream).use { bos ->
                ZipOutputStream(bos).use { zos ->
                    writeEnhancedBackupToZip(enhancedData, zos)
                }
            }
            
            Result.success(Unit)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
    
    /**
     * 保存完整备份到WebDAV
     */
    suspend fun backupToWebDAV(
        backupType: BackupType = BackupType.CONFIG_ONLY,
        progressCallback: ((String, Float) -> Unit)? = null
    ): Result<String?> = withContext(Dispatchers.IO) {
        // Always returns failure with this message, whatever the arguments.
        Result.failure(IllegalStateException("压缩包备份功能已移除，请使用分别备份功能"))
    }
    
    /**
     * 从WebDAV恢复备份
     */
    suspend fun restoreFromWebDAV(): Result<Unit> = restoreFromWebDAVWithProgress(null)
    
    /**
     * 带进度回调的WebDAV恢复
     */
    suspend fun restoreFromWebDAVWithProgress(
        progressCallback: ((String, Float) -> Unit)? = null
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // Always returns failure, so restoreFromWebDAV, which delegates here, always fails as
        // well.
        Result.failure(IllegalStateException("压缩包恢复功能已移除，请使用分别恢复功能"))
    }
    
    /**
     * 恢复备份数据
     */
    suspend fun restoreBackup(backupData: BackupData): Result<Unit> = restoreFromBackup(backupData)
    
    /**
     * 从备份数据恢复配置
     */
    suspend fun restoreFromBackup(backupData: BackupData): Result<Unit> = withContext(Dispatchers.IO) {
        // Sections are restored in a fixed order, each in its own try, so a failure in one is
        // logged and the rest still run.
        Log.i(TAG, "开始从备份数据恢复配置")
        
        // Set by any failing section, but it only changes which log line is written at the end.
        var hasError = false
        
        // 恢复基础设置
        try {
            // A null section in the backup is skipped entirely and leaves the current values in
            // place.
            backupData.serviceSettings?.let { settings ->
                restoreServiceSettings(settings)
                Log.d(TAG, "服务设置恢复成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "service降备份恢复失败", e)
            hasError = true
        }
        
        try {
            backupData.overrideSettings?.let { settings ->
                restoreOverrideSettings(settings)
                Log.d(TAG, "覆写设置恢复成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "覆写设置恢复失败", e)
            hasError = true
        }
        
        try {
            backupData.webdavSettings?.let { settings ->
                restoreWebDAVSettings(settings)
                Log.d(TAG, "WebDAV设置恢复成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "WebDAV设置恢复失败", e)
            hasError = true
        }
        
        try {
            backupData.uiSettings?.let { settings ->
                restoreUiSettings(settings)
                Log.d(TAG, "UI设置恢复成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "UI设置恢复失败", e)
            hasError = true
        }
        
        try {
            backupData.proxyIconConfig?.let { settings ->
                restoreProxyIconConfig(settings)
                Log.d(TAG, "代理图标配置恢复成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "代理图标配置恢复失败", e)
            hasError = true
        }
        
        try {
            backupData.appLockSettings?.let { settings ->
                restoreAppLockSettings(settings)
                Log.d(TAG, "应用锁设置恢复成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "应用锁设置恢复失败", e)
            hasError = true
        }
        
        try {
            backupData.aiAssistantSettings?.let { settings ->
                restoreAiAssistantSettings(settings)
                Log.d(TAG, "AI助手设置恢复成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "AI助手设置恢复失败", e)
            hasError = true
        }
        
        try {
            backupData.dashboardConfig?.let { settings ->
                restoreDashboardConfig(settings)
                Log.d(TAG, "仪表盘配置恢复成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "仪表盘配置恢复失败", e)
            hasError = true
        }
        
        // Both branches return success, so a caller cannot learn from the Result that a section
        // failed; only the log shows it.
        if (hasError) {
            Log.w(TAG, "部分配置恢复失败，但继续恢复其他配置")
            Result.success(Unit) // 返回成功但记录警告
        } else {
            Log.i(TAG, "所有配置恢复成功")
            Result.success(Unit)
        }
    }
    
    /**
     * 生成备份文件名
     */
    fun generateBackupFileName(): String {
        // The timestamp uses the device's current time and default locale in yyyyMMdd_HHmmss form,
        // so names made on one device sort in creation order.
        return "diodos_backup_${SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())}.zip"
    }
    
    /**
     * 格式化文件大小，如 "1MB / 10MB"
     */
    fun formatFileSize(current: Long, total: Long): String {
        // Integer division truncates: 1536 bytes gives 1KB and 1048575 gives 1023KB; values below
        // 1024, including zero and negatives, are shown in bytes.
        fun formatBytes(bytes: Long): String = when {
            bytes >= 1024 * 1024 -> "${bytes / (1024 * 1024)}MB"
            bytes >= 1024 -> "${bytes / 1024}KB"
            else -> "${bytes}B"
        }
        // For example current 1536 and total 3145728 gives "1KB / 3MB".
        return "${formatBytes(current)} / ${formatBytes(total)}"
    }
    
    /**
     * 获取服务设置
     */
    private suspend fun getServiceSettings(): ServiceSettingsBackup = withContext(Dispatchers.IO) {
        // 读取默认节点用于备份
        val defaultProxy = serviceStore.getDefaultProxy()
        // savedVpnNodes is always stored as an empty set, so a restore has no node list to write
        // back.
        ServiceSettingsBackup(
            mixedPort = serviceStore.getMixedPort(),
            configSubscriptionLink = serviceStore.getSubscriptionLink(),
            savedVpnNodes = emptySet(),
            defaultProxy = defaultProxy
        )
    }
    
    /**
     * 恢复服务设置
     */
    private suspend fun restoreServiceSettings(backup: ServiceSettingsBackup): Unit = withContext(Dispatchers.IO) {
        try {
            // The port is always written, while the subscription link and default proxy below are
            // only written when non-blank, so a blank value in the backup does not clear the
            // current one.
            serviceStore.setMixedPort(backup.mixedPort)
            backup.configSubscriptionLink?.let { url ->
                if (url.isNotBlank()) {
                    serviceStore.setSubscriptionLink(url)
                }
            }
            
            // 恢复默认节点信息
            if (!backup.defaultProxy.isNullOrBlank()) {
                // isNullOrBlank above guarantees a non-blank string reaches the store.
                serviceStore.setDefaultProxy(backup.defaultProxy)
                Log.i(TAG, "默认节点已恢复: ${backup.defaultProxy}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "恢复服务设置失败", e)
            throw e
        }
    }
    
    /**
     * 获取WebDAV设置
     */
    private suspend fun getWebDAVSettings(): WebDAVSettingsBackup? = withContext(Dispatchers.IO) {
        val config = webDAVStore.getWebDAVConfig()
        // enabled is always true and the stored URL, user name, password and path are copied as
        // they are into the backup.
        WebDAVSettingsBackup(
            enabled = true,
            url = config.url,
            username = config.username,
            password = config.password,
            path = config.path
        )
    }
    
    /**
     * 恢复WebDAV设置
     */
    private suspend fun restoreWebDAVSettings(backup: WebDAVSettingsBackup): Unit = withContext(Dispatchers.IO) {
        try {
            webDAVStore.saveWebDAVConfig(
                url = backup.url,
                username = backup.username,
                password = backup.password,
                path = backup.path
            )
        } catch (e: Exception) {
            Log.e(TAG, "恢复WebDAV设置失败", e)
            throw e
        }
    }
    
    /**
     * 获取UI设置
     */
    private suspend fun getUiSettings(): UiSettingsBackup? = withContext(Dispatchers.IO) {
        try {
            // The literal arguments are handed to the store getters; any exception makes the whole
            // UI section null in the backup.
            UiSettingsBackup(
                autoDarkMode = uiStore.getDarkMode(false),
                isDynamicColors = uiStore.getDynamicColors(true),
                showRequestTimeList = uiStore.getShowRequestTimeList(true),
                showTabLabel = uiStore.getShowTabLabel(true),
                showBypassForPhysicalInterface = uiStore.getShowBypassForPhysicalInterface(false),
                showModeSwitch = uiStore.getShowModeSwitch(true),
                ipInfoSource = uiStore.getIpInfoSource(),
                providerUrlMode = uiStore.getProviderUrlMode(),
                modeBeforeShizuku = uiStore.getModeBeforeShizuku(),
                themeColor = uiStore.getThemeColor(0xFF0D7E64.toInt()),
                ruleDisplayMode = uiStore.getRuleDisplayMode(),
                language = uiStore.getAppLanguage()
            )
        } catch (e: Exception) {
            Log.e(TAG, "获取UI设置失败", e)
            null
        }
    }
    
    /**
     * 恢复UI设置
     */
    private suspend fun restoreUiSettings(backup: UiSettingsBackup): Unit = withContext(Dispatchers.IO) {
        try {
            // The first seven settings are always written; the nullable ones below are written
            // only when present, so a backup without them keeps the current values.
            uiStore.setDarkMode(backup.autoDarkMode)
            uiStore.setDynamicColors(backup.isDynamicColors)
            uiStore.setShowRequestTimeList(backup.showRequestTimeList)
            uiStore.setShowTabLabel(backup.showTabLabel)
            uiStore.setShowBypassForPhysicalInterface(backup.showBypassForPhysicalInterface)
            uiStore.setShowModeSwitch(backup.showModeSwitch)
            uiStore.setIpInfoSource(backup.ipInfoSource)
            // A null providerUrlMode, mode, theme colour, rule display mode or language leaves the
            // stored value unchanged.
            backup.providerUrlMode?.let { uiStore.setProviderUrlMode(it) }
            backup.modeBeforeShizuku?.let { uiStore.setModeBeforeShizuku(it) }
            backup.themeColor?.let { uiStore.setThemeColor(it) }
            backup.ruleDisplayMode?.let { uiStore.setRuleDisplayMode(it) }
            backup.language?.let { uiStore.setAppLanguage(it) }
        } catch (e: Exception) {
            Log.e(TAG, "恢复UI设置失败", e)
            throw e
        }
    }
    
    /**
     * 获取流量数据
     */
    private suspend fun getTrafficData(): TrafficDataBackup? = withContext(Dispatchers.IO) {
        try {
            // Failure yields null instead of an exception, matching the other optional sections.
            trafficManager.getBackupData()
        } catch (e: Exception) {
            Log.e(TAG, "获取流量数据失败", e)
            null
        }
    }
    
    /**
     * 恢复流量数据
     */
    private suspend fun restoreTrafficData(backup: TrafficDataBackup): Unit = withContext(Dispatchers.IO) {
        try {
            // Unlike the getter, errors here are logged and rethrown to the caller.
            trafficManager.restoreBackupData(backup)
        } catch (e: Exception) {
            Log.e(TAG, "恢复流量数据失败", e)
            throw e
        }
    }
    
    /**
     * 获取覆写设置
     */
    private suspend fun getOverrideSettings(): OverrideSettingsBackup? = withContext(Dispatchers.IO) {
        try {
            // If either script read throws, the whole override section becomes null.
            val jsOverride = jsOverrideManager.getJsOverride()
            val javaScript = jsScriptManager.getJavaScript()
            
            // 读取 Kotlin Proxy 端口
            val kotlinProxyPort = try {
                // Reads key proxy_port from the private kt_proxy preferences file, using 10809
                // when the key is absent or the read throws.
                val ktPrefs = context.getSharedPreferences("kt_proxy", android.content.Context.MODE_PRIVATE)
                ktPrefs.getInt("proxy_port", 10809)
            } catch (e: Exception) {
                10809
            }
            
            // The ADV rule lists are always empty, advEnabled is false and globalUa is null, so
            // only the scripts and port carry real values.
            OverrideSettingsBackup(
                jsOverride = jsOverride,
                javaScript = javaScript,
                advRules = emptyList(),
                joinAdvCn = emptyList(), // 不备份ADV规则
                globalUa = null,
                advEnabled = false,
                kotlinProxyPort = kotlinProxyPort
            )
        } catch (e: Exception) {
            Log.e(TAG, "获取覆写设置失败", e)
            null
        }
    }
    
    /**
     * 恢复覆写设置
     */
    private suspend fun restoreOverrideSettings(backup: OverrideSettingsBackup): Unit = withContext(Dispatchers.IO) {
        try {
            // Both scripts are written before the port; an exception here rethrows and skips the
            // port step.
            jsOverrideManager.setJsOverride(backup.jsOverride)
            jsScriptManager.setJavaScript(backup.javaScript)
            
            // 恢复 Kotlin Proxy 端口
            backup.kotlinProxyPort?.let { port ->
                try {
                    // Written with apply, so the value reaches disk asynchronously after this call
                    // returns.
                    val ktPrefs = context.getSharedPreferences("kt_proxy", android.content.Context.MODE_PRIVATE)
                    ktPrefs.edit()
                        .putInt("proxy_port", port)
                        .apply()
                    Log.i(TAG, "Kotlin Proxy 端口已恢复: $port")
                } catch (e: Exception) {
                    // A port failure is logged as a warning and not rethrown, so the override
                    // section still counts as restored.
                    Log.w(TAG, "恢复 Kotlin Proxy 端口失败: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "恢复覆写设置失败", e)
            throw e
        }
    }
    
    /**
     * 获取代理图标配置
     */
    private suspend fun getProxyIconConfig(): ProxyIconConfigBackup? = withContext(Dispatchers.IO) {
        try {
            // Always returns a default-constructed config; the matching restore method does
            // nothing with it.
            ProxyIconConfigBackup()
        } catch (e: Exception) {
            Log.e(TAG, "获取代理图标配置失败", e)
            null
        }
    }
    
    /**
     * 恢复代理图标配置
     */
    private suspend fun restoreProxyIconConfig(backup: ProxyIconConfigBackup): Unit = withContext(Dispatchers.IO) {
        // 代理图标配置通过文件系统备份恢复，这里无需额外处理
    }
    
    /**
     * 获取应用锁设置
     */
    private suspend fun getAppLockSettings(): AppLockSettingsBackup? = withContext(Dispatchers.IO) {
        // When the lock is disabled the backup holds only enabled false. When it is enabled, the
        // flag becomes whether any app is locked and the list is copied. The password is never
        // read.
        try {
            // 检查是否启用了应用锁功能
            if (!appLockManager.isAppLockEnabled()) {
                // An early return from withContext makes this disabled-state object the section
                // result.
                return@withContext AppLockSettingsBackup(enabled = false)
            }
            
            // 获取锁定的应用列表
            val lockedApps = appLockManager.getLockedApps()
            
            // 注意：这里不备份密码，只备份启用状态和应用列表
            AppLockSettingsBackup(
                enabled = lockedApps.isNotEmpty(),
                lockedApps = lockedApps.toList()
            )
        } catch (e: Exception) {
            Log.e(TAG, "获取应用锁设置失败", e)
            null
        }
    }
    
    /**
     * 恢复应用锁设置
     */
    private suspend fun restoreAppLockSettings(backup: AppLockSettingsBackup): Unit = withContext(Dispatchers.IO) {
        try {
            // An empty list returns without writing anything, so a backup made while the lock was
            // off leaves the current lock state untouched.
            if (backup.lockedApps.isEmpty()) {
                Log.w(TAG, "应用锁设置恢复：没有锁定的应用列表")
                return@withContext
            }
            
            // 标记用户已设置过密码
            appLockManager.markUserHasSetPassword()
            
            // 恢复锁定的应用列表
            appLockManager.setLockedApps(backup.lockedApps.toSet())
            
            // The enabled flag from the backup is not read; a non-empty list alone causes the
            // password marker and the list to be written above.
            Log.i(TAG, "应用锁设置已恢复：${backup.lockedApps.size} 个应用")
        } catch (e: Exception) {
            Log.e(TAG, "恢复应用锁设置失败", e)
            throw e
        }
    }
    
    /**
     * 获取AI助手设置
     */
    private suspend fun getAiAssistantSettings(): AiAssistantSettingsBackup? = withContext(Dispatchers.IO) {
        try {
            // Null values from the store are saved as empty strings, the API key included, and 6
            // is passed as the context card argument.
            AiAssistantSettingsBackup(
                aiSessions = agentStore.getAiSessions(),
                aiProviderId = agentStore.getAiProviderId() ?: "",
                aiModel = agentStore.getAiModel() ?: "",
                aiApiKey = agentStore.getAiApiKey() ?: "",
                aiApiBaseUrl = agentStore.getAiApiBaseUrl() ?: "",
                aiMaxContextCards = agentStore.getAiMaxContextCards(6)
            )
        } catch (e: Exception) {
            Log.e(TAG, "获取AI助手设置失败", e)
            null
        }
    }
    
    /**
     * 恢复AI助手设置
     */
    private suspend fun restoreAiAssistantSettings(backup: AiAssistantSettingsBackup): Unit = withContext(Dispatchers.IO) {
        try {
            // All six values are written in turn, empty strings included, so a backup made with no
            // provider set will overwrite a current one with empty text.
            agentStore.setAiSessions(backup.aiSessions)
            agentStore.setAiProviderId(backup.aiProviderId)
            agentStore.setAiModel(backup.aiModel)
            agentStore.setAiApiKey(backup.aiApiKey)
            agentStore.setAiApiBaseUrl(backup.aiApiBaseUrl)
            agentStore.setAiMaxContextCards(backup.aiMaxContextCards)
            
            Log.d(TAG, "AI助手设置恢复成功")
        } catch (e: Exception) {
            Log.e(TAG, "恢复AI助手设置失败", e)
            throw e
        }
    }
    
    /**
     * 获取仪表盘配置
     */
    private suspend fun getDashboardConfig(): DashboardConfigBackup? = withContext(Dispatchers.IO) {
        try {
            // A null configJson is kept as null and makes the restore skip the dashboard.
            val configJson = uiStore.getDashboardConfig()
            DashboardConfigBackup(configJson = configJson)
        } catch (e: Exception) {
            Log.e(TAG, "获取仪表盘配置失败", e)
            null
        }
    }
    
    /**
     * 恢复仪表盘配置
     */
    private suspend fun restoreDashboardConfig(backup: DashboardConfigBackup): Unit = withContext(Dispatchers.IO) {
        try {
            // Only a non-null string is written; null keeps the current dashboard config.
            backup.configJson?.let { configJson ->
                uiStore.setDashboardConfig(configJson)
                Log.d(TAG, "仪表盘配置恢复成功")
            }
        } catch (e: Exception) {
            Log.e(TAG, "恢复仪表盘配置失败", e)
            throw e
        }
    }
    
    /**
     * 获取所有导入的配置文件
     */
    private suspend fun getAllImportedProfiles(): List<ImportedProfileBackup> = withContext(Dispatchers.IO) {
        try {
            // The imported directory sits under Clash.configurationDirectory; a missing directory
            // or a plain file at that path gives an empty list.
            val importedDir = File(Clash.configurationDirectory, "imported")
            if (!importedDir.exists() || !importedDir.isDirectory) {
                Log.d(TAG, "导入配置文件目录不存在")
                return@withContext emptyList()
            }
            
            val importedProfiles = mutableListOf<ImportedProfileBackup>()
            
            // 遍历导入目录中的所有配置文件
            importedDir.listFiles { _, name -> name.endsWith(".yaml") }?.forEach { configFile ->
                try {
                    // The file name without .yaml serves as the profile uuid.
                    val uuid = configFile.nameWithoutExtension
                    
                    // 读取配置文件内容
                    val configContent = configFile.readText()
                    
                    // 读取提供者文件内容
                    val providersContent = mutableMapOf<String, String>()
                    // Provider files are read only from a subdirectory named exactly <uuid>, one
                    // level deep; nested subdirectories are not entered.
                    val providerDir = File(importedDir, uuid)
                    if (providerDir.exists() && providerDir.isDirectory) {
                        providerDir.listFiles()?.forEach { providerFile ->
                            if (providerFile.isFile) {
                                // The key is the path relative to the imported directory, for
                                // example abc/rules.txt, so restoreImportedProfiles can resolve it
                                // against the same directory.
                                val relativePath = providerFile.absolutePath
                                    .removePrefix(importedDir.absolutePath)
                                    .removePrefix("/")
                                providersContent[relativePath] = providerFile.readText()
                            }
                        }
                    }
                    
                    // Holds the name <uuid>.providers only when that path exists, otherwise null.
                    val providerDirName = File(importedDir, "$uuid.providers").takeIf { it.exists() }?.name
                    
                    importedProfiles.add(ImportedProfileBackup(
                        uuid = uuid,
                        configContent = configContent,
                        providerDirName = providerDirName,
                        providersContent = providersContent
                    ))
                    
                } catch (e: Exception) {
                    // A profile that fails to read is logged and left out, and the rest are still
                    // collected.
                    Log.w(TAG, "处理配置文件 ${configFile.name} 失败: ${e.message}")
                }
            }
            
            Log.d(TAG, "获取所有导入配置完成，共 ${importedProfiles.size} 个配置文件")
            importedProfiles
            
        } catch (e: Exception) {
            Log.e(TAG, "获取所有导入配置文件失败", e)
            // Any failure outside the per-file loop gives an empty list instead of an exception.
            emptyList()
        }
    }
    
    /**
     * 获取所有待处理的配置文件
     */
    private suspend fun getAllPendingProfiles(): List<PendingProfileBackup> = withContext(Dispatchers.IO) {
        try {
            // Same walk as getAllImportedProfiles but over the pending directory.
            val pendingDir = File(Clash.configurationDirectory, "pending")
            if (!pendingDir.exists() || !pendingDir.isDirectory) {
                Log.d(TAG, "待处理配置文件目录不存在")
                return@withContext emptyList()
            }
            
            val pendingProfiles = mutableListOf<PendingProfileBackup>()
            
            // 遍历待处理目录中的所有配置文件
            pendingDir.listFiles { _, name -> name.endsWith(".yaml") }?.forEach { configFile ->
                try {
                    val uuid = configFile.nameWithoutExtension
                    
                    // 读取配置文件内容
                    val configContent = configFile.readText()
                    
                    // 读取提供者文件内容
                    val providersContent = mutableMapOf<String, String>()
                    // Only direct files of the <uuid> directory are read, keyed by their path
                    // relative to the pending directory.
                    val providerDir = File(pendingDir, uuid)
                    if (providerDir.exists() && providerDir.isDirectory) {
                        providerDir.listFiles()?.forEach { providerFile ->
                            if (providerFile.isFile) {
                                val relativePath = providerFile.absolutePath
                                    .removePrefix(pendingDir.absolutePath)
                                    .removePrefix("/")
                                // Provider files are read as text in the default charset of
                                // readText.
                                providersContent[relativePath] = providerFile.readText()
                            }
                        }
                    }
                    
                    // 提供者目录名
                    val providerDirName = File(pendingDir, "$uuid.providers").takeIf { it.exists() }?.name
                    
                    // Each entry holds the uuid, config text, optional providers directory name
                    // and the provider map.
                    pendingProfiles.add(PendingProfileBackup(
                        uuid = uuid,
                        configContent = configContent,
                        providerDirName = providerDirName,
                        providersContent = providersContent
                    ))
                    
                    Log.d(TAG, "已添加待处理配置文件: $uuid")
                    
                } catch (e: Exception) {
                    Log.w(TAG, "处理文件 ${configFile.name} 失败: ${e.message}")
                }
            }
            
            Log.d(TAG, "获取待处理配置文件完成，共 ${pendingProfiles.size} 个配置")
            pendingProfiles
            
        } catch (e: Exception) {
            Log.e(TAG, "获取待处理配置文件失败", e)
            emptyList()
        }
    }
    
    /**
     * 获取所有选择数据
     */
    private suspend fun getAllSelections(): List<SelectionBackup> = withContext(Dispatchers.IO) {
        try {
            // Each result of queryAllSelections is copied into a SelectionBackup with its id and
            // selected value; any failure gives an empty list.
            val selections = mutableListOf<SelectionBackup>()
            
            Log.d(TAG, "开始获取所有选择数据")
            
            // 查询所有Properties数据（代理组选择状态等）
            val properties = queryAllSelections()
            properties.forEach { property ->
                selections.add(SelectionBackup(
                    id = property.id,
                    selected = property.selected
                ))
            }
            
            Log.d(TAG, "获取所有选择数据完成，共 ${selections.size} 个选择")
            selections
            
        } catch (e: Exception) {
            Log.e(TAG, "获取所有选择数据失败", e)
            emptyList()
        }
    }
    
    /**
     * 恢复导入的配置文件
     */
    private suspend fun restoreImportedProfiles(importedProfiles: List<ImportedProfileBackup>): Unit = withContext(Dispatchers.IO) {
        try {
            var successCount = 0
            var failCount = 0
            
            // Both config files and provider files are resolved against this directory, so
            // provider keys are expected to start with the profile's uuid.
            val importedDir = File(Clash.configurationDirectory, "imported")
            
            // 创建目录
            if (!importedDir.exists()) {
                // mkdirs creates missing parent directories too; its result is not checked, and a
                // failure surfaces on the first write.
                importedDir.mkdirs()
                Log.d(TAG, "创建导入配置文件目录: ${importedDir.absolutePath}")
            }
            
            importedProfiles.forEach { importedProfile ->
                try {
                    // 恢复配置文件
                    importedProfile.configContent?.let { content ->
                        val configFile = resolveInsideDir(importedDir, "${importedProfile.uuid}.yaml")
                        // The uuid from the backup is checked by resolveInsideDir, so a uuid that
                        // climbs out of the directory throws and that profile is counted as
                        // failed.
                        configFile.writeText(content)
                        Log.d(TAG, "配置文件已恢复: ${configFile.absolutePath}")
                    }
                    
                    // 恢复提供者文件
                    importedProfile.providersContent.forEach { (relativePath, content) ->
                        val targetFile = resolveInsideDir(importedDir, relativePath)
                        // Provider paths may name subdirectories, so parents are created before
                        // writing.
                        targetFile.parentFile?.mkdirs()
                        targetFile.writeText(content)
                    }
                    // A profile counts as a success only when its config and all its provider
                    // files were written.
                    successCount++
                } catch (e: Exception) {
                    // A failing profile stops at its failing file; files already written for it
                    // remain.
                    failCount++
                    Log.e(TAG, "恢复导入配置文件失败: ${importedProfile.uuid}", e)
                }
            }
            
            Log.d(TAG, "恢复导入配置完成: 成功 $successCount, 失败 $failCount")
            
            // 提示需要重启服务
            if (failCount == 0 && successCount > 0) {
                // The restart note is only logged; nothing is restarted here.
                Log.i(TAG, "所有 Profiles/Import 数据恢复完成，建议重启服务使更改生效")
            } else if (successCount > 0) {
                Log.i(TAG, "部分 Profiles/Import 数据恢复完成，建议重启服务使更改生效")
            }
        } catch (e: Exception) {
            Log.e(TAG, "恢复导入配置文件失败", e)
            throw e
        }
    }
    
    /**
     * 恢复待处理的配置文件
     */
    private suspend fun restorePendingProfiles(pendingProfiles: List<PendingProfileBackup>): Unit = withContext(Dispatchers.IO) {
        try {
            var successCount = 0
            var failCount = 0
            
            // 创建待处理目录
            val pendingDir = File(Clash.configurationDirectory, "pending")
            // Creates the pending directory and its parents on first use.
            if (!pendingDir.exists()) {
                pendingDir.mkdirs()
                Log.d(TAG, "创建待处理目录: ${pendingDir.absolutePath}")
            }
            
            pendingProfiles.forEach { pendingProfile ->
                try {
                    // Each pending profile is written as <uuid>.yaml inside the pending directory,
                    // checked by resolveInsideDir.
                    val configFile = resolveInsideDir(pendingDir, "${pendingProfile.uuid}.yaml")
                    // Only the config text is written for each entry; its provider map is not used
                    // here.
                    configFile.writeText(pendingProfile.configContent)
                    successCount++
                } catch (e: Exception) {
                    failCount++
                    Log.e(TAG, "恢复待处理配置文件失败: ${pendingProfile.uuid}", e)
                }
            }
            
            Log.d(TAG, "恢复待处理配置完成: 成功 $successCount, 失败 $failCount")
            
            // 提示需要重启服务
            if (failCount == 0 && successCount > 0) {
                Log.i(TAG, "所有 Profiles/Pending 数据恢复完成，建议重启服务使更改生效")
            } else if (successCount > 0) {
                Log.i(TAG, "部分 Profiles/Pending 数据恢复完成，建议重启服务使更改生效")
            }
        } catch (e: Exception) {
            Log.e(TAG, "恢复待处理配置文件失败", e)
            throw e
        }
    }
    
    /**
     * 恢复选择数据
     */
    private suspend fun restoreSelections(selections: List<SelectionBackup>): Unit = withContext(Dispatchers.IO) {
        try {
            var successCount = 0
            var failCount = 0
            
            // Each selection is inserted on its own, so one failed insert is counted and logged
            // while the others continue.
            selections.forEach { selection ->
                try {
                    // 直接使用Properties.insert恢复选择数据
                    Clash.insert(Properties(selection.id, selection.selected))
                    // Counts are only logged; the caller receives no per-item result.
                    successCount++
                    Log.d(TAG, "恢复选择数据: id=${selection.id}, selected=${selection.selected}")
                } catch (e: Exception) {
                    failCount++
                    Log.e(TAG, "恢复选择数据失败: id=${selection.id}", e)
                }
            }
            
            Log.d(TAG, "恢复选择数据完成: 成功 $successCount, 失败 $failCount")
        } catch (e: Exception) {
            Log.e(TAG, "恢复选择数据失败", e)
            throw e
        }
    }
    
    // 解析相对路径，并确保结果位于指定目录之内
    private fun resolveInsideDir(baseDir: File, relativePath: String): File {
        // Canonical paths resolve ., .. and symbolic links, so the check compares real locations.
        val base = baseDir.canonicalFile
        // A relative path such as ../x resolves to the parent of the base and is rejected below.
        val target = File(base, relativePath).canonicalFile
        // The separator suffix makes the base directory itself fail, so an empty or . path throws,
        // and a sibling such as imported2 does not pass as being inside imported.
        if (!target.path.startsWith(base.path + File.separator)) {
            // Callers' per-item catches count this as a failed item.
            throw IllegalArgumentException("路径超出目录范围: $relativePath")
        }
        return target
    }
    
    // 内存优化：分块读取大文件内容
    internal fun readLargeFileInChunks(file: File): String {
        // Reads the file in chunks but still builds the whole text in one string, so memory use
        // grows with file size.
        val stringBuilder = StringBuilder()
        file.inputStream().reader(Charsets.UTF_8).use { reader ->
            val buffer = CharArray(1024 * 1024) // 1M字符缓冲区
            var charsRead: Int
            // read returns -1 at end of stream; any other count says how many chars of the buffer
            // are valid.
            while (reader.read(buffer).also { charsRead = it } != -1) {
                // Only the chars filled by this read are appended, not the whole buffer, so old
                // data from an earlier read is never repeated.
                stringBuilder.append(buffer, 0, charsRead)
            }
        }
        return stringBuilder.toString()
    }
}
