/*
 * The override settings screen: a preference screen that edits the ConfigurationOverride handed
 * in, in place; the activity saves that same object when it leaves. The reset button sends
 * ResetOverride through the requests channel.
 */
package com.belnovo.diodos.design

import android.view.View
import com.belnovo.diodos.SharedAction
import com.belnovo.diodos.OverrideSettingsActivity
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.databinding.DesignSettingsOverideBinding
import com.belnovo.diodos.design.preference.ClickablePreference
import com.belnovo.diodos.design.preference.category
import com.belnovo.diodos.design.preference.clickable
import com.belnovo.diodos.design.preference.preferenceScreen
import com.belnovo.diodos.design.util.root
import com.belnovo.diodos.meta.R

class OverrideSettingsDesign(
    context: OverrideSettingsActivity,
    override: ConfigurationOverride,
) : Design<OverrideSettingsDesign.Request>(context) {
    enum class Request {
        ResetOverride
    }

    private val binding = DesignSettingsOverideBinding.inflate(context.layoutInflater, context.root, false)

    override val root: View
        get() = binding.root

    init {
        binding.mSelf = this
        binding.invalidateAll()

        binding.backButton.setOnClickListener {
            context.finish()
        }

        val screen = preferenceScreen(context) {
            category(R.string.speed_test)

            // The click opens the URL dialog (AccessControlActivity lambda branch 5), whose save
            // callback writes the override and this row's summary.
            clickable(R.string.speed_test_url) {
                summary = testUrlSummary(context, override)
                val openDialog = SharedAction(context, override, this, 5)
                clicked { openDialog.invoke() }
            }
        }

        binding.content.addView(screen.root)
    }

    companion object {
        fun testUrlSummary(context: OverrideSettingsActivity, override: ConfigurationOverride): CharSequence =
            if (override.overrideTestUrl == true) override.testUrl ?: ""
            else context.getText(R.string.dont_modify)
    }
}

/**
 * Save callback of the speed-test URL dialog: stores the choice in the override and shows it on
 * the row. false clears the override.
 */
class TestUrlSaveCallback(
    private val override: ConfigurationOverride,
    private val clickable: ClickablePreference,
    private val activity: OverrideSettingsActivity,
) : (Boolean, String?) -> Unit {
    override fun invoke(enabled: Boolean, url: String?) {
        override.overrideTestUrl = if (enabled) true else null
        override.testUrl = if (enabled) url else null
        clickable.summary = OverrideSettingsDesign.testUrlSummary(activity, override)
    }
}
