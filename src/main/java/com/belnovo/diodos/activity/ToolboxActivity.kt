/*
 * Shows a menu screen of tappable cards, each opening its own tool activity, plus a back button
 * that closes this screen. The base context is wrapped with language and UI scale settings before
 * the activity is created. onCreate sets up theming and the system bars, inflates the layout, and
 * then binds each card to its launch. A theme-change listener is held only between onResume and
 * onPause. onStart recreates the activity when shouldRecreateForScaleChange returns true, so the
 * wrapped context is rebuilt.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.PathMotionMerged.Companion.setAllowForceDarkCompat
import androidx.transition.PathMotionMerged.Companion.setSystemBarsTranslucentCompat
import com.belnovo.diodos.LogsActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import kotlin.io.applyLanguage
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange
import kotlin.resolveThemedColor

class ToolboxActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    /**
     * These views are bound in onCreate, so reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mediaTestCard: LinearLayout
    lateinit var logsCard: LinearLayout
    lateinit var natDetectionCard: LinearLayout
    lateinit var externalResourcesCard: LinearLayout
    lateinit var subscriptionConverterCard: LinearLayout
    lateinit var mtrCard: LinearLayout
    lateinit var iperfCard: LinearLayout
    lateinit var networkInfoCard: LinearLayout

    /**
     * A null base goes to super unchanged; otherwise applyLanguage runs first and
     * applyUiScaleCompatible wraps its result, and that context backs every resource lookup here.
     */
    override fun attachBaseContext(base: Context?) {
        if (base == null) {
            super.attachBaseContext(null)
            return
        }
        super.attachBaseContext(base.applyLanguage().applyUiScaleCompatible())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContentView, so the theme work happens before the layout is inflated.
        ThemeManager.initializeTheme(this)

        // 设置窗口和系统栏（在setContentView之前）
        setAllowForceDarkCompat(window)

        // 启用全面屏支持
        setSystemBarsTranslucentCompat(window)
        // The status bar is fully transparent, while the navigation bar takes its colour from the
        // current theme's navigationBarColor attribute.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)

        // 设置系统栏颜色
        val isDarkMode = ThemeManager.resourcesAreDark(this)
        ThemeManager.updateSystemBars(this, isDarkMode)

        setContentView(R.layout.activity_toolbox)

        // 初始化卡片
        mediaTestCard = findViewById(R.id.media_test_card)
        logsCard = findViewById(R.id.logs_card)
        natDetectionCard = findViewById(R.id.nat_detection_card)
        externalResourcesCard = findViewById(R.id.external_resources_card)
        subscriptionConverterCard = findViewById(R.id.subscription_converter_card)
        mtrCard = findViewById(R.id.mtr_card)
        iperfCard = findViewById(R.id.iperf_card)
        networkInfoCard = findViewById(R.id.network_info_card)

        // 设置返回按钮
        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        // 设置各项功能的点击事件
        mediaTestCard.setOnClickListener {
            startActivity(Intent(this, MediaTestActivity::class.java))
        }
        
        logsCard.setOnClickListener {
            startActivity(Intent(this, LogsActivity::class.java))
        }

        natDetectionCard.setOnClickListener {
            startActivity(Intent(this, NATDetectionActivity::class.java))
        }

        externalResourcesCard.setOnClickListener {
            startActivity(Intent(this, ExternalResourcesActivity::class.java))
        }

        subscriptionConverterCard.setOnClickListener {
            startActivity(Intent(this, SubscriptionConverterActivity::class.java))
        }

        mtrCard.setOnClickListener {
            startActivity(Intent(this, MTRActivity::class.java))
        }

        networkInfoCard.setOnClickListener {
            startActivity(Intent(this, NetworkInfoActivity::class.java))
        }

        iperfCard.setOnClickListener {
            startActivity(Intent(this, IperfActivity::class.java))
        }
    }

    override fun onPause() {
        super.onPause()
        // Removing the listener here balances the add in onResume, so callbacks arrive only while
        // the screen is in the foreground.
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // recreate() builds a new instance, which runs attachBaseContext again and picks up the
        // new scale.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }
}
