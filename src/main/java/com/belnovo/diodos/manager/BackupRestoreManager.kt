/*
 * Gathers the app's settings from several stores into a backup object, packs backups into ZIP
 * archives, reads archives back, and writes restored settings into the same stores. The base
 * format is one pretty-printed JSON entry. The enhanced format stores metadata JSON with the bulky
 * parts removed. Those parts go into separate entries under system/, profiles/ and icons/, and the
 * readers put them back together by entry name before returning. Restoring handles each settings
 * section on its own, so one failing section does not stop the others. Every store handle is
 * created or fetched once per manager instance and shared by all methods. A WebDAV backup runs on
 * the IO dispatcher: it reads the stored WebDAV settings, builds backup content for the requested
 * type, compresses it to ZIP bytes and uploads them; the optional callback gets fixed steps (10,
 * 30, 40) before the upload, and the upload itself reports through a UnifiedTrafficManager.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.client.WebDAVClient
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
import com.belnovo.diodos.service.util.pendingDir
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

/**
 * 通用备份管理器
 * 提供完整备份和恢复功能，支持WebDAV上传
 */
class BackupRestoreManager(internal val context: Context) {

    companion object {
        private const val TAG = "BackupRestoreManager"
        /**
         * Entry name for the single JSON document in a base backup ZIP; the enhanced format uses
         * its own literal metadata name and never this one, so each reader only recognises
         * archives of its own format.
         */
        private const val BACKUP_METADATA_FILE = "backup_metadata.json"

        /**
         * The builder settings of a pretty-printed Json that skips unknown keys, the same as
         * [json].
         */
        @JvmStatic
        fun configureBackupJson(builder: JsonBuilder) {
            builder.prettyPrint = true
            builder.ignoreUnknownKeys = true
        }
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
    suspend fun loadLanBackupBytes(bytes: ByteArray): EnhancedBackupData? =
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
    internal suspend fun loadBackupFromZipBytes(bytes: ByteArray): BackupData? = withContext(Dispatchers.IO) {
        try {
            // Same scan as loadBackupFromZip over bytes in memory: first metadata entry wins, a
            // missing entry gives success(null), and parse errors give failure.
            ZipInputStream(ByteArrayInputStream(bytes)).use { zis ->
                var entry: ZipEntry?

                while (zis.nextEntry.also { entry = it } != null) {
                    if (entry!!.name == BACKUP_METADATA_FILE) {
                        val jsonContent = zis.bufferedReader(Charsets.UTF_8).readText()
                        val backupData = json.decodeFromString<BackupData>(jsonContent)
                        return@withContext backupData
                    }

                    zis.closeEntry()
                }
            }

            // Reached only when no entry carried the metadata name.
            null
        } catch (e: Exception) {
            Log.e(TAG, "从ZIP加载备份失败", e)
            null
        }
    }
    
    /**
     * 将增强备份写入ZIP
     */
    internal suspend fun writeEnhancedBackupToZip(enhancedData: EnhancedBackupData, zos: ZipOutputStream) {
        // 1. 保存增强备份元数据（系统备份数据单独写入）
        val metadataData = enhancedData.copy(systemBackup = null)
        // The metadata copy drops systemBackup, which is written as separate entries below, but
        // keeps the icon map, so icons appear both inside the JSON and as icons/ entries in this
        // format.
        val backupJson = EnhancedBackupManager.json.encodeToString(EnhancedBackupData.serializer(), metadataData)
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
    internal suspend fun loadEnhancedBackupFromZipBytes(bytes: ByteArray): EnhancedBackupData? = withContext(Dispatchers.IO) {
        // Any exception, including a bad metadata entry, is logged and becomes null.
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
                            name.startsWith("profiles/") && name.endsWith(".yaml") && !name.contains("/providers/") && name.indexOf('/', "profiles/".length) < 0 -> {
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
                    // Without a metadata entry the result is null even if content entries were
                    // found. Content is only attached to profiles named in the metadata, so
                    // entries for unknown uuids are dropped.
                    return@withContext enhancedData?.let { data ->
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
                    }
                }
            }
        } catch (e: Exception) {
                        Log.e(TAG, "从ZIP加载增强备份失败", e)
            null
        }
    }
    
    /**
     * 从ZIP文件加载增强备份数据
     */
    suspend fun loadEnhancedBackupFromZip(uri: Uri): EnhancedBackupData? = withContext(Dispatchers.IO) {
        // Same entry scan and assembly as loadEnhancedBackupFromZipBytes, but streaming from a
        // content URI and keeping icons as byte arrays.
        try {
            val resolver = context.contentResolver
            // A null stream from the resolver throws into the catch below and returns null.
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
                        name.startsWith("profiles/") && name.endsWith(".yaml") && !name.contains("/providers/") && name.indexOf('/', "profiles/".length) < 0 -> {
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

                    // null when the archive had no enhanced metadata entry.
                    enhancedData
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "从ZIP加载增强备份失败", e)
            null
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
     * 执行WebDAV备份
     */
    suspend fun backupToWebDAV(
        backupType: BackupType,
        progressCallback: ((Int, String) -> Unit)? = null
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            Log.d(TAG, "开始WebDAV备份，类型: $backupType")

            // 获取WebDAV配置
            val config = webDAVStore.getWebDAVConfig()
            // An invalid config stops here, before any client is built or data gathered, so the
            // caller gets false with no progress reported.
            if (!config.isValid()) {
                Log.w(TAG, "WebDAV配置无效")
                return@withContext false
            }

            // 创建WebDAV客户端
            val webdavClient = WebDAVClient(config)

            // 根据备份类型收集数据
            progressCallback?.invoke(10, "正在收集备份数据...")
            val enhanced = createEnhancedBackup(backupType)

            // 创建增强备份ZIP
            progressCallback?.invoke(30, "正在压缩备份数据...")
            val zipBytes = createOptimizedEnhancedBackupZipBytes(enhanced)

            // 上传到WebDAV，通过统一流量管理器获取总进度
            progressCallback?.invoke(40, "开始上传到WebDAV...")
            // Gets this manager and the caller's callback, which may be null.
            val trafficManager = UnifiedTrafficManager(this@BackupRestoreManager, progressCallback)
            val success = webdavClient.uploadBackupWithProgress(zipBytes, trafficManager)

            if (success) {
                Log.d(TAG, "WebDAV备份成功，类型: $backupType")
                true
            } else {
                Log.e(TAG, "WebDAV增强版备份失败")
                false
            }
        } catch (e: Exception) {
            // An exception from config reading, data building, compression or upload is logged and
            // turned into false instead of reaching the caller.
            Log.e(TAG, "WebDAV增强版备份异常", e)
            false
        }
    }
    
    /**
     * 从WebDAV恢复备份
     */
    suspend fun restoreFromWebDAV(): Boolean = restoreFromWebDAVWithProgress(null)
    
    /**
     * 带进度回调的WebDAV恢复
     */
    suspend fun restoreFromWebDAVWithProgress(
        progressCallback: ((Int, String) -> Unit)? = null
    ): Boolean = runRestoreFromWebDAVWithProgress(this, progressCallback)
    
    /**
     * 恢复备份数据
     */
    suspend fun restoreBackup(backupData: BackupData): Boolean = restoreFromBackup(backupData)
    
    /**
     * 从备份数据恢复配置
     */
    suspend fun restoreFromBackup(backupData: BackupData): Boolean = withContext(Dispatchers.IO) {
        runRestoreFromBackup(this@BackupRestoreManager, backupData)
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
    internal suspend fun getServiceSettings(): ServiceSettingsBackup =
        BackupRestoreManagerGetServiceSettings(this).getServiceSettings()
    
    /**
     * 恢复服务设置
     */
    internal suspend fun restoreServiceSettings(backup: ServiceSettingsBackup) =
        RestoreServiceSettingsAction(this, backup)()
    
    /**
     * 获取WebDAV设置
     */
    internal suspend fun getWebDAVSettings(): WebDAVSettingsBackup =
        BackupRestoreManagerGetWebDAVSettings(this).getWebDAVSettings()
    
    /**
     * 恢复WebDAV设置
     */
    internal fun restoreWebDAVSettings(backup: WebDAVSettingsBackup) {
        RestoreWebDavSettingsTask(this, backup)()
    }
    
    /**
     * 获取UI设置
     */
    internal suspend fun getUiSettings(): UiSettingsBackup =
        BackupRestoreManagerGetUiSettings(this).getUiSettings()
    
    /**
     * 恢复UI设置
     */
    internal fun restoreUiSettings(backup: UiSettingsBackup) {
        RestoreUiSettingsTask(this, backup)()
    }
    
    /**
     * 获取流量数据
     */
    internal suspend fun getTrafficData(): TrafficDataBackup =
        BackupRestoreManagerGetTrafficData(this).getTrafficData()
    
    /**
     * 恢复流量数据
     */
    internal fun restoreTrafficData(backup: TrafficDataBackup) {
        RestoreTrafficDataTask(this, backup)()
    }
    
    /**
     * 获取覆写设置
     */
    internal suspend fun getOverrideSettings(): OverrideSettingsBackup =
        BackupRestoreManagerGetOverrideSettings(this).getOverrideSettings()
    
    /**
     * 获取代理图标配置
     */
    internal suspend fun getProxyIconConfig(): ProxyIconConfigBackup? =
        BackupRestoreManagerGetProxyIconConfig(this).getProxyIconConfig()
    
    /**
     * 恢复代理图标配置
     */
    internal suspend fun restoreProxyIconConfig(backup: ProxyIconConfigBackup) =
        RestoreProxyIconConfigAction(this, backup)()
    
    /**
     * 获取AI助手设置
     */
    @Suppress("UNCHECKED_CAST")
    internal suspend fun getAiAssistantSettings(): AiAssistantSettingsBackup? = try {
        // The settings are read by the body in GetAiAssistantSettingsLambda, run on the IO
        // dispatcher; a failure leaves the section out of the backup.
        withContext(
            Dispatchers.IO,
            GetAiAssistantSettingsLambda(this, null) as suspend CoroutineScope.() -> AiAssistantSettingsBackup
        )
    } catch (e: Exception) {
        Log.e(TAG, "获取AI助手设置失败", e)
        null
    }
    
    /**
     * 获取所有待处理的配置文件
     */
    internal suspend fun getAllPendingProfiles(): List<PendingProfileBackup> = withContext(Dispatchers.IO) {
        try {
            // Pending profiles are rows of PendingDao, each with its files under
            // pendingDir/<uuid>: config.yaml and a providers folder, the layout that
            // RestorePendingProfilesAction writes back.
            val pendingDir = context.pendingDir
            val dao = PendingDao()
            
            val pendingProfiles = mutableListOf<PendingProfileBackup>()
            
            // 遍历待处理目录中的所有配置文件
            dao.queryAllUUIDs().forEach { uuid ->
                try {
                    val pending = dao.queryByUUID(uuid) ?: return@forEach
                    val profileDir = pendingDir.resolve(uuid.toString())
                    
                    // 读取配置文件内容
                    val configFile = profileDir.resolve("config.yaml")
                    val configContent = if (configFile.exists()) configFile.readText() else ""
                    
                    // 读取提供者文件内容
                    val providersContent = mutableMapOf<String, String>()
                    // Only direct files of the providers directory are read, keyed by their
                    // name.
                    val providerDir = profileDir.resolve("providers")
                    if (providerDir.exists() && providerDir.isDirectory) {
                        providerDir.listFiles()?.forEach { providerFile ->
                            if (providerFile.isFile) {
                                // Provider files are read as text in the default charset of
                                // readText.
                                providersContent[providerFile.name] = providerFile.readText()
                            }
                        }
                    }
                    
                    // Each entry holds the row's fields, the config text and the provider map.
                    pendingProfiles.add(PendingProfileBackup(
                        uuid = uuid.toString(),
                        name = pending.name,
                        type = pending.type.name,
                        source = pending.source,
                        interval = pending.interval,
                        upload = pending.upload,
                        download = pending.download,
                        total = pending.total,
                        expire = pending.expire,
                        iconUrl = pending.iconUrl,
                        createdAt = pending.createdAt,
                        configContent = configContent,
                        providersContent = providersContent
                    ))
                    
                    Log.d(TAG, "已添加待处理配置文件: $uuid")
                    
                } catch (e: Exception) {
                    Log.w(TAG, "处理文件 $uuid 失败: ${e.message}")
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
     * 恢复待处理的配置文件
     */
    internal suspend fun restorePendingProfiles(pendingProfiles: List<PendingProfileBackup>) =
        RestorePendingProfilesAction(this, pendingProfiles)()
    
    /**
     * 恢复选择数据
     */
    internal suspend fun restoreSelections(selections: List<SelectionBackup>) =
        RestoreSelectionsAction(selections)()
    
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
    
    /**
     * Like resolveInsideDir, but a path that leaves [baseDir] gives null instead of a throw.
     */
    internal fun resolveWithinDir(baseDir: File, childPath: String): File? =
        runCatching { resolveInsideDir(baseDir, childPath) }.getOrNull()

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
