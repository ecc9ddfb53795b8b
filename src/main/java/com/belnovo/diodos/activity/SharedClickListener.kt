/*
 * Routes clicks from many screens, dialogs and list adapters through one View.OnClickListener,
 * picking the behaviour by the integer classId given at construction. Each branch casts captured0
 * and captured1 to the types it needs and then updates activity state, preferences or adapter
 * data, or forwards the captured item to a callback held by an adapter or dialog. Since the casts
 * only run inside onClick, a listener built with values that don't match its classId fails with
 * ClassCastException on the first click, not when it is created. Any classId outside 0 to 28 falls
 * to the final branch, which closes a connection.
 */
package com.belnovo.diodos.activity

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.TooltipPopupMerged
import androidx.transition.AutoTransition
import androidx.lifecycle.lifecycleScope
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import com.caverock.androidsvg.SVG
import com.belnovo.diodos.AccessControlActivity
import com.belnovo.diodos.adapter.ConnectionsAdapter
import com.belnovo.diodos.adapter.JsScriptAdapter
import com.belnovo.diodos.adapter.MediaTestAdapter
import com.belnovo.diodos.adapter.ProxyGroupTabAdapter
import com.belnovo.diodos.adapter.RequestsAdapter
import com.belnovo.diodos.adapter.STUNServerAdapter
import com.belnovo.diodos.adapter.SystemProxySwitchAdapter
import com.belnovo.diodos.agent.ModelSwitchMenu
import com.belnovo.diodos.agent.store.Conversation
import com.belnovo.diodos.agent.ui.AssistantMessageViewHolder
import com.belnovo.diodos.agent.ui.ChatMessage
import com.belnovo.diodos.agent.ui.ConversationAdapter
import com.belnovo.diodos.converter.CustomRoutingSpec
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.RoutingService
import com.belnovo.diodos.core.model.Connection
import com.belnovo.diodos.design.AccessControlDesign
import com.belnovo.diodos.design.adapter.EditableTextMapAdapter
import com.belnovo.diodos.design.adapter.LogFileAdapter
import com.belnovo.diodos.design.model.LogFile
import com.belnovo.diodos.dialog.CollectionPickerResultCallback
import com.belnovo.diodos.dialog.ConnectionDetailDialog
import com.belnovo.diodos.dialog.DiodosLanSenderDialog
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.dialog.OverrideScopeDialog
import com.belnovo.diodos.dialog.ProxySettingsSheet
import com.belnovo.diodos.dialog.SimpleChoiceDialog
import com.belnovo.diodos.fragment.ConnectionsFragment
import com.belnovo.diodos.fragment.closeAllConnections
import com.belnovo.diodos.manager.LanBackupTransferManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.model.MediaService
import com.belnovo.diodos.model.MediaServiceCategory
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.store.model.DashboardTheme
import com.belnovo.diodos.ui.adapter.ConnectionAdapter
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.util.iperf.IperfDiscovery
import com.belnovo.diodos.view.LiquidPopupWindow
import java.util.UUID
import kotlin.applyToActivity
import kotlinx.coroutines.launch

/**
 * Holds the two values a branch works on, with classId picking the branch; what each captured
 * value is depends entirely on classId, so all three must be supplied together.
 */
class SharedClickListener(
    val captured0: Any?,
    val classId: Int,
    val captured1: Any?
) : View.OnClickListener {

    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View) {
        // Each branch reads only its own casts, so one instance serves exactly one behaviour for
        // its whole life.
        when (classId) {
            0 -> {
                val iperfActivity = captured0 as IperfActivity
                val peer = captured1 as IperfDiscovery.Peer
                // A discovered peer is only taken as the target while no client exists, so
                // clicking a peer during a running test does nothing.
                if (iperfActivity.client == null) {
                    val address = peer.address
                    val displayName = peer.displayName
                    val port = peer.port
                    iperfActivity.target = IperfActivity.Target(address, port, displayName)
                    // The saved string is built with formatHostPort, which takes port before
                    // address, and apply() writes it in the background, so the UI never waits for
                    // the write.
                    iperfActivity.prefs.edit().putString("target", IperfActivity.formatHostPort(port, address)).apply()
                    // Parameters are rendered before the test starts so the screen shows the new
                    // target as the run begins.
                    iperfActivity.renderParams()
                    iperfActivity.startTest()
                }
            }
            1 -> {
                val fieldState = captured0 as ConfigGroupEditActivity.FieldState
                val spec = fieldState.spec
                var options: List<String> = spec.options
                // Every key except "type" gets a leading blank option so the field can be cleared.
                // For example, options [a, b] on key "mode" become ["", a, b].
                if (spec.key != "type") {
                    options = listOf("") + options
                }
                val value = fieldState.value
                // A current value missing from the spec's options is appended so it stays
                // selectable. With value "c", ["", a, b] becomes ["", a, b, c] and the preselected
                // index is 3.
                if (value.isNotBlank() && !options.contains(value)) {
                    options = options + value
                }
                val configGroupEditActivity = captured1 as ConfigGroupEditActivity
                val labels = ArrayList<String>(options.size)
                for (option in options) {
                    // Blank options are shown as "not set"
                    labels.add(if (option.isBlank()) configGroupEditActivity.getString(R.string.config_proxy_edit_not_set) else option)
                }
                // A value not found in the list, such as a blank value on the "type" key, which
                // has no blank entry, falls back to index 0, so the first real option is
                // preselected.
                var indexOf = options.indexOf(fieldState.value)
                if (indexOf < 0) {
                    indexOf = 0
                }
                // The callback gets the raw options list, not the labels, so the chosen index maps
                // back to the stored value and not to the "not set" text.
                val onChoice = SharedCallback(options, fieldState, configGroupEditActivity, 1) as (Int) -> Unit
                val simpleChoiceDialog = SimpleChoiceDialog(configGroupEditActivity, spec.label, labels, indexOf, null, onChoice)
                simpleChoiceDialog.show()
            }
            // Same flow as the branch above, except that two keys, "type" and "behavior", are kept
            // without a blank entry.
            2 -> {
                // Fields that must always have a value get no empty choice
                val requiredKeys = setOf("type", "behavior")
                val fieldState = captured0 as ConfigProviderEditActivity.FieldState
                val spec = fieldState.spec
                var options: List<String> = spec.options
                if (!requiredKeys.contains(spec.key)) {
                    options = listOf("") + options
                }
                val value = fieldState.value
                // A custom current value is kept as an extra last choice. For example, options [x]
                // on key "url" with value "y" give ["", x, y].
                if (value.isNotBlank() && !options.contains(value)) {
                    options = options + value
                }
                val configProviderEditActivity = captured1 as ConfigProviderEditActivity
                val labels = ArrayList<String>(options.size)
                for (option in options) {
                    labels.add(if (option.isBlank()) configProviderEditActivity.getString(R.string.config_proxy_edit_not_set) else option)
                }
                // The index is found after the list is final, so an appended value is preselected
                // at its new position.
                var indexOf = options.indexOf(fieldState.value)
                if (indexOf < 0) {
                    indexOf = 0
                }
                val onChoice = SharedCallback(options, fieldState, configProviderEditActivity, 2) as (Int) -> Unit
                val simpleChoiceDialog = SimpleChoiceDialog(configProviderEditActivity, spec.label, labels, indexOf, null, onChoice)
                simpleChoiceDialog.show()
            }
            3 -> {
                val customRoutingActivity = captured0 as CustomRoutingActivity
                val tab = captured1 as CustomRoutingActivity.Tab
                // Clicking the tab that is already current returns early, which skips the haptic
                // tick and the rebuild animation.
                if (tab == customRoutingActivity.currentTab) {
                    return
                }
                customRoutingActivity.tabBar.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
                // currentTab must be set before refreshTabs so the tab bar draws the new
                // selection.
                customRoutingActivity.currentTab = tab
                customRoutingActivity.refreshTabs()
                // Assumes the children of tabBar are in the same order as tabs, since the list
                // index is used as the child position.
                val child = customRoutingActivity.tabBar.getChildAt(customRoutingActivity.tabs.indexOf(tab))
                // Center the selected tab in the scroll view
                val scrollX = child.left + child.width / 2 - customRoutingActivity.tabScroll.width / 2
                // Negative offsets for tabs near the left edge are clamped to 0. For example, left
                // 300, width 100 and scroll width 400 give 300 + 50 - 200 = 150.
                customRoutingActivity.tabScroll.smoothScrollTo(if (scrollX < 0) 0 else scrollX, 0)
                // Sections start hidden and shifted down by dp(6) before being rebuilt, then fade
                // and slide into place over 180 ms.
                customRoutingActivity.sectionsContainer.alpha = 0.0f
                customRoutingActivity.sectionsContainer.translationY = customRoutingActivity.dp(6).toFloat()
                customRoutingActivity.buildSections()
                applyToActivity(customRoutingActivity)
                customRoutingActivity.sectionsContainer.animate().alpha(1.0f).translationY(0.0f).setDuration(180L).start()
            }
            4 -> {
                val customRoutingActivity = captured1 as CustomRoutingActivity
                val selected = captured0 as ArrayList<RoutingService>
                // All already selected: remove them, otherwise add them
                val allSelected = selected.all { customRoutingActivity.spec.services.contains(it.id) }
                val ids = ArrayList<String>(selected.size)
                for (routingService in selected) {
                    ids.add(routingService.id)
                }
                val customRoutingSpec: CustomRoutingSpec = if (allSelected) {
                    customRoutingActivity.spec.copy(services = customRoutingActivity.spec.services - ids.toSet())
                } else {
                    customRoutingActivity.spec.copy(services = customRoutingActivity.spec.services + ids)
                }
                // A haptic tick confirms the group toggle before updateSpec applies the new copy
                // of the spec.
                view.performHapticFeedback(HapticFeedbackConstants.CONTEXT_CLICK)
                customRoutingActivity.updateSpec(customRoutingSpec, false)
            }
            5 -> {
                val requestsActivity = captured1 as RequestsActivity
                // The popup menu's clear action: the popup is dismissed first, then the records
                // are cleared.
                (captured0 as LiquidPopupWindow).dismiss()
                requestsActivity.clearRequests()
            }
            6 -> {
                val themeSettingsActivity = captured0 as ThemeSettingsActivity
                val theme = captured1 as DashboardTheme
                // The theme is only written when it differs from the stored one. The simple-theme
                // flag is set true for Simple and false for any other theme.
                if (themeSettingsActivity.uiStore.dashboardTheme != theme) {
                    val uiStore = themeSettingsActivity.uiStore
                    uiStore.store.provider.setString("dashboard_theme", theme.name)
                    uiStore.dashboardSimpleThemeEnabled = theme == DashboardTheme.Simple
                }
                // The selection UI is updated on every click, even when the theme did not change.
                themeSettingsActivity.updateDashboardThemeSelectionUI(theme)
                // Choosing Poster with no image URI saved yet opens PosterThemeSettingsActivity so
                // the poster theme has an image.
                if (theme == DashboardTheme.Poster && themeSettingsActivity.uiStore.posterThemeImageUri.length == 0) {
                    val intent = Intent(themeSettingsActivity, PosterThemeSettingsActivity::class.java)
                    themeSettingsActivity.startActivity(intent)
                }
            }
            7 -> {
                val themeSettingsActivity = captured0 as ThemeSettingsActivity
                val themeColor = captured1 as ThemeColorManager.ThemeColor
                // CUSTOM opens the colour input dialog and saves nothing here. Any other colour is
                // written under "theme_color_id" in the private (mode 0) preferences and then
                // applied at once.
                if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                    themeSettingsActivity.showCustomColorInputDialog()
                } else {
                    themeSettingsActivity.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE).edit().putString("theme_color_id", themeColor.id).apply()
                    themeSettingsActivity.applyThemeColorChange(themeColor)
                }
            }
            8 -> {
                val wifiChannelScanActivity = captured0 as WifiChannelScanActivity
                val bssid = (captured1 as WifiChannelScanActivity.Ap).bssid
                // Clicking the selected access point again clears the selection
                wifiChannelScanActivity.selected = if (bssid != wifiChannelScanActivity.selected) bssid else null
                wifiChannelScanActivity.renderList()
            }
            9 -> {
                ((captured0 as STUNServerAdapter).onServerSelected as (MediaServiceCategory) -> Unit).invoke(captured1 as MediaServiceCategory)
            }
            10 -> {
                // The row click of the connection list: the detail dialog of the connection.
                val adapter = captured0 as ConnectionsAdapter
                ConnectionDetailDialog.show(view.context, captured1 as ConnectionInfo, adapter.isAppIconEnabled(), adapter.onCloseConnection, ConnectionDetailDialog.Options(R.string.connection_details, null))
            }
            11 -> {
                // A proxy chain name tapped in a connection row goes to the adapter's callback.
                (captured0 as ConnectionsAdapter).onProxyChainSelected?.invoke(captured1 as String)
            }
            12 -> {
                // Pressed state is cleared first so the row does not stay highlighted while the
                // toggle callback runs.
                view.isPressed = false
                val jsScript = captured0 as JsScript
                val jsScriptAdapter = captured1 as JsScriptAdapter
                // The callback gets the inverse of the current enabled flag; the script itself is
                // not changed here, so the callback owns the update.
                if (jsScript.enabled) {
                    jsScriptAdapter.onScriptToggle.invoke(jsScript, false)
                } else {
                    jsScriptAdapter.onScriptToggle.invoke(jsScript, true)
                }
            }
            13 -> {
                val mediaService = captured0 as MediaService
                // Clicks are ignored while the service status is 2; any other status starts a test
                // through onTestClick.
                if (mediaService.status != 2) {
                    (captured1 as MediaTestAdapter).onTestClick.invoke(mediaService)
                }
            }
            14 -> {
                val renderer = captured0 as ProxyGroupTabAdapter
                val name = (captured1 as ProxyGroup).name
                // Only a group whose name differs from stateStack is handled, so clicking the
                // current group does nothing. The name is stored before the tabs refresh, and the
                // callback held in document then receives it.
                if (renderer.stateStack != name) {
                    renderer.stateStack = name
                    renderer.updateTabSelection()
                    (renderer.document as (String) -> Unit).invoke(name)
                }
            }
            15 -> {
                // A proxy chain name tapped in a request row goes to the adapter's callback.
                (captured0 as RequestsAdapter).onProxyChainSelected?.invoke(captured1 as String)
            }
            16 -> {
                (captured0 as SystemProxySwitchAdapter).onGroupSpeedTest.invoke((captured1 as SystemProxySwitchAdapter.Item.Group).name)
            }
            17 -> {
                // Expanded state is kept in a set shared through the AssistantMessageViewHolder
                // class and keyed by message id, not in the holder instance, so each click flips
                // membership for that id.
                val expandedThinkingIds = AssistantMessageViewHolder.expandedThinkingIds
                val id = (captured0 as ChatMessage).id
                // wasExpanded holds the state before the toggle: false means the message was
                // collapsed and is now expanded.
                val wasExpanded = expandedThinkingIds.contains(id)
                if (!wasExpanded) {
                    expandedThinkingIds.add(id)
                } else {
                    expandedThinkingIds.remove(id)
                }
                val assistantMessageViewHolder = captured1 as AssistantMessageViewHolder
                val parent = assistantMessageViewHolder.thinkingContainer.parent
                val group = if (parent is ViewGroup) parent else null
                // The transition starts on the parent before the views change so the show or hide
                // animates over 200 ms. If the parent is not a ViewGroup, the change is applied
                // without animation.
                if (group != null) {
                    val transitionSet: TransitionSet = AutoTransition()
                    transitionSet.setDuration(200L)
                    TransitionManager.beginDelayedTransition(group, transitionSet)
                }
                assistantMessageViewHolder.thinkingArrow.text = if (!wasExpanded) "▾" else "▸"
                // An expanded message shows its thinking text and the ▾ arrow.
                assistantMessageViewHolder.thinkingText.visibility = if (!wasExpanded) View.VISIBLE else View.GONE
            }
            18 -> {
                val conversation = captured0 as Conversation
                (captured1 as ConversationAdapter).onConversationClick.invoke(conversation)
            }
            19 -> {
                val tooltipPopup = captured0 as TooltipPopupMerged
                (tooltipPopup.mLayoutParams as (Set<String>) -> Unit).invoke((tooltipPopup.mTmpDisplayFrame as Set<String>).toSet())
                (captured1 as Dialog).dismiss()
            }
            20 -> {
                val menu = captured0 as ModelSwitchMenu
                (menu.onModelPicked as (String) -> Unit).invoke(captured1 as String)
                val popupWindow = menu.popup
                if (popupWindow != null) {
                    popupWindow.dismiss()
                }
            }
            21 -> {
                // An onBack handler set on the design takes priority; finish() is only the
                // fallback when none is set.
                val onBack = (captured0 as AccessControlDesign).onBack
                if (onBack != null) {
                    onBack.invoke()
                } else {
                    (captured1 as AccessControlActivity).finish()
                }
            }
            22 -> {
                val stunServerAdapter = captured0 as STUNServerAdapter
                // Removal searches by equals, so a click after the item is gone (indexOf returns
                // -1) does nothing and never sends a stale position to notifyItemRemoved.
                val index = (stunServerAdapter.selectedServer as ArrayList<Any?>).indexOf(captured1)
                if (index >= 0) {
                    (stunServerAdapter.selectedServer as ArrayList<Any?>).removeAt(index)
                    stunServerAdapter.notifyItemRemoved(index)
                }
            }
            23 -> {
                val editableTextMapAdapter = captured0 as EditableTextMapAdapter
                // indexOf removes the first equal pair, so when two rows hold the same key and
                // value, the earlier row is the one removed.
                val index = editableTextMapAdapter.values.indexOf(captured1 as Pair<String, String>)
                if (index >= 0) {
                    editableTextMapAdapter.values.removeAt(index)
                    editableTextMapAdapter.notifyItemRemoved(index)
                }
            }
            24 -> {
                (captured0 as LogFileAdapter).open.invoke(captured1 as LogFile)
            }
            25 -> {
                val proxySettingsSheet = captured0 as ProxySettingsSheet
                val onMode = proxySettingsSheet.onMode as Function2<Any?, Any?, Any?>
                val onSort = proxySettingsSheet.onSort as OperatorChain
                val textView = captured1 as TextView
                // onMode is called with onSort and a new CollectionPickerResultCallback built from
                // the sheet and the tapped TextView with id 1.
                onMode.invoke(onSort, CollectionPickerResultCallback(proxySettingsSheet, textView, 1))
            }
            26 -> {
                val device = captured1 as LanBackupTransferManager.Device
                val dialog = captured0 as DiodosLanSenderDialog
                // Selecting a device switches from discovery to pairing: any earlier code and
                // error are cleared, and the discovery panel is hidden (8, GONE) while the pairing
                // panel is shown (0, VISIBLE).
                dialog.selectedDevice = device
                dialog.pairingCode.setLength(0)
                dialog.pairingError.visibility = View.GONE
                dialog.discoveryPanel.visibility = View.GONE
                dialog.pairingPanel.visibility = View.VISIBLE
                dialog.root.findViewById<TextView>(R.id.pairing_device_name).text = device.displayName
                dialog.root.findViewById<TextView>(R.id.pairing_platform).text = dialog.platformLabel(device)
                val deviceIcon = dialog.root.findViewById<ImageView>(R.id.pairing_device_icon)
                deviceIcon.setImageResource(if (device.isMobile) R.drawable.ic_lan_phone else R.drawable.ic_lan_desktop)
                val context = deviceIcon.context
                try {
                    ThemeManager.getCurrentIsDarkMode(context)
                } catch (e: Exception) {
                }
                // Tint the icon with the current theme color
                val sharedPreferences = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val colorId = sharedPreferences.getString("theme_color_id", null)
                // BLUE is used when no colour id is stored or when the stored id matches no
                // ThemeColor.
                var themeColor = ThemeColorManager.ThemeColor.BLUE
                if (colorId != null) {
                    val found = ThemeColorManager.ThemeColor.values().firstOrNull { it.id == colorId }
                    if (found != null) {
                        themeColor = found
                    }
                }
                val lightColor = themeColor.lightColor
                deviceIcon.imageTintList = ColorStateList.valueOf(
                    if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) sharedPreferences.getInt("theme_color_custom_light", lightColor) else lightColor
                )
                // The code was emptied above, so this renders the pairing code from an empty
                // buffer before the panel animates in.
                dialog.renderPairingCode()
                LanBackupDialogStyler.animateIn(dialog.pairingPanel)
            }
            27 -> {
                val overrideScopeDialog = captured0 as OverrideScopeDialog
                // Radio buttons are checked in the order current-only, global, selected. If none
                // is checked, the default OverrideScope() is used.
                val overrideScopeAll = if (overrideScopeDialog.radioCurrentOnly.isChecked) {
                    JsScript.OverrideScope(JsScript.OverrideScope.ScopeType.CURRENT_ONLY)
                } else if (overrideScopeDialog.radioGlobal.isChecked) {
                    JsScript.OverrideScope(JsScript.OverrideScope.ScopeType.GLOBAL)
                } else if (overrideScopeDialog.radioSelected.isChecked) {
                    JsScript.OverrideScope(
                        JsScript.OverrideScope.ScopeType.SELECTED,
                        (overrideScopeDialog.profileAdapter.providers as Set<UUID>).toSet()
                    )
                } else {
                    JsScript.OverrideScope()
                }
                // The listener is optional; the dialog is dismissed whether or not a listener got
                // the scope.
                val onDoneVar = overrideScopeDialog.listener
                if (onDoneVar != null) {
                    onDoneVar.onScopeSelected(overrideScopeAll)
                }
                (captured1 as Dialog).dismiss()
            }
            28 -> {
                (captured0 as LiquidPopupWindow).dismiss()
                val connectionsFragment = captured1 as ConnectionsFragment
                connectionsFragment.viewLifecycleOwner.lifecycleScope.launch {
                    connectionsFragment.closeAllConnections()
                }
            }
            else -> {
                (captured0 as ConnectionAdapter).onCloseClick.invoke(captured1 as Connection)
            }
        }
    }
}
