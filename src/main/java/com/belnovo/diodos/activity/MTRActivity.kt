/*
 * Probes the route to a typed IP or domain hop by hop and shows the hops as a list and on a route
 * map inside a draggable bottom sheet. startMTR checks the input, then collects hops from
 * MTREngine on the lifecycle scope, merges them into hopsList by hop number and redraws the map;
 * stopMTR cancels that job and resets the button. At creation a coroutine checks for an active
 * profile and compares exit and entry IPs. It then shows either entry and exit test buttons or one
 * node button, each of which fills the input before calling startMTR. Theme changes reach the map,
 * panel and buttons through onThemeChanged.
 */
package com.belnovo.diodos.activity

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.adapter.MTRHopAdapter
import com.belnovo.diodos.data.MTRConfig
import com.belnovo.diodos.data.MTRHop
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.util.IpAddressUtil
import com.belnovo.diodos.util.MTREngine
import com.belnovo.diodos.util.ProxyNodeUtil
import com.belnovo.diodos.util.startMTR
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.DraggableBottomSheet
import com.belnovo.diodos.view.MTRMapView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText

import kotlin.io.applyLanguage
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Implements ThemeManager.OnThemeChangeListener so the activity can be registered in onResume and
 * removed again in onPause.
 */
class MTRActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    private lateinit var targetInput: TextInputEditText
    private lateinit var startButton: MaterialButton
    private lateinit var mtrMapView: MTRMapView
    private lateinit var hopsRecyclerView: RecyclerView
    /**
     * Left non-private because the listener and runnable classes in this package read it to post
     * height animations.
     */
    lateinit var bottomSheet: DraggableBottomSheet
    private lateinit var bottomPanelContainer: LinearLayout
    private val mtrEngine = MTREngine(this)
    private lateinit var hopsAdapter: MTRHopAdapter
    /**
     * Hops in arrival order, one entry per hop number; the list is handed to MTRHopAdapter and
     * changed in place before each adapter notify call, and it is passed whole to the map on every
     * update.
     */
    private val hopsList = arrayListOf<MTRHop>()
    /**
     * Handle to the current probe coroutine; stopMTR, onDestroy and every new startMTR call cancel
     * it.
     */
    private var mtrJob: Job? = null
    /**
     * Decides whether the start button stops or starts; startMTR sets it true only after
     * validation passes, and stopMTR sets it false.
     */
    private var isDetecting = false
    /**
     * Nonzero only between the keyboard appearing and disappearing; it records that the sheet was
     * raised, but the restore always animates to the default height, not to this value.
     */
    private var originalBottomSheetHeight: Int = 0
    private lateinit var quickTestLayout: LinearLayout
    private lateinit var currentNodeText: TextView
    private lateinit var testEntryButton: MaterialButton
    private lateinit var testExitButton: MaterialButton
    private lateinit var testNodeButton: MaterialButton

    /**
     * A null context is passed straight through; otherwise the locale wrapper is applied first and
     * the UI scale wrapper is applied on top of the localized context.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }

        val ctxWithLocale = newBase.applyLanguage()
        val ctxWithScale = ctxWithLocale.applyUiScaleCompatible()
        super.attachBaseContext(ctxWithScale)
    }

    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        com.belnovo.diodos.util.ThemeManager.initializeTheme(this)
        setContentView(R.layout.activity_mtr)

        // 应用边缘到边缘窗口样式
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        // Transparent bars, together with the decor not fitting system windows, let the content
        // draw behind the status and navigation bars.
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        window.navigationBarColor = android.graphics.Color.TRANSPARENT

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        } else {
            WindowCompat.setDecorFitsSystemWindows(window, false)
        }

        val flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        window.decorView.systemUiVisibility = flags or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN

        // 应用系统栏颜色
        val isSystemInDarkMode = ThemeManager.resourcesAreDark(this)
        ThemeManager.updateSystemBars(this, isSystemInDarkMode)

        findViewById<View>(R.id.main_container)

        targetInput = findViewById(R.id.target_input)
        startButton = findViewById(R.id.start_button)
        mtrMapView = findViewById(R.id.mtr_map_view)
        hopsRecyclerView = findViewById(R.id.hops_recycler_view)
        bottomSheet = findViewById(R.id.bottom_sheet)
        bottomPanelContainer = findViewById(R.id.bottom_panel_container)
        findViewById<LinearLayout>(R.id.bottom_control_panel)
        quickTestLayout = findViewById(R.id.quick_test_layout)
        currentNodeText = findViewById(R.id.current_node_text)
        testEntryButton = findViewById(R.id.test_entry_button)
        testExitButton = findViewById(R.id.test_exit_button)
        testNodeButton = findViewById(R.id.test_node_button)

        // The adapter and layout manager must be in place before any hop arrives, since startMTR
        // notifies the adapter directly.
        hopsAdapter = MTRHopAdapter(hopsList)
        hopsRecyclerView.layoutManager = LinearLayoutManager(this)
        hopsRecyclerView.adapter = hopsAdapter

        // Applies panel and input colors for the current mode once; later switches come through
        // onThemeChanged.
        updateBottomPanelTheme(ThemeManager.getCurrentIsDarkMode(this))

        applyThemeColors()

        val dragHandleArea = findViewById<View>(R.id.drag_handle_area)
        // Tapping the handle cycles heights: at max it drops to default, at or above default it
        // drops to min, and below default it rises to default. With min 200, default 600 and max
        // 1800, taps go 1800 to 600, 600 to 200, then 200 to 600.
        dragHandleArea.setOnClickListener {
            val currentHeight = bottomSheet.currentHeight
            val defaultHeight = bottomSheet.defaultHeight
            val minHeight = bottomSheet.minHeight
            val maxHeight = bottomSheet.maxHeight

            val targetHeight = when {
                currentHeight >= maxHeight -> defaultHeight
                currentHeight >= defaultHeight -> minHeight
                else -> defaultHeight
            }
            bottomSheet.animateToHeight(targetHeight)
        }

        // 键盘弹起时自动调整 BottomSheet 高度，防止输入框被遮挡
        val contentView = window.decorView.findViewById<View>(android.R.id.content)
        val keyboardLayoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
            private var wasKeyboardVisible = false

            override fun onGlobalLayout() {
                val r = android.graphics.Rect()
                contentView.getWindowVisibleDisplayFrame(r)
                val screenHeight = contentView.height
                val keyboardHeight = screenHeight - r.bottom
                // The keyboard counts as shown when the hidden part of the content view exceeds
                // 15% of its height; for a 2000 px view whose visible frame ends at 1200, 800
                // exceeds 300, so it counts as shown.
                val isKeyboardVisible = keyboardHeight > screenHeight * 0.15

                // Only the hidden-to-shown and shown-to-hidden transitions act, so repeated layout
                // passes while the keyboard stays up or down do nothing.
                if (isKeyboardVisible && !wasKeyboardVisible) {
                    if (originalBottomSheetHeight == 0) {
                        originalBottomSheetHeight = bottomSheet.height
                    }
                    // Raises the sheet to 95% of the display height, for example 1900 px on a 2000
                    // px display; the animation is posted so it runs after the current layout
                    // pass.
                    val targetHeight = (resources.displayMetrics.heightPixels * 0.95).toInt()
                    // 确保在主线程执行高度动画
                    bottomSheet.post {
                        bottomSheet.animateToHeight(targetHeight)
                    }
                    wasKeyboardVisible = true
                } else if (!isKeyboardVisible && wasKeyboardVisible) {
                    // Restores only if a raise was recorded, and it always goes to the default
                    // height.
                    if (originalBottomSheetHeight > 0) {
                        bottomSheet.post {
                            bottomSheet.animateToHeight(bottomSheet.defaultHeight)
                        }
                        originalBottomSheetHeight = 0
                    }
                    wasKeyboardVisible = false
                }
            }
        }
        contentView.viewTreeObserver.addOnGlobalLayoutListener(keyboardLayoutListener)

        // 输入框获取焦点时也尝试调整高度（作为备用）
        targetInput.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // Because the check requires the current height to be below max, the second clause
                // reduces to current below default, so focus only lifts a sheet that sits below
                // its default height.
                bottomSheet.post {
                    val currentHeight = bottomSheet.currentHeight
                    if (currentHeight < bottomSheet.maxHeight &&
                        (currentHeight < bottomSheet.defaultHeight || currentHeight >= bottomSheet.maxHeight)) {
                        bottomSheet.animateToHeight(bottomSheet.defaultHeight)
                    }
                }
            }
        }

        // 初始化快速测试功能
        lifecycleScope.launch {
            // Runs on the main thread, so view visibility can be set directly, while each network
            // lookup switches to the IO dispatcher; any exception hides the whole quick-test row.
            try {
                val statusClient = StatusClient(this@MTRActivity)
                val currentProfile = statusClient.currentProfile()

                // Without an active profile the row stays hidden and none of the IP lookups run.
                if (currentProfile == null) {
                    // 没有代理配置，隐藏快速测试布局
                    quickTestLayout.visibility = View.GONE
                    return@launch
                } else {
                    // 显示快速测试布局（包括现有按钮和测试节点按钮）
                    quickTestLayout.visibility = View.VISIBLE
                }

                // 获取当前代理节点
                val currentNode = getCurrentProxyNode()

                // 1. 获取落地机 IP 信息（直连）
                val exitIpInfo = withContext(Dispatchers.IO) {
                    IpAddressUtil.getCurrentIpInfo()
                }

                // 2. 获取入口节点信息
                val entryAddr = withContext(Dispatchers.IO) {
                    ProxyNodeUtil.resolveCurrentEntry(this@MTRActivity)
                }
                val entryServer = entryAddr.server
                val entryIp = entryAddr.ip

                // 3. 通过入口 IP 获取 IP 信息
                val entryIpInfo = if (entryServer != null) {
                    withContext(Dispatchers.IO) {
                        // Prefers the resolved IP and falls back to the server string, so an
                        // unresolved host name is still looked up.
                        IpAddressUtil.getServerIpInfo(entryIp ?: entryServer)
                    }
                } else null

                // 4. 根据 IP 判断是否为直连：比较出口 IP 和入口 IP
                val isDirectConnection = when {
                    entryIpInfo == null -> {
                        // 未解析到入口（例如直连模式），按直连处理
                        true
                    }
                    exitIpInfo?.ip != null && entryIpInfo.ip != null -> {
                        // 出口 IP 和入口 IP 相同，说明是直连
                        exitIpInfo.ip == entryIpInfo.ip
                    }
                    else -> {
                        // 无法比较，假设是中转
                        false
                    }
                }

                // 5. 更新当前节点显示（只显示节点简介，不显示 IP 和地址）
                currentNodeText.text = if (currentNode.isNotEmpty()) {
                    "当前节点：$currentNode"
                } else {
                    "当前节点："
                }

                // 6. 根据连接类型显示/隐藏按钮
                if (isDirectConnection) {
                    // 直连模式：只显示测试节点按钮
                    testEntryButton.visibility = View.GONE
                    testExitButton.visibility = View.GONE
                    testNodeButton.visibility = View.VISIBLE
                    Log.d("MTRActivity", "Quick test mode: direct connection, only test-node button visible; exitIp=${exitIpInfo?.ip}, entryIp=${entryIpInfo?.ip}, entryServer=$entryServer")
                } else {
                    // 中转模式：显示原有两个按钮，隐藏测试节点按钮
                    testEntryButton.visibility = View.VISIBLE
                    testExitButton.visibility = View.VISIBLE
                    testNodeButton.visibility = View.GONE
                    Log.d("MTRActivity", "Quick test mode: relay connection, entry/exit buttons visible; exitIp=${exitIpInfo?.ip}, entryIp=${entryIpInfo?.ip}, entryServer=$entryServer")
                }
            } catch (e: Exception) {
                Log.e("MTRActivity", "Failed to load current node info", e)
                quickTestLayout.visibility = View.GONE
            }
        }

        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        // The same button toggles between start and stop, based on isDetecting.
        startButton.setOnClickListener {
            if (isDetecting) {
                stopMTR()
            } else {
                startMTR()
            }
        }

        // Only Done and Go actions start the probe; returning false for other actions leaves them
        // to the default handling.
        targetInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_DONE ||
                actionId == android.view.inputmethod.EditorInfo.IME_ACTION_GO) {
                startMTR()
                true
            } else {
                false
            }
        }

        testEntryButton.setOnClickListener {
            lifecycleScope.launch {
                try {
                    // 获取入口 IP（节点地址解析的 IP，不是出口 IP）
                    val entryAddr = withContext(Dispatchers.IO) {
                        ProxyNodeUtil.resolveCurrentEntry(this@MTRActivity)
                    }
                    val server = entryAddr.server
                    val entryIp = entryAddr.ip

                    // Both the server and a non-empty resolved IP are needed; with a server but no
                    // IP the button shows an error toast instead of probing the host name.
                    if (server != null) {
                        if (!entryIp.isNullOrEmpty()) {
                            // 中转模式：使用节点地址解析的入口 IP
                            targetInput.setText(entryIp)
                            startMTR()
                        } else {
                            android.widget.Toast.makeText(
                                this@MTRActivity,
                                "无法获取入口IP信息",
                                android.widget.Toast.LENGTH_SHORT
                            ).show()
                        }
                    } else {
                        // 直连模式：无入口节点
                        android.widget.Toast.makeText(
                            this@MTRActivity,
                            "当前为直连模式，无入口节点",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    Log.e("MTRActivity", "Failed to test entry node", e)
                    android.widget.Toast.makeText(
                        this@MTRActivity,
                        "获取入口IP失败",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        testExitButton.setOnClickListener {
            lifecycleScope.launch {
                try {
                    // 使用落地 IP（出口 IP）
                    val exitIpInfo = withContext(Dispatchers.IO) {
                        IpAddressUtil.getCurrentIpInfo()
                    }
                    val exitIp = exitIpInfo?.ip

                    // A missing or empty exit IP shows a toast instead of starting a probe.
                    if (!exitIp.isNullOrEmpty()) {
                        targetInput.setText(exitIp)
                        startMTR()
                    } else {
                        android.widget.Toast.makeText(
                            this@MTRActivity,
                            "无法获取落地IP信息",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    Log.e("MTRActivity", "Failed to test exit node", e)
                    android.widget.Toast.makeText(
                        this@MTRActivity,
                        "获取落地IP失败",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // 测试节点按钮：直连模式使用落地 IP（出口 IP）
        testNodeButton.setOnClickListener {
            // Same flow as the exit button; only one of the two is visible, depending on the
            // connection type found at creation.
            lifecycleScope.launch {
                try {
                    val exitIpInfo = withContext(Dispatchers.IO) {
                        IpAddressUtil.getCurrentIpInfo()
                    }
                    val exitIp = exitIpInfo?.ip

                    if (!exitIp.isNullOrEmpty()) {
                        targetInput.setText(exitIp)
                        startMTR()
                    } else {
                        android.widget.Toast.makeText(
                            this@MTRActivity,
                            "无法获取落地IP信息",
                            android.widget.Toast.LENGTH_SHORT
                        ).show()
                    }
                } catch (e: Exception) {
                    Log.e("MTRActivity", "Failed to test exit node", e)
                    android.widget.Toast.makeText(
                        this@MTRActivity,
                        "获取落地IP失败",
                        android.widget.Toast.LENGTH_SHORT
                    ).show()
                }
            }
        }

        // Sets the map's initial mode; later switches arrive through onThemeChanged.
        mtrMapView.setDarkMode(ThemeManager.getCurrentIsDarkMode(this))
    }

    override fun onDestroy() {
        super.onDestroy()
        mtrJob?.cancel()
    }

    /**
     * Registration follows resume and pause, so this activity is not listening for theme changes
     * while it is paused.
     */
    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // recreate reruns attachBaseContext, which applies the UI scale wrapper again.
        if (shouldRecreateForScaleChange()) recreate()
    }

    override fun onThemeChanged(isDarkMode: Boolean) {
        mtrMapView.setDarkMode(isDarkMode)
        updateBottomPanelTheme(isDarkMode)
        // 更新按钮颜色
        applyThemeColors()
    }

    /**
     * Public so the editor-action listener class can call it; an empty or badly formed target only
     * shows a toast and leaves any running probe untouched.
     */
    fun startMTR() {
        // Null text and surrounding whitespace are reduced before the checks, so input made only
        // of spaces counts as empty.
        val target = targetInput.text?.toString()?.trim()
        if (target.isNullOrEmpty()) {
            android.widget.Toast.makeText(
                this,
                R.string.mtr_error_empty_target,
                android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }

        // 验证 IP 地址或域名格式
        val isValidTarget = try {
            // The IP pattern only checks for four dot-separated groups of one to three digits;
            // domain labels are 1 to 63 letters, digits or inner hyphens, so a-b.example passes
            // and -a.com fails.
            val ipPattern = java.util.regex.Pattern.compile(
                "^(\\d{1,3}\\.){3}\\d{1,3}$"
            )
            val domainPattern = java.util.regex.Pattern.compile(
                "^[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?(\\.[a-zA-Z0-9]([a-zA-Z0-9\\-]{0,61}[a-zA-Z0-9])?)*$"
            )
            ipPattern.matcher(target).matches() || domainPattern.matcher(target).matches()
        } catch (e: Exception) {
            false
        }

        if (!isValidTarget) {
            android.widget.Toast.makeText(
                this,
                R.string.mtr_error_invalid_target,
                android.widget.Toast.LENGTH_SHORT
            ).show()
            return
        }

        // Cancelling first keeps a restart from leaving two collections writing to hopsList.
        mtrJob?.cancel()
        isDetecting = true
        startButton.text = getString(R.string.mtr_stop)

        // The list is cleared before the new job starts, so old hops never mix with new ones.
        hopsList.clear()
        hopsAdapter.notifyDataSetChanged()
        
        // Dropping focus and hiding the keyboard lets the global layout listener lower the sheet
        // back to its default height.
        targetInput.clearFocus()
        val imm = getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager
        imm.hideSoftInputFromWindow(targetInput.windowToken, 0)
        
        mtrJob = lifecycleScope.launch {
            try {
                val config = MTRConfig()
                mtrEngine.startMTR(target, config).collect { hop ->
                    val existingIndex = hopsList.indexOfFirst { it.hopNumber == hop.hopNumber }
                    // A repeated hop number replaces the earlier entry in place, while a new
                    // number is appended; if hops 1 to 3 arrived in order, a second hop 3
                    // overwrites index 2.
                    if (existingIndex >= 0) {
                        hopsList[existingIndex] = hop
                        hopsAdapter.notifyItemChanged(existingIndex)
                    } else {
                        hopsList.add(hop)
                        hopsAdapter.notifyItemInserted(hopsList.size - 1)
                    }
                    // The map gets the full list each time, not only the changed hop.
                    mtrMapView.updateRoute(hopsList)

                    // Stops as soon as a hop's address exactly equals the entered text; stopMTR
                    // cancels this same job, which ends the collection.
                    if (hop.ipAddress == target) {
                        stopMTR()
                    }
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure shows the exception message and resets the button through stopMTR.
                android.widget.Toast.makeText(
                    this@MTRActivity,
                    getString(R.string.mtr_error_detection_failed, e.message),
                    android.widget.Toast.LENGTH_LONG
                ).show()
                stopMTR()
            }
        }
    }

    /**
     * Does not check whether a job exists, so calling it twice just repeats the reset.
     */
    private fun stopMTR() {
        mtrJob?.cancel()
        isDetecting = false
        startButton.text = getString(R.string.mtr_start)
    }

    /**
     * Dark mode uses a dark gray panel and light mode uses white; the text box fill is translucent
     * white in dark mode and translucent black in light mode.
     */
    private fun updateBottomPanelTheme(isDarkMode: Boolean) {
        val backgroundColor = if (isDarkMode) {
            android.graphics.Color.parseColor("#2C2C2E")
        } else {
            android.graphics.Color.parseColor("#FFFFFF")
        }

        val background = bottomPanelContainer.background
        // For a layered background, each GradientDrawable layer is mutated before recoloring so
        // the change does not reach other views sharing the same drawable state; any other
        // background is replaced by a plain color.
        if (background is android.graphics.drawable.LayerDrawable) {
            for (i in 0 until background.numberOfLayers) {
                val drawable = background.getDrawable(i)
                if (drawable is android.graphics.drawable.GradientDrawable) {
                    drawable.mutate()
                    drawable.setColor(backgroundColor)
                }
            }
        } else {
            bottomPanelContainer.setBackgroundColor(backgroundColor)
        }

        val inputLayout = findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.input_layout)
        val inputFillColor = if (isDarkMode) {
            android.graphics.Color.parseColor("#33FFFFFF")
        } else {
            android.graphics.Color.parseColor("#1A000000")
        }
        inputLayout.setBoxBackgroundColor(inputFillColor)
    }
    
    /**
     * 获取当前代理节点名称
     */
    private suspend fun getCurrentProxyNode(): String {
        // Uses only the first group returned by queryProxyGroupNames. A Smart group is shown by
        // name with a suffix, and any other group is resolved through findRealProxyNode, starting
        // from its current selection. No groups or any error yields an empty string.
        return try {
            val clashManager = ClashManager.getInstance(this)
            val groups = ClashManager.queryProxyGroupNames(false)
            if (groups.isNotEmpty()) {
                val group = groups.first()
                val proxyGroup = clashManager.queryProxyGroup(group)
                
                if (proxyGroup.type == Proxy.Type.SMART) {
                    formatSmartGroupDisplayName(group)
                } else {
                    val (realNode, _) = findRealProxyNode(proxyGroup.now, group, clashManager)
                    realNode.toString()
                }
            } else {
                ""
            }
        } catch (e: Exception) {
            Log.e("MTRActivity", "Failed to get current proxy node", e)
            ""
        }
    }

    /**
     * 将 Smart 代理组名称格式化为展示名
     */
    private fun formatSmartGroupDisplayName(groupName: String): String {
        // For example, Auto becomes Auto (Smart).
        return "$groupName (Smart)"
    }

    /**
     * 递归查找真正的代理节点
     */
    private suspend fun findRealProxyNode(
        currentNode: String,
        currentGroup: String,
        clashManager: ClashManager,
        depth: Int = 0,
        visitedNodes: MutableSet<String> = mutableSetOf()
    ): Pair<String, String> {
        // Follows the chain of selections from group to group and returns the name to show, paired
        // with the group that holds it. If group Proxy selects HK, a selector group whose
        // selection is HK-01, the call with HK and Proxy finds HK among the group names and
        // recurses with HK-01 and HK. HK-01 is a plain proxy, so the result is HK-01 with HK.
        return try {
            // These guards stop a chain deeper than ten levels, or one that loops back to a
            // visited name, and return the current pair unchanged.
            if (depth > 10) {
                Log.w("MTRActivity", "Max recursion depth ($depth) reached for node: $currentNode")
                return currentNode to currentGroup
            }
            
            if (visitedNodes.contains(currentNode)) {
                Log.w("MTRActivity", "Circular reference detected for node: $currentNode")
                return currentNode to currentGroup
            }
            
            if (currentNode.isEmpty()) {
                return "" to currentGroup
            }
            
            visitedNodes.add(currentNode)
            
            val currentProxyGroup = clashManager.queryProxyGroup(currentGroup)
            
            // A load-balance or Smart current group ends the walk at the group's own name.
            if (currentProxyGroup.type == Proxy.Type.LOADBALANCE) {
                return currentGroup to currentGroup
            }
            
            if (currentProxyGroup.type == Proxy.Type.SMART) {
                val smartDisplayName = formatSmartGroupDisplayName(currentGroup)
                return smartDisplayName to currentGroup
            }
            
            val allGroups = ClashManager.queryProxyGroupNames(false)
            
            // A name that is not a group is looked up among this group's members: a plain proxy
            // returns directly, while a group-typed member or an unlisted name reaches the warning
            // and is returned unchanged.
            if (!allGroups.contains(currentNode)) {
                val proxy = currentProxyGroup.proxies.find { it.name == currentNode }
                if (proxy != null) {
                    when (proxy.type) {
                        Proxy.Type.SELECTOR,
                        Proxy.Type.URLTEST,
                        Proxy.Type.FALLBACK,
                        Proxy.Type.LOADBALANCE,
                        Proxy.Type.SMART,
                        Proxy.Type.RELAY -> {}
                        else -> {
                            return currentNode to currentGroup
                        }
                    }
                }
                
                Log.w("MTRActivity", "Unknown proxy node: $currentNode")
                return currentNode to currentGroup
            }
            
            val nextGroup = clashManager.queryProxyGroup(currentNode)
            
            // Here the selected name is itself a group: load-balance and Smart end the walk,
            // otherwise the walk recurses into its selection with depth raised by one, and a group
            // with no selection gives an empty name.
            if (nextGroup.type == Proxy.Type.LOADBALANCE) {
                return currentNode to currentNode
            }
            
            if (nextGroup.type == Proxy.Type.SMART) {
                val smartDisplayName = formatSmartGroupDisplayName(currentNode)
                return smartDisplayName to currentNode
            }
            
            if (nextGroup.now.isNotEmpty()) {
                return findRealProxyNode(nextGroup.now, currentNode, clashManager, depth + 1, visitedNodes)
            }
            
            "" to currentNode
            
        } catch (e: Exception) {
            // Errors fall back to the current pair, so the caller still gets a name to display.
            Log.e("MTRActivity", "Failed to find real proxy node for $currentNode", e)
            return currentNode to currentGroup
        }
    }
    
    /**
     * 根据主题色更新按钮颜色
     */
    private fun applyThemeColors() {
        try {
            com.belnovo.diodos.util.ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
        }
        try {
            // The theme color comes from shared preferences, and a missing or unknown id falls
            // back to BLUE. CUSTOM reads a stored color, with the theme's lightColor as the
            // default. The light color is used in both dark and light mode.
            val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val themeColorId = prefs.getString("theme_color_id", null)
            val themeColor = if (themeColorId != null) {
                com.belnovo.diodos.util.ThemeColorManager.ThemeColor.values().find { it.id == themeColorId }
                    ?: com.belnovo.diodos.util.ThemeColorManager.ThemeColor.BLUE
            } else {
                com.belnovo.diodos.util.ThemeColorManager.ThemeColor.BLUE
            }
            
            val colorInt = when (themeColor) {
                com.belnovo.diodos.util.ThemeColorManager.ThemeColor.CUSTOM -> {
                    prefs.getInt("theme_color_custom_light", themeColor.lightColor)
                }
                else -> {
                    themeColor.lightColor
                }
            }
            
            // One tint list is shared by all four buttons.
            val colorStateList = android.content.res.ColorStateList.valueOf(colorInt)
            
            // 更新开始按钮颜色
            startButton.setBackgroundTintList(colorStateList)
            
            // 更新快速测试按钮颜色
            testEntryButton.setBackgroundTintList(colorStateList)
            testExitButton.setBackgroundTintList(colorStateList)
            testNodeButton.setBackgroundTintList(colorStateList)
        } catch (e: Exception) {
            Log.w("MTRActivity", "Failed to apply theme colors", e)
        }
    }
}
