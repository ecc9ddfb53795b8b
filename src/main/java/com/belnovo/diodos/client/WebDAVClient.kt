/*
 * Wraps a WebDAV server that holds backup archives, and can test the connection, upload, download,
 * list and delete zip files at paths taken from the WebDAV config. Every public call runs on the
 * IO dispatcher and turns any exception into false, null or an empty list, so callers never see a
 * throw. Transfers without a progress callback go through Sardine. Transfers with one build OkHttp
 * requests by hand, with basic-auth headers, on the same OkHttpClient. Progress is reported by
 * casting the callback to UnifiedTrafficManager and invoking its profileManager with a percent and
 * a message, using size text from its BackupRestoreManager.
 */
package com.belnovo.diodos.client

import android.util.Log
import com.belnovo.diodos.manager.BackupRestoreManager
import com.belnovo.diodos.manager.UnifiedTrafficManager
import com.belnovo.diodos.model.WebDAVConfig
import com.thegrizzlylabs.sardineandroid.Sardine
import com.thegrizzlylabs.sardineandroid.impl.OkHttpSardine
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.concurrent.TimeUnit
import kotlin.io.copyTo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.Source
import okio.source

/**
 * Credentials are set once during construction, so one instance stays bound to one config and a
 * changed config needs a new client.
 */
class WebDAVClient(private val config: WebDAVConfig) {
    
    /**
     * Building the Sardine instance also assigns httpClient, so both use one OkHttpClient and its
     * timeouts from the moment construction ends.
     */
    private val sardine: Sardine = createCustomSardine()
    /**
     * Has no initializer, so the assignment made while sardine is initialized is not overwritten.
     * The manual transfer paths read it.
     */
    private lateinit var httpClient: OkHttpClient

    companion object {
        private const val TAG = "WebDAVClient"
        private const val CONNECT_TIMEOUT = 30_000 // 30 秒连接超时
        /**
         * OkHttp applies this to each read, not to the whole transfer, so a large archive may take
         * longer as long as data keeps arriving.
         */
        private const val READ_TIMEOUT = 300_000 // 5 分钟读取超时
        private const val WRITE_TIMEOUT = 300_000 // 5 分钟写入超时
    }

    private fun createCustomSardine(): Sardine {
        // 创建自定义 OkHttpClient，设置超时时间
        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .writeTimeout(WRITE_TIMEOUT.toLong(), TimeUnit.MILLISECONDS)
            .build()

        // 保存 httpClient 引用供后续使用
        httpClient = okHttpClient

        // 使用自定义 OkHttpClient 创建 Sardine 实例
        val sardine = OkHttpSardine(okHttpClient)
        sardine.setCredentials(config.username, config.password)
        return sardine
    }

    suspend fun testConnection(): Boolean = withContext(Dispatchers.IO) {
        try {
            // 测试基本 URI 连接
            config.uri
            // The returned boolean is discarded; only a thrown exception makes the test report
            // false.
            sardine.exists(config.uri)
            true
        } catch (e: Exception) {
            Log.e(TAG, "WebDAV connection test failed", e)
            false
        }
    }

    suspend fun uploadBackup(backupData: ByteArray): Boolean {
        return uploadBackupWithProgress(backupData, null)
    }

    suspend fun uploadBackupWithProgress(
        backupData: ByteArray,
        progressCallback: UploadProgressCallback?
    ): Boolean = withContext(Dispatchers.IO) {
        try {
            // 确保备份目录存在
            val backupDir = config.backupDirectoryPath
            // Only the final directory level is created; missing parent directories are not
            // created.
            if (!sardine.exists(backupDir)) {
                sardine.createDirectory(backupDir)
            }

            val backupPath = config.backupPath
            
            // 如果有进度回调，使用自定义上传方法
            if (progressCallback != null) {
                // With a callback the upload skips Sardine and sends a body that counts its bytes.
                // Without one, Sardine puts the whole array in a single call.
                uploadWithProgress(backupPath, backupData, progressCallback)
            } else {
                // 上传备份文件
                sardine.put(backupPath, backupData, "application/zip")
            }
            // Reached only if nothing threw. The progress path throws on a non-2xx status, so that
            // case also ends in false.
            true
        } catch (e: Exception) {
            Log.e(TAG, "WebDAV backup upload failed", e)
            false
        }
    }

    suspend fun downloadBackup(): ByteArray? {
        return downloadBackupWithProgress(null)
    }

    suspend fun downloadBackupWithProgress(
        progressCallback: DownloadProgressCallback?
    ): ByteArray? = withContext(Dispatchers.IO) {
        try {
            val backupPath = config.backupPath

            // 检查备份文件是否存在
            if (!sardine.exists(backupPath)) {
                Log.w(TAG, "Backup file does not exist: $backupPath")
                // A missing file gives null, the same value as a failed download, so callers
                // cannot tell the two apart.
                return@withContext null
            }

            // 如果有进度回调，使用自定义下载逻辑
            if (progressCallback != null) {
                downloadWithProgress(backupPath, progressCallback)
            } else {
                // 下载备份文件
                val inputStream = sardine.get(backupPath)
                // use closes the stream even if copying fails. The whole archive is held in memory
                // before it is returned.
                inputStream.use { stream ->
                    val outputStream = ByteArrayOutputStream()
                    stream.copyTo(outputStream)
                    outputStream.toByteArray()
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "WebDAV backup download failed", e)
            null
        }
    }

    suspend fun deleteBackup(fileName: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val backupDir = config.backupDirectoryPath
            // fileName is joined as given, so it must be a bare name inside the backup directory.
            // A missing file returns false without sending a delete.
            val targetPath = "$backupDir/$fileName"
            
            // 检查文件是否存在
            if (!sardine.exists(targetPath)) {
                Log.w(TAG, "Backup file does not exist: $targetPath")
                return@withContext false
            }
            
            // 删除文件
            sardine.delete(targetPath)
            true
        } catch (e: Exception) {
            Log.e(TAG, "WebDAV backup deletion failed", e)
            false
        }
    }

    suspend fun listBackups(): List<String> = withContext(Dispatchers.IO) {
        try {
            val backupDir = config.backupDirectoryPath
            if (!sardine.exists(backupDir)) {
                // A missing directory means there are no backups, not that an error occurred.
                return@withContext emptyList()
            }

            // Directory entries are dropped and only names ending in .zip are kept. They are then
            // sorted by plain, case-sensitive string comparison.
            val resources = sardine.list(backupDir)
            resources
                .filter { !it.isDirectory && it.name.endsWith(".zip") }
                .map { it.name }
                .sorted()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to list WebDAV backups", e)
            emptyList()
        }
    }
    
    /**
     * 带进度的下载实现
     */
    private fun downloadWithProgress(
        url: String,
        callback: DownloadProgressCallback
    ): ByteArray {
        // Basic credentials are added to each request by hand because these calls do not go
        // through Sardine.
        val request = Request.Builder()
            .url(url)
            .get()
            .header("Authorization", Credentials.basic(config.username, config.password))
            .build()
        
        val response = httpClient.newCall(request).execute()
        // A non-2xx status becomes an IOException, which downloadBackupWithProgress catches and
        // returns as null.
        if (!response.isSuccessful) {
            response.close()
            throw java.io.IOException("Download failed: ${response.code} ${response.message}")
        }
        
        val responseBody = response.body ?: throw java.io.IOException("Response body is null")
        // This is -1 when the server sends no length. Bytes are then still read, but no progress
        // is reported.
        val contentLength = responseBody.contentLength()
        val outputStream = ByteArrayOutputStream()
        
        responseBody.byteStream().use { inputStream ->
            val buffer = ByteArray(8192) // 8KB buffer
            var bytesRead: Int
            var totalBytesRead = 0L
            
            while (inputStream.read(buffer).also { bytesRead = it } != -1) {
                outputStream.write(buffer, 0, bytesRead)
                totalBytesRead += bytesRead
                
                // 报告进度
                if (contentLength > 0) {
                    // Requiring a positive length also prevents a division by zero.
                    val progress = (totalBytesRead * 100 / contentLength).toInt()
                    // 计算实际的总进度：10-60%
                    val actualProgress = 10 + (progress * 50) / 100
                    // Any callback that is not a UnifiedTrafficManager, with a
                    // BackupRestoreManager as its providerTrafficManager, makes the cast throw,
                    // and the download then ends as null.
                    val manager = callback as UnifiedTrafficManager
                    val sizeText = (manager.providerTrafficManager as BackupRestoreManager)
                        .formatFileSize(totalBytesRead, contentLength)
                    (manager.profileManager as Function2<Int, String, Any?>?)
                        ?.invoke(actualProgress, "正在下载... $sizeText")
                }
            }
        }
        
        return outputStream.toByteArray()
    }
    
    /**
     * 带进度的上传实现
     */
    private fun uploadWithProgress(
        url: String,
        data: ByteArray,
        callback: UploadProgressCallback
    ) {
        val mediaType = "application/zip".toMediaType()
        // The body reports progress while OkHttp writes it, so the callback runs on the IO thread
        // that executes the call.
        val requestBody = ProgressRequestBody(data, mediaType, callback)
        
        val request = Request.Builder()
            .url(url)
            .put(requestBody)
            .header("Authorization", Credentials.basic(config.username, config.password))
            .build()
        
        // execute blocks this IO thread until the server responds or a timeout expires.
        val response = httpClient.newCall(request).execute()
        if (!response.isSuccessful) {
            response.close()
            throw java.io.IOException("Upload failed: ${response.code} ${response.message}")
        }
        response.close()
    }
    
    /**
     * 下载进度回调接口
     */
    interface DownloadProgressCallback
    
    /**
     * 上传进度回调接口
     */
    interface UploadProgressCallback
    
    /**
     * 带进度的RequestBody实现
     */
    private class ProgressRequestBody(
        private val data: ByteArray,
        private val mediaType: MediaType,
        private val callback: UploadProgressCallback?
    ) : RequestBody() {
        
        override fun contentType(): MediaType = mediaType
        
        /**
         * Declaring the exact length lets OkHttp send a fixed Content-Length header instead of
         * using chunked encoding.
         */
        override fun contentLength(): Long = data.size.toLong()
        
        /**
         * Each call opens a fresh stream over the whole array, so writing and progress both start
         * again from zero.
         */
        override fun writeTo(sink: BufferedSink) {
            val inputStream = ByteArrayInputStream(data)
            val source: Source = inputStream.source()
            val totalBytes = data.size.toLong()
            
            try {
                val buffer = Buffer()
                var bytesWritten = 0L
                var read: Long
                
                // Each pass reads at most 8192 bytes into the buffer, and sink.write then drains
                // exactly the bytes that were read.
                while (source.read(buffer, 8192).also { read = it } != -1L) {
                    sink.write(buffer, read)
                    bytesWritten += read
                    
                    // 报告进度
                    val progress = (bytesWritten * 100 / totalBytes).toInt()
                    // With an empty array the loop never runs, so the division by totalBytes above
                    // is never reached with zero.
                    callback?.let {
                        // 计算实际的总进度：40-100%
                        val actualProgress = 40 + (progress * 60) / 100
                        val manager = it as UnifiedTrafficManager
                        val sizeText = (manager.providerTrafficManager as BackupRestoreManager)
                            .formatFileSize(bytesWritten, totalBytes)
                        (manager.profileManager as Function2<Int, String, Any?>?)
                            ?.invoke(actualProgress, "正在上传... $sizeText")
                    }
                }
            } finally {
                // Closes only the in-memory source; the sink belongs to OkHttp and is left open.
                source.close()
            }
        }
    }
}
