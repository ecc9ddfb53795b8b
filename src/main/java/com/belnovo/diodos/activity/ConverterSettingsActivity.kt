/*
 * Lets the user run a local subscription server, pick its port, set the download user agent and
 * open subscription management, with all settings kept in the private "converter_settings"
 * preferences. On create, an IO coroutine fetches the SubscriptionServer for the saved port and
 * starts it when auto start is on; otherwise it only redraws the status. Every start or stop runs
 * on Dispatchers.IO and then returns to the main thread to call updateServerStatus, which redraws
 * the texts and re-binds the server switch listener. The held server reference is shared by the
 * port dialog, the switch listener and onDestroy, which stops the server unless auto start is set.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.PathMotionMerged.Companion.setAllowForceDarkCompat
import androidx.transition.PathMotionMerged.Companion.setSystemBarsTranslucentCompat
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.converter.SubscriptionServer
import com.belnovo.diodos.dialog.PortSettingDialog
import com.belnovo.diodos.dialog.UserAgentDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConverterSettingsActivity : AppCompatActivity(),
    ThemeManager.OnThemeChangeListener {

    /**
     * The lazy delegate delays getSharedPreferences until first use, after the base context is
     * attached; every setting on this screen reads and writes this one file.
     */
    internal val prefs by lazy {
        getSharedPreferences(prefName, MODE_PRIVATE)
    }
    /**
     * Supplies the fallback user agent used by getDownloadUserAgent.
     */
    private val uiStore by lazy { UiStore(this) }

    private lateinit var serverSwitch: Switch
    private lateinit var autoStartSwitch: Switch
    private lateinit var serverStatusText: TextView
    private lateinit var serverPortText: TextView
    private lateinit var portSettingLayout: LinearLayout
    private lateinit var portSettingValue: TextView
    private lateinit var userAgentLayout: LinearLayout
    private lateinit var userAgentSummary: TextView
    private lateinit var subscriptionManageLayout: LinearLayout

    /**
     * Null until the IO coroutine in onCreate or the port dialog assigns it; every call goes
     * through ?. so earlier calls do nothing, and the isAlive checks treat null as not running.
     */
    private var subscriptionServer: SubscriptionServer? = null

    companion object {
        /**
         * Used whenever KEY_SERVER_PORT was never saved, so on first launch the port row and
         * status text show 59999.
         */
        internal const val DEFAULT_PORT = 59999
        private const val KEY_SERVER_PORT = "server_port"
        private const val KEY_DOWNLOAD_USER_AGENT = "download_user_agent"
        private const val prefName = "converter_settings"
    }

    /**
     * A null base is passed on unchanged; otherwise the language context is built first and the UI
     * scale is applied on top of it, so the scaled context keeps the chosen locale.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        super.attachBaseContext(newBase.applyLanguage().applyUiScaleCompatible())
    }

    /**
     * Falls back to the UiStore value both when nothing is stored and when the stored string is
     * blank, e.g. a saved "   " yields the default rather than an empty value.
     */
    private fun getDownloadUserAgent(): String {
        val defaultUserAgent = uiStore.userAgent
        return prefs.getString(KEY_DOWNLOAD_USER_AGENT, defaultUserAgent)
            ?.takeIf { it.isNotBlank() }
            ?: defaultUserAgent
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Theme and system bar styling are set before setContentView so the inflated layout picks
        // them up.
        ThemeManager.initializeTheme(this)
        setAllowForceDarkCompat(window)
        setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        // The lateinit views below are bound right after inflation; any listener or
        // updateServerStatus call made before this point would throw.
        setContentView(R.layout.activity_converter_settings)

        // 初始化视图
        serverSwitch = findViewById(R.id.server_switch)
        autoStartSwitch = findViewById(R.id.auto_start_switch)
        serverStatusText = findViewById(R.id.server_status_text)
        serverPortText = findViewById(R.id.server_port_text)
        portSettingLayout = findViewById(R.id.port_setting_layout)
        portSettingValue = findViewById(R.id.port_setting_value)
        userAgentLayout = findViewById(R.id.converter_user_agent_layout)
        userAgentSummary = findViewById(R.id.converter_user_agent_summary)
        subscriptionManageLayout = findViewById(R.id.converter_subscription_manage_layout)

        // 设置返回按钮
        findViewById<android.widget.FrameLayout>(R.id.back_button).setOnClickListener {
            finish()
        }

        // 设置自动启动开关
        autoStartSwitch.setOnCheckedChangeListener { _, isChecked ->
            prefs.edit().putBoolean("auto_start", isChecked).apply()
        }

        // 设置端口配置
        portSettingLayout.setOnClickListener {
            // The port is read when the row is clicked, and the dialog callback keeps it as
            // oldPort to compare against the newly chosen port.
            val currentPort = prefs.getInt(KEY_SERVER_PORT, DEFAULT_PORT)
            val dialog = PortSettingDialog(this, currentPort) { newPort ->
                // 判断服务器是否正在运行
                val wasRunning = subscriptionServer?.isAlive() == true
                // The new port is saved before any server work, so the updateServerStatus calls
                // that follow show the new value.
                val oldPort = currentPort

                // 保存新端口
                prefs.edit().putInt(KEY_SERVER_PORT, newPort).apply()

                // 如果服务正在运行且端口发生变化，需要停止原服务并重启
                if (wasRunning && newPort != oldPort) {
                    // Only a running server whose port changed is restarted: running on 59999 and
                    // choosing 60000 stops it, fetches the instance for 60000 and starts that one.
                    // Any other case goes to the else branch.
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            // 停止原服务
                            subscriptionServer?.stopServer()

                            // 使用新端口重启服务
                            subscriptionServer = SubscriptionServer.getInstance(
                                this@ConverterSettingsActivity,
                                newPort
                            )
                            // If startServer throws, the catch still refreshes the status so the
                            // switch reflects isAlive, and the toast includes the exception
                            // message.
                            subscriptionServer?.startServer()

                            withContext(Dispatchers.Main) {
                                updateServerStatus()
                                Toast.makeText(
                                    this@ConverterSettingsActivity,
                                    R.string.converter_port_modified_and_restarted,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                updateServerStatus()
                                Toast.makeText(
                                    this@ConverterSettingsActivity,
                                    getString(
                                        R.string.converter_port_modified_but_restart_failed,
                                        e.message
                                    ),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                } else {
                    // 否则仅用新端口获取服务器实例
                    lifecycleScope.launch(Dispatchers.IO) {
                        // Nothing is started or stopped here; the instance for newPort is kept so
                        // a later switch toggle uses the new port.
                        subscriptionServer = SubscriptionServer.getInstance(
                            this@ConverterSettingsActivity,
                            newPort
                        )
                        withContext(Dispatchers.Main) {
                            updateServerStatus()
                            Toast.makeText(
                                this@ConverterSettingsActivity,
                                R.string.converter_port_modified,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
            dialog.show()
        }

        // The dialog opens with the effective user agent; whatever it returns is saved as is, and
        // a blank value falls back to the default when read back.
        userAgentLayout.setOnClickListener {
            UserAgentDialog(
                this,
                getDownloadUserAgent()
            ) { userAgent ->
                prefs.edit().putString(KEY_DOWNLOAD_USER_AGENT, userAgent).apply()
                updateUserAgentSummary()
            }.show()
        }

        // Subscription management is a separate screen; onResume refreshes this one when the user
        // comes back.
        subscriptionManageLayout.setOnClickListener {
            startActivity(
                Intent(this, ConverterSubscriptionsManageActivity::class.java)
            )
        }

        // Fills the summary immediately; onResume refreshes it again.
        updateUserAgentSummary()
        applyToActivity(this)

        // 初始化服务器和状态
        lifecycleScope.launch(Dispatchers.IO) {
            // Reading preferences and calling getInstance happen off the main thread; views are
            // touched only inside withContext(Main).
            val port = prefs.getInt(KEY_SERVER_PORT, DEFAULT_PORT)
            subscriptionServer = SubscriptionServer.getInstance(this@ConverterSettingsActivity, port)

            // 检查自启动设置并启动服务
            val autoStart = prefs.getBoolean("auto_start", false)
            withContext(Dispatchers.Main) {
                // Setting isChecked fires the auto start listener, which writes the same value
                // back to prefs.
                autoStartSwitch.isChecked = autoStart
                // The server is started only when auto start is on and it is not already alive;
                // otherwise updateServerStatus draws the current state and attaches the switch
                // listener.
                if (autoStart && subscriptionServer?.isAlive() != true) {
                    // 异步启动服务
                    lifecycleScope.launch(Dispatchers.IO) {
                        try {
                            // The field is read again inside this coroutine; when it is null an
                            // exception is thrown, so the catch block shows
                            // converter_server_not_initialized.
                            val server = subscriptionServer
                                ?: throw Exception(getString(R.string.converter_server_not_initialized))
                            if (!server.isAlive()) {
                                server.startServer()
                                withContext(Dispatchers.Main) {
                                    updateServerStatus()
                                    Toast.makeText(
                                        this@ConverterSettingsActivity,
                                        R.string.converter_server_started,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                // After a failed start the switch is forced off and the error
                                // message is shown.
                                serverSwitch.isChecked = false
                                Toast.makeText(
                                    this@ConverterSettingsActivity,
                                    getString(R.string.converter_start_failed, e.message),
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                } else {
                    updateServerStatus()
                }
            }
        }
    }

    /**
     * auto_start is read at destroy time; when it is set, the server keeps running after this
     * screen closes.
     */
    override fun onDestroy() {
        super.onDestroy()
        // 如果未设置自动启动，关闭服务器
        if (!isChangingConfigurations && !prefs.getBoolean("auto_start", false)) {
            subscriptionServer?.stopServer()
        }
    }

    /**
     * The theme listener is registered only while the activity is resumed.
     */
    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    /**
     * Refreshes the status and user agent each time the screen comes back to the front.
     */
    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
        updateServerStatus()
        updateUserAgentSummary()
    }

    /**
     * When the UI scale has changed, recreate runs attachBaseContext again so the new scale takes
     * effect.
     */
    override fun onStart() {
        super.onStart()
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /**
     * Touches views, so it must run on the main thread; every IO branch switches back with
     * withContext(Main) before calling it.
     */
    private fun updateServerStatus() {
        val isRunning = subscriptionServer?.isAlive() == true
        val port = prefs.getInt(KEY_SERVER_PORT, DEFAULT_PORT)

        // The listener is removed first, so setting isChecked from code does not start or stop the
        // server; a new listener is attached afterwards.
        serverSwitch.setOnCheckedChangeListener(null) // 临时移除监听器
        serverSwitch.isChecked = isRunning
        // 重新设置监听器
        serverSwitch.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                // 异步启动服务器
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        val server = subscriptionServer
                            ?: throw Exception(getString(R.string.converter_server_not_initialized))
                        // When the server is already alive the start is skipped and no toast
                        // appears.
                        if (!server.isAlive()) {
                            server.startServer()
                            withContext(Dispatchers.Main) {
                                updateServerStatus()
                                Toast.makeText(
                                    this@ConverterSettingsActivity,
                                    R.string.converter_server_started,
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            // The listener is attached at this point, so unchecking the switch
                            // here also runs the stop branch below.
                            serverSwitch.isChecked = false
                            Toast.makeText(
                                this@ConverterSettingsActivity,
                                getString(R.string.converter_start_failed, e.message),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            } else {
                // 异步停止服务器
                lifecycleScope.launch(Dispatchers.IO) {
                    try {
                        // A null server is skipped by ?., so the stopped toast still appears and
                        // the status redraws as stopped.
                        subscriptionServer?.stopServer()
                        withContext(Dispatchers.Main) {
                            updateServerStatus()
                            Toast.makeText(
                                this@ConverterSettingsActivity,
                                R.string.converter_server_stopped,
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    } catch (e: Exception) {
                        withContext(Dispatchers.Main) {
                            Toast.makeText(
                                this@ConverterSettingsActivity,
                                getString(R.string.converter_stop_failed, e.message),
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
                }
            }
        }

        serverStatusText.text =
            getString(R.string.converter_subscription_server)
        // Both states show the saved port, e.g. with nothing saved the text reads the stopped
        // string with 59999.
        serverPortText.text = if (isRunning) {
            getString(R.string.converter_server_running_with_port, port)
        } else {
            getString(R.string.converter_server_stopped_with_port, port)
        }

        // 更新端口显示
        portSettingValue.text = port.toString()
    }

    /**
     * Shows the stored user agent, or the UiStore default when none is stored or it is blank.
     */
    internal fun updateUserAgentSummary() {
        userAgentSummary.text = getDownloadUserAgent()
    }
}
