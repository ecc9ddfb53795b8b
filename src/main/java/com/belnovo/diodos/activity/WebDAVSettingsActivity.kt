/*
 * Lets the user edit, test and save WebDAV backup settings on a screen whose colours and system
 * bars follow the app theme. onCreate sets up the theme and window before inflating the layout,
 * then binds the views, colours the buttons, wires the clicks and fills the fields from
 * WebDAVStore. The test and save actions both build a WebDAVConfig from the current field text
 * with getCurrentConfig. Each stops if isValid fails, and otherwise runs its work in
 * lifecycleScope while its button is disabled. The activity listens for theme changes only between
 * onResume and onPause, and it recreates itself when the theme or UI scale changes.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.client.WebDAVClient
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.WebDAVConfig
import com.belnovo.diodos.store.WebDAVStore
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlin.io.applyLanguageCompatible
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange
import kotlin.resolveThemedColor
import kotlinx.coroutines.launch

/** WebDAV 配置界面 - 使用主题系统，支持实时刷新 */
class WebDAVSettingsActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    private lateinit var etServerUrl: TextInputEditText
    private lateinit var etUsername: TextInputEditText
    private lateinit var etPassword: TextInputEditText
    private lateinit var etBackupDirectory: TextInputEditText
    private lateinit var etFileName: TextInputEditText

    private lateinit var btnTestConnection: MaterialButton
    private lateinit var btnSave: MaterialButton
    private lateinit var backButton: View

    /**
     * Created in onCreate before loadCurrentConfig runs; both the initial load and saveConfig use
     * this one instance.
     */
    private lateinit var webDAVStore: WebDAVStore

    /**
     * Wraps the incoming context with the language and UI-scale adjustments before the activity
     * builds its resources from it; a null base is passed on as null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(newBase?.applyLanguageCompatible()?.applyUiScaleCompatible())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // ThemeManager gets the new configuration only after the framework has applied it.
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The theme and window set-up come before setContentView so that the inflated layout is
        // created under them.
        ThemeManager.initializeTheme(this)
        setupImmersiveStatusBar()
        setContentView(R.layout.activity_webdav_settings)

        // Order matters here: the views must be bound before applyThemeColors and setupListeners
        // touch the buttons, and the store must exist before loadCurrentConfig reads from it.
        webDAVStore = WebDAVStore(this)

        initViews()
        applyThemeColors()
        setupListeners()
        loadCurrentConfig()
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start, so a UI-scale change made while this screen was stopped is
        // applied by rebuilding the activity.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    override fun onResume() {
        super.onResume()
        // Paired with the removal in onPause, so theme callbacks reach this activity only while it
        // is in the foreground.
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onThemeChanged(isDarkTheme: Boolean) {
        applyThemeColors()
        recreate()
    }

    private fun initViews() {
        // Must run after setContentView, because findViewById searches the inflated
        // activity_webdav_settings layout.
        backButton = findViewById(R.id.back_button)

        etServerUrl = findViewById(R.id.et_server_url)
        etUsername = findViewById(R.id.et_username)
        etPassword = findViewById(R.id.et_password)
        etBackupDirectory = findViewById(R.id.et_backup_directory)
        etFileName = findViewById(R.id.et_file_name)

        btnTestConnection = findViewById(R.id.btn_test_connection)
        btnSave = findViewById(R.id.btn_save)
    }

    private fun setupImmersiveStatusBar() {
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        // A transparent status bar lets the content show behind it, while the navigation bar takes
        // its colour from the theme attribute.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
    }

    private fun applyThemeColors() {
        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (e: Exception) {
        }
        try {
            val uiThemePrefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
            // A missing id, or an id that matches no ThemeColor entry, falls back to BLUE.
            val savedColorId = uiThemePrefs.getString("theme_color_id", null)
            val savedColor =
                    if (savedColorId != null) {
                        ThemeColorManager.ThemeColor.values().find { it.id == savedColorId }
                                ?: ThemeColorManager.ThemeColor.BLUE
                    } else {
                        ThemeColorManager.ThemeColor.BLUE
                    }

            // Only CUSTOM reads a stored colour value, and it falls back to the enum's own
            // lightColor if that value is absent; every other entry uses its built-in lightColor.
            val primaryColor =
                    if (savedColor == ThemeColorManager.ThemeColor.CUSTOM) {
                        uiThemePrefs.getInt("theme_color_custom_light", savedColor.lightColor)
                    } else {
                        savedColor.lightColor
                    }

            val secondaryColor = ContextCompat.getColor(this, R.color.text_secondary)

            // The test button gets the secondary text colour and the save button gets the theme's
            // primary colour.
            btnTestConnection.setTextColor(secondaryColor)

            btnSave.setTextColor(primaryColor)
        } catch (e: Exception) {
            // On any failure the buttons keep the text colours set by the layout.
            android.util.Log.w("WebDAVSettingsActivity", "Failed to apply theme colors", e)
        }
    }

    private fun setupListeners() {
        backButton.setOnClickListener { finish() }

        btnTestConnection.setOnClickListener { testConnection() }

        btnSave.setOnClickListener { saveConfig() }
    }

    private fun loadCurrentConfig() {
        val config = webDAVStore.getWebDAVConfig()
        etServerUrl.setText(config.uri)
        etUsername.setText(config.username)
        etPassword.setText(config.password)
        etBackupDirectory.setText(config.backupDirectory)
        etFileName.setText(config.fileName)
    }

    /**
     * Every field is trimmed. A blank directory or file name is replaced by a default, so "  " in
     * the file-name field becomes "diodos_backup.zip" and isValid never sees those two fields
     * empty.
     */
    private fun getCurrentConfig(): WebDAVConfig {
        return WebDAVConfig(
                uri = etServerUrl.text.toString().trim(),
                username = etUsername.text.toString().trim(),
                password = etPassword.text.toString().trim(),
                backupDirectory = etBackupDirectory.text.toString().trim().ifEmpty { "Diodos" },
                fileName = etFileName.text.toString().trim().ifEmpty { "diodos_backup.zip" }
        )
    }

    private fun testConnection() {
        val config = getCurrentConfig()
        if (!config.isValid()) {
            Toast.makeText(this, getString(R.string.webdav_fill_required_fields), Toast.LENGTH_SHORT)
                    .show()
            return
        }

        // The button stays disabled while a test is running, and the finally block re-enables it
        // and restores its label whatever the outcome.
        btnTestConnection.isEnabled = false
        btnTestConnection.text = getString(R.string.webdav_testing)

        lifecycleScope.launch {
            try {
                // The client is built from the config captured before launch, so edits made during
                // the test do not affect it.
                val webDAVClient = WebDAVClient(config)
                val result = webDAVClient.testConnection()
                if (result) {
                    Toast.makeText(this@WebDAVSettingsActivity, getString(R.string.webdav_test_success), Toast.LENGTH_SHORT)
                        .show()
                } else {
                    Toast.makeText(this@WebDAVSettingsActivity, getString(R.string.webdav_test_failed), Toast.LENGTH_LONG)
                        .show()
                }
            } catch (e: Exception) {
                // Thrown errors are shown with their message, while a false result gets the plain
                // failure text.
                Toast.makeText(this@WebDAVSettingsActivity, getString(R.string.webdav_test_error, e.message), Toast.LENGTH_LONG)
                    .show()
            } finally {
                btnTestConnection.isEnabled = true
                btnTestConnection.text = getString(R.string.webdav_test_connection)
            }
        }
    }

    private fun saveConfig() {
        val config = getCurrentConfig()
        if (!config.isValid()) {
            Toast.makeText(this, getString(R.string.webdav_fill_required_fields), Toast.LENGTH_SHORT)
                    .show()
            return
        }

        btnSave.isEnabled = false
        btnSave.text = getString(R.string.webdav_saving)

        lifecycleScope.launch {
            try {
                // The success toast and finish run only if setWebDAVConfig returns without
                // throwing; on an error the screen stays open with the entered values intact.
                webDAVStore.setWebDAVConfig(config)
                Toast.makeText(this@WebDAVSettingsActivity, getString(R.string.webdav_save_success), Toast.LENGTH_SHORT).show()
                finish()
            } catch (e: Exception) {
                Toast.makeText(this@WebDAVSettingsActivity, getString(R.string.webdav_save_error, e.message), Toast.LENGTH_LONG)
                    .show()
            } finally {
                // Runs on both the success and the error path, so the label is always reset to the
                // plain save text.
                btnSave.isEnabled = true
                btnSave.text = getString(R.string.save)
            }
        }
    }
}
