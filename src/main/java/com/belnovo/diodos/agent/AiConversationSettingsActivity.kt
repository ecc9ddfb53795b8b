/*
 * Shows and edits the AI conversation preferences: an auto-retry toggle, a retry count from 1 to
 * 10, and a confirmed wipe of all stored conversations. Values are read straight from
 * agentStore.prefs in updateUI and written through agentStore setters from the listeners. updateUI
 * runs at the end of onCreate, on every resume and after a count is picked, so the screen follows
 * what is stored. The theme listener is only registered between onResume and onPause.
 */
package com.belnovo.diodos.agent

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.agent.store.ConversationStore
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.dialog.SimpleChoiceDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager
import kotlin.io.applyLanguageCompatible
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange
import kotlin.resolveThemedColor

class AiConversationSettingsActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    lateinit var agentStore: AgentStore
    lateinit var conversationStore: ConversationStore

    lateinit var switchAutoRetry: Switch
    lateinit var retryCountValue: TextView
    lateinit var itemAutoRetry: View
    lateinit var itemRetryCount: View
    lateinit var itemDeleteConversations: View

    /**
     * A null base context is passed through unchanged; otherwise the language is applied first and
     * the UI scale is layered on the localized context.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val localized = newBase.applyLanguageCompatible()
        super.attachBaseContext(localized.applyUiScaleCompatible())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        // Bar appearance is chosen from whether the current resources resolve as dark, after both
        // bar colours have been set.
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        setContentView(R.layout.activity_ai_conversation_settings)

        agentStore = AgentStore(this)
        conversationStore = ConversationStore(this)

        findViewById<View>(R.id.back_button).setOnClickListener { finish() }

        switchAutoRetry = findViewById(R.id.switch_auto_retry)
        retryCountValue = findViewById(R.id.retry_count_value)
        itemAutoRetry = findViewById(R.id.item_auto_retry)
        itemRetryCount = findViewById(R.id.item_retry_count)
        itemDeleteConversations = findViewById(R.id.item_delete_conversations)

        // CompoundButton only fires this on a real state change, so a refresh from updateUI writes
        // back only when the switch disagreed with the stored flag.
        switchAutoRetry.setOnCheckedChangeListener { _, isChecked ->
            agentStore.setAutoRetryEnabled(isChecked)
            updateRetryCountVisibility()
        }

        // Tapping anywhere on the row flips the switch, and the checked-change listener does the
        // saving.
        itemAutoRetry.setOnClickListener {
            switchAutoRetry.isChecked = !switchAutoRetry.isChecked
        }

        itemRetryCount.setOnClickListener {
            // Ten labels for counts 1 to 10, formatted with the same string as the row summary.
            val options = (1..10).map { getString(R.string.ai_retry_count_value, it) }
            // Options start at a count of 1, so the stored count maps to index count - 1
            val current = agentStore.prefs.getInt("retry_count", 3) - 1
            // Picking index 4 stores a count of 5, and updateUI then shows 5 in the summary.
            SimpleChoiceDialog(
                this,
                title = getString(R.string.ai_retry_count),
                options = options,
                initialIndex = current,
                onOptionSelected = { index ->
                    agentStore.setRetryCount(index + 1)
                    updateUI()
                }
            ).show()
        }

        itemDeleteConversations.setOnClickListener {
            // Nothing is deleted unless the positive button is pressed.
            LanBackupDialogStyler.show(
                context = this,
                title = getString(R.string.ai_delete_all_conversations),
                message = getString(R.string.ai_confirm_delete_all_conversations),
                positiveText = getString(R.string.delete),
                negativeText = getString(R.string.cancel),
                onConfirm = {
                    val idx = conversationStore.getIndex()
                    for (id in idx.keys.toList()) {
                        // The ids are iterated over a list copy of the index keys. Once all are
                        // deleted, the index is saved as empty. With no conversations, the loop
                        // does nothing and only the empty index is written.
                        conversationStore.delete(id)
                    }
                    conversationStore.saveIndex(emptyMap())
                    showThemedToast(R.string.ai_conversation_deleted, Toast.LENGTH_SHORT)
                }
            )
        }

        updateUI()
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
        // Refreshing here picks up values changed while the screen was in the background.
        updateUI()
    }

    override fun onStart() {
        super.onStart()
        // Recreating lets attachBaseContext apply the new UI scale.
        if (shouldRecreateForScaleChange()) recreate()
    }

    fun updateUI() {
        // These keys and defaults (enabled, 3) are what the screen shows before anything has been
        // stored.
        val autoRetry = agentStore.prefs.getBoolean("auto_retry_enabled", true)
        val retryCount = agentStore.prefs.getInt("retry_count", 3)

        switchAutoRetry.isChecked = autoRetry
        retryCountValue.text = getString(R.string.ai_retry_count_value, retryCount)

        updateRetryCountVisibility()
    }

    fun updateRetryCountVisibility() {
        val enabled = switchAutoRetry.isChecked
        // The row is disabled as well as dimmed to half alpha, so it takes no clicks while
        // auto-retry is off.
        itemRetryCount.alpha = if (enabled) 1f else 0.5f
        itemRetryCount.isEnabled = enabled
    }

    private fun showThemedToast(messageRes: Int, duration: Int) {
        Toast.makeText(this, messageRes, duration).show()
    }
}
