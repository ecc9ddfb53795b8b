/*
 * Shows a popup window listing proxy groups from ClashManager, and lets the user pick a node or
 * test one node's or a whole group's delay. onCreate builds the list and its adapter callbacks,
 * then calls loadProxyData. Every ClashManager call runs on Dispatchers.IO, and results are pushed
 * into the adapter on the main thread. A successful selection refreshes the selected nodes.
 * onDestroy cancels the scope.
 */
package com.belnovo.diodos.activity

import androidx.activity.ComponentActivity
import androidx.transition.PathMotionMerged
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.adapter.SystemProxySwitchAdapter
import com.belnovo.diodos.common.log.Log
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 代理切换弹窗Activity
 */
class ProxySwitchPopupActivity : ComponentActivity() {

    /**
     * Created on first access.
     */
    internal val clashManager by lazy { ClashManager.Companion.getInstance(this) }

    // 协程作用域
    internal val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    // 适配器
    internal var adapter: SystemProxySwitchAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // 设置窗口属性
        window.setFlags(800, 800)
        
        // 设置沉浸式状态栏
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        
        // 设置透明背景和位置
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        window.setGravity(Gravity.CENTER)
        
        setContentView(R.layout.activity_proxy_switch_popup)
        
        // The layout's root view must be a FrameLayout, or this cast throws a ClassCastException.
        val rootView = findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        val recyclerViewProxies = findViewById<RecyclerView>(R.id.recyclerViewProxies)
        val btnClose = findViewById<TextView>(R.id.btnClose)
        val textTitle = findViewById<TextView>(R.id.textTitle)

        // The adapter's three callbacks, set up below, handle selecting a node, testing a whole
        // group, and starting a single-node speed test.
        textTitle.text = "切换代理"

        // 初始化RecyclerView
        recyclerViewProxies.layoutManager = LinearLayoutManager(this)
        
        // 初始化适配器
        adapter = SystemProxySwitchAdapter(
            this,
            { groupName, proxyName ->
                // 选择代理的回调
                selectProxy(groupName, proxyName)
            },
            { groupName ->
                // 分组测速的回调
                startGroupSpeedTest(groupName)
            },
            { groupName, proxyName ->
                // 单个节点测速的回调
                startProxySpeedTest(groupName, proxyName)
            }
        )
        
        recyclerViewProxies.adapter = adapter

        btnClose.setOnClickListener {
            finish()
        }

        // 点击外部区域关闭对话框
        rootView.setOnClickListener {
            // A tap anywhere on the root outside the dialog content closes the popup.
            finish()
        }

        val dialogContent = findViewById<LinearLayout>(R.id.dialogContent)
        // This empty listener consumes taps inside the dialog so they do not reach rootView's
        // listener and close the popup.
        dialogContent?.setOnClickListener {
            // 阻止点击事件传递到父视图
        }

        // 加载数据
        loadProxyData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pending core queries stop with the popup; ClashManager is a shared instance and stays.
        scope.cancel()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Switches the proxy on the core; the result toast and the selection refresh come from
     * selectProxyResult, a failure from selectProxyFailed.
     */
    private fun selectProxy(groupName: String, proxyName: String) {
        scope.launch(Dispatchers.IO) {
            selectProxyTask(this@ProxySwitchPopupActivity, groupName, proxyName)
        }
    }

    /**
     * Reads the selectable groups, their nodes and icons from the core off the main thread and
     * shows them.
     */
    private fun loadProxyData() {
        scope.launch(Dispatchers.IO) {
            loadProxyDataFromCore()
        }
    }
}
