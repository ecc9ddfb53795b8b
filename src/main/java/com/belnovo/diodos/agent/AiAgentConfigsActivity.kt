/*
 * Lists the user's saved AI agent configurations and lets each one be created, edited, made active
 * or deleted. The adapter gets three callbacks. Edit opens the settings screen in edit mode with
 * the config id. Activate writes the config's id under "active_config_id" in the store's
 * preferences. Delete removes the config after a confirmation dialog. Every path that changes data
 * ends in loadConfigs, which rereads the store and refreshes the list, and onResume and successful
 * results from the settings screen call it too.
 */
package com.belnovo.diodos.agent

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.agent.adapter.AiConfigAdapter
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.activity.McpActivity
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import kotlin.io.applyLanguageCompatible
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange
import kotlin.resolveThemedColor

class AiAgentConfigsActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    lateinit var agentStore: AgentStore
    lateinit var recyclerView: RecyclerView
    lateinit var emptyView: View
    lateinit var addButton: View
    lateinit var backButton: View
    lateinit var configAdapter: AiConfigAdapter

    /**
     * Wraps the incoming context with the language and UI scale settings before any resources
     * resolve, so strings and dimensions follow them; a null context is passed straight to the
     * superclass.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        super.attachBaseContext(newBase.applyLanguageCompatible().applyUiScaleCompatible())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is initialized before setContentView so that inflated views pick up its
        // attributes.
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        // A color value of 0 is fully transparent, so the translucent layout shows behind the
        // status bar.
        window.statusBarColor = 0
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        setContentView(R.layout.activity_ai_agent_configs)

        agentStore = AgentStore(this)
        recyclerView = findViewById(R.id.configs_recycler_view)
        emptyView = findViewById(R.id.empty_view)
        addButton = findViewById(R.id.btn_add_config)
        backButton = findViewById(R.id.btn_back)

        recyclerView.layoutManager = LinearLayoutManager(this)
        // The three lambdas are, in order, the edit, activate and delete callbacks, and each
        // receives the config of the tapped row.
        configAdapter = AiConfigAdapter(
            { config ->
                val intent = Intent(this, AiAgentSettingsActivity::class.java)
                intent.putExtra("mode", "edit")
                intent.putExtra("config_id", config.id)
                startActivityForResult(intent, REQUEST_CODE_EDIT)
            },
            { config, _ ->
                // The chat screen reads the provider fields that applyConfig writes.
                agentStore.prefs.edit().putString("active_config_id", config.id).apply()
                agentStore.applyConfig(config)
                loadConfigs()
            },
            { config ->
                val context = this
                // Falls back to the model name when the alias is empty or whitespace only; for
                // example, an alias of "  " shows the model in the dialog.
                val displayName = if (config.alias.isBlank()) config.model else config.alias
                LanBackupDialogStyler.show(
                    context = context,
                    title = context.getString(R.string.ai_settings_delete_config),
                    message = context.getString(R.string.ai_confirm_delete_config_named, displayName),
                    positiveText = context.getString(R.string.delete),
                    negativeText = context.getString(R.string.cancel),
                    onConfirm = {
                        agentStore.deleteSavedConfig(config.id)
                        loadConfigs()
                    }
                )
            }
        )
        recyclerView.adapter = configAdapter

        // Create mode sends no config id, unlike the edit callback.
        addButton.setOnClickListener {
            val intent = Intent(this, AiAgentSettingsActivity::class.java)
            intent.putExtra("mode", "create")
            startActivityForResult(intent, REQUEST_CODE_CREATE)
        }

        backButton.setOnClickListener {
            finish()
        }

        // Conversation settings entry
        findViewById<View>(R.id.item_conversation_settings).setOnClickListener {
            startActivity(Intent(this, AiConversationSettingsActivity::class.java))
        }

        findViewById<View>(R.id.mcp_section_title).visibility = View.GONE
        findViewById<View>(R.id.mcp_card).visibility = View.GONE
        findViewById<View>(R.id.item_mcp).setOnClickListener {
            startActivity(Intent(this, McpActivity::class.java))
        }

        loadConfigs()
    }

    override fun onResume() {
        super.onResume()
        // The listener is registered only while the activity is resumed, and onPause removes it,
        // so theme changes reach this screen only while it is in the foreground.
        ThemeManager.addThemeChangeListener(this)
        loadConfigs()
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Checked on every start so that a scale change made elsewhere rebuilds this activity with
        // a freshly wrapped context.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /**
     * With an empty list only visibility changes and the adapter keeps its previous data.
     * Otherwise the adapter receives the list and the active id, and it rebinds all rows because
     * the whole list may have changed.
     */
    fun loadConfigs() {
        val configs = agentStore.getAllSavedConfigs()
        val prefs = agentStore.prefs
        val activeId = prefs.getString("active_config_id", null)
        if (configs.isEmpty()) {
            showEmpty(true)
        } else {
            showEmpty(false)
            configAdapter.configs = configs
            configAdapter.activeConfigId = activeId
            configAdapter.notifyDataSetChanged()
        }
    }

    /**
     * Keeps exactly one of the empty view and the list visible.
     */
    fun showEmpty(show: Boolean) {
        if (show) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results skip this reload, though onResume reloads anyway when the activity
        // returns to the foreground.
        if ((requestCode == REQUEST_CODE_CREATE || requestCode == REQUEST_CODE_EDIT) && resultCode == RESULT_OK) {
            loadConfigs()
        }
    }

    companion object {
        private const val REQUEST_CODE_CREATE = 1001
        private const val REQUEST_CODE_EDIT = 1001
    }
}
