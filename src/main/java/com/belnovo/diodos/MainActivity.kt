/*
 * Runs the app's main screen. It picks between the legacy FlyMainDesign bottom navigation and a
 * modern one held in modernDesign, a TooltipPopup built over the same binding, based on the
 * "use_modern_navigation" preference, and swaps pages in fragment_container. onCreate sets up
 * theme, window, permissions, app lock, disclaimer and onboarding before the inherited suspend
 * main() wires navigation, observes Remote broadcasts and loops over events and
 * mainDesign.requests, calling fetch or startClash. onResume, onPause and onThemeChanged re-read
 * the theme-color and language preferences and rebuild the visible fragment and navigation when
 * they differ from the cached values. checkAppLock runs on create, start, resume and new intents,
 * and may replace this activity with AppLockActivity.
 */
package com.belnovo.diodos

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.TooltipPopupMerged
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.activity.AboutActivity
import com.belnovo.diodos.activity.AppLockActivity
import com.belnovo.diodos.databinding.FlyDesignMainBindingBinding
import com.belnovo.diodos.design.FlyMainDesign
import com.belnovo.diodos.dialog.ImportIconRulesDialog
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.fragment.onProfileUpdated
import com.belnovo.diodos.fragment.DashboardNewFragment
import com.belnovo.diodos.fragment.ProxyFragment
import com.belnovo.diodos.fragment.SettingsFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.navigation.ModernBottomNavigationController
import com.belnovo.diodos.navigation.NavigationItemManager
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.AppLockManager
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.ResourceDownloadBanner
import com.belnovo.diodos.widget.SubscriptionWidgetHelper
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import java.util.Locale
import java.util.UUID

/**
 * Serves as the FlyMainDesign.Provider for mainDesign and as a theme listener; the listener is
 * added in onResume and removed in onPause, so onThemeChanged is registered only while resumed.
 */
class MainActivity : BaseActivity(),
    FlyMainDesign.Provider,
    ThemeManager.OnThemeChangeListener {
    /**
     * Built in onCreate before super.onCreate, and its binding root is always the content view,
     * even with modern navigation, because modernDesign wraps the same binding.
     */
    internal lateinit var mainDesign: FlyMainDesign
    /**
     * Assigned only in main(), so code reachable from onCreate must not touch it.
     */
    internal lateinit var clashManager: ClashManager
    private lateinit var profileManager: ProfileManager
    /**
     * checkAppLock assigns this itself when still uninitialized, so it works whether it runs
     * before or after main().
     */
    internal lateinit var appLockManager: AppLockManager
    /**
     * Assigned only in main(); onPause and applyHideFromRecentsSetting check isInitialized, so the
     * hide-from-recents call made in onCreate does nothing until main() has run.
     */
    private lateinit var serviceStore: ServiceStore
    /**
     * Language code last applied, seeded at the end of onCreate with "zh" as the default; onResume
     * compares the stored preference against it, and null skips that comparison.
     */
    private var appliedLanguage: String? = null
    /**
     * Combined with getActualClashRunning to drive the service toggle: the toggle shows running
     * only while this is false, and every service callback resets it.
     */
    internal var isServiceStopping = false
    /**
     * Light theme color last acted on; the value is derived the same way in onCreate, onResume,
     * onThemeChanged and refreshBottomNavigation, so any change to that derivation must be made in
     * all four or the comparisons report false changes.
     */
    internal var lastThemeColor: Int = 0  // 缓存上一次的主题颜色
    /**
     * True when onCreate received a saved state; main() then skips installing the default
     * dashboard so the page restored by the FragmentManager is kept.
     */
    private var isRestoringActivityState: Boolean = false

    // 现代化底部导航相关
    internal var modernDesign: TooltipPopupMerged? = null
    /**
     * Read once in onCreate from "app_settings" with a default of true; every modern path also
     * checks modernDesign != null.
     */
    internal var useModernNavigation = false
    /**
     * Re-entrancy guard for onThemeChanged, so a theme callback fired during a refresh does not
     * start a nested refresh.
     */
    private var isRefreshingThemeUi = false
    /**
     * Set when refreshUIForThemeChange could not run (state already saved, or an exception);
     * onResume and onThemeChanged retry while it is set.
     */
    private var pendingThemeRefresh = false
    /**
     * True from the moment a SettingsFragment replacement is queued until
     * applyTabletSettingsRefreshSelection or the failure path clears it.
     */
    internal var isReplacingTabletSettingsForRefresh = false
    /**
     * Menu item id to restore in the refreshed SettingsFragment; -1 means nothing pending.
     */
    internal var tabletSettingsRefreshSelectionId = -1

    // 生命周期相关变量
    internal var isAppLockActive = false
    /**
     * Set in onPause and cleared at the end of onResume, so a resume after a pause skips the
     * silent update check and gives checkAppLock its 30-second background grace.
     */
    private var isFromBackground = false

    // VPN权限启动器
    private val vpnPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { activityResult ->
        if (activityResult.resultCode == RESULT_OK) {
            // Consent granted, so startClashService is called again; any Intent it returns here is
            // not launched, so this path cannot request consent in a loop.
            startClashService()
        } else {
            // Denial only shows a toast; the service stays stopped.
            showToast(getString(R.string.please_grant_vpn_permission))
        }
    }

    /**
     * 启动Clash服务
     */
    internal suspend fun startClash() {
        try {
            // Preconditions: an active profile must exist and be imported; either failure shows a
            // toast and returns without touching the service.
            val activeProfile = profileManager.getActiveProfile()
            if (activeProfile == null) {
                showToast(getString(R.string.please_select_profile_first))
                return
            }
            if (!activeProfile.imported) {
                showToast(getString(R.string.profile_not_imported))
                return
            }

            // 启动服务；若返回 Intent 则需要先申请VPN权限
            val vpnRequest = startClashService()
            // A non-null Intent means VPN consent is still needed; the launcher's callback retries
            // the start once it is granted.
            if (vpnRequest != null) {
                vpnPermissionLauncher.launch(vpnRequest)
            }
        } catch (e: Exception) {
            // Every exception, including one from getActiveProfile, ends here as a toast plus log;
            // nothing is rethrown, so the select loop in main() keeps running.
            showToast(getString(R.string.start_failed, e.message))
            Log.e("MainActivity", "Failed to start Clash", e)
        }
    }

    /**
     * 检查应用锁状态
     * @param fromBackground 是否从后台恢复
     * @param forceCheckAfterAuth 为 false 时，距离上次认证很短（10秒内）不触发认证检查
     */
    internal fun checkAppLock(fromBackground: Boolean = false, forceCheckAfterAuth: Boolean = true) {
        // 确保 appLockManager 已初始化
        if (!::appLockManager.isInitialized) {
            // Lazy init covers calls from onCreate and onStart that may precede main().
            appLockManager = AppLockManager.getInstance(this)
        }
        
        if (appLockManager.isAppLockEnabled()) {
            // Decision example with a 60000 ms timeout: no unlock recorded (0) locks; last unlock
            // 90000 ms ago locks because 90000 > 60000; a resume 20 s after appPausedTime skips; a
            // negative gap from a clock change locks.
            val shouldCheckAuth = when {
                // 如果有最近的认证记录
                appLockManager.lastUnlockTime != 0L -> {
                    val currentTime = System.currentTimeMillis()
                    val timeSinceLastAuth = currentTime - appLockManager.lastUnlockTime
                    
                    when {
                        // 未强制检查时，距离上次认证时间很短（10秒内），不触发认证检查
                        !forceCheckAfterAuth && timeSinceLastAuth < 10000L -> false
                        
                        // 如果是从后台恢复，且距离应用暂停时间很短（30秒内），不触发认证检查
                        fromBackground && (currentTime - appLockManager.appPausedTime) < 30000L -> false
                        
                        // 其他情况使用常规的认证时间检查
                        else -> timeSinceLastAuth > appLockManager.uiStore.appLockTimeout || timeSinceLastAuth < 0
                    }
                }
                // 否则应该检查认证
                else -> true
            }
            
            // Opens AppLockActivity as CLEAR_TOP | NEW_TASK | SINGLE_TOP and finishes this
            // activity; the early return keeps isAppLockActive true, which makes
            // maybeStartOnboarding skip.
            if (shouldCheckAuth) {
                isAppLockActive = true
                val intent = Intent(this, AppLockActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                                or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                }
                startActivity(intent)
                finish()
                return
            }
        }
        // Reached when the lock is disabled or no re-authentication is due.
        isAppLockActive = false
        if (!forceCheckAfterAuth) {
            appLockManager.isAppLockEnabled()
        }
    }

    /**
     * Called by BaseActivity as this activity's suspend entry; it runs until its coroutine is
     * cancelled.
     */
    override suspend fun main() {
        clashManager = ClashManager.getInstance(this)
        profileManager = ProfileManager.getInstance(this)
        appLockManager = AppLockManager.getInstance(this)
        serviceStore = ServiceStore(this)
        
        // 初始化现代化导航
        if (useModernNavigation) {
            // Modern navigation setup; if anything throws, only mLayoutParams is reassigned, while
            // mTmpAppPos below is set either way.
            modernDesign?.let { flyDesign ->
                val designContext = flyDesign.mContext as MainActivity
                try {
                    flyDesign.mLayoutParams = NavigationItemManager(designContext)
                    flyDesign.setupModernBottomNavigation()
                    // Insets for the binding root, obtained by casting mMessageView, are handed to
                    // MainActivityCallbacks, which pads the bottom for the navigation bar so content
                    // can extend under the system bars set up in onCreate.
                    ViewCompat.setOnApplyWindowInsetsListener(
                        (flyDesign.mMessageView as FlyDesignMainBindingBinding).root,
                        MainActivityCallbacks(this@MainActivity)
                    )
                } catch (e: Exception) {
                    Log.e("ModernFlyMainDesign", "Error initializing modern navigation", e)
                    try {
                        flyDesign.mLayoutParams = NavigationItemManager(designContext)
                    } catch (fallbackError: Exception) {
                        Log.e("ModernFlyMainDesign", "Fallback initialization also failed", fallbackError)
                    }
                }
                // 设置应用选择回调
                flyDesign.mTmpAppPos = { selectedApp: String ->
                    switchToNavigationItem(selectedApp)
                }
            }
        }

        // 开始监听广播
        Remote.broadcasts.addObserver(this)

        // 检查是否需要切换到特定导航项
        val targetNavigation = intent.getStringExtra("switch_to_navigation_item")
        // "switch_to_navigation_item" selects the start page; the broadcast observer added above
        // is removed in onDestroy only when mainDesign is initialized.
        if (!targetNavigation.isNullOrEmpty()) {
            // 切换到指定的导航项
            if (useModernNavigation && modernDesign != null) {
                // Ids missing from the enabled items are ignored silently, leaving whatever page
                // is already shown.
                switchToNavigationItem(targetNavigation)
            } else {
                // Legacy mapping uses fixed indices: dashboard 0, config 1, proxy 2, settings 3;
                // unknown ids fall back to the dashboard.
                when (targetNavigation) {
                    "dashboard" -> {
                        mainDesign.switchFragment(this, DashboardNewFragment())
                        mainDesign.updateBottomNavigation(0)
                    }
                    "config" -> {
                        mainDesign.switchFragment(this, ConfigFragment())
                        mainDesign.updateBottomNavigation(1)
                    }
                    "proxy" -> {
                        mainDesign.switchFragment(this, ProxyFragment())
                        mainDesign.updateBottomNavigation(2)
                    }
                    "settings" -> {
                        mainDesign.switchFragment(this, SettingsFragment())
                        mainDesign.updateBottomNavigation(3)
                    }
                    else -> {
                        // 默认显示Dashboard
                        mainDesign.switchFragment(this, DashboardNewFragment())
                        mainDesign.updateBottomNavigation(0)
                    }
                }
            }
        } else {
            // 默认显示Dashboard（旋转重建时由 Fragment Manager 自动恢复当前页）
            if (!isRestoringActivityState) {
                // Only a fresh launch installs the dashboard; a recreated activity keeps the page
                // restored by the FragmentManager.
                if (useModernNavigation && modernDesign != null) {
                    modernDesign?.switchFragment(this, DashboardNewFragment())
                } else {
                    mainDesign.switchFragment(this, DashboardNewFragment())
                }
            }
        }
        
        // 确保默认配置文件存在
        try {
            // Failure is logged only; startup continues without a default profile.
            profileManager.ensureDefaultProfile()
        } catch (e: Exception) {
            Log.e("MainActivity", "Failed to ensure default profile", e)
        }

        // 初始状态
        mainDesign.fetch()

        // 事件循环
        while (isActive) {
            // select handles whichever channel delivers first: events go to handleMainEvent and
            // navigation requests to handleMainNavigation, which awaits startClash inside the
            // loop, so events wait until it returns.
            select<Unit> {
                events.onReceive {
                    handleMainEvent(it)
                }
                mainDesign.requests.onReceive {
                    handleMainNavigation(it)
                }
            }
        }
    }

    /**
     * Any RESULT_OK result, whatever its requestCode, refreshes the modern navigation;
     * refreshModernNavigation returns at once when modern navigation is off.
     */
    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 返回成功结果后刷新现代导航
        if (resultCode == RESULT_OK) {
            refreshModernNavigation()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // When ThemeManager recreated the activity, the new instance sets its own bars, so nothing
        // more happens here.
        if (ThemeManager.recreateIfThemeChanged(this)) {
            return
        }
        // Otherwise only the system bar appearance follows the current dark or light resources.
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Published before anything else so currentInstance is available during the rest of
        // creation.
        currentInstance = this
        isRestoringActivityState = savedInstanceState != null

        // 先应用主题模式设置
        try {
            // Night mode must be set before super.onCreate so the first inflation uses the right
            // resources.
            ThemeManager.initializeAppCompatDelegate(this)
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to initialize AppCompatDelegate, using default", e)
            // Fallback keeps the activity usable by following the system night mode.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
        }
        ThemeManager.prepareActivityTheme(this)
        
        // Designs are created before super.onCreate so the layout exists before any restored
        // fragments need their container.
        mainDesign = FlyMainDesign(this)
        
        // 初始化设计管理器
        useModernNavigation = getSharedPreferences("app_settings", MODE_PRIVATE)
            .getBoolean("use_modern_navigation", true)
        
        // 创建现代导航设计实例，导航本身在 main() 中初始化
        if (useModernNavigation) {
            // Wraps mainDesign.binding, so both designs act on the view tree installed by
            // setContentView below.
            modernDesign = TooltipPopupMerged(this, mainDesign.binding)
        }
        
        super.onCreate(savedInstanceState)
        setContentView(mainDesign.binding.root)

        // 内容延伸到系统栏下方
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30 and above: content is drawn behind the system bars and both the status and
            // navigation bars stay visible.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let { controller ->
                controller.show(android.view.WindowInsets.Type.statusBars())
                controller.show(android.view.WindowInsets.Type.navigationBars())
            }
        } else {
            // 兼容旧版本：保留浅色系统栏标志，并使用全屏布局
            @Suppress("DEPRECATION")
            val systemUiVisibility = window.decorView.systemUiVisibility
            // Keeps only the two light-bar flags from the current value, drops every other flag
            // and adds the layout flags; a value holding LIGHT_STATUS_BAR plus other flags becomes
            // LIGHT_STATUS_BAR | LAYOUT_STABLE | LAYOUT_HIDE_NAVIGATION | LAYOUT_FULLSCREEN.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    (systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR)
                            or (systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    )
        }

        // 设置状态栏和导航栏透明，让背景延伸到边缘
        window.statusBarColor = android.graphics.Color.TRANSPARENT
        // Transparent bars let the background set on the window show through.
        window.navigationBarColor = android.graphics.Color.TRANSPARENT
        
        // 设置窗口全屏布局标志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // SHORT_EDGES lets the layout extend into a display cutout on the short edges of the
            // screen.
            window.attributes.layoutInDisplayCutoutMode = 
                WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }

        // 应用主题设置（在 onCreate 中应用，确保主题在界面初始渲染前就生效）
        try {
            val uiStore = UiStore(this)
            uiStore.darkMode
            ThemeManager.applyTheme(this)
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to apply complete theme", e)
        }

        // 通知权限（Android 13+）启动时主动请求
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Registered in onCreate because activity-result launchers must be registered before
            // the activity is started; the result is ignored and the request is made only when the
            // permission is not yet granted.
            val notificationLauncher = registerForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) { _ ->
                // 结果不需要特殊处理
            }
            val hasPermission = ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) {
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        // 检查应用锁
        checkAppLock()

        // 处理外部intent（例如从Widget启动）
        handleExternalIntent(intent)
        
        // 应用"不在最近任务中显示"设置
        applyHideFromRecentsSetting()
        
        // 顶部资源下载提示条
        lifecycle.addObserver(ResourceDownloadBanner(this))

        // 检查免责声明
        try {
            val providerManager = disclaimerManager(this).scope as SharedPreferences
            // 使用反射安全地访问 BuildConfig.SHOW_DISCLAIMER，如果不存在则默认为 false
            val showDisclaimer = try {
                // Reflection tolerates builds whose BuildConfig lacks SHOW_DISCLAIMER; a missing
                // field or any other error yields false.
                BuildConfig::class.java.getDeclaredField("SHOW_DISCLAIMER").getBoolean(null)
            } catch (e: Exception) {
                false // 如果字段不存在，默认为 false（不显示免责声明）
            }
            
            if (showDisclaimer) {
                // "first_launch_shown" is written only on agreement, so a user who declines sees
                // the dialog again on the next launch.
                val hasShown = providerManager.getBoolean("first_launch_shown", false)
                if (!hasShown) {
                    // Posting to the root delays the dialog until after the current layout pass;
                    // on agreement it stores the flag and then runs onboarding, and on refusal
                    // finishAffinity closes the app.
                    // 使用新样式的免责声明对话框
                    mainDesign.binding.root.post(MainActivityRunnable(this, 1))
                } else {
                    // 已经同意过免责声明，检查是否需要弹出配置向导
                    maybeStartOnboarding()
                }
            } else {
                // 不显示免责声明，检查是否需要弹出配置向导
                maybeStartOnboarding()
            }
        } catch (e: Exception) {
            // Onboarding is still attempted when the disclaimer check fails, so a broken
            // preference read does not block first-run setup.
            Log.w("MainActivity", "Failed to check disclaimer", e)
            // 即使检查免责声明失败，也尝试显示配置向导
            maybeStartOnboarding()
        }

        // 保存初始设置
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
            // 忽略错误
        }
        val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        // Seeds lastThemeColor: a missing or unknown id falls back to BLUE, CUSTOM reads
        // "theme_color_custom_light" and defaults to its own lightColor, and every other color
        // uses its lightColor.
        val savedThemeColorId = prefs.getString("theme_color_id", null)
        val initialThemeColor = savedThemeColorId?.let { id ->
            ThemeColorManager.ThemeColor.values().find { it.id == id }
        } ?: ThemeColorManager.ThemeColor.BLUE
        lastThemeColor = if (initialThemeColor == ThemeColorManager.ThemeColor.CUSTOM) {
            prefs.getInt(
                "theme_color_custom_light",
                initialThemeColor.lightColor
            )
        } else {
            initialThemeColor.lightColor
        }
        
        // Seeds the language baseline that onResume compares against.
        appliedLanguage = getSharedPreferences("language_settings", MODE_PRIVATE)
            .getString("selected_language", "zh") ?: "zh"
    }

    /**
     * Shows the onboarding guide only on a first run: not locked, activity alive, not yet
     * completed, and never updated since install.
     */
    internal fun maybeStartOnboarding() {
        // 如果应用锁已激活，不显示配置向导
        if (isAppLockActive) {
            return
        }
        
        // 检查Activity状态
        if (isFinishing || isDestroyed) {
            return
        }
        
        val prefs = getSharedPreferences("onboarding", Context.MODE_PRIVATE)
        // "completed_v1" is read here but never written in this class.
        val completed = prefs.getBoolean("completed_v1", false)
        if (completed) return

        // Without package info the install-time test cannot be made, so onboarding is skipped.
        val packageInfo = try {
            packageManager.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            return // 获取包信息失败，不显示配置向导
        }
        
        // Equal install and update times mean no update since install; after any update the guide
        // is never shown, even if it was never completed.
        val isJustInstalled = packageInfo.firstInstallTime == packageInfo.lastUpdateTime
        if (!isJustInstalled) return

        // 使用延迟确保UI已完全加载
        mainDesign.binding.root.postDelayed({
            // 再次检查应用锁状态和Activity状态
            if (!isAppLockActive && !isFinishing && !isDestroyed) {
                try {
                    // The 500 ms delay and the repeated lock and state checks cover a lock screen
                    // or finish occurring in the meantime.
                    MainActivityRunnable(this, 0).run()
                } catch (e: Exception) {
                    Log.w("MainActivity", "Failed to show onboarding guide", e)
                }
            }
        }, 500)
    }

    /**
     * The onboarding tour's page switch: the modern navigation by item id, or the legacy bar,
     * where "config" is index 1 and any other page shows the dashboard.
     */
    internal fun navigateForOnboarding(itemId: String) {
        if (useModernNavigation && modernDesign != null) {
            switchToNavigationItem(itemId)
        } else if (itemId == "config") {
            mainDesign.switchFragment(this, ConfigFragment())
            mainDesign.updateBottomNavigation(1)
        } else {
            mainDesign.switchFragment(this, DashboardNewFragment())
            mainDesign.updateBottomNavigation(0)
        }
    }

    // 切换到指定的导航项
    internal fun switchToNavigationItem(itemId: String) {
        // Only modern navigation handles ids here; legacy callers are ignored.
        if (!useModernNavigation || modernDesign == null) return
        
        // 查找对应的导航项
        val navigationItemManager = NavigationItemManager(this)
        // Position is counted among enabled items only, so indices shift with settings: with
        // "config" disabled, "proxy" sits at index 1.
        val enabledItems = navigationItemManager.getEnabledNavigationItems()
        
        val navigationItem = enabledItems.find { it.id == itemId }
        val itemIndex = enabledItems.indexOfFirst { it.id == itemId }
        
        if (navigationItem != null && itemIndex >= 0) {
            // 直接切换到对应的Fragment
            val fragment = modernDesign!!.createFragmentForNavigationItem(navigationItem)
            modernDesign?.switchFragment(this, fragment)
            modernDesign?.updateBottomNavigation(itemIndex)
        }
    }

    private fun handleExternalIntent(intent: Intent) {
        // Widgets ask for the config page through "action" = "show_config"; after a short delay
        // the config page is shown in whichever navigation is active.
        if (intent.getStringExtra("action") == "show_config") {
            lifecycleScope.launch {
                // 切换到配置标签页
                handleExternalIntentDelayed()
            }
        }
    }

    /**
     * 通过查询当前配置判断Clash是否实际在运行
     */
    internal fun getActualClashRunning(): Boolean {
        return try {
            // The service counts as running only while StatusClient reports a current profile; any
            // exception counts as stopped.
            StatusClient(this).currentProfile() != null
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取当前选中的导航栏位置
     * 根据当前Fragment确定对应的导航项索引
     */
    private fun getCurrentSelectedNavigationIndex(): Int {
        val currentFragment = findVisibleMainFragment()
        
        // Uses the fixed legacy indices; pages without a legacy tab map to 0.
        return when (currentFragment) {
            is DashboardNewFragment -> 0
            is ConfigFragment -> 1
            is ProxyFragment -> 2
            is SettingsFragment -> 3
            else -> 0 // 默认返回0（仪表板）
        }
    }

    /**
     * 查找当前可见的主 Fragment。
     */
    internal fun findVisibleMainFragment(): Fragment? {
        // Searches newest-first for an added, non-hidden fragment in the container, so a hidden
        // fragment that shares the container is skipped; findFragmentById is the fallback with the
        // same visibility test.
        val addedFragment = supportFragmentManager.fragments
            .asReversed()
            .firstOrNull { fragment ->
                fragment.id == R.id.fragment_container && fragment.isAdded && !fragment.isHidden
            }
        if (addedFragment != null) return addedFragment

        return supportFragmentManager.findFragmentById(R.id.fragment_container)
            ?.takeIf { it.isAdded && !it.isHidden }
    }

    override fun onResume() {
        super.onResume()
        
        // 注册主题变化监听器
        ThemeManager.addThemeChangeListener(this)
        
        // 在 onResume 时重新应用主题模式
        ThemeManager.initializeAppCompatDelegate(this)
        // 如果 AppCompatDelegate 的模式与资源实际不匹配，强制应用
        val isResourcesDark = ThemeManager.resourcesAreDark(this)
        val expectedDark = ThemeManager.expectedIsDarkMode(this)
        // Only a top-level activity (no parent) forces applyDayNight, and only when the resources
        // disagree with the expected mode.
        if (parent == null && isResourcesDark != expectedDark) {
            // 强制重新应用主题模式
            delegate?.applyDayNight()
        }
        
        // 如果需要，重新创建 Activity 以应用新主题
        if (!ThemeManager.recreateIfThemeChanged(this) && pendingThemeRefresh) {
            // A pending refresh is retried only when the activity is not being recreated, since a
            // recreated instance starts fresh anyway.
            refreshUIForThemeChange()
        }
        
        // 确保状态栏和导航栏主题属性正确设置
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        
        // 检查语言是否发生变化
        val currentLanguage = getSharedPreferences("language_settings", MODE_PRIVATE)
            .getString("selected_language", "zh") ?: "zh"
        val lastLanguage = appliedLanguage
        
        // A change is detected only after appliedLanguage was seeded; refreshUIForLanguageChange
        // also updates the baseline, so one change triggers one refresh.
        if (lastLanguage != null && currentLanguage != lastLanguage) {
            refreshUIForLanguageChange()
        }
        
        if (::appLockManager.isInitialized) {
            appLockManager.isAppLockEnabled()
        }
        
        // 自动检查更新（静默检查）
        if (!isFromBackground) {
            // Runs only on a resume not preceded by onPause, such as the first resume after
            // creation, and only while "auto_check_update" (default true) is enabled.
            val sharedPrefs = getSharedPreferences("app_settings", MODE_PRIVATE)
            val autoCheckUpdate = sharedPrefs.getBoolean("auto_check_update", true)
            if (autoCheckUpdate) {
                // 获取版本信息
                val versionName = try {
                    // The version name is normalized to carry a "v" prefix: "2.3.1" becomes
                    // "v2.3.1", "V2" stays as is, and a missing name becomes "v1.0.0".
                    packageManager.getPackageInfo(packageName, 0).versionName ?: "1.0.0"
                } catch (e: Exception) {
                    "1.0.0"
                }.let { ver ->
                    if (ver.startsWith("v", ignoreCase = true)) ver else "v$ver"
                }
                
                // 静默检查更新（在后台线程执行）
                lifecycleScope.launch(Dispatchers.IO) {
                    // Only an available update calls back, on the main thread, and
                    // MainActivityMultiAction kind 0 then shows the update dialog.
                    AboutActivity.checkForUpdateSilently(this@MainActivity, versionName) { newVersion, htmlUrl, notes ->
                        MainActivityMultiAction(0, this@MainActivity).invoke(newVersion, htmlUrl, notes)
                    }
                }
            }
        }
        
        // 检查主题颜色是否发生变化
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
            // 忽略错误
        }
        val checkPrefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val checkSavedThemeColorId = checkPrefs.getString("theme_color_id", null)
        val themeColor = checkSavedThemeColorId?.let { id ->
            ThemeColorManager.ThemeColor.values().find { it.id == id }
        } ?: ThemeColorManager.ThemeColor.BLUE
        val currentThemeColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
            checkPrefs.getInt("theme_color_custom_light", themeColor.lightColor)
        } else {
            themeColor.lightColor
        }
        
        // On a change only the modern navigation is recolored here; legacy colors are refreshed
        // through refreshUIForThemeChange.
        if (currentThemeColor != lastThemeColor) {
            lastThemeColor = currentThemeColor
            // 主题颜色已变化，刷新现代导航
            if (useModernNavigation) {
                modernDesign?.refreshBottomNavigation()
            }
        }
        
        // 更新现代化导航的选择状态
        if (useModernNavigation && modernDesign != null) {
            try {
                // Syncs the highlighted item and service toggle with the visible page and the
                // actual service state, then refetches design data in the background.
                updateModernNavigationSelection()
                // 更新服务切换按钮状态
                modernDesign!!.updateServiceToggleState(getActualClashRunning() && !isServiceStopping, false)
                
                lifecycleScope.launch {
                    mainDesign.fetch()
                }
            } catch (e: Exception) {
                Log.e("MainActivity", "Error updating modern navigation in onResume", e)
            }
        } else {
            // 确保传统导航也被正确初始化
            if (::mainDesign.isInitialized) {
                // The legacy bar is reselected from the visible fragment, which may have changed
                // while the activity was paused.
                mainDesign.updateBottomNavigation(getCurrentSelectedNavigationIndex())
            }
        }
        
        // The flag must be read by checkAppLock before it is cleared, or the 30-second background
        // grace would never apply.
        checkAppLock(isFromBackground)
        isFromBackground = false
        
        // 刷新所有Widget以确保状态同步（跨进程场景）
        refreshWidgets()
    }
    
    override fun onPause() {
        super.onPause()

        // 注销主题变化监听器
        ThemeManager.removeThemeChangeListener(this)
        
        // 记录应用暂停时间
        if (::appLockManager.isInitialized && appLockManager.isAppLockEnabled()) {
            // The pause time feeds the 30-second grace in checkAppLock and is recorded only while
            // the lock is enabled.
            appLockManager.appPausedTime = System.currentTimeMillis()
        }
        
        // Tells the next onResume that it follows a pause.
        isFromBackground = true
        
        // 刷新所有Widget以确保状态同步（跨进程场景）
        refreshWidgets()

        // 如果启用了从最近任务中隐藏，在暂停时重新应用设置
        if (::serviceStore.isInitialized && serviceStore.getHideFromRecents()) {
            // Re-applied on each pause, as hide-from-recents only takes effect once main() has
            // initialized serviceStore.
            applyHideFromRecentsSetting()
        }
    }

    /**
     * Profile and service callbacks refetch design data (start and stop also set the modern
     * service toggle), in coroutines tied to the activity lifecycle.
     */
    override fun onProfileChanged() {
        lifecycleScope.launch {
            fetchProfileChanged()
        }
    }

    override fun onProfileLoaded() {
        lifecycleScope.launch {
            fetchProfileLoaded()
        }
    }

    override fun onProfileUpdateCompleted(uuid: UUID?) {
        onProfileChanged()
        // 通知当前可见的配置页面刷新
        val configFragment = findVisibleMainFragment() as? ConfigFragment
        // The visible ConfigFragment is told which profile finished updating, but only when it has
        // a view to update.
        if (configFragment != null && configFragment.isAdded && configFragment.view != null) {
            lifecycleScope.launch { configFragment.onProfileUpdated(uuid) }
        }
    }

    override fun onProfileUpdateFailed(uuid: UUID?, reason: String?) {
        showToast("配置文件更新失败: $reason")
    }

    override fun onServiceRecreated() {
        // Any service lifecycle event ends a stopping state before the refetch.
        isServiceStopping = false
        lifecycleScope.launch {
            fetchServiceRecreated()
        }
    }

    override fun onStarted() {
        isServiceStopping = false
        lifecycleScope.launch {
            fetchOnStarted()
        }
    }

    override fun onStopped(cause: String?) {
        isServiceStopping = false
        lifecycleScope.launch {
            fetchOnStopped()
        }
    }

    override fun onStart() {
        super.onStart()
        
        // 确保Activity恢复时检查应用锁状态
        checkAppLock()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls see the new intent rather than the launch intent.
        setIntent(intent)
        
        // 当应用从通知或快速切换磁贴重新打开时，检查应用锁状态
        checkAppLock()
        
        if (intent != null) {
            // 处理外部intent（包括从快速切换磁贴）
            handleExternalIntent(intent)
            
            // 检查是否需要显示批量更新结果弹窗
            if (intent.getBooleanExtra("show_batch_update_result", false)) {
                val prefs = getSharedPreferences("batch_update_result", MODE_PRIVATE)
                // Results stay valid for five minutes; older ones are cleared without a dialog.
                val timestamp = prefs.getLong("timestamp", 0)
                val now = System.currentTimeMillis()
                if (now - timestamp > 5 * 60 * 1000) { // 5分钟
                    prefs.edit().clear().apply()
                } else {
                    val successList = prefs.getStringSet("success_list", emptySet())?.toList() ?: emptyList()
                    val failedErrors = prefs.getStringSet("failed_errors", emptySet()) ?: emptySet()
                    // Each failure entry holds a name and an error joined by the first "||":
                    // "A||timeout" gives ("A", "timeout"), "A||b||c" gives ("A", "b||c"), and
                    // entries without "||" are dropped.
                    val failedList = failedErrors.mapNotNull { encoded ->
                        val parts = encoded.split("||", limit = 2)
                        if (parts.size == 2) Pair(parts[0], parts[1]) else null
                    }
                    val dialog = ImportIconRulesDialog(this, successList, failedList)
                    dialog.show()
                    // Clearing after the dialog makes each stored result show only once.
                    prefs.edit().clear().apply()
                }
            }
            
            // 检查是否需要切换到特定导航项
            val targetNavigation = intent.getStringExtra("switch_to_navigation_item")
            // On a new intent only modern navigation follows this extra; the legacy bar ignores
            // it.
            if (targetNavigation != null) {
                // 如果使用现代导航且已初始化，直接切换到指定导航项
                if (useModernNavigation && modernDesign != null) {
                    switchToNavigationItem(targetNavigation)
                }
            }
        }
    }

    override fun onDestroy() {
        // 清除实例引用，避免内存泄漏
        if (currentInstance == this) {
            // Cleared only when it still points here, because a newer instance's onCreate may
            // already have replaced the reference.
            currentInstance = null
        }
        
        if (::mainDesign.isInitialized) {
            // Removal is gated on mainDesign being initialized.
            Remote.broadcasts.removeObserver(this)
        }
        
        // 清理现代导航控制器
        if (useModernNavigation) {
            (modernDesign?.mTmpDisplayFrame as ModernBottomNavigationController?)?.destroy()
        }
        
        // The modern controller obtained from mTmpDisplayFrame is destroyed above before the
        // superclass teardown.
        super.onDestroy()
    }

    override fun onThemeChanged(isDark: Boolean) {
        try {
            // The current theme color is derived with the same rules as in onCreate, so the
            // comparison below is like for like.
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
            // 忽略错误
        }
        
        // 检查主题颜色是否发生变化
        val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val savedThemeColorId = prefs.getString("theme_color_id", null)
        val themeColor = savedThemeColorId?.let { id ->
            ThemeColorManager.ThemeColor.values().find { it.id == id }
        } ?: ThemeColorManager.ThemeColor.BLUE
        val currentThemeColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
            prefs.getInt("theme_color_custom_light", themeColor.lightColor)
        } else {
            themeColor.lightColor
        }
        // A recreation replaces the whole UI, so no partial refresh follows.
        if (ThemeManager.recreateIfThemeChanged(this)) {
            return
        }

        // 如果没有待处理的刷新且主题颜色没有变化，不需要刷新
        if (!pendingThemeRefresh && lastThemeColor == currentThemeColor) {
            // Nothing to do when no refresh is pending and the color is unchanged, for example a
            // dark-mode flip that did not recreate.
            return
        }
        
        // A nested callback raised while refreshing is dropped; the outer refresh already covers
        // it.
        if (isRefreshingThemeUi) {
            return
        }

        // The color is recorded before refreshing; if the refresh fails, pendingThemeRefresh
        // ensures the retry.
        lastThemeColor = currentThemeColor
        isRefreshingThemeUi = true
        try {
            refreshUIForThemeChange()
        } finally {
            // finally always releases the guard, even when the refresh throws.
            isRefreshingThemeUi = false
        }
    }

    /**
     * 重新创建当前 Fragment
     */
    private fun recreateCurrentFragment() {
        try {
            val currentFragment = findVisibleMainFragment()
            // The old tag is reused so tag lookups still find the replacement.
            val currentFragmentTag = currentFragment?.tag

            if (currentFragment != null) {
                // 根据当前 Fragment 类型创建新的实例
                val newFragment = when (currentFragment) {
                    is DashboardNewFragment -> DashboardNewFragment()
                    is ConfigFragment -> ConfigFragment()
                    is ProxyFragment -> ProxyFragment()
                    is SettingsFragment -> {
                        // SettingsFragment keeps its selected menu item across the swap; the id is
                        // stored before the new instance is built and restored once the
                        // transaction commits.
                        tabletSettingsRefreshSelectionId = currentFragment.selectedMenuItemIdForRefresh
                        isReplacingTabletSettingsForRefresh = true
                        currentFragment.createRefreshedInstance()
                    }
                    is com.belnovo.diodos.fragment.MediaTestFragment -> {
                        // Each hosted page is rebuilt with "hosted_in_main" = true to match how it
                        // is embedded here; MediaTestFragment also gets "auto_start_test" = false
                        // so a refresh does not start a test.
                        com.belnovo.diodos.fragment.MediaTestFragment().apply {
                            arguments = android.os.Bundle().apply {
                                putBoolean("hosted_in_main", true)
                                putBoolean("auto_start_test", false)
                            }
                        }
                    }
                    is com.belnovo.diodos.fragment.ConnectionsFragment -> {
                        com.belnovo.diodos.fragment.ConnectionsFragment().apply {
                            arguments = android.os.Bundle().apply {
                                putBoolean("hosted_in_main", true)
                            }
                        }
                    }
                    is com.belnovo.diodos.fragment.JsScriptManagerFragment -> {
                        com.belnovo.diodos.fragment.JsScriptManagerFragment().apply {
                            arguments = android.os.Bundle().apply {
                                putBoolean("hosted_in_main", true)
                            }
                        }
                    }
                    is com.belnovo.diodos.agent.AiAgentFragment -> {
                        com.belnovo.diodos.agent.AiAgentFragment().apply {
                            arguments = android.os.Bundle().apply {
                                putBoolean("hosted_in_main", true)
                            }
                        }
                    }
                    else -> {
                        // 对于其他类型的 Fragment，不重新创建
                        return
                    }
                }

                // commitAllowingStateLoss lets the swap go through even if state is saved
                // meanwhile; for SettingsFragment the selection restore is attached to the commit.
                supportFragmentManager
                    .beginTransaction()
                    .replace(R.id.fragment_container, newFragment, currentFragmentTag)
                    .also { transaction ->
                        if (isReplacingTabletSettingsForRefresh) {
                            transaction.runOnCommit {
                                applyTabletSettingsRefreshSelection()
                            }
                        }
                    }
                    .commitAllowingStateLoss()
            }
        } catch (e: Exception) {
            // Failure clears the pending settings selection so a later refresh does not restore a
            // stale id.
            isReplacingTabletSettingsForRefresh = false
            tabletSettingsRefreshSelectionId = -1
            Log.w("MainActivity", "Failed to recreate current fragment", e)
        }
    }
    
    /** A visible dashboard is rebuilt so it reads the newly stored theme; others read it on resume. */
    internal fun applyDashboardThemeSelection(theme: com.belnovo.diodos.store.model.DashboardTheme) {
        if (findVisibleMainFragment() is DashboardNewFragment) recreateCurrentFragment()
    }

    private fun applyTabletSettingsRefreshSelection() {
        // The pending values are read and then reset first, so the restore happens at most once
        // even if the lookup below fails.
        val selectionId = tabletSettingsRefreshSelectionId
        isReplacingTabletSettingsForRefresh = false
        tabletSettingsRefreshSelectionId = -1
        // Runs from the replacing transaction's commit callback, once the replacement is added; if
        // it is not a SettingsFragment, the method returns silently.
        val settingsFragment = findVisibleMainFragment() as? SettingsFragment ?: return
        settingsFragment.restoreLargeScreenSelection(selectionId)
    }

    /**
     * 刷新底部导航栏的颜色（传统导航）
     */
    internal fun refreshBottomNavigation() {
        try {
            val bottomNav = findViewById<MaterialCardView>(R.id.navigation_card)
            // Recolors the legacy bar; the four lists are parallel and ordered to match
            // getCurrentSelectedNavigationIndex.
            bottomNav?.setCardBackgroundColor(resolveThemedColor(R.attr.colorSurface))
            
            val currentTab = getCurrentSelectedNavigationIndex()
            val navItemIds = listOf(R.id.nav_dashboard, R.id.nav_config, R.id.nav_proxy, R.id.nav_settings)
            val iconIds = listOf(R.id.nav_dashboard_icon, R.id.nav_config_icon, R.id.nav_proxy_icon, R.id.nav_settings_icon)
            val textKeys = listOf(R.string.dashboard, R.string.profile, R.string.proxy, R.string.settings)
            
            // 获取主题颜色（从已保存的主题色配置读取）
            try {
                ThemeManager.getCurrentIsDarkMode(this)
            } catch (e: Exception) {
                // 忽略错误
            }
            val prefs = getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val savedThemeColorId = prefs.getString("theme_color_id", null)
            val themeColor = savedThemeColorId?.let { id ->
                ThemeColorManager.ThemeColor.values().find { it.id == id }
            } ?: ThemeColorManager.ThemeColor.BLUE
            // The selected color uses the same preference rules as lastThemeColor, and unselected
            // items use colorOnSurfaceVariant.
            val primaryColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                prefs.getInt("theme_color_custom_light", themeColor.lightColor)
            } else {
                themeColor.lightColor
            }
            val unselectedColor = resolveThemedColor(R.attr.colorOnSurfaceVariant)

            navItemIds.forEachIndexed { index, navItemId ->
                val navItem = findViewById<LinearLayout>(navItemId)
                val icon = findViewById<ImageView>(iconIds[index])
                // Each label is taken as the item's second child; if that child is not a TextView,
                // only the icon is recolored.
                val text = navItem?.getChildAt(1) as? TextView

                val isSelected = index == currentTab
                val activeColor = if (isSelected) primaryColor else unselectedColor

                icon?.setColorFilter(activeColor)
                text?.setTextColor(activeColor)
                // The text is reset as well, so a language change reaches the labels.
                text?.setText(textKeys[index])

            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to refresh bottom navigation", e)
        }
    }

    internal fun refreshModernNavigation() {
        // Modern-only refresh: colors, selection and service toggle.
        if (!useModernNavigation || modernDesign == null) {
            return
        }
        modernDesign?.refreshBottomNavigation()
        updateModernNavigationSelection()
        modernDesign?.updateServiceToggleState(getActualClashRunning() && !isServiceStopping, false)
    }

    /**
     * 当语言变化时刷新UI
     */
    internal fun refreshUIForLanguageChange() {
        // 更新记录的语言设置
        appliedLanguage = getSharedPreferences("language_settings", MODE_PRIVATE)
            .getString("selected_language", "zh") ?: "zh"
        
        // 手动刷新当前Activity的语言
        try {
            // The locale is applied first, and the theme refresh then rebuilds the visible
            // fragment and navigation so they load strings in the new language.
            applyLanguageToCurrentActivity()
            
            // 刷新UI
            refreshUIForThemeChange()
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to refresh UI for language change", e)
        }
    }
    
    /**
     * 刷新所有Widget
     */
    private fun refreshWidgets() {
        try {
            // Failures are logged so a widget error never interrupts a lifecycle callback.
            SubscriptionWidgetHelper.forceUpdateWidgets(this)
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to refresh widgets", e)
        }
    }

    /**
     * 当主题变化时刷新UI；无法立即刷新时标记为待刷新
     */
    private fun refreshUIForThemeChange() {
        // Fragment transactions are refused once state is saved, so the refresh is deferred
        // through pendingThemeRefresh until the next onResume or theme callback.
        if (::mainDesign.isInitialized && !supportFragmentManager.isStateSaved) {
            try {
                // The window and main background are reset before the bars so the rebuilt fragment
                // is drawn over the new colors.
                window.setBackgroundDrawableResource(R.color.fly_background)
                recreateCurrentFragment()

                val mainContainer = findViewById<CoordinatorLayout>(R.id.design_main)
                mainContainer?.setBackgroundColor(resolveThemedColor(R.attr.flyColorBackground))

                if (useModernNavigation && modernDesign != null) {
                    modernDesign?.refreshBottomNavigation()
                } else {
                    refreshBottomNavigation()
                }

                ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

                applyToActivity(this)
                // The flag is cleared only after every step has succeeded.
                pendingThemeRefresh = false
            } catch (e: Exception) {
                pendingThemeRefresh = true
                Log.w("MainActivity", "Failed to refresh UI for theme change", e)
            }
            return
        }
        pendingThemeRefresh = true
    }

    /**
     * 将语言设置应用到当前Activity
     */
    private fun applyLanguageToCurrentActivity() {
        try {
            val sharedPrefs = getSharedPreferences("language_settings", MODE_PRIVATE)
            val selectedLanguage = sharedPrefs.getString("selected_language", "zh") ?: "zh"
            
            // "system" leaves the current configuration untouched; any other code, for example
            // "en", becomes Locale("en") for the process default and this activity's resources.
            if (selectedLanguage != "system") {
                val locale = Locale(selectedLanguage)
                Locale.setDefault(locale)
                
                // 更新当前Activity的资源配置
                val config = Configuration(resources.configuration)
                config.setLocale(locale)
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    createConfigurationContext(config)
                    // The activity's own resources are updated in place so strings loaded
                    // afterwards use the new locale.
                    resources.updateConfiguration(config, resources.displayMetrics)
                } else {
                    @Suppress("DEPRECATION")
                    resources.updateConfiguration(config, resources.displayMetrics)
                }
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to apply language to current activity", e)
        }
    }

    /**
     * 根据当前显示的Fragment更新现代化导航的选择状态
     */
    private fun updateModernNavigationSelection() {
        if (!useModernNavigation || modernDesign == null) return
        
        val currentFragment = findVisibleMainFragment()
        // The ids mirror those used by switchToNavigationItem; pages that have none highlight
        // "dashboard".
        val fragmentId = when (currentFragment) {
            is DashboardNewFragment -> "dashboard"
            is ConfigFragment -> "config"
            is ProxyFragment -> "proxy"
            is SettingsFragment -> "settings"
            is com.belnovo.diodos.fragment.MediaTestFragment -> "streaming_detection"
            is com.belnovo.diodos.fragment.ConnectionsFragment -> "connections"
            is com.belnovo.diodos.fragment.JsScriptManagerFragment -> "javascript_override"
            is com.belnovo.diodos.agent.AiAgentFragment -> "ai_agent"
            else -> "dashboard" // 默认为仪表板
        }
        
        modernDesign?.updateNavigationSelection(fragmentId)
    }

    /**
     * 根据系统设置应用"不在最近任务中显示"
     */
    private fun applyHideFromRecentsSetting() {
        try {
            // Only this package's task is excluded: the first app task whose base activity belongs
            // to the package, after which the loop stops.
            if (::serviceStore.isInitialized && serviceStore.getHideFromRecents()) {
                // 对当前应用的任务生效
                val am = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                for (task in am.appTasks) {
                    if (task.taskInfo.baseActivity?.packageName == packageName) {
                        task.setExcludeFromRecents(true)
                        break
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("MainActivity", "Failed to apply hide from recents setting", e)
        }
    }

    /**
     * Can be called from any thread, because the toast is always posted to the UI thread.
     */
    fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        // Applies the chosen language to the base context before the activity uses it; a null base
        // is passed through unchanged.
        val contextToWrap = newBase?.applyLanguageCompatible() ?: newBase
        super.attachBaseContext(contextToWrap)
    }

    // 静态引用当前MainActivity实例，用于获取现代导航信息
    companion object {
        /**
         * Set in onCreate and cleared in onDestroy only by the same instance; the setter is
         * private, so other classes can only read it.
         */
        var currentInstance: MainActivity? = null
            private set
    }
}
