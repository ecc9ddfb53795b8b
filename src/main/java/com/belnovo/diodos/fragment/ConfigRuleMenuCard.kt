/*
 * Fills a grouped-sheet card with a profile's rule-related rows. Each tap is routed through the
 * shared sheet dialog as a wrapped action with its own code.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.util.DispatchedAction
import com.belnovo.diodos.view.sheet.GroupedSheet
import com.belnovo.diodos.dialog.GroupedSheetDialog

/**
 * The rule-override row is always present. The two flags add the view-rules and providers rows, so
 * the card holds one to three rows in this fixed order.
 */
class ConfigRuleMenuCard(private val fragment: ConfigFragment, private val showViewRules: Boolean, private val showProviders: Boolean, private val profile: Profile, private val sheetDialog: GroupedSheetDialog) : (GroupedSheet.Card) -> Unit {
    override fun invoke(it: GroupedSheet.Card) {
        it.item(fragment.getString(R.string.rule_override), null, R.drawable.ic_baseline_rule, 0xFFFF6B35.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigProfileAction(fragment, profile, 8)))
        if (showViewRules) {
            // View rules takes a fragment-level action (code 6) that receives no profile.
            it.item(fragment.getString(R.string.view_rules), null, R.drawable.ic_baseline_view_list, 0xFF8E8E93.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigFragmentAction(fragment, 6)))
        }
        if (showProviders) {
            it.item(fragment.getString(R.string.providers), null, R.drawable.ic_baseline_cloud_download, 0xFF1565C0.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigProfileAction(fragment, profile, 9)))
        }
    }
}
