/*
 * Shows a popup window listing proxy groups from ClashManager, and lets the user pick a node or
 * test one node's delay. onCreate builds the list and its adapter callbacks, then calls
 * loadProxyData. Every ClashManager call runs on Dispatchers.IO inside the Main-bound scope, and
 * results are pushed into the adapter on the main thread. A successful selection reloads the whole
 * list. onDestroy cancels the scope and then destroys the manager.
 */
package com.belnovo.diodos.activity

import android.app.Activity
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
class ProxySwitchPopupActivity : Activity() {

    /**
     * Created on first access. onDestroy also reads it, so destroy() may build an instance just to
     * tear it down.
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
        window.setupImmersiveStatusBar(this)
        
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

        // The adapter's three callbacks, set up below, handle selecting a node, reporting a delay,
        // and starting a single-node speed test.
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
            { groupName, proxyName, delay ->
                // 代理测速的回调
                updateProxyDelay(this@ProxySwitchPopupActivity, groupName, proxyName, delay)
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
        // The scope is cancelled before the manager is destroyed, so pending IO work stops before
        // its manager goes away.
        scope.cancel()
        clashManager.destroy()
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * After a successful switch, the list is reloaded instead of patched so the adapter shows the
     * new selection. Any exception, including one from the switch itself, only shows a toast.
     */
    private fun selectProxy(groupName: String, proxyName: String) {
        scope.launch {
            try {
                withContext(Dispatchers.IO) {
                    clashManager.selectProxy(groupName, proxyName)
                }
                loadProxyData()
            } catch (e: Exception) {
                showToast("切换代理失败: ${e.message}")
            }
        }
    }

    /**
     * Only proxyName goes to the delay test. groupName is used just to find the row the adapter
     * updates.
     */
    private fun startProxySpeedTest(groupName: String, proxyName: String) {
        scope.launch {
            try {
                val delay = withContext(Dispatchers.IO) {
                    clashManager.testProxyDelay(proxyName)
                }
                adapter?.updateProxyDelay(groupName, proxyName, delay)
            } catch (e: Exception) {
                showToast("测速失败: ${e.message}")
            }
        }
    }

    /**
     * The two fetches run one after the other. Emptiness is checked on the plain group list, but
     * the icon-bearing list is what gets displayed.
     */
    private fun loadProxyData() {
        scope.launch {
            try {
                val proxyGroups: List<Triple<String, List<String>, String>> = withContext(Dispatchers.IO) {
                    clashManager.getAllProxyGroups()
                }
                val proxyGroupsWithIcons: List<Triple<String, List<Pair<String, String>>, String>> =
                    withContext(Dispatchers.IO) {
                        clashManager.getProxyGroupsWithIcons()
                    }

                withContext(Dispatchers.Main) {
                    // Each Triple holds a group name, its node names, and the selected node. For
                    // example, the second placeholder group marks "节点A" as selected out of three
                    // nodes.
                    if (proxyGroups.isNotEmpty()) {
                        adapter?.updateDataWithIcons(proxyGroupsWithIcons)
                    } else {
                        Log.w("No proxy groups available, showing test data")

                        val testGroups = listOf(
                            Triple("测试组1", listOf("节点1", "节点2", "节点3"), "节点2"),
                            Triple("测试组2", listOf("节点A", "节点B", "节点C"), "节点A")
                        )

                        // Placeholder rows skip updateDataWithIcons: originalData is set, and rows
                        // are rebuilt from plain name lists.
                        adapter?.apply {
                            originalData = testGroups
                            buildItemsFromData(testGroups)
                        }

                        Toast.makeText(
                            this@ProxySwitchPopupActivity,
                            "没有可用的代理组，显示测试数据",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                // A failure in either fetch lands here. It shows a toast and a single placeholder
                // group that marks its first node as selected.
                withContext(Dispatchers.Main) {
                    Toast.makeText(
                        this@ProxySwitchPopupActivity,
                        "加载代理数据失败: ${e.message}",
                        Toast.LENGTH_SHORT
                    ).show()

                    // 显示错误提示
                    val errorGroups = listOf(
                        Triple("错误测试组", listOf("测试节点1", "测试节点2"), "测试节点1")
                    )
                    adapter?.apply {
                        originalData = errorGroups
                        buildItemsFromData(errorGroups)
                    }
                }
            }
        }
    }
}
