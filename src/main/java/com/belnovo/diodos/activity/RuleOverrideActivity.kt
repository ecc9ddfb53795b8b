/*
 * Lets the user edit one profile's rule override: an on/off switch and an ordered list of rules,
 * where each rule can be added, edited, deleted or dragged into a new order. The profile UUID
 * comes from the launching intent, and the profile is loaded off the main thread into the
 * overrideData field. Every edit makes a new overrideData, saves it through ProfileManager on the
 * IO dispatcher, and usually calls updateUI, which pushes the switch state and rule list into the
 * views. The rule list is written to allowRules or blockRules depending on the override type, so
 * reading and writing always use the same field.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Switch
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.adapter.ProvidersAdapter
import com.belnovo.diodos.dialog.AddRuleDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.OverrideRule
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.model.Rule
import com.belnovo.diodos.model.RuleOverrideData
import com.belnovo.diodos.util.ItemTouchHelperCallback
import com.belnovo.diodos.util.ThemeManager
import kotlin.applyToActivity
import kotlin.io.applyLanguage
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange
import kotlin.resolveThemedColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.UUID

class RuleOverrideActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {
    companion object {
        /**
         * Intent extra holding the profile UUID as a string; if it is missing or does not parse,
         * onCreate finishes the activity.
         */
        const val EXTRA_PROFILE_UUID = "profile_uuid"
    }

    private lateinit var profileUuid: UUID
    private lateinit var enableSwitch: Switch
    private lateinit var ruleAdapter: ProvidersAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View

    private lateinit var profileManager: ProfileManager
    private var profile: Profile? = null

    /**
     * Working copy of the override settings, a default value until the profile loads. Edits never
     * change it in place; each one assigns a new copy() and then calls saveOverrideData.
     */
    internal var overrideData = RuleOverrideData()

    override fun attachBaseContext(newBase: Context?) {
        // A null base is passed on unchanged; otherwise the language is applied first and UI
        // scaling is wrapped around that context.
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }

        val languageAppliedContext = newBase.applyLanguage()
        val scaledContext = languageAppliedContext.applyUiScaleCompatible()
        super.attachBaseContext(scaledContext)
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
        // The status bar is made transparent and the navigation bar takes the theme's colour; bar
        // icon contrast then follows whether the current resources are dark.
        window.navigationBarColor =
            this.resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        setContentView(R.layout.activity_rule_override)

        // The early returns after finish() keep the rest of setup from running without a valid
        // profileUuid.
        val profileUuidString = intent.getStringExtra(EXTRA_PROFILE_UUID)
        if (profileUuidString == null) {
            finish()
            return
        }

        try {
            profileUuid = UUID.fromString(profileUuidString)
        } catch (_: IllegalArgumentException) {
            finish()
            return
        }

        val backButton = findViewById<View>(R.id.back_button)
        val addButton = findViewById<View>(R.id.btn_add_rule)
        enableSwitch = findViewById(R.id.switch_enable_override)
        recyclerView = findViewById(R.id.recycler_view)
        emptyView = findViewById(R.id.empty_view)

        backButton.setOnClickListener {
            onBackPressed()
        }

        // Appends the dialog's new rule to a copy of the current list, so two rules become three,
        // then saves and redraws.
        addButton.setOnClickListener {
            AddRuleDialog(this, profileUuid, null) { rule ->
                val rules = ArrayList(overrideData.rule.rules)
                rules.add(rule)
                val currentRule = overrideData.rule
                // Store the list in the field matching the override type
                val newRule: OverrideRule = when (currentRule.type.ordinal) {
                    0 -> currentRule.copy(overrideRules = rules)
                    1 -> currentRule.copy(addedRules = rules)
                    else -> throw NoWhenBranchMatchedException()
                }
                overrideData = overrideData.copy(rule = newRule)
                saveOverrideData()
                updateUI()
            }.show()
        }

        setupRecyclerView()

        profileManager = ProfileManager.getInstance(this)
        // The profile is read on the IO dispatcher; back on the main thread either its override
        // data is shown, or a toast explains the failure and the screen closes. This applies both
        // when the profile is missing and when loading throws.
        lifecycleScope.launch {
            try {
                profile = withContext(Dispatchers.IO) {
                    profileManager.getProfile(profileUuid)
                }
                if (profile != null) {
                    overrideData = profile!!.overrideData
                    updateUI()
                } else {
                    Toast.makeText(
                        this@RuleOverrideActivity,
                        getString(R.string.profile_not_exist),
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this@RuleOverrideActivity,
                    getString(R.string.load_profile_failed, e.message),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }
        applyToActivity(this)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_rule_override, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }

            // Same add flow as the add button: the new rule goes at the end of the list for the
            // current override type.
            R.id.action_add_rule -> {
                AddRuleDialog(this, profileUuid, null) { rule ->
                    val rules = ArrayList(overrideData.rule.rules)
                    rules.add(rule)
                    val currentRule = overrideData.rule
                    val newRule: OverrideRule = when (currentRule.type.ordinal) {
                        0 -> currentRule.copy(overrideRules = rules)
                        1 -> currentRule.copy(addedRules = rules)
                        else -> throw NoWhenBranchMatchedException()
                    }
                    overrideData = overrideData.copy(rule = newRule)
                    saveOverrideData()
                    updateUI()
                }.show()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with onResume, so theme change callbacks reach this activity only while it is in
        // the foreground.
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the activity when the UI scale setting changed while it was stopped, so
        // attachBaseContext runs again with the new scale.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    private fun setupRecyclerView() {
        // Edit callback: opens the dialog prefilled with the tapped rule and replaces it with the
        // dialog's result.
        ruleAdapter = ProvidersAdapter({
            provider ->
            AddRuleDialog(this, profileUuid, provider) { updatedRule ->
                val rules = overrideData.rule.rules.map { if (it == provider) updatedRule else it }
                val currentRule = overrideData.rule
                val newRule: OverrideRule = when (currentRule.type.ordinal) {
                    0 -> currentRule.copy(overrideRules = rules)
                    1 -> currentRule.copy(addedRules = rules)
                    else -> throw NoWhenBranchMatchedException()
                }
                overrideData = overrideData.copy(rule = newRule)
                saveOverrideData()
                updateUI()
            }.show()
        }, { provider: Rule ->
            val rules = ArrayList(overrideData.rule.rules)
            rules.removeAll { it == provider }
            val currentRule = overrideData.rule
            val newRule: OverrideRule = when (currentRule.type.ordinal) {
                0 -> currentRule.copy(overrideRules = rules)
                1 -> currentRule.copy(addedRules = rules)
                else -> throw NoWhenBranchMatchedException()
            }
            overrideData = overrideData.copy(rule = newRule)
            saveOverrideData()
            updateUI()
        }, { providers: List<Rule> ->
            val currentRule = overrideData.rule
            val newRule: OverrideRule = when (currentRule.type.ordinal) {
                0 -> currentRule.copy(overrideRules = providers)
                1 -> currentRule.copy(addedRules = providers)
                else -> throw NoWhenBranchMatchedException()
            }
            overrideData = overrideData.copy(rule = newRule)
            saveOverrideData()
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = ruleAdapter

        // Drag gestures go through ItemTouchHelperCallback to the adapter, which reports the final
        // order via the reorder callback above.
        val callback = ItemTouchHelperCallback(ruleAdapter)
        val itemTouchHelper = ItemTouchHelper(callback)
        itemTouchHelper.attachToRecyclerView(recyclerView)
    }

    fun saveOverrideData() {
        // overrideData is read when the IO block runs, so it holds the latest value at that
        // moment. A failure only shows a toast and leaves the in-memory state as edited.
        lifecycleScope.launch {
            try {
                withContext(Dispatchers.IO) {
                    profileManager.updateProfileOverrideData(profileUuid, overrideData)
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this@RuleOverrideActivity,
                    getString(R.string.save_failed_with_error, e.message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun updateUI() {
        // isChecked is set before the listener is attached, so the first call saves nothing. Later
        // calls set the value the switch already shows, so the old listener is not triggered.
        enableSwitch.isChecked = overrideData.enable
        enableSwitch.setOnCheckedChangeListener { _, isChecked ->
            overrideData = overrideData.copy(enable = isChecked)
            saveOverrideData()
        }

        // The adapter's own list is cleared and refilled from overrideData, and then fully
        // refreshed.
        val rules = overrideData.rule.rules
        ruleAdapter.providers.clear()
        ruleAdapter.providers.addAll(rules)
        ruleAdapter.notifyDataSetChanged()

        // An empty rule list hides the RecyclerView and shows the empty placeholder instead.
        if (rules.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }
    }
}
