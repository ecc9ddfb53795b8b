/*
 * Runs both ends of a LAN backup transfer: a receiver session and a sender with discovery.
 * startReceiver binds a TCP server on an ephemeral port and a UDP socket on the fixed discovery
 * port, then answers discover broadcasts with an offer carrying the TCP port and a fresh session
 * key. discoverDevices broadcasts one discover request and collects matching offers for 2.5 s.
 * sendBackup encrypts with the offered key, sends a one-line JSON header with a pairing proof,
 * waits for READY, streams the ciphertext and waits for OK. The three receiver fields are written
 * only by the synchronized start and stop methods, and starting always stops the previous session
 * first.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Base64

import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

/**
 * Transfers backups over the LAN. Every receiver session generates a fresh
 * 256-bit transport key and 6-digit pairing code.
 */
class LanBackupTransferManager(context: Context) {
    /**
     * Only the application context is kept, so the manager does not hold on to the caller's
     * Activity or Service.
     */
    private val appContext = context.applicationContext
    /**
     * These three fields are set together by startReceiver and cleared together by stopReceiver,
     * so they are non-null only while a receiver session runs.
     */
    private var serverSocket: ServerSocket? = null
    private var udpSocket: DatagramSocket? = null
    private var receiverScope: CoroutineScope? = null

    /**
     * The three settings keys are tried in order; a lookup that throws counts as absent, and blank
     * or "unknown" (any case) values are skipped. If none is usable, Build.MODEL is used, then
     * Build.DEVICE, then "Android".
     */
    internal fun localHostName(): String {
        // Prefer the user-visible device name from Settings over Build.MODEL.
        val resolver = appContext.contentResolver
        return listOf(
            runCatching { Settings.Global.getString(resolver, "device_name") }.getOrNull(),
            runCatching { Settings.Secure.getString(resolver, "bluetooth_name") }.getOrNull(),
            runCatching { Settings.Global.getString(resolver, "bluetooth_name") }.getOrNull()
        ).asSequence()
            .mapNotNull { it?.trim() }
            .firstOrNull { it.isNotEmpty() && !it.equals("unknown", ignoreCase = true) }
            ?: Build.MODEL.orEmpty().ifBlank { Build.DEVICE.orEmpty().ifBlank { "Android" } }
    }

    /**
     * A smallest width of 600 dp or more counts as a tablet, e.g. 600 gives "tablet" and 411 gives
     * "phone".
     */
    internal fun localDeviceType(): String {
        val smallestWidthDp = appContext.resources.configuration.smallestScreenWidthDp
        return if (smallestWidthDp >= 600) "tablet" else "phone"
    }

    /**
     * An offer as parsed by discoverDevices; sessionKey is the receiver's Base64 key that
     * sendBackup decodes. With a null hostName, name "Diodos · Pixel" displays as "Pixel", and a
     * name that strips to blank is shown whole. isMobile is true for phone or tablet and false for
     * desktop. Otherwise it is true for android or ios and false for windows, macos or linux.
     * Anything else falls back to the name containing android, phone or tablet, ignoring case.
     */
    data class Device(
        val id: String,
        val name: String,
        val address: String,
        val port: Int,
        val sessionKey: String,
        val hostName: String?,
        val deviceType: String,
        val platform: String
    ) {
        /** Host Name is the primary label. Product Name is secondary. */
        val displayName: String
            get() = hostName?.trim()?.takeIf { it.isNotEmpty() }
                ?: name.removePrefix("Diodos · ").trim().ifBlank { name }

        /** Whether the peer looks like a phone or tablet. */
        val isMobile: Boolean
            get() = deviceType == "phone" || deviceType == "tablet" ||
                (deviceType != "desktop" && (platform == "android" || platform == "ios" ||
                    (platform != "windows" && platform != "macos" && platform != "linux" &&
                        (name.contains("android", true) || name.contains("phone", true) || name.contains("tablet", true)))))
    }
    /**
     * The receiver shows these values to the user; the sender must type pairingCode exactly.
     */
    data class ReceiverInfo(val port: Int, val addresses: List<String>, val pairingCode: String)

    /**
     * Both startReceiver and stopReceiver lock this instance, so a start and a stop cannot
     * interleave while the fields are swapped.
     */
    @Synchronized
    fun startReceiver(
        onStatus: (String, String?, String?, String?) -> Unit,
        onProgress: (Int) -> Unit,
        onBackupReceived: (ByteArray, String?, String?, String?) -> Unit,
        onError: (String) -> Unit
    ): ReceiverInfo {
        /**
         * Releases the previous session's sockets and cancels its coroutines, so only one session
         * answers discovery with its key and code.
         */
        stopReceiver()
        /**
         * Port 0 picks a free port. The 500 ms accept timeout makes the accept loop wake up
         * regularly to recheck isActive and isClosed.
         */
        val tcp = ServerSocket(0).apply { soTimeout = 500 }
        /**
         * If binding the discovery port fails, the TCP socket is closed before rethrowing, because
         * the fields are not yet assigned and stopReceiver could not reach it.
         */
        val udp = try {
            DatagramSocket(null).apply {
                reuseAddress = true
                bind(InetSocketAddress(DISCOVERY_PORT))
                soTimeout = 500
            }
        } catch (error: Exception) {
            runCatching { tcp.close() }
            throw error
        }
        /**
         * 32 random bytes form the AES-256 session key. Its Base64 form is what offers carry.
         */
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        /**
         * nextInt(1_000_000) yields 0..999999, and padding keeps leading zeros, e.g. 4217 becomes
         * "004217", so the code always passes the sender's six-digit check.
         */
        val code = SecureRandom().nextInt(1_000_000).toString().padStart(6, '0')
        val keyText = Base64.encodeToString(key, Base64.NO_WRAP)
        /**
         * This id is sent as deviceId, and discoverDevices keys results by it, so repeated offers
         * from one session collapse into one entry.
         */
        val instanceId = UUID.randomUUID().toString()
        /**
         * Shared by every connection in this session, so wrong codes add up across connections.
         */
        val failedPairings = AtomicInteger()
        /**
         * With a SupervisorJob, a failing child coroutine does not cancel the discovery loop or
         * the accept loop.
         */
        val supervisor = SupervisorJob()
        val scope = CoroutineScope(
            supervisor + Dispatchers.IO
        )
        /**
         * Assigned only after both sockets exist, so stopReceiver never sees half a session.
         */
        serverSocket = tcp
        udpSocket = udp
        receiverScope = scope

        scope.launch {
            // One buffer is reused for every packet, which is safe because each payload is turned
            // into a String before the next receive.
            val buffer = ByteArray(8192)
            while (isActive && !udp.isClosed) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    udp.receive(packet)
                    val request = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                    val isDiodos = request.optString("magic") == PROTOCOL_MAGIC
                    val isFlyClashLegacy = request.optString("magic") == LEGACY_PROTOCOL_MAGIC
                    // Requests with either magic are answered, and the reply echoes the
                    // requester's magic back.
                    if (!isDiodos && !isFlyClashLegacy) continue
                    if (request.optInt("version") != PROTOCOL_VERSION || request.optString("type") != "discover") continue
                    val response = JSONObject()
                        .put("magic", if (isFlyClashLegacy) LEGACY_PROTOCOL_MAGIC else PROTOCOL_MAGIC)
                        .put("version", PROTOCOL_VERSION)
                        .put("type", "offer")
                        .put("requestId", request.optString("requestId"))
                        .put("deviceId", instanceId)
                        .put("deviceName", "Diodos · ${localHostName()}")
                        .put("hostName", localHostName())
                        .put("deviceType", localDeviceType())
                        .put("platform", "android")
                        .put("port", tcp.localPort)
                        .put("sessionKey", keyText)
                        .toString().toByteArray(Charsets.UTF_8)
                    // The offer is unicast back to the source address and port of the request.
                    udp.send(DatagramPacket(response, response.size, packet.address, packet.port))
                } catch (_: SocketTimeoutException) {
                } catch (error: Exception) {
                    // Errors caused by stopReceiver closing the socket are not reported, because
                    // the loop condition is checked first.
                    if (isActive && !udp.isClosed) onError(error.message ?: "局域网发现服务异常")
                }
            }
        }

        scope.launch {
            while (isActive && !tcp.isClosed) {
                try {
                    val client = tcp.accept()
                    // Each client gets its own child coroutine, so a long transfer does not block
                    // further accepts.
                    launch {
                        client.use { socket ->
                            try {
                                // The 60 s read timeout applies to both the header line and every
                                // payload read.
                                socket.soTimeout = 60_000
                                val input = socket.getInputStream()
                                val header = JSONObject(input.readLine())
                                // The sender reads this ERROR line in place of READY or OK and
                                // shows the text after the prefix.
                                fun reject(message: String) {
                                    socket.writeLine("ERROR $message")
                                }
                                val isDiodos = header.optString("magic") == PROTOCOL_MAGIC
                                val isFlyClashLegacy = header.optString("magic") == LEGACY_PROTOCOL_MAGIC
                                if (!isDiodos && !isFlyClashLegacy) return@use reject("协议版本不兼容")
                                if (header.optInt("version") != PROTOCOL_VERSION) return@use reject("协议版本不兼容")
                                if (header.optString("encryption") != TRANSPORT_ENCRYPTION) return@use reject("不支持的传输加密方式")
                                // The domain follows the magic, so a sender using the legacy magic
                                // is checked against the legacy domain string.
                                val pairingDomain = if (isFlyClashLegacy) PAIRING_DOMAIN_LEGACY else PAIRING_DOMAIN
                                // The proof is the hex SHA-256 of the key bytes, then the ASCII
                                // code, then the ASCII domain. This is the same computation
                                // sendBackup does.
                                val expectedPairingProof = sha256(key + code.toByteArray(Charsets.US_ASCII) + pairingDomain.toByteArray(Charsets.US_ASCII))
                                val providedPairingProof = header.optString("pairingProof")
                                // After MAX_PAIRING_FAILURES wrong codes this session takes no more;
                                // the user starts a new receiver session with a new code.
                                if (failedPairings.get() >= MAX_PAIRING_FAILURES) return@use reject("配对码错误次数过多，请在接收端重新开始接收")
                                // MessageDigest.isEqual compares without returning early at the
                                // first differing byte.
                                if (!MessageDigest.isEqual(
                                        expectedPairingProof.toByteArray(Charsets.US_ASCII),
                                        providedPairingProof.toByteArray(Charsets.US_ASCII)
                                    )
                                ) {
                                    // The counter never resets within a session, so the sixth
                                    // attempt is refused even with the right code.
                                    failedPairings.incrementAndGet()
                                    return@use reject("配对码错误，请重新输入")
                                }
                                // A missing size yields -1, which the range check rejects.
                                val size = header.optLong("size", -1)
                                // The encrypted payload is slightly larger than the plaintext limit.
                                if (size !in 1..MAX_BACKUP_BYTES + 32) return@use reject("备份大小无效")
                                // The host name falls back to the device name with either known
                                // prefix stripped. If that leaves a blank, the full device name is
                                // used.
                                val resolvedDeviceName = header.optString("deviceName").ifBlank { socket.inetAddress.hostAddress }
                                val resolvedHostName = header.optString("hostName").trim().ifBlank {
                                    resolvedDeviceName.removePrefix("Diodos · ").removePrefix("FlyClash · ").trim().ifBlank { resolvedDeviceName }
                                }
                                val resolvedDeviceType = header.optString("deviceType").ifBlank { "unknown" }
                                val resolvedPlatform = header.optString("platform").ifBlank { "unknown" }
                                onStatus("正在接收来自 $resolvedHostName 的备份…", resolvedHostName, resolvedDeviceType, resolvedPlatform)
                                socket.writeLine("READY")
                                // The whole ciphertext is held in memory, preallocated to the
                                // declared size.
                                val output = ByteArrayOutputStream(size.toInt())
                                val buffer = ByteArray(64 * 1024)
                                var remaining = size
                                while (remaining > 0) {
                                    // Each read asks for at most the remaining bytes, so nothing
                                    // beyond the declared size is consumed.
                                    val read = input.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                                    if (read < 0) error("连接提前断开")
                                    output.write(buffer, 0, read)
                                    remaining -= read
                                    // For example, size 200000 after the first 65536 bytes reports
                                    // 65536*100/200000 = 32.
                                    onProgress(((size - remaining) * 100 / size.coerceAtLeast(1)).toInt())
                                }
                                val encrypted = output.toByteArray()
                                // Verify the encrypted bytes that crossed the network
                                // before decrypting them.
                                if (sha256(encrypted) != header.optString("sha256")) return@use reject("SHA-256 校验失败")
                                // A missing nonce makes getString throw, and the outer catch
                                // reports it with an ERROR line.
                                val nonce = Base64.decode(header.getString("nonce"), Base64.NO_WRAP)
                                val plain = try {
                                    decrypt(encrypted, key, nonce)
                                } catch (_: Exception) {
                                    // A wrong key or altered ciphertext fails the GCM tag check
                                    // here.
                                    return@use reject("接收会话已失效或备份已损坏")
                                }
                                // Acknowledge only after decryption succeeds.
                                socket.writeLine("OK")
                                // The callback runs on an IO thread after OK has been written.
                                onBackupReceived(plain, resolvedHostName, resolvedDeviceType, resolvedPlatform)
                            } catch (error: Exception) {
                                // Wrapped in runCatching because the socket may already be broken.
                                runCatching { socket.writeLine("ERROR ${error.message ?: "传输失败"}") }
                                onError(error.message ?: "传输失败")
                            }
                        }
                    }
                } catch (_: SocketTimeoutException) {
                } catch (error: Exception) {
                    if (isActive && !tcp.isClosed) onError(error.message ?: "局域网接收服务异常")
                }
            }
        }

        /**
         * The address list is read at return time, so it reflects the interfaces that are up at
         * that moment.
         */
        return ReceiverInfo(tcp.localPort, localIpv4Addresses(), code)
    }

    /**
     * Closing the sockets makes blocked receive or accept calls throw, and the loops stay silent
     * because isClosed is true. Calling this with no session running only clears null fields.
     */
    @Synchronized
    fun stopReceiver() {
        runCatching { udpSocket?.close() }
        runCatching { serverSocket?.close() }
        receiverScope?.cancel()
        udpSocket = null
        serverSocket = null
        receiverScope = null
    }

    suspend fun discoverDevices(): List<Device> = withContext(Dispatchers.IO) {
        val requestId = UUID.randomUUID().toString()
        // Keyed by deviceId, so an offer arriving through several broadcast addresses is stored
        // once.
        val found = ConcurrentHashMap<String, Device>()
        DatagramSocket(null).use { socket ->
            socket.reuseAddress = true
            socket.broadcast = true
            // Binding to port 0 gives an ephemeral port, and offers come back to it.
            socket.bind(InetSocketAddress(0))
            // The 300 ms timeout lets the loop recheck the deadline, so a scan lasts at most about
            // 2.8 s.
            socket.soTimeout = 300
            val request = JSONObject()
                .put("magic", PROTOCOL_MAGIC)
                .put("version", PROTOCOL_VERSION)
                .put("type", "discover")
                .put("requestId", requestId)
                .toString()
                .toByteArray(Charsets.UTF_8)
            // A linked set drops duplicate broadcast addresses, so each is sent once.
            val targets = linkedSetOf<InetAddress>(InetAddress.getByName("255.255.255.255"))
            // If listing interfaces fails, only the global broadcast address is used.
            runCatching {
                NetworkInterface.getNetworkInterfaces().toList()
                    .filter { it.isUp && !it.isLoopback }
                    .forEach { net ->
                        net.interfaceAddresses.forEach { address ->
                            address.broadcast?.let(targets::add)
                        }
                    }
            }
            // Send the request to the global broadcast address and to the
            // broadcast address of every active interface.
            targets.forEach { target ->
                runCatching {
                    // A failed send to one target does not stop sends to the others.
                    socket.send(DatagramPacket(request, request.size, target, DISCOVERY_PORT))
                }
            }
            val deadline = System.currentTimeMillis() + 2500
            val buffer = ByteArray(8192)
            while (System.currentTimeMillis() < deadline) {
                val packet = DatagramPacket(buffer, buffer.size)
                try {
                    socket.receive(packet)
                    val offer = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                    // Offers are accepted only with the current magic.
                    if (offer.optString("magic") != PROTOCOL_MAGIC) continue
                    if (offer.optInt("version") != PROTOCOL_VERSION || offer.optString("type") != "offer") continue
                    if (offer.optString("requestId") != requestId) continue
                    val port = offer.optInt("port")
                    if (port !in 1..65535) continue
                    // Without a deviceId, the entry is keyed by host and port.
                    val id = offer.optString("deviceId").ifBlank { "${packet.address.hostAddress}:$port" }
                    val productName = offer.optString("deviceName").ifBlank { packet.address.hostAddress }
                    val hostName = offer.optString("hostName").trim().ifBlank { null }
                    val host = packet.address.hostAddress ?: continue
                    // Offers without a session key are skipped, since sendBackup cannot use them.
                    val key = offer.optString("sessionKey").takeIf { it.isNotBlank() } ?: continue
                    val deviceType = offer.optString("deviceType").ifBlank { "unknown" }
                    val platform = offer.optString("platform").ifBlank { "unknown" }
                    found[id] = Device(id, productName, host, port, key, hostName, deviceType, platform)
                } catch (_: Exception) {
                }
            }
        }
        // Devices are sorted by displayName, ignoring case.
        found.values.sortedBy { it.displayName.lowercase() }
    }

    /**
     * Rejections come back as exceptions: invalid input fails the require checks, and receiver
     * refusals are raised by error().
     */
    suspend fun sendBackup(
        backupBytes: ByteArray,
        pairingCode: String,
        device: Device,
        onProgress: (Int) -> Unit
    ) = withContext(Dispatchers.IO) {
        require(backupBytes.isNotEmpty() && backupBytes.size <= MAX_BACKUP_BYTES) { "备份文件为空或超过 512 MiB 限制" }
        require(pairingCode.matches(Regex("\\d{6}"))) { "请输入 6 位配对码" }
        // An invalid Base64 key throws here; a key of the wrong length fails the next check.
        val keyBytes = Base64.decode(device.sessionKey, Base64.NO_WRAP)
        require(keyBytes.size == 32) { "接收设备会话已失效，请重新搜索" }
        // A fresh 12-byte nonce is made for every send and travels in the header.
        val nonce = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), GCMParameterSpec(128, nonce))
        // The ciphertext is the plaintext length plus a 16-byte tag, and it is held entirely in
        // memory.
        val encrypted = cipher.doFinal(backupBytes)
        Socket().use { socket ->
            socket.connect(InetSocketAddress(device.address, device.port), 8000)
            socket.soTimeout = 60_000
            val header = JSONObject()
                .put("magic", PROTOCOL_MAGIC)
                .put("version", PROTOCOL_VERSION)
                .put("deviceName", "Diodos · ${localHostName()}")
                .put("hostName", localHostName())
                .put("deviceType", localDeviceType())
                .put("platform", "android")
                .put("encryption", TRANSPORT_ENCRYPTION)
                .put("pairingProof", sha256(keyBytes + pairingCode.toByteArray(Charsets.US_ASCII) + PAIRING_DOMAIN.toByteArray(Charsets.US_ASCII)))
                .put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP))
                .put("size", encrypted.size)
                .put("sha256", sha256(encrypted))
                .toString()
            socket.writeLine(header)
            val ready = socket.getInputStream().readLine()
            // Any reply other than READY counts as a refusal, and the receiver's text is shown
            // without its ERROR prefix.
            if (ready != "READY") error(ready.removePrefix("ERROR ").ifBlank { "接收端拒绝了传输" })
            val output = socket.getOutputStream()
            var offset = 0
            while (offset < encrypted.size) {
                val count = minOf(64 * 1024, encrypted.size - offset)
                output.write(encrypted, offset, count)
                offset += count
                // The product is computed in Long because at 512 MiB offset*100 is about 5.4e10,
                // far above the Int range.
                onProgress((offset * 100L / encrypted.size.coerceAtLeast(1)).toInt())
            }
            output.flush()
            val result = socket.getInputStream().readLine()
            // OK arrives only after the receiver has decrypted successfully.
            if (result != "OK") error(result.removePrefix("ERROR ").ifBlank { "接收端校验失败" })
        }
    }

    companion object {
        /**
         * doFinal throws if the GCM tag does not verify, so no unauthenticated plaintext is
         * returned.
         */
        private fun decrypt(data: ByteArray, key: ByteArray, nonce: ByteArray): ByteArray {
            require(key.size == 32 && nonce.size == 12) { "无效的加密参数" }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
            return cipher.doFinal(data)
        }

        private const val PROTOCOL_MAGIC = "DIODOS_LAN_BACKUP"
        private const val LEGACY_PROTOCOL_MAGIC = "FLYCLASH_LAN_BACKUP"
        private const val PROTOCOL_VERSION = 2
        /**
         * Receivers bind this fixed UDP port, and senders broadcast to it.
         */
        private const val DISCOVERY_PORT = 38457
        /**
         * 536,870,912 bytes.
         */
        private const val MAX_BACKUP_BYTES = 512L * 1024 * 1024
        private const val TRANSPORT_ENCRYPTION = "AES-256-GCM-SESSION"
        private const val PAIRING_DOMAIN = "DiodosPairingV1"
        private const val PAIRING_DOMAIN_LEGACY = "FlyClashPairingV1"
        private const val MAX_PAIRING_FAILURES = 5

        /**
         * Lists non-loopback IPv4 addresses of interfaces that are up. Any failure yields an empty
         * list.
         */
        fun localIpv4Addresses(): List<String> = runCatching {
            NetworkInterface.getNetworkInterfaces().toList()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .mapNotNull { it as? Inet4Address }
                .mapNotNull { it.hostAddress }
                .distinct()
        }.getOrDefault(emptyList())

        /**
         * Returns 64 lowercase hex characters, the format used for pairingProof and sha256.
         */
        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * The stream is read byte by byte so that no payload bytes after the newline are consumed.
         * Lines are capped at 16 KiB, and a trailing CR is dropped.
         */
        private fun java.io.InputStream.readLine(): String {
            val output = ByteArrayOutputStream()
            while (output.size() < 16 * 1024) {
                val value = read()
                if (value < 0) error("连接已断开")
                if (value == '\n'.code) return output.toString(Charsets.UTF_8.name()).trimEnd('\r')
                output.write(value)
            }
            error("协议头过长")
        }

        /**
         * Appends the newline that readLine waits for, then flushes so the peer gets the line at
         * once.
         */
        private fun Socket.writeLine(value: String) {
            getOutputStream().apply {
                write("$value\n".toByteArray(Charsets.UTF_8))
                flush()
            }
        }
    }
}
