/*
 * Shows a floating overlay window in which the user browses proxy groups, picks a node or tests
 * one node, all from a background service. onCreate inflates the layout and wires the list and its
 * adapter through setupViews, then attaches the view to the WindowManager. The adapter's
 * callbacks, the close button and an outside touch drive everything after that. Loading, selecting
 * and testing run as coroutines on the shared scope. hideFloatingWindow detaches the view, and
 * onDestroy both detaches it and cancels the scope.
 */
package com.belnovo.diodos.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Build
import android.os.IBinder
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.adapter.SystemProxySwitchAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class SystemProxySwitchService : Service() {

    var windowManager: WindowManager? = null
    var floatingView: View? = null
    var adapter: SystemProxySwitchAdapter? = null
    /**
     * Runs on the main thread so coroutines can update views directly. The SupervisorJob keeps one
     * failed load, selection or test from cancelling the others. The scope is cancelled in
     * onDestroy.
     */
    val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    /**
     * Created on first access, using the service as the context.
     */
    internal val clashManager by lazy { ClashManager.getInstance(this) }

    override fun onCreate() {
        super.onCreate()
        windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager

        try {
            val inflater = LayoutInflater.from(this)
            floatingView = inflater.inflate(R.layout.system_dialog_proxy_switch, null)

            val params = WindowManager.LayoutParams().apply {
                // Takes 90% of the screen width; for example, a 1080 px wide display gives 972 px.
                width = (resources.displayMetrics.widthPixels * 0.9).toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                // API 26 and later require TYPE_APPLICATION_OVERLAY for app overlays; older
                // versions use TYPE_SYSTEM_ALERT. Either one needs overlay permission, otherwise
                // addView throws.
                type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
                }
                // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it.
                // FLAG_WATCH_OUTSIDE_TOUCH still reports them as ACTION_OUTSIDE, which the
                // listener below uses to close the window.
                flags = (WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        or WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                        or WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN)
                format = PixelFormat.TRANSLUCENT
                gravity = Gravity.CENTER
                width = (resources.displayMetrics.widthPixels * 0.9).toInt()
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            floatingView?.let { view ->
                setupViews(view)
                try {
                    windowManager?.addView(view, params)
                    view.requestFocus()
                    view.setOnTouchListener { _, event ->
                        if (event.action == MotionEvent.ACTION_OUTSIDE) {
                            hideFloatingWindow()
                            true
                        } else {
                            false
                        }
                    }
                } catch (e: Exception) {
                    // If attaching fails, the service has nothing to show, so it reports the error
                    // and stops itself.
                    Log.e("Diodos", "Failed to add system overlay window", e)
                    showToast("无法显示系统弹窗，请检查权限设置")
                    stopSelf()
                }
            }
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to create floating window", e)
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    fun hideFloatingWindow() {
        try {
            floatingView?.let { view ->
                if (view.parent != null) {
                    windowManager?.removeView(view)
                }
            }
        } catch (e: Exception) {
            Log.e("Diodos", "Failed to hide floating window", e)
        }
    }

    fun setupViews(view: View) {
        view.apply {
            val recyclerView = findViewById<RecyclerView>(R.id.recyclerViewProxies)
            val btnClose = findViewById<TextView>(R.id.btnClose)
            val textTitle = findViewById<TextView>(R.id.textTitle)

            textTitle.text = "切换代理节点"

            recyclerView.layoutManager = LinearLayoutManager(this@SystemProxySwitchService, LinearLayoutManager.VERTICAL, false)
            // Each callback launches on the service scope, so the work stops once the service is
            // destroyed.
            adapter = SystemProxySwitchAdapter(
                context = this@SystemProxySwitchService,
                onProxySelected = { groupName, proxyName ->
                    scope.launch {
                        selectProxyTask(groupName, proxyName)
                    }
                },
                onGroupSpeedTest = { groupName ->
                    scope.launch {
                        runGroupSpeedTest(this, groupName)
                    }
                },
                onProxySpeedTest = { groupName, proxyName ->
                    scope.launch {
                        runProxySpeedTest(groupName, proxyName)
                    }
                }
            )
            recyclerView.adapter = adapter

            btnClose.setOnClickListener {
                hideFloatingWindow()
            }


            // Fills the list as soon as the views are wired.
            scope.launch {
                loadProxyDataTask()
            }
        }
    }


    fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaches the window before cancelling the scope.
        hideFloatingWindow()
        scope.cancel()
        // Accesses the lazily created manager
        clashManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Re-attaches the existing view with its last window params if it was detached, then
        // makes it visible.
        floatingView?.let { view ->
            if (view.parent == null) {
                try {
                    windowManager?.addView(view, view.layoutParams)
                } catch (e: Exception) {
                    Log.e("Diodos", "Failed to re-add system overlay window", e)
                }
            }
            view.visibility = View.VISIBLE
        }
        // If the system kills the service, it is not recreated.
        return START_NOT_STICKY
    }
}
