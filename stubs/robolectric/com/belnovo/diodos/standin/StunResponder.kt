/*
 * Stand-in for the public STUN servers the NAT check queries (STUNServer.DEFAULT_SERVERS): a STUN
 * responder (RFC 5389 Binding) on this machine. It answers each Binding request with the
 * XOR-MAPPED-ADDRESS of the address the request came from, as a server outside the NAT would.
 * The app reaches it through its custom STUN server setting ("127.0.0.1:<port>").
 * Runs alone: StunResponder [port].
 */
package com.belnovo.diodos.standin

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.ByteBuffer

class StunResponder(port: Int = 0) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
    val port: Int get() = socket.localPort

    init {
        Thread({ serve() }, "stun-responder").apply { isDaemon = true }.start()
    }

    private fun serve() {
        val buf = ByteArray(1500)
        while (!socket.isClosed) {
            val packet = DatagramPacket(buf, buf.size)
            try {
                socket.receive(packet)
            } catch (e: Exception) {
                return
            }
            val request = ByteBuffer.wrap(buf, 0, packet.length)
            val from = packet.address
            if (packet.length < 20 || request.short.toInt() != BINDING_REQUEST || from !is Inet4Address) continue
            request.short
            if (request.int != MAGIC_COOKIE) continue
            val transactionId = ByteArray(12).also { request.get(it) }
            val address = from.address
            val reply = ByteBuffer.allocate(32)
                .putShort(BINDING_RESPONSE.toShort()).putShort(12).putInt(MAGIC_COOKIE).put(transactionId)
                .putShort(XOR_MAPPED_ADDRESS.toShort()).putShort(8).put(0).put(1)
                .putShort((packet.port xor (MAGIC_COOKIE ushr 16)).toShort())
            for (i in 0 until 4) reply.put((address[i].toInt() xor (MAGIC_COOKIE ushr (24 - 8 * i))).toByte())
            runCatching { socket.send(DatagramPacket(reply.array(), reply.position(), packet.socketAddress)) }
        }
    }

    override fun close() = socket.close()

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val responder = StunResponder(args.getOrNull(0)?.toInt() ?: 0)
            println("STUN responder at 127.0.0.1:${responder.port}")
            // Its thread is a daemon: the main thread waits until the process is stopped.
            Thread.currentThread().join()
        }

        const val BINDING_REQUEST = 0x0001
        const val BINDING_RESPONSE = 0x0101
        const val XOR_MAPPED_ADDRESS = 0x0020
        const val MAGIC_COOKIE = 0x2112A442
    }
}
