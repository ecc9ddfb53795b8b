/*
 * Builds the main screen with a four-tab bottom navigation and swaps the page fragments in its
 * content area. Each tab click becomes a `Request` passed to `requests.trySend`, and the receiver
 * of `requests` decides what happens next. `switchFragment` replaces the fragment in
 * `R.id.fragment_container` with a slide direction based on page order. It also keeps the blur
 * container refreshed and recolors the backgrounds. `updateBottomNavigation` tints the selected
 * tab with the stored theme color. `fetch` reads the running state and, through
 * `getCurrentFragment`, asks the dashboard page to redraw its status.
 */
package com.belnovo.diodos.design

import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.databinding.FlyDesignMainBindingBinding
import com.belnovo.diodos.design.util.dashboardBackgroundColor
import com.belnovo.diodos.design.util.defaultBackgroundColor
import com.belnovo.diodos.design.util.navigationCardColor
import com.belnovo.diodos.design.util.navigationItemColor
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.fragment.DashboardNewFragment
import com.belnovo.diodos.fragment.ProxyFragment
import com.belnovo.diodos.fragment.SettingsFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FlyMainDesign(context: MainActivity) : Design<FlyMainDesign.Request>(context) {
    /**
     * Only the four tab values (Dashboard, Configuration, Proxies, ModernSettings) are sent from
     * this class, by the tab click listeners in `init`; handleMainNavigation acts on them.
     */
    enum class Request {
        ToggleService,
        OpenProxy, OpenConfig, OpenProviders, OpenLogs, OpenSettings, OpenHelp,
        Dashboard, Configuration, Proxies, ModernSettings
    }

    interface Provider
    
    /**
     * Inflated with no parent and without attaching, so the view reaches the screen only through
     * `root`.
     */
    val binding = FlyDesignMainBindingBinding.inflate(
        LayoutInflater.from(context),
        null,
        false
    )

    override val root: View
        get() = binding.root

    /**
     * Every lookup uses a safe call, so a layout without one of these ids just skips that step.
     * Index 0 marks the dashboard tab as selected before any page switch happens.
     */
    init {
        // 设置底部导航点击事件
        binding.root.findViewById<LinearLayout>(R.id.nav_dashboard)?.setOnClickListener {
            request(Request.Dashboard)
        }

        binding.root.findViewById<LinearLayout>(R.id.nav_config)?.setOnClickListener {
            request(Request.Configuration)
        }

        binding.root.findViewById<LinearLayout>(R.id.nav_proxy)?.setOnClickListener {
            request(Request.Proxies)
        }

        binding.root.findViewById<LinearLayout>(R.id.nav_settings)?.setOnClickListener {
            request(Request.ModernSettings)
        }

        // 初始化底部导航选中状态（默认选中仪表盘）
        updateBottomNavigation(0)

        // 设置底部导航背景颜色
        binding.root.findViewById<View>(R.id.bottom_navigation)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
        // The `bottom_navigation` container is made transparent, so the visible bar color comes
        // from this card.
        binding.root.findViewById<MaterialCardView>(R.id.navigation_card)?.setCardBackgroundColor(context.navigationCardColor)
    }

    /**
     * Only the left and right system bar insets become margins; the top and bottom are left alone.
     * The insets are returned unchanged, so child views still receive them.
     */
    init {
        // Process border spacing to adapt to different screen sizes
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { view, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            view.updateLayoutParams<ViewGroup.MarginLayoutParams> {
                leftMargin = insets.left
                rightMargin = insets.right
            }
            windowInsets
        }
    }

    /**
     * `trySend` does not suspend, so the call can be made directly from a click listener.
     */
    fun request(request: Request) {
        requests.trySend(request)
    }
    
    /**
     * Takes the current value of `Remote.broadcasts.clashRunning` and applies it on the main
     * thread.
     */
    suspend fun fetch() {
        withContext(Dispatchers.Main) {
            setClashRunning(Remote.broadcasts.clashRunning)
        }
    }
    
    suspend fun setProfileName(name: String) {
        withContext(Dispatchers.Main) {
        }
    }
    
    fun updateMode(mode: String) {
        launch {
            setMode(mode)
        }
    }

    private suspend fun setMode(mode: String) {
        withContext(Dispatchers.Main) {
        }
    }
    
    /**
     * Does something only when the visible page is `DashboardNewFragment`; any other page, or no
     * page, is a no-op.
     */
    private suspend fun setClashRunning(running: Boolean) {
        withContext(Dispatchers.Main) {
            // 更新DashboardNewFragment中的状态显示
            val fragment = getCurrentFragment()
            if (fragment is DashboardNewFragment) {
                // A fragment that is not added, or has no context, would have no views to update,
                // so the case is logged and skipped.
                if (fragment.isAdded && fragment.context != null) {
                    // Exceptions from the fragment's update methods are logged here and never
                    // reach the caller of `fetch`.
                    try {
                        // These views are null until the fragment has built its view, so updating
                        // before then would fail.
                        if (fragment.startButtonText != null && fragment.startButton != null) {
                            fragment.updateStatus()
                            fragment.updateDashboardTitle()
                        } else {
                            Log.w("DashboardNewFragment", "UI components not initialized yet, skipping notifyStatusChanged")
                        }
                    } catch (e: Exception) {
                        Log.e("FlyMainDesign", "Error notifying DashboardNewFragment status change", e)
                    }
                } else {
                    Log.w("FlyMainDesign", "DashboardNewFragment not ready for status update")
                }
            }
        }
    }
    
    /**
     * 切换到指定Fragment，带有精细滑动动画
     */
    fun switchFragment(activity: FragmentActivity, fragment: Fragment) {
        // Read before the transaction, so the slide direction is based on the page being left.
        val currentFragment = getCurrentFragment()
        
        activity.supportFragmentManager.beginTransaction().let { transaction ->
            val containerView = activity.findViewById<com.belnovo.diodos.view.BlurEngineLayout>(R.id.design_main)
            // The blur is refreshed three times: before the transaction, when it commits, and
            // after the container's next queued message.
            containerView?.refreshBlurDuringContentTransition()

            // When no fragment is showing yet, there is no custom animation. Pop animations are
            // set to 0, so back-stack pops do not slide.
            if (currentFragment != null) {
                // 按页面索引选择滑动动画
                val currentIndex = when (currentFragment) {
                    is DashboardNewFragment -> 0
                    is ConfigFragment -> 1
                    is ProxyFragment -> 2
                    is SettingsFragment -> 3
                    else -> 0
                }
                
                // Page order is dashboard 0, config 1, proxy 2, settings 3, and any other fragment
                // counts as 0. For example, going from proxy (2) to config (1): 1 > 2 is false, so
                // the left-slide pair is used. Choosing the same page also uses the left-slide
                // pair.
                val targetIndex = when (fragment) {
                    is DashboardNewFragment -> 0
                    is ConfigFragment -> 1
                    is ProxyFragment -> 2
                    is SettingsFragment -> 3
                    else -> 0
                }
                
                // 确定切换方向和对应的动画
                val animPair = if (targetIndex > currentIndex) {
                    Pair(R.anim.slide_in_right, R.anim.slide_out_left) // 向右滑（下一个）
                } else {
                    Pair(R.anim.slide_in_left, R.anim.slide_out_right) // 向左滑（上一个）
                }
                
                // 应用滑动动画
                transaction.setCustomAnimations(
                    animPair.first,
                    animPair.second,
                    0,
                    0
                )
            }
            
                // 替换Fragment
            transaction.replace(R.id.fragment_container, fragment, null)
            // `runOnCommit` runs once the transaction has been carried out, after the new fragment
            // is in place.
            transaction.runOnCommit {
                containerView?.refreshBlurDuringContentTransition()
            }
            // `commit` is asynchronous, which is why a further refresh is posted to the container
            // afterwards.
            transaction.commit()
            activity.findViewById<View>(R.id.fragment_container)?.post {
                containerView?.refreshBlurDuringContentTransition()
            }
            
            // 设置不同背景颜色
            val isDashboardPage = fragment is DashboardNewFragment
            // Only the dashboard page gets `dashboardBackgroundColor`; every other page gets
            // `defaultBackgroundColor`.
            val backgroundColor = if (isDashboardPage) {
                // Dashboard页面使用较浅的背景色
                context.dashboardBackgroundColor
            } else {
                // 其他页面使用默认背景色
                context.defaultBackgroundColor
            }
            binding.root.findViewById<View>(R.id.design_main)?.setBackgroundColor(backgroundColor)
            
            // 设置底部导航容器背景颜色
            val navigationCardColor = context.navigationCardColor
            // Applies the same navigation styling as `init` again, using the current value of
            // `navigationCardColor` on every switch.
            binding.root.findViewById<View>(R.id.bottom_navigation)?.setBackgroundColor(android.graphics.Color.TRANSPARENT)
            binding.root.findViewById<MaterialCardView>(R.id.navigation_card)?.setCardBackgroundColor(navigationCardColor)
        }
    }

    /**
     * 获取当前显示的Fragment
     */
    fun getCurrentFragment(): Fragment? {
        // `context` is the activity passed to `Design`; if it is not a `FragmentActivity`, there
        // is no fragment manager to ask.
        if (context !is FragmentActivity) return null
        val fragmentManager = context.supportFragmentManager
        // Picks the most recently added fragment that sits in the container and is visible. If
        // there is none, it falls back to `findFragmentById`, which must also be added and not
        // hidden, or null is returned.
        return fragmentManager.fragments.lastOrNull {
            it.id == R.id.fragment_container && it.isAdded && !it.isHidden
        } ?: fragmentManager.findFragmentById(R.id.fragment_container)
            ?.takeIf { it.isAdded && !it.isHidden }
    }
    
    /**
     * 更新底部导航图标的颜色状态
     */
    fun updateBottomNavigation(selectedIndex: Int) {
        // `navItems` and `icons` are parallel lists, so `icons[i]` belongs to `navItems[i]`. Their
        // order gives the same 0 to 3 indexes that `switchFragment` uses.
        val navItems = listOf(
            R.id.nav_dashboard,
            R.id.nav_config,
            R.id.nav_proxy,
            R.id.nav_settings
        )

        val icons = listOf(
            R.id.nav_dashboard_icon,
            R.id.nav_config_icon,
            R.id.nav_proxy_icon,
            R.id.nav_settings_icon
        )

        val ctx = context
        navItems.forEachIndexed { index, itemId ->
            val navItem = binding.root.findViewById<LinearLayout>(itemId)
            val navIcon = navItem?.findViewById<ImageView>(icons[index])
            // The label is taken to be the item's second child; if it is not a `TextView`, the
            // text color step is skipped.
            val navText = navItem?.getChildAt(1) as? TextView

            if (index == selectedIndex) {
                // 选中项：应用主题色
                try {
                    // The result is discarded, and any exception is swallowed.
                    ThemeManager.getCurrentIsDarkMode(ctx)
                } catch (e: Exception) { }
                val prefs = ctx.getSharedPreferences("ui_theme_preferences", android.content.Context.MODE_PRIVATE)
                // A missing id, or one that matches no `ThemeColor`, falls back to `BLUE`.
                // `CUSTOM` reads the stored custom light color, and if none is stored it uses
                // `CUSTOM.lightColor`.
                val themeColorId = prefs.getString("theme_color_id", null)
                val themeColorValue = themeColorId?.let {
                    ThemeColorManager.ThemeColor.values().find { it.id == themeColorId }
                } ?: ThemeColorManager.ThemeColor.BLUE
                val cColor = themeColorValue
                val sColor = if (cColor == ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt("theme_color_custom_light", cColor.lightColor)
                } else cColor.lightColor
                navIcon?.setColorFilter(sColor)
                navText?.setTextColor(sColor)
            } else {
                // 未选中项：恢复导航项颜色
                navIcon?.setColorFilter(ctx.navigationItemColor)
                // When `selectedIndex` is outside 0..3, every item gets `navigationItemColor` and
                // no tab looks selected.
                navText?.setTextColor(ctx.navigationItemColor)
            }
        }
    }
}
