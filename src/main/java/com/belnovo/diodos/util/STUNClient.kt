/*
 * Finds the device's public UDP mapping by sending one STUN Binding request from a new socket and
 * comparing the mapped address in the reply with the local IPv4 address and port. detectNAT drives
 * the flow: it parses the server string and opens the socket, then calls performSTUNRequest, which
 * builds the request and hands the reply to parseSTUNResponse, which walks the attributes and uses
 * parseMappedAddress to decode addresses. Every failure becomes a NATDetectionResult with natType
 * UNKNOWN and a message rather than an exception. The remaining methods style navigation views, attach
 * scroll-driven title controllers, return a shared AppLockManager and load cached icons.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.SharedPostedRunnable
import com.belnovo.diodos.data.NATDetectionResult
import com.belnovo.diodos.data.NATType
import com.belnovo.diodos.data.STUNServer
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.meta.R
import java.net.ConnectException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.nio.ByteBuffer
import java.security.SecureRandom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no mutable fields of its own, and each detectNAT call opens and closes its own socket, so
 * concurrent detections do not share state.
 */
object STUNClient {

    // STUN message types, attribute types and magic cookie
    private const val BINDING_REQUEST: Short = 0x0001
    /**
     * Kept as an Int because it is compared with the type read as an unsigned value from the
     * reply, while the request constant is a Short so it can go straight to ByteBuffer.putShort.
     */
    private const val BINDING_RESPONSE = 0x0101
    private const val ATTR_MAPPED_ADDRESS = 0x0001
    private const val ATTR_XOR_MAPPED_ADDRESS = 0x0020
    /**
     * Written into every request and checked on every reply; its top 16 bits also unmask the XOR
     * port, and its four bytes unmask the XOR IPv4 address.
     */
    private const val MAGIC_COOKIE = 0x2112A442

    /**
     * Returns the first non-loopback IPv4 address found, in the order the interfaces are
     * enumerated, or null when there is none or the lookup throws.
     */
    private fun getLocalIP(): String? {
        return try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                
                if (networkInterface.isLoopback || !networkInterface.isUp) continue
                
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    if (address is Inet4Address && !address.isLoopbackAddress) {
                        return address.hostAddress
                    }
                }
            }
            null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Splits on ':' and falls back to port 3478, so "host:5000" gives port 5000 and "host" gives
     * 3478; a non-numeric port throws, and detectNAT reports that as a failed result.
     */
    private fun parseServerAddress(fullServer: String): InetSocketAddress {
        val parts = fullServer.split(":")
        val host = parts[0]
        val portStr = if (parts.size > 1) parts[1] else "3478"
        val port = portStr.toInt()
        
        return InetSocketAddress(host, port)
    }

    /**
     * Sends one request and waits for one reply on the caller's socket, so the mapped port it
     * returns belongs to that socket's local port.
     */
    private suspend fun performSTUNRequest(
        socket: DatagramSocket,
        serverAddress: InetSocketAddress
    ): NATDetectionResult {
        // A null result here means the 8-second coroutine timeout fired, which the fallback below
        // turns into a timeout message.
        val result = withTimeoutOrNull(8000) {
            try {
                val transactionId = ByteArray(12)
                SecureRandom().nextBytes(transactionId)
                
                // The 20-byte header uses ByteBuffer's default big-endian order: type, a body
                // length of 0 because no attributes are sent, the cookie, then the random 12-byte
                // transaction ID.
                val header = ByteBuffer.allocate(20)
                header.putShort(BINDING_REQUEST)
                header.putShort(0)
                header.putInt(MAGIC_COOKIE)
                header.put(transactionId)
                
                val sendData = header.array()
                
                val sendPacket = DatagramPacket(sendData, sendData.size, serverAddress)
                socket.send(sendPacket)
                
                // Only the first 1024 bytes of a reply are kept; receivePacket.length tells the
                // parser how many are valid.
                val receiveData = ByteArray(1024)
                val receivePacket = DatagramPacket(receiveData, receiveData.size)
                // A blocking receive ignores coroutine cancellation, so bound it as well
                socket.soTimeout = 8000
                socket.receive(receivePacket)
                
                parseSTUNResponse(receiveData, receivePacket.length, transactionId)
            } catch (e: Exception) {
                // A socket timeout lands here too, so it reports the exception's own message, not
                // the timeout text used below.
                NATDetectionResult(NATType.UNKNOWN, null, null, null, null, false, e.message)
            }
        }
        
        return result ?: NATDetectionResult(
            NATType.UNKNOWN, null, null, null, null, false,
            "检测超时，请检查网络连接或尝试更换STUN服务器"
        )
    }

    /**
     * Validates the header and transaction ID, then scans the attributes and keeps the XOR-mapped
     * address over a plain mapped one; every rejection returns natType UNKNOWN with a reason.
     */
    private fun parseSTUNResponse(
        response: ByteArray,
        length: Int,
        expectedTransactionId: ByteArray
    ): NATDetectionResult {
        if (length < 20) {
            return NATDetectionResult(NATType.UNKNOWN, null, null, null, null, false, "Invalid response length")
        }
        
        // The wrap limits reads to the bytes actually received, so stale bytes past length are
        // never parsed.
        val buffer = ByteBuffer.wrap(response, 0, length)
        
        // Masking with 0xFFFF reads the 16-bit fields as unsigned, so a value such as 0x8001 stays
        // positive and compares correctly with the Int constants.
        val type = buffer.short.toInt() and 0xFFFF
        val messageLength = buffer.short.toInt() and 0xFFFF
        val magicCookie = buffer.int
        
        if (type != BINDING_RESPONSE || magicCookie != MAGIC_COOKIE) {
            return NATDetectionResult(NATType.UNKNOWN, null, null, null, null, false, "Invalid STUN response")
        }
        
        val transactionId = ByteArray(12)
        buffer.get(transactionId)
        
        // Rejects replies to other requests, because the ID is generated fresh for each request.
        if (!transactionId.contentEquals(expectedTransactionId)) {
            return NATDetectionResult(NATType.UNKNOWN, null, null, null, null, false, "Transaction ID mismatch")
        }
        
        var externalIP: String? = null
        var externalPort: Int? = null
        // Tracks the body length declared in the header, so trailing bytes after the declared body
        // are not read as attributes.
        var remaining = messageLength
        
        // The loop needs at least a 4-byte attribute header both in the declared length and in the
        // buffer, and stops early on a truncated attribute value.
        while (remaining >= 4 && buffer.remaining() >= 4) {
            val attrType = buffer.short.toInt() and 0xFFFF
            val attrLength = buffer.short.toInt() and 0xFFFF
            
            if (buffer.remaining() < attrLength) break
            
            when (attrType) {
                ATTR_XOR_MAPPED_ADDRESS -> {
                    val (ip, port) = parseMappedAddress(buffer, attrLength, true)
                    externalIP = ip
                    externalPort = port
                }
                ATTR_MAPPED_ADDRESS -> {
                    // The XOR variant takes precedence over the plain one
                    val (ip, port) = parseMappedAddress(buffer, attrLength, false)
                    if (externalIP == null) {
                        externalIP = ip
                        externalPort = port
                    }
                }
                else -> {
                    // Unknown attributes are skipped by their declared length so the next header
                    // lines up.
                    buffer.position(buffer.position() + attrLength)
                }
            }
            
            // Attributes are padded to a multiple of 4 bytes
            val padding = (4 - (attrLength % 4)) % 4
            // For example, attrLength 5 gives padding 3 and attrLength 8 gives 0; padding is
            // skipped only when that many bytes are left.
            if (padding > 0 && buffer.remaining() >= padding) {
                buffer.position(buffer.position() + padding)
            }
            
            // Subtracts the attribute header, the value and the padding, so a value of length 5
            // consumes 12 bytes of the declared body.
            remaining -= 4 + attrLength + padding
        }
        
        // Both fields must be set, so a reply holding only IPv6 addresses ends in the failure
        // branch.
        return if (externalIP != null && externalPort != null) {
            NATDetectionResult(NATType.UNKNOWN, externalIP, externalPort, null, null)
        } else {
            NATDetectionResult(NATType.UNKNOWN, null, null, null, null, false, "No mapped address found in response")
        }
    }

    /**
     * Reads family and port, then decodes an IPv4 address, undoing the XOR mask when isXor is set;
     * other families are skipped and return nulls.
     */
    private fun parseMappedAddress(
        buffer: ByteBuffer,
        length: Int,
        isXor: Boolean
    ): Pair<String?, Int?> {
        if (length < 8) return Pair(null, null)
        
        val startPos = buffer.position()
        
        // The first byte of the value is not used and is read only to move past it.
        buffer.get()
        val family = buffer.get().toInt() and 0xFF
        var port = buffer.short.toInt() and 0xFFFF
        
        // Only IPv4 addresses are decoded
        if (family == 0x01) {
            val ipBytes = ByteArray(4)
            buffer.get(ipBytes)
            
            if (isXor) {
                // The port is XORed with 0x2112, the top half of the cookie, so a wire value of
                // 0xA147 decodes to 0x8055, which is 32853.
                port = port xor (MAGIC_COOKIE shr 16)
                
                // Each address byte is XORed with the matching cookie byte, most significant
                // first: shifts of 24, 16, 8 and 0 bits.
                for (i in 0 until 4) {
                    ipBytes[i] = (ipBytes[i].toInt() xor ((MAGIC_COOKIE shr (24 - i * 8)) and 0xFF)).toByte()
                }
            }
            
            val ip = "${ipBytes[0].toInt() and 0xFF}.${ipBytes[1].toInt() and 0xFF}.${ipBytes[2].toInt() and 0xFF}.${ipBytes[3].toInt() and 0xFF}"
            return Pair(ip, port)
        }
        
        // Restores the position to just past the value so the caller's padding and loop arithmetic
        // stay valid.
        buffer.position(startPos + length)
        return Pair(null, null)
    }

    /**
     * Runs on the IO dispatcher because the socket calls block, and always returns a result
     * instead of throwing to the caller.
     */
    suspend fun detectNAT(
        stunServer: STUNServer
    ): NATDetectionResult = withContext(Dispatchers.IO) {
        var socket: DatagramSocket? = null
        try {
            val serverAddress = parseServerAddress(stunServer.getFullAddress())
            
            // The no-argument constructor binds an ephemeral port, which is the local side of the
            // mapping being measured.
            socket = DatagramSocket()
            
            val localIP = getLocalIP()
            val localPort = socket.localPort
            
            val stunResult = performSTUNRequest(socket, serverAddress)
            
            // Failed requests keep their message and gain the local address and port, so the
            // caller can still show them.
            if (!stunResult.isSuccess) {
                NATDetectionResult(
                    natType = stunResult.natType,
                    externalIP = stunResult.externalIP,
                    externalPort = stunResult.externalPort,
                    localIP = localIP,
                    localPort = localPort,
                    isSuccess = stunResult.isSuccess,
                    errorMessage = stunResult.errorMessage
                )
            } else {
                val externalIP = stunResult.externalIP
                val externalPort = stunResult.externalPort
                
                // NO_NAT when the mapped address equals the local one; otherwise one binding
                // request cannot tell NAT types apart, so the type stays UNKNOWN
                val natType = if (localIP == externalIP && localPort == externalPort) {
                    NATType.NO_NAT
                } else {
                    NATType.UNKNOWN
                }
                
                NATDetectionResult(
                    natType = natType,
                    externalIP = externalIP,
                    externalPort = externalPort,
                    localIP = localIP,
                    localPort = localPort
                )
            }
        } catch (e: Exception) {
            // This path covers errors thrown before or outside performSTUNRequest, such as a bad
            // port number or a failure to open the socket.
            val localIP = getLocalIP()
            val errorMessage = when (e) {
                is SocketTimeoutException -> "连接超时，请检查网络连接"
                is UnknownHostException -> "无法解析服务器地址，请检查网络连接"
                is ConnectException -> "无法连接到STUN服务器"
                else -> e.message ?: "检测失败，请重试"
            }
            NATDetectionResult(NATType.UNKNOWN, null, null, localIP, null, false, errorMessage)
        } finally {
            // Runs on success, failure and cancellation, so the socket's port is always released.
            socket?.close()
        }
    }

    /**
     * Rebuilds the rounded background from the current preferences and theme each time it is
     * called, so it must run again after those settings change.
     */
    fun applyTo(view: View) {
        val context = view.context
        val density = context.resources.displayMetrics.density
        // Uses half the height for a full pill shape once the view is laid out; before layout, at
        // density 2.5, the radius falls back to 80 px.
        val cornerRadius = if (view.height > 0) view.height / 2f else 32f * density
        
        val sharedPrefs = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
        val advancedMaterial = sharedPrefs.getBoolean("navigation_advanced_material", false)
        val materialEffect = sharedPrefs.getString("navigation_material_effect", "gaussian") ?: "gaussian"
        
        val isDarkMode = ThemeManager.getCurrentIsDarkMode(context)
        
        val drawable = createDrawable(
            context = context,
            cornerRadius = cornerRadius,
            materialState = NavigationCapsuleMaterial.MaterialState(
                materialEffect,
                advancedMaterial,
                isDarkMode
            )
        )
        
        view.background = drawable
    }

    /**
     * Builds a title controller with a fixed offset of 52, feeds it every scroll change, and posts
     * one call with the controller, the value 18 and the scroll view to run after the current UI
     * work.
     */
    fun attachToNestedScrollView(
        target: ViewGroup,
        panel: View,
        block: TextView,
        scrollView: NestedScrollView
    ): ScrollTitleTransition.Controller {
        val controller = ScrollTitleTransition.Controller(
            target,
            panel,
            block,
            block.text,
            52,
            true,
            true,
            false
        )
        
        scrollView.setOnScrollChangeListener(
            ScrollTitleTransitionScrollListener(controller)
        )
        
        scrollView.post(
            SharedPostedRunnable(controller, 18, scrollView)
        )
        
        return controller
    }

    /**
     * The default flags value of -1 has every bit set, so it gives offset 52 with isInverse true,
     * while flags 0 gives 66 with isInverse false.
     */
    fun attachToRecyclerView(
        target: ViewGroup,
        panel: View,
        block: TextView,
        recycler: RecyclerView,
        flags: Int = -1
    ): ScrollTitleTransition.Controller {
        // Bit 0x20 picks the 52dp offset instead of 66dp, bit 0x40 sets the sixth controller flag
        val isAtLimit = (flags and 32) != 0
        val offset = if (isAtLimit) 52 else 66
        val isInverse = (flags and 64) != 0
        
        val controller = ScrollTitleTransition.Controller(
            target,
            panel,
            block,
            block.text,
            offset,
            isInverse,
            true,
            false
        )
        
        // The controller gets RecyclerView scroll callbacks through this listener, and the posted
        // call below runs once the current UI work is done.
        recycler.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                controller.update(recyclerView.computeVerticalScrollOffset())
            }
        })
        
        recycler.post(
            SharedPostedRunnable(controller, 17, recycler)
        )
        
        return controller
    }
    /**
     * Chooses one of three fill and stroke pairs, checking useLiquidGlass before advancedMaterial,
     * each split by dark mode, and draws a rounded rectangle with them.
     */
    internal fun createDrawable(
        context: Context,
        cornerRadius: Float,
        materialState: NavigationCapsuleMaterial.MaterialState
    ): GradientDrawable {
        val density = context.resources.displayMetrics.density
        
        // The liquid-glass pairs use a fully transparent stroke color, so only their translucent
        // fill is visible.
        val (fillColor, strokeColor) = if (materialState.useLiquidGlass) {
            if (materialState.isDarkMode) {
                Pair(0x40121212, 0x00000000)
            } else {
                Pair(0x33FAFAFA, 0x00000000)
            }
        } else if (materialState.advancedMaterial) {
            val fillColor = if (materialState.isDarkMode) {
                android.graphics.Color.argb(209, 28, 28, 30)
            } else {
                android.graphics.Color.argb(209, 255, 255, 255)
            }
            
            val strokeColor = if (materialState.isDarkMode) {
                android.graphics.Color.argb(26, 255, 255, 255)
            } else {
                android.graphics.Color.argb(15, 0, 0, 0)
            }
            
            Pair(fillColor, strokeColor)
        } else {
            val fillColor = ContextCompat.getColor(context, R.color.modern_nav_background)
            
            val strokeColor = if (materialState.isDarkMode) {
                android.graphics.Color.argb(20, 255, 255, 255)
            } else {
                android.graphics.Color.argb(12, 0, 0, 0)
            }
            
            Pair(fillColor, strokeColor)
        }
        
        // Converts half a dp to pixels and never goes below 1: density 1.5 gives 0.75, which
        // becomes 1, and density 4 gives 2.
        val strokeWidth = (0.5f * density).toInt()
        val strokePx = if (strokeWidth < 1) 1 else strokeWidth
        
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            this.cornerRadius = cornerRadius
            setColor(fillColor)
            setStroke(strokePx, strokeColor)
        }
    }

    /**
     * Tries the cache first, downloads only on a miss, then reads the cache again; it returns null
     * when the download reports failure or the cache still has no icon.
     */
    suspend fun load(context: Context, id: String, url: String): Drawable? {
        cached(context, id, url)?.let { return it }
        
        val downloaded = kotlinx.coroutines.withContext(Dispatchers.IO) {
            ProxyIconManager.getInstance(context).downloadIcon(url, id, false)
        }
        
        if (!downloaded) return null
        
        return cached(context, id, url)
    }

    /**
     * Reads the cached icon on the IO dispatcher so callers on the main thread do not block on
     * storage.
     */
    private suspend fun cached(context: Context, id: String, url: String): Drawable? =
        withContext(Dispatchers.IO) {
            ProxyIconManager.getInstance(context).loadUrlIcon(url, id)
        }
}
