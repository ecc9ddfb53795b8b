/*
 * Builds the rows of two grouped-sheet cards for one profile. Each class is a function object that
 * the sheet calls with a card, and it appends items to that card. Every row wraps an action and
 * its integer code in a DispatchedAction bound to the shared sheet dialog. Optional rows are left
 * out entirely, not shown disabled.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.util.DispatchedAction
import com.belnovo.diodos.view.sheet.GroupedSheet
import com.belnovo.diodos.dialog.GroupedSheetDialog

/**
 * The first row depends on enabled: code 1 when true and code 2 when false. The update row (code
 * 3) appears only for an enabled URL profile, so this card has three or four rows.
 */
class ConfigMenuCard(private val enabled: Boolean, private val fragment: ConfigFragment, private val profile: Profile, private val sheetDialog: GroupedSheetDialog) : (GroupedSheet.Card) -> Unit {
    override fun invoke(it: GroupedSheet.Card) {
        if (enabled) {
            // 0xFF34C759 is larger than Int.MAX_VALUE, so Kotlin reads it as a Long. toInt keeps
            // the low 32 bits, which gives the negative Int that item expects.
            it.item(fragment.getString(R.string.activate), null, R.drawable.ic_outline_check_circle, 0xFF34C759.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigProfileAction(fragment, profile, 1)))
        } else {
            it.item(fragment.getString(R.string.submit), null, R.drawable.ic_baseline_check, 0xFF007AFF.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigProfileAction(fragment, profile, 2)))
        }
        if (enabled && profile.type == Profile.Type.URL) {
            it.item(fragment.getString(R.string.update), null, R.drawable.ic_baseline_refresh, 0xFFFF9500.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigProfileAction(fragment, profile, 3)))
        }
        it.item(fragment.getString(R.string.edit), null, R.drawable.ic_baseline_edit, 0xFF5856D6.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigProfileAction(fragment, profile, 4)))
        it.item(fragment.getString(R.string.edit_content), null, R.drawable.ic_baseline_code, 0xFF007AFF.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigProfileAction(fragment, profile, 5)))
    }
}

/**
 * Sort is always the first row and uses a fragment-level action (code 5) that takes no profile.
 * Duplicate is added only when showDuplicate is true, so the card holds two or three rows.
 */
class ConfigListMenuCard(private val fragment: ConfigFragment, private val showDuplicate: Boolean, private val sheetDialog: GroupedSheetDialog, private val profile: Profile) : (GroupedSheet.Card) -> Unit {
    override fun invoke(it: GroupedSheet.Card) {
        it.item(fragment.getString(R.string.sort), null, R.drawable.ic_baseline_sort, 0xFFFF6B35.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigFragmentAction(fragment, 5)))
        if (showDuplicate) {
            it.item(fragment.getString(R.string.duplicate), null, R.drawable.ic_baseline_content_copy, 0xFF32D74B.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigProfileAction(fragment, profile, 6)))
        }
        it.item(fragment.getString(R.string.export_config), null, R.drawable.ic_baseline_publish, 0xFFFF9500.toInt(), false, null, null, DispatchedAction(sheetDialog, 0xC, ConfigProfileAction(fragment, profile, 7)))
    }
}
