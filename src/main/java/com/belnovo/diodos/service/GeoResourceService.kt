/*
 * Keeps track of the rule-data files the app downloads into the clash directory, and updates them.
 * The listing step reads each type's URL from preferences, falling back to a built-in default, and
 * adds the local file's modification time and size. The update step downloads one resource into a
 * temporary file and swaps it in. A backup of the old file is restored if anything fails. The MRS
 * bundle type skips this and is handed to the Clash manager, and updateGeoResource turns any
 * failure except cancellation into a Result.
 */
package com.belnovo.diodos.service

import android.content.SharedPreferences
import android.net.Uri
import com.belnovo.diodos.activity.ExternalResourcesActivity
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.GeoResource
import com.belnovo.diodos.model.GeoResourceType
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Geo 资源服务，处理所有 Geo 数据库相关操作
 */
class GeoResourceService(private val context: ExternalResourcesActivity) {

    /**
     * One client is shared by every instance of the service, with a 30 s connect timeout and 60 s
     * read and write timeouts.
     */
    companion object {
        /**
         * 共享的 OkHttpClient 实例
         */
        private val sharedHttpClient: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(30L, TimeUnit.SECONDS)
            .readTimeout(60L, TimeUnit.SECONDS)
            .writeTimeout(60L, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Holds each type's custom URL under "url_" plus the type key. updateGeoResourceUrl writes
     * these entries and collectGeoResources reads them.
     */
    private val preferences: SharedPreferences =
        context.getSharedPreferences("geo_resources", android.content.Context.MODE_PRIVATE)

    /**
     * 默认的 Geo 资源 URL
     */
    private val defaultGeoUrls = mapOf(
        "geoip" to "https://github.com/MetaCubeX/meta-rules-dat/releases/download/latest/geoip.dat",
        "geosite" to "https://github.com/MetaCubeX/meta-rules-dat/releases/download/latest/geosite.dat",
        "mmdb" to "https://github.com/MetaCubeX/meta-rules-dat/releases/download/latest/geoip.metadb",
        "asn" to "https://github.com/MetaCubeX/meta-rules-dat/releases/download/latest/GeoLite2-ASN.mmdb",
        "mrs-bundle" to "https://github.com/MetaCubeX/meta-rules-dat/releases/download/latest/BundleMRS.7z"
    )

    /**
     * 获取所有 Geo 资源
     */
    suspend fun getAllGeoResources(): ArrayList<GeoResource> = withContext(Dispatchers.IO) {
        collectGeoResources()
    }

    /**
     * 下载单个 Geo 资源，成功返回状态消息，失败抛出异常
     */
    private suspend fun downloadGeoResource(
        resource: GeoResource,
        onProgress: (FetchStatus) -> Unit
    ): String = withContext(Dispatchers.IO) {
        // Only this branch forwards progress. Regular files are downloaded without calling
        // onProgress, and none of the backup or temp-file handling below applies here.
        if (resource.type == GeoResourceType.MRS_BUNDLE) {
            withClash {
                syncMrsBundle(resource.url) { status ->
                    onProgress(status)
                }
            }
            return@withContext context.getString(R.string.mrs_bundle_synced)
        }

        val type = resource.type
        val clashDir = context.getClashDir()
        val geoFilePath = File(clashDir, type.fileName)
        // The backup is a copy, so the live file stays readable during the download.
        val backupPath = File(clashDir, "${type.fileName}.backup")

        if (geoFilePath.exists()) {
            geoFilePath.copyTo(backupPath, overwrite = true)
        }

        try {
            // 优先使用用户设置的 User-Agent，读取失败时使用默认值
            val userAgent = try {
                // Uses the user_agent value from the "ui" preferences. The default user agent is
                // used when that value is missing or reading it throws.
                context.getSharedPreferences("ui", android.content.Context.MODE_PRIVATE)
                    .getString("user_agent", null)
                    ?: ServiceController.getDefaultUserAgent(context)
            } catch (e: Exception) {
                ServiceController.getDefaultUserAgent(context)
            }

            val request = Request.Builder()
                .url(resource.url)
                .header("User-Agent", userAgent)
                .build()

            // execute() blocks, which is why this runs on the IO dispatcher. The use block closes
            // the response on every path.
            sharedHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw IOException("下载失败: ${response.code} ${response.message}")
                }

                val body = response.body ?: throw IOException("响应体为空")
                // Streaming into a separate temp file means a partial or failed transfer never
                // overwrites the live file.
                val tmpFile = File(clashDir, "${type.fileName}.tmp")

                tmpFile.outputStream().use { output ->
                    body.byteStream().use { input ->
                        input.copyTo(output)
                    }
                }

                // An empty body counts as a failure. The temp file is removed, and the catch below
                // restores the backup.
                if (tmpFile.length() == 0L) {
                    tmpFile.delete()
                    throw IOException("下载的文件为空")
                }

                // The old file is deleted first so the temp file can be renamed into its place.
                if (geoFilePath.exists()) {
                    geoFilePath.delete()
                }
                tmpFile.renameTo(geoFilePath)

                // The backup is dropped only after the new file is in place.
                if (backupPath.exists()) {
                    backupPath.delete()
                }
            }

            return@withContext "${type.label} 更新成功"
        } catch (e: Exception) {
            // Any exception, including a non-2xx status, restores the backup if one was made. If
            // no file existed before the download, nothing is restored. The exception is then
            // rethrown to the caller.
            val currentBackup = backupPath
            if (currentBackup.exists()) {
                if (geoFilePath.exists()) {
                    geoFilePath.delete()
                }
                currentBackup.renameTo(geoFilePath)
            }
            throw e
        }
    }

    /**
     * 更新单个 Geo 资源（封装下载逻辑，供外部调用）
     */
    suspend fun updateGeoResource(
        resource: GeoResource,
        onProgress: (FetchStatus) -> Unit
    ): Result<String> = withContext(Dispatchers.IO) {
        // On the JVM this is the same type as coroutine cancellation. Rethrowing it lets
        // cancellation reach the caller instead of being reported as Result.failure.
        try {
            val message = downloadGeoResource(resource, onProgress)
            Result.success(message)
        } catch (e: CancellationException) {
            // 必须重新抛出 CancellationException
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * 更新 Geo 资源 URL
     */
    suspend fun updateGeoResourceUrl(type: GeoResourceType, newUrl: String): Result<Unit> =
        withContext(Dispatchers.IO) {
            try {
                if (type == GeoResourceType.MRS_BUNDLE) {
                    val uri = Uri.parse(newUrl)
                    val host = uri.host
                    if (uri.scheme != "https" || host.isNullOrEmpty()) {
                        throw IllegalArgumentException(context.getString(R.string.mrs_bundle_https_required))
                    }
                }
                // apply() writes to disk in the background. The next collectGeoResources call on
                // these preferences still sees the new value.
                preferences.edit().putString("url_${type.key}", newUrl).apply()
                Result.success(Unit)
            } catch (e: Exception) {
                Result.failure(e)
            }
        }

    /**
     * 收集所有 Geo 资源数据（IO 操作）
     */
    private fun collectGeoResources(): ArrayList<GeoResource> {
        val clashDir = context.getClashDir()
        return GeoResourceType.values().map { type ->
            val url = preferences.getString("url_${type.key}", defaultGeoUrls[type.key]).orEmpty()
            // Each entry starts with zero time and size. These are replaced by the file's real
            // values when the file exists in the clash directory.
            val geoResource = GeoResource(type, url, 0L, 0L, false, -1, false)
            val file = File(clashDir, type.fileName)
            if (file.exists()) {
                geoResource.copy(
                    lastModified = file.lastModified(),
                    fileSize = file.length()
                )
            } else {
                geoResource.copy(lastModified = 0L, fileSize = 0L)
            }
        }.toCollection(ArrayList())
    }
}
