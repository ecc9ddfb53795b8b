/*
 * Fills one card of the proxy settings sheet with selectable rows, chosen by classId: proxy modes
 * (rule, global, direct), sort orders (default, delay) or display modes (list, card, tab). Each
 * row gets title and description strings, an icon, a color and a trailing check that appears only
 * when the row matches the sheet's current value. Its click handler receives the row's key; mode
 * and display-mode rows use ProxySettingsChoiceClick, which passes the choice to the sheet's
 * callbacks.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.view.sheet.GroupedSheet.Card

/**
 * Invoked with the Card being built; the sheet supplies the context and the current values, while
 * dialog and accentColor are passed through to showCheck and the click handlers.
 */
class ProxySettingsSheetCallback(
    private val sheet: ProxySettingsSheet,
    private val dialog: GroupedSheetDialog,
    private val accentColor: Int,
    private val classId: Int,
) : (Any?) -> Unit {

    override fun invoke(obj: Any?) {
        when (classId) {
            0 -> {
                val card = obj as Card
                // Each entry pairs (key, title res, description res) with (icon res, ARGB color);
                // the key is what gets compared with the current value and handed to the click
                // handler.
                val entries = listOf(
                    Pair(
                        Triple("rule", R.string.rule, R.string.rule_mode_desc),
                        Pair(R.drawable.ic_baseline_filter_list, 0xFF007AFF.toInt())
                    ),
                    Pair(
                        Triple("global", R.string.global, R.string.global_mode_desc),
                        Pair(R.drawable.ic_baseline_public, 0xFF34C759.toInt())
                    ),
                    Pair(
                        Triple("direct", R.string.direct, R.string.direct_mode_desc),
                        Pair(R.drawable.ic_baseline_directions_run, 0xFFFF9500.toInt())
                    )
                )
                for (entry in entries) {
                    val first = entry.first
                    val second = entry.second
                    // The mode is compared as an exact String, so the global row is checked only
                    // when sheet.mode equals "global".
                    val context = sheet.context as Context
                    card.item(
                        context.getString(first.second),
                        context.getString(first.third),
                        second.first,
                        second.second,
                        accessory = ProxySettingsSheet.showCheck(
                            dialog, accentColor, (sheet.mode as String) == first.first
                        ),
                        onClick = ProxySettingsChoiceClick(dialog, sheet, first, 1),
                    )
                }
            }
            1 -> {
                val card = obj as Card
                // Any value other than Delay, null included, counts as Default, so exactly one
                // sort row is always checked.
                val currentSort = if ((sheet.sort as ProxySort?) == ProxySort.Delay) {
                    ProxySort.Delay
                } else {
                    ProxySort.Default
                }
                val entries = listOf(
                    Pair(
                        Triple(ProxySort.Default, R.string.default_sort, R.string.default_sort_desc),
                        Pair(R.drawable.ic_baseline_sort, 0xFF8E8E93.toInt())
                    ),
                    Pair(
                        Triple(ProxySort.Delay, R.string.delay_sort, R.string.delay_sort_desc),
                        Pair(R.drawable.ic_baseline_flash_on, 0xFFFFCC00.toInt())
                    )
                )
                for (entry in entries) {
                    val first = entry.first
                    val second = entry.second
                    val context = sheet.context as Context
                    card.item(
                        context.getString(first.second),
                        context.getString(first.third),
                        second.first,
                        second.second,
                        accessory = ProxySettingsSheet.showCheck(dialog, accentColor, currentSort == first.first),
                        onClick = NewProfileDialogSubmitAction(dialog, currentSort, first, sheet),
                    )
                }
            }
            else -> {
                val card = obj as Card
                val entries = listOf(
                    Pair(
                        Triple(ProxyDisplayMode.LIST, R.string.display_mode_list, R.string.display_mode_list_desc),
                        Pair(R.drawable.ic_baseline_view_list, 0xFF5856D6.toInt())
                    ),
                    Pair(
                        Triple(ProxyDisplayMode.CARD, R.string.display_mode_card, R.string.display_mode_card_desc),
                        Pair(R.drawable.ic_baseline_view_module, 0xFFAF52DE.toInt())
                    ),
                    Pair(
                        Triple(ProxyDisplayMode.TAB, R.string.display_mode_tab, R.string.display_mode_tab_desc),
                        Pair(R.drawable.ic_baseline_tab, 0xFF30B0C7.toInt())
                    )
                )
                for (entry in entries) {
                    val first = entry.first
                    val second = entry.second
                    val context = sheet.context as Context
                    card.item(
                        context.getString(first.second),
                        context.getString(first.third),
                        second.first,
                        second.second,
                        accessory = ProxySettingsSheet.showCheck(
                            dialog, accentColor, (sheet.displayMode as ProxyDisplayMode?) == first.first
                        ),
                        onClick = ProxySettingsChoiceClick(dialog, sheet, first, 0),
                    )
                }
            }
        }
    }
}
