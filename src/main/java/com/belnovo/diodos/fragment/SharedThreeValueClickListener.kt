/*
 * Routes clicks from many unrelated screens through one listener: the constructor captures three
 * untyped values and a branch number, and onClick casts those values to the types its branch
 * expects before acting. A branch either does its work inline (speed tests, option pickers,
 * routing spec edits, STUN server entry, preference toggles, selection sets) or forwards the
 * captured values and the clicked view to a handler elsewhere. The values must be supplied in the
 * order and types the branch reads, or the click throws ClassCastException. Any classId not
 * matched by an earlier branch falls into the final traffic chart branch.
 */
package com.belnovo.diodos.fragment

import android.app.Dialog
import android.content.Context
import android.view.ContextThemeWrapper
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import com.belnovo.diodos.activity.ConfigProxyEditActivity
import com.belnovo.diodos.activity.CustomRoutingActivity
import com.belnovo.diodos.activity.ExitSheetOption
import com.belnovo.diodos.activity.NATDetectionActivity
import com.belnovo.diodos.activity.RequestsActivity
import com.belnovo.diodos.adapter.ConnectionsAdapter
import com.belnovo.diodos.adapter.ProvidersAdapter
import com.belnovo.diodos.adapter.ProxyAdapter
import com.belnovo.diodos.adapter.RequestsAdapter
import com.belnovo.diodos.adapter.SystemProxySwitchAdapter
import com.belnovo.diodos.converter.CustomRoutingCatalog
import com.belnovo.diodos.converter.OutputFormat
import com.belnovo.diodos.converter.RoutingRegion
import com.belnovo.diodos.converter.RoutingService
import com.belnovo.diodos.data.STUNServer
import com.belnovo.diodos.design.adapter.AppCardAdapter
import com.belnovo.diodos.design.adapter.`AppCardAdapter$CardHolder`
import com.belnovo.diodos.dialog.CollectionPickerResultCallback
import com.belnovo.diodos.dialog.DiodosListPickerDialog
import com.belnovo.diodos.dialog.ProfileSelectionAdapterViewHolder
import com.belnovo.diodos.dialog.ProxySettingsSheet
import com.belnovo.diodos.dialog.UpToDateDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.BackupType
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.model.RequestInfo
import com.belnovo.diodos.store.model.AppInfo
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.LiquidPopupWindow
import com.belnovo.diodos.view.WidgetSelectorBottomSheet
import com.belnovo.diodos.view.cards.NetworkStatsCard
import com.belnovo.diodos.view.cards.OutboundModeCard
import com.belnovo.diodos.view.cards.SubscriptionInfoCard
import com.belnovo.diodos.view.cards.TrafficChartCard
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import kotlin.animateClick
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

/** Shared click listener; [classId] selects which captured action runs. */
class SharedThreeValueClickListener(val first: Any?, val second: Any?, val third: Any?, val classId: Int) : View.OnClickListener {
    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        // Each branch reads first, second and third with its own meaning, so the same constructor
        // slot holds different types per classId.
        when (classId) {
            0 -> {
                // Speed-test every proxy of the group
                val group = first as ProxyGroup
                val fragment = second as ProxyFragment
                val groupName = group.name
                // The group is recorded as the active card before any test starts, even when it
                // turns out to have no proxies.
                fragment.activeCardGroup = groupName
                val proxies = group.proxies
                if (proxies.isNotEmpty()) {
                    // One speed test starts per proxy, all at once rather than one after another;
                    // each call returns a Job, and joinAll only waits for them inside a coroutine
                    // without blocking the click.
                    val jobs = proxies.map { fragment.onProxySpeedTest(groupName, it.name, third as ProxyAdapter, true) }
                    fragment.launch {
                        jobs.joinAll()
                    }
                }
            }
            1 -> {
                // Show the option picker for a proxy field
                val activity = first as ConfigProxyEditActivity
                val state = third as ConfigProxyEditActivity.ProxyFieldState
                var options: List<String> = state.pickerOptions
                // An optional field gets a leading blank entry, which is labelled as not set, so
                // the user can clear the value.
                if (!state.required) {
                    options = listOf("") + options
                }
                // A current value missing from the option list is appended so it can still be
                // shown as selected, e.g. options [a, b], optional, value c gives ["", a, b, c]
                // with selectedIndex 3.
                if (!state.value.isBlank() && !options.contains(state.value)) {
                    options = options + state.value
                }
                val labels = options.map {
                    if (it.isBlank()) activity.getString(R.string.config_proxy_edit_not_set)
                    else activity.prettyOptionLabel(state, it)
                }
                // A blank value on a required field, or any value not found, falls back to index
                // 0.
                val selectedIndex = options.indexOf(state.value).takeIf { it >= 0 } ?: 0
                val anchor = second as View
                // The picker is posted to the anchor's message queue rather than opened inside the
                // click callback.
                anchor.post(ProxyFieldPopupRunnable(activity, ArrayList(labels), selectedIndex, anchor, state, options))
            }
            2 -> {
                // Pick the exit of an enabled service, or enable it
                val activity = first as CustomRoutingActivity
                val service = second as RoutingService
                val id = service.id
                // Only an enabled service opens the exit sheet; the shown exit is the one stored
                // in the spec, or the service default when none is stored.
                if (activity.spec.services.contains(id)) {
                    val exit = activity.spec.exits[id] ?: service.defaultExit
                    val onExitSelected: (String) -> Unit = { key -> activity.updateSpec(activity.spec.copy(exits = activity.spec.exits + (service.id to key)), false) }
                    activity.showExitSheet(service.name, service.name, service.icon, service.id, exit, service.excludedRegions, false, onExitSelected)
                } else {
                    (third as Switch).isChecked = true
                }
            }
            3 -> {
                // Toggle a region, keeping the catalog order when adding
                val activity = first as CustomRoutingActivity
                val id = (second as RoutingRegion).id
                val wasSelected = activity.spec.regions.contains(id)
                val selected = !wasSelected
                // The chip is restyled before the spec update so the visual change shows at once.
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                activity.styleRegionChip(third as TextView, selected)
                var spec = activity.spec
                val regions = spec.regions
                if (selected != regions.contains(id)) {
                    val updated = if (!wasSelected) {
                        // Adding rebuilds the list from the catalog order instead of appending,
                        // e.g. catalog [us, jp, sg] with [sg] selected and jp added gives [jp,
                        // sg].
                        CustomRoutingCatalog.regions.map { it.id }.filter { regions.contains(it) || it == id }
                    } else {
                        // Removing keeps the remaining regions in their current order.
                        regions - id
                    }
                    spec = spec.copy(regions = updated)
                }
                activity.updateSpec(spec, false)
            }
            4 -> {
                view.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                val option = second as ExitSheetOption
                (first as (Any?) -> Unit).invoke(option.key)
                (third as BottomSheetDialog).dismiss()
            }
            5 -> {
                // Accept "host" or "host:port" as a custom STUN server
                val input = (first as TextInputEditText).text?.toString()?.trim()
                val activity = second as NATDetectionActivity
                val dialog = third as Dialog
                if (input.isNullOrEmpty()) {
                    activity.updateSelectedServerDisplay()
                    dialog.dismiss()
                } else {
                    val valid = try {
                        val parts = input.split(":")
                        when (parts.size) {
                            1 -> parts[0].isNotEmpty()
                            // A port must parse as an integer from 1 to 65535, so "host:0" and
                            // "host:abc" fail; input with more than one colon, such as an IPv6
                            // literal, is rejected.
                            2 -> parts[0].isNotEmpty() && parts[1].toIntOrNull() != null && parts[1].toInt() in 1..65535
                            else -> false
                        }
                    } catch (e: Exception) {
                        false
                    }
                    // On success the dialog closes; on failure it stays open and a toast explains,
                    // so the user can edit the text.
                    if (valid) {
                        val parts = input.split(":")
                        activity.selectedStunServer = if (parts.size == 2) {
                            STUNServer(parts[0], parts[1].toInt(), true)
                        } else {
                            // Without an explicit port, 3478, the standard STUN port, is used.
                            STUNServer(parts[0], 3478, true)
                        }
                        activity.updateSelectedServerDisplay()
                        dialog.dismiss()
                    } else {
                        Toast.makeText(activity, R.string.invalid_stun_server, Toast.LENGTH_SHORT).show()
                    }
                }
            }
            6 -> {
                // Toggle app icons in the request list, as branch 14 does for connections
                val checkBox = first as CheckBox
                val enabled = !checkBox.isChecked
                checkBox.isChecked = enabled
                val activity = second as RequestsActivity
                activity.sharedPreferences.edit().putBoolean("enable_app_icons", enabled).apply()
                activity.requestsAdapter.notifyDataSetChanged()
                (third as LiquidPopupWindow).dismiss()
            }
            8 -> {
                (first as RequestsAdapter.RequestViewHolder).showConnectionDetails(second as RequestInfo)
            }
            9 -> {
                // Flip the stored expanded state of a group and rebuild the list
                val group = second as SystemProxySwitchAdapter.Item.Group
                val holder = first as SystemProxySwitchAdapter.GroupViewHolder
                // The icon angle comes from the group's current isExpanded, while the stored flag
                // below is flipped from its saved value.
                val rotation = if (!group.isExpanded) 90.0f else 0.0f
                holder.expandIcon.animate().rotation(rotation).setDuration(300L)
                    .setInterpolator(DecelerateInterpolator()).start()
                val adapter = third as SystemProxySwitchAdapter
                val name = group.name
                val key = "system_expanded_group_$name"
                val sharedPreferences = adapter.sharedPreferences
                // A group with no saved flag counts as expanded, so its first click stores false.
                val expanded = !sharedPreferences.getBoolean(key, true)
                sharedPreferences.edit().putBoolean(key, expanded).apply()
                // The list is rebuilt from the adapter's original data so rows are added or hidden
                // to match the new flag.
                adapter.buildItemsFromData(adapter.originalData)
            }
            10 -> {
                val adapter = first as AppCardAdapter
                val info = second as AppInfo
                val packageName = info.packageName
                val selected = adapter.selected
                // Clicking toggles the package's membership in the adapter's shared selection set.
                if (selected.contains(packageName)) {
                    selected.remove(packageName)
                } else {
                    selected.add(packageName)
                }
                val holder = third as `AppCardAdapter$CardHolder`
                // The checkbox is set from the set itself, which keeps it in step with the stored
                // selection.
                holder.checkbox.isChecked = selected.contains(packageName)
                holder.itemView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
            }
            11 -> {
                // A checked radio button means a full backup; otherwise only the configuration is
                // backed up.
                val type = if ((first as RadioButton).isChecked) BackupType.FULL_BACKUP else BackupType.CONFIG_ONLY
                (second as Dialog).dismiss()
                (third as (BackupType) -> Unit).invoke(type)
            }
            12 -> {
                // Show the output format picker for a collection
                val label = third as TextView
                val sheet = first as ProxySettingsSheet
                val onFormatSelected = CollectionPickerResultCallback(sheet, label, 0)
                // Each format is paired with its display label; the items below are built in the
                // same order, so a picked position maps back to its format.
                val formats = listOf(
                    OutputFormat.CLASH_META to "Clash Meta",
                    OutputFormat.CLASH to "Clash",
                    OutputFormat.SING_BOX to "Sing-box",
                    OutputFormat.SURGE to "Surge",
                    OutputFormat.QUANTUMULT_X to "QuantumultX",
                    OutputFormat.SHADOWROCKET to "Shadowrocket",
                    OutputFormat.V2RAY to "V2Ray",
                    OutputFormat.URI to "URI",
                    OutputFormat.BASE64 to "Base64"
                )
                // The second value serves as the Context for strings and for the dialog.
                val context: Context = second as ContextThemeWrapper
                val title = context.getString(R.string.collection_format)
                val items = formats.map { DiodosListPickerDialog.Item(12, it.second, null, false) }
                val onItemPicked: (Int) -> Unit = { index -> onFormatSelected.invoke(formats[index].first) }
                UpToDateDialog(context, title, items, onItemPicked).show()
            }
            13 -> {
                val holder = first as ProfileSelectionAdapterViewHolder
                // The old state is read before flipping so the set change below matches the new
                // checkbox state.
                val checked = holder.checkBox.isChecked
                holder.checkBox.isChecked = !checked
                val adapter = second as ProvidersAdapter
                val profile = third as Profile
                // A box that was unchecked becomes checked, so the profile's uuid is added;
                // otherwise it is removed.
                if (!checked) {
                    (adapter.providers as MutableSet<Any?>).add(profile.uuid)
                } else {
                    (adapter.providers as MutableSet<Any?>).remove(profile.uuid)
                }
            }
            14 -> {
                // Toggle app icons in the connection list
                val checkBox = first as CheckBox
                // The box is flipped by hand and the new state is saved under enable_app_icons.
                val enabled = !checkBox.isChecked
                checkBox.isChecked = enabled
                val fragment = second as ConnectionsFragment
                fragment.sharedPreferences.edit().putBoolean("enable_app_icons", enabled).apply()
                // Every row is rebound so the icon setting applies to rows already on screen.
                fragment.connectionsAdapter.notifyDataSetChanged()
                (third as LiquidPopupWindow).dismiss()
            }
            15 -> {
                val holder = first as WidgetSelectorBottomSheet.WidgetGalleryAdapter.TileHolder
                // The tile shrinks to 96% over 90 ms as press feedback; the follow-up action only
                // runs after that animation ends.
                val animator = holder.container.animate().scaleX(0.96f).scaleY(0.96f).setDuration(90L)
                val card = third as DashboardCard
                val adapter = second as WidgetSelectorBottomSheet.WidgetGalleryAdapter
                animator.withEndAction(SharedThreeValueRunnable(holder, adapter, card, 11)).start()
            }
            16 -> {
                val holder = second as NetworkStatsCard.NetworkStatsViewHolder
                val card = third as DashboardCard
                val action: () -> Unit = { holder.deleteListener?.invoke(card, holder.bindingAdapterPosition) }
                // The icon's click animation runs and then the card-specific action built from the
                // holder and card.
                animateClick(first as ImageView, action)
            }
            17 -> {
                val holder = second as OutboundModeCard.OutboundModeViewHolder
                val card = third as DashboardCard
                val action: () -> Unit = { holder.deleteListener?.invoke(card, holder.bindingAdapterPosition) }
                animateClick(first as ImageView, action)
            }
            18 -> {
                val holder = second as SubscriptionInfoCard.SubscriptionInfoViewHolder
                val card = third as DashboardCard
                val action: () -> Unit = { holder.deleteListener?.invoke(card, holder.bindingAdapterPosition) }
                animateClick(first as ImageView, action)
            }
            else -> {
                val holder = second as TrafficChartCard.TrafficChartViewHolder
                val card = third as DashboardCard
                val action: () -> Unit = { holder.deleteListener?.invoke(card, holder.bindingAdapterPosition) }
                animateClick(first as ImageView, action)
            }
        }
    }
}
