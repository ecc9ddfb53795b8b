/*
 * Handles profile bookkeeping for the service: it switches the active profile, checks a pending
 * profile's fields, and decodes headers saved from a subscription response. profileLock serializes
 * activation, so the existence check, the store write and the change notice cannot interleave with
 * another activation. retryWithBackoff reruns a suspend block only on errors that look transient.
 * Saved headers are read once, because the file is deleted after reading.
 */
package com.belnovo.diodos.service

import android.content.Context
import android.net.Uri
import android.util.Log
import com.belnovo.diodos.core.ConfigValidationCallback
import com.belnovo.diodos.core.bridge.Bridge
import com.belnovo.diodos.log.SharedRefCallback
import com.belnovo.diodos.service.data.Imported
import com.belnovo.diodos.service.data.Pending
import com.belnovo.diodos.service.model.Profile
import com.belnovo.diodos.service.remote.IFetchObserver
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.service.util.importedDir
import com.belnovo.diodos.service.util.pendingDir
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.math.BigDecimal
import java.net.SocketTimeoutException
import java.net.URLDecoder
import java.net.UnknownHostException
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit

object ProfileProcessor {
    internal val profileLock = Mutex()
    internal val processLock = Mutex()

    /**
     * Connect attempts give up after 30 s; reads and writes fail after 60 s without progress.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun active(id: UUID, context: RemoteService) {
        profileLock.withLock {
            val dao = ImportedDao()
            // An unknown id returns quietly, with no store change and no notice.
            if (!dao.exists(id)) {
                return
            }
            val store = ServiceStore(context)
            store.activeProfile = id

            // The notice goes out inside the lock and only after the store holds the new id.
            sendProfileChanged(context, id)
        }
    }

    /**
     * Commits a pending profile: its files are validated (a URL profile is fetched first) in the
     * processing directory, which then replaces imported/<uuid>; the pending row becomes the
     * imported row, keeping the first import's creation time, with traffic taken from the
     * subscription headers when the server sent them.
     */
    suspend fun apply(context: BaseService, uuid: UUID, callback: IFetchObserver?) {
        processLock.withLock {
            val pending = profileLock.withLock { PendingDao().queryByUUID(uuid) }
                ?: throw IllegalArgumentException("profile $uuid not found")
            enforceFieldValid(pending)

            val processingDir = context.getProcessingDir()
            processingDir.deleteRecursively()
            processingDir.mkdirs()
            val pendingDir = context.pendingDir.resolve(uuid.toString())
            if (pendingDir.exists()) {
                pendingDir.copyRecursively(processingDir, overwrite = true)
            }

            val observer = Ref.ObjectRef<IFetchObserver?>().apply { element = callback }
            retryWithBackoff(retries = 3, initialDelayMs = 1000L, maxDelayMs = 5000L, factor = 2.0) {
                fetchInto(!StatusProvider.serviceRunning, context, processingDir, pending.type, pending.source, observer)
            }
            val traffic = consumeSubscriptionHeaders(processingDir)["subscription-userinfo"]?.let { parseUserInfo(it) }

            profileLock.withLock {
                val importedDir = context.importedDir.resolve(uuid.toString())
                importedDir.deleteRecursively()
                processingDir.copyRecursively(importedDir, overwrite = true)
                context.filesDir.resolve("effective").resolve(uuid.toString()).deleteRecursively()

                val dao = ImportedDao()
                val old = dao.queryByUUID(uuid)
                val imported = Imported(
                    uuid, pending.name, pending.type, pending.source, pending.interval,
                    traffic?.upload ?: pending.upload,
                    traffic?.download ?: pending.download,
                    traffic?.total ?: pending.total,
                    traffic?.expire ?: pending.expire,
                    pending.iconUrl,
                    old?.createdAt ?: pending.createdAt,
                )
                if (old != null) dao.update(imported) else dao.insert(imported)
                PendingDao().delete(uuid)
                pendingDir.deleteRecursively()

                sendProfileChanged(context, uuid)
            }
        }
    }

    /**
     * Puts a validated config.yaml into dir. A URL source is downloaded by the core, or with
     * useDirectHttp by this process (which also keeps the subscription headers); a content URI is
     * copied in; a file profile's existing content is only validated. Progress goes to the
     * observer held in observerRef until it fails.
     */
    internal suspend fun fetchInto(
        useDirectHttp: Boolean,
        context: Context,
        dir: File,
        type: Profile.Type,
        source: String,
        observerRef: Ref.ObjectRef<*>,
    ) {
        val reporter = SharedRefCallback(observerRef, 3)
        val done = CompletableDeferred<Unit>()
        val callback = ConfigValidationCallback({ reporter(it) }, done)
        val scheme = Uri.parse(source).scheme?.lowercase(Locale.getDefault())
        when {
            scheme == "content" -> {
                withContext(Dispatchers.IO) {
                    context.contentResolver.openInputStream(Uri.parse(source))?.use { input ->
                        dir.resolve("config.yaml").outputStream().use { input.copyTo(it) }
                    } ?: throw IOException("Unable to open $source")
                }
                Bridge.nativeValidateConfigOnly(callback, dir.absolutePath)
            }
            type == Profile.Type.Url && useDirectHttp -> {
                download(context, source, dir)
                Bridge.nativeValidateConfigOnly(callback, dir.absolutePath)
            }
            type == Profile.Type.Url -> Bridge.nativeFetchAndValid(callback, source, dir.absolutePath, true)
            else -> Bridge.nativeValidateConfigOnly(callback, dir.absolutePath)
        }
        done.await()
    }

    /** Saves the response as config.yaml and the headers named in SUBSCRIPTION_HEADER_NAMES beside it. */
    private suspend fun download(context: Context, url: String, dir: File) = withContext(Dispatchers.IO) {
        val userAgent = context.configured()
            ?: "meta/" + context.packageManager.getPackageInfo(context.packageName, 0).versionName
        val request = Request.Builder().url(url).header("User-Agent", userAgent).build()
        httpClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("HTTP ${response.code}")
            }
            val body = response.body ?: throw IOException("Empty response")
            dir.resolve("config.yaml").outputStream().use { body.byteStream().copyTo(it) }
            val headers = JSONObject()
            for (name in SUBSCRIPTION_HEADER_NAMES) {
                response.header(name)?.let { headers.put(name, it) }
            }
            dir.resolve("subscription-headers.json").writeText(headers.toString())
        }
    }

    /** 读取并删除保存的订阅 Header，只保留非空值。 */
    internal fun consumeSubscriptionHeaders(dir: File): Map<String, String> {
        val file = dir.resolve("subscription-headers.json")
        if (!file.exists()) {
            return emptyMap()
        }
        return try {
            val json = JSONObject(file.readText())
            json.keys().asSequence()
                .associateWith { json.optString(it) }
                .filterValues { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w("Diodos", "Failed to read subscription headers: ${e.message}", e)
            emptyMap()
        } finally {
            // Deletion runs on both success and parse failure, so a later call finds nothing. A
            // missing file returns earlier and never reaches here.
            file.delete()
        }
    }

    internal fun enforceFieldValid(pending: Pending) {
        val scheme = Uri.parse(pending.source)?.scheme?.lowercase(Locale.getDefault())

        // The branches are checked in order, and the first rule that fails gives the error. A
        // File-type profile may have an empty source.
        when {
            pending.name.isBlank() ->
                throw IllegalArgumentException("Empty name")
            pending.source.isEmpty() && pending.type != Profile.Type.File ->
                throw IllegalArgumentException("Invalid url")
            pending.source.isNotEmpty() && scheme != "https" && scheme != "http" && scheme != "content" ->
                throw IllegalArgumentException("Unsupported url ${pending.source}")
            // An interval of 0 means no schedule. Otherwise toMinutes truncates, so 900000 ms (15
            // min) passes and 899999 ms (14 min) is rejected.
            pending.interval != 0L && TimeUnit.MILLISECONDS.toMinutes(pending.interval) < 15 ->
                throw IllegalArgumentException("Invalid interval")
        }
    }

    /** 优先使用 filename*（RFC 5987 编码），否则使用 filename；返回去掉扩展名后的文件名。 */
    private fun extractFileNameFromContentDisposition(header: String): String? {
        try {
            // For example, filename*=UTF-8''my%20sub.yaml decodes to "my sub". A name with no dot
            // is kept whole, and ".yaml" becomes empty, so the plain filename is tried next.
            Regex("filename\\*\\s*=\\s*(?:UTF-8''|[^']*'[^']*')([^;]+)", RegexOption.IGNORE_CASE)
                .find(header)?.let { match ->
                    val name = URLDecoder.decode(match.groupValues[1].trim(), "UTF-8")
                        .substringBeforeLast('.')
                    if (name.isNotEmpty()) {
                        return name
                    }
                }
            // The pattern needs '=' after optional spaces, so it skips the filename* form.
            // filename="sub.yaml" gives "sub".
            Regex("filename\\s*=\\s*\"?([^\";]+)\"?", RegexOption.IGNORE_CASE)
                .find(header)?.let { match ->
                    val name = match.groupValues[1].trim().substringBeforeLast('.')
                    if (name.isNotEmpty()) {
                        return name
                    }
                }
        } catch (e: Exception) {
            Log.w("Diodos", "Failed to extract filename from Content-Disposition: $header", e)
        }
        return null
    }

    /** 解析 subscription-userinfo，expire 由秒转换为毫秒。 */
    internal fun parseUserInfo(info: String): Traffic {
        var upload = 0L
        var download = 0L
        var total = 0L
        var expire = 0L

        // Keys match by substring, so leading spaces don't matter. Only the text between the first
        // and second '=' is read. For example, "upload=100; download=2.5e3; total=; expire=12"
        // gives 100, 2500, 0 and 12000.
        for (part in info.split(";")) {
            val kv = part.split("=")
            if (kv.size < 2 || kv[1].isBlank()) {
                continue
            }
            when {
                kv[0].contains("upload") -> upload = parseSubscriptionLong(kv[1])
                kv[0].contains("download") -> download = parseSubscriptionLong(kv[1])
                kv[0].contains("total") -> total = parseSubscriptionLong(kv[1])
                kv[0].contains("expire") -> expire = runCatching {
                    (kv[1].trim().toDouble() * 1000).toLong()
                }.getOrDefault(0L)
            }
        }

        return Traffic(upload, download, total, expire)
    }

    private fun parseSubscriptionLong(raw: String): Long {
        val s = raw.trim()
        s.toLongOrNull()?.let { return it }
        return try {
            // This catches values such as exponent forms. Any fraction is dropped, so 10.9 becomes
            // 10.
            BigDecimal(s).toLong()
        } catch (e: Exception) {
            Log.w("Diodos", "Failed to parse subscription-userinfo value: $s", e)
            0L
        }
    }

    internal data class Traffic(val upload: Long, val download: Long, val total: Long, val expire: Long)

    /**
     * 订阅响应中需要持久化的 Header。
     */
    private val SUBSCRIPTION_HEADER_NAMES = listOf(
        "subscription-userinfo",
        "content-disposition",
        "profile-update-interval",
        "profile-title",
        "profile-web-page-url",
    )

    /**
     * The block runs up to retries times. With an initial delay of 1000, factor 2 and a maximum of
     * 5000, the waits are 1000, 2000, 4000 and 5000 ms. Errors judged not retryable are thrown at
     * once.
     */
    suspend fun <T> retryWithBackoff(
        retries: Int,
        initialDelayMs: Long,
        maxDelayMs: Long,
        factor: Double,
        block: suspend () -> T
    ): T {
        var currentDelay = initialDelayMs
        var lastException: Exception? = null
        
        repeat(retries) { attempt ->
            try {
                return block()
            } catch (e: Exception) {
                lastException = e
                // 跳过重试的错误类型：未知主机、端口拒绝、HTTP 4xx 等
                if (attempt < retries - 1 &&
                    e !is UnknownHostException &&
                    !e.message.orEmpty().lowercase().let { msg ->
                        msg.contains("refused") || msg.contains("http 4")
                    } &&
                    (e is IOException ||
                     e is SocketTimeoutException ||
                     e.message.orEmpty().lowercase().let { msg ->
                         msg.contains("cancel") || msg.contains("reset") || msg.contains("eof")
                     })
                ) {
                    Log.w("Diodos", "ProfileProcessor retry attempt ${attempt + 1} failed: ${e.message}", e)
                    delay(currentDelay)
                    currentDelay = (currentDelay * factor).toLong().coerceAtMost(maxDelayMs)
                } else {
                    // On the last attempt nothing is thrown here, so the loop ends and the error
                    // is rethrown below.
                    if (attempt < retries - 1) throw e
                }
            }
        }
        /**
         * With retries ≤ 0 the block never runs, and this throws IllegalStateException.
         */
        throw lastException ?: IllegalStateException("Retry failed")
    }
}
