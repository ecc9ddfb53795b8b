/*
 * Bundles many unrelated deferred actions into one Runnable. The constructor captures up to three
 * untyped values and an integer selector, and run() casts those values to the types the chosen
 * branch expects before acting on them. Branches update fragment and activity UI, answer LAN iperf
 * discovery datagrams, record Wi-Fi roaming probes and place a blurred banner. The caller must pair
 * classId with values of the matching types and order, or a cast throws ClassCastException when
 * run() executes. Ids 1 and 12 and above were library lambdas (emoji2, sora-editor) that R8 merged
 * in; their copies are in SharedThreeValueRunnableLibraryCopies.kt, out of the build.
 */
package com.belnovo.diodos.fragment

import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.appcompat.widget.TooltipPopupMerged
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.belnovo.diodos.activity.IperfActivity
import com.belnovo.diodos.activity.RequestsActivity
import com.belnovo.diodos.dialog.ProxySettingsSheet
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.MediaService
import com.belnovo.diodos.model.MediaTestResult
import com.belnovo.diodos.model.RequestInfo
import com.belnovo.diodos.util.iperf.IperfDiscovery
import com.belnovo.diodos.util.iperf.IperfServer
import com.belnovo.diodos.util.network.WifiRoamingMonitor
import com.belnovo.diodos.view.BlurredFrameLayout
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.FloatingStatusNotification
import com.belnovo.diodos.view.WidgetSelectorBottomSheet
import java.io.File
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Runnable that carries up to three captured values and runs one of several
 * deferred actions, selected by [classId].
 */
class SharedThreeValueRunnable(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val classId: Int,
) : Runnable {
    override fun run() {
        // Each branch reads first, second and third in a fixed order of types.
        when (classId) {
            0 ->       {
                val fragment = first as ProxyFragment
                val groupName = second as String
                val nodeName = third as String
                fragment.performScrollToNode(groupName, nodeName)
            }
            2 -> {
                val activity = first as IperfActivity
                val role = second as String
                val displayName = third as String
                // The failure text is shown only while no client is attached, so it does not
                // replace the status of a peer that connected in the meantime.
                if (activity.client == null) {
                    activity.statusText.text = activity.getString(
                        R.string.iperf_status_peer_failed,
                        role,
                        displayName
                    )
                }
            }
            3 -> {
                val activity = first as RequestsActivity
                val requestInfo = second as RequestInfo
                val connInfo = third as ConnectionInfo

                activity.addRequest(requestInfo)
                activity.markConnectionAsProcessed(connInfo.id)
            }
            4 -> {
                val app = first as FragmentActivity
                val navigationHost = second as TooltipPopupMerged

                // The switch is skipped once the activity is going away or its state is saved,
                // because fragment transactions committed after state saving throw
                // IllegalStateException.
                if (app.isDestroyed || app.isFinishing || app.supportFragmentManager.isStateSaved) return

                navigationHost.performFragmentSwitch(app, third as Fragment)
            }
            5 -> {
                val fragment = first as MediaTestFragment
                val result = third as MediaTestResult

                // A null view means the fragment's view is gone, so the UI update is dropped.
                if (fragment.view == null) return

                // Status becomes 3 when result.available is true and 4 otherwise.
                val status = if (result.available) 3 else 4
                val service = second as MediaService

                service.apply {
                    this.status = status
                    this.result = result.message
                    this.region = result.region
                }

                // If the service is no longer in the list, indexOf gives -1 and no row is redrawn,
                // although the service object was already updated above.
                val index = fragment.mediaServices.indexOf(service)
                if (index < 0) return
                fragment.adapter.notifyItemChanged(index)
            }
            6 -> {
                val fragment = first as MediaTestFragment

                if (fragment.view == null) return

                try {
                    val activity = fragment.requireActivity()

                    val file = third as File
                    val bitmap = second as Bitmap

                    // Failures from requireActivity or from showing the sheet are caught and shown
                    // as a short toast that includes the exception message.
                    ProxySettingsSheet(activity, bitmap, file).show()
                    Toast.makeText(fragment.requireContext(), "报告生成成功", Toast.LENGTH_SHORT).show()
                } catch (e: Exception) {
                    Toast.makeText(fragment.requireContext(), "显示预览失败: ${e.message}", Toast.LENGTH_SHORT)
                        .show()
                }
            }
            7 -> {
                val fragment = first as SettingsFragment
                val key = second as String
                val view = third as View
                fragment.attachTabletDetail(key, view)
            }
            8 -> {
                val socket = first as DatagramSocket
                val discovery = second as IperfDiscovery
                val server = third as IperfServer

                // One 4096-byte buffer is reused for every packet, so a longer datagram is cut
                // short and its JSON fails to parse.
                val buffer = ByteArray(4096)
                // Closing the socket from another thread makes receive throw, and the catch then
                // leaves the loop.
                while (!socket.isClosed) {
                    val packet = DatagramPacket(buffer, buffer.size)
                    try {
                        socket.receive(packet)
                        val data = JSONObject(String(packet.data, packet.offset, packet.length, Charsets.UTF_8))
                        // A packet is answered only if it has the expected magic, version 1, type
                        // discover and a deviceId other than this device's, so the device ignores
                        // its own broadcasts.
                        if (data.optString("magic") != "DIODOS_LAN_IPERF") continue
                        if (data.optInt("version") != 1) continue
                        if (data.optString("type") != "discover") continue
                        if (data.optString("deviceId") == discovery.deviceId) continue
                        val port = server.serverSocket?.localPort ?: 0
                        // A missing server socket gives port 0, and a stopped server also skips
                        // the packet without a reply.
                        val serverPort = port.takeIf { server.running.get() && it > 0 } ?: continue
                        val responseData = discovery.offer(
                            data.optString("requestId"),
                            serverPort,
                            server.activeTest.get() != null
                        )
                        // The reply goes back to the sender's address and port, and its busy flag
                        // is true while activeTest holds a test.
                        socket.send(DatagramPacket(responseData, responseData.size, packet.address, packet.port))
                    } catch (e: Exception) {
                        // On an open socket an error such as bad JSON drops only that packet.
                        if (socket.isClosed) break
                    }
                }
            }
            9 -> {
                val monitor = first as WifiRoamingMonitor
                val running = second as AtomicBoolean
                val nextTick = third as AtomicLong
                // The loop repeats while monitor.pause() returns true and stops as soon as either
                // running flag is false.
                do {
                    if (!monitor.running.get() || !running.get()) return
                    // If nextTick is more than 1000 ms old, for example 1500 ms, a Probe with
                    // false and null is added for the current time.
                    if (System.currentTimeMillis() - nextTick.get() > 1000L) {
                        monitor.probes.add(WifiRoamingMonitor.Probe(System.currentTimeMillis(), false, null))
                    }
                } while (monitor.pause())
            }
            10 -> {
                val blurHost = first as FloatingStatusNotification
                val parent = second as ViewGroup
                val banner = third as BlurredFrameLayout

                blurHost.positionBanner(parent, banner, blurHost.bannerAnchor)
                // The corner radius is half the banner's height, so a 48 px banner gets radius 24
                // and fully rounded ends.
                banner.setBlurCornerRadius(banner.height / 2f)
                val engine = FloatingStatusNotification.findBlurEngine(parent)
                // When the parent has no blur engine, the banner keeps its current blur host.
                if (engine != null) banner.setExternalBlurHost(engine)
            }
            11 -> {
                val tileHolder = first as WidgetSelectorBottomSheet.WidgetGalleryAdapter.TileHolder
                // The tile scales back to full size over 120 ms, and the click callback runs right
                // away instead of waiting for the animation.
                tileHolder.container.animate().scaleX(1f).scaleY(1f)
                    .setDuration(120L).start()
                val adapter = second as WidgetSelectorBottomSheet.WidgetGalleryAdapter
                val card = third as DashboardCard
                adapter.onClick.invoke(card)
            }
        }
    }
}
