/*
 * Routes clicks from many screens through one View.OnClickListener. The constructor pairs an
 * integer classId with a target object, and onClick switches on classId, casts target to the
 * matching type and runs its action. Those actions include dismissing dialogs, finishing
 * activities, toggling controls and starting or stopping the Wi-Fi roaming monitor. The listener
 * keeps no state of its own; shared state lives on the targets, such as the monitor and the
 * expanded-thinking id set.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.net.wifi.WifiManager
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.AutoTransition
import androidx.transition.TransitionManager
import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.OverrideSettingsActivity
import com.belnovo.diodos.activity.NavigationSettingsActivity
import com.belnovo.diodos.activity.NetworkInfoActivity
import com.belnovo.diodos.activity.SecuritySettingsActivity
import com.belnovo.diodos.activity.WifiChannelScanActivity
import com.belnovo.diodos.activity.WifiRoamingTestActivity
import com.belnovo.diodos.util.network.WifiRoamingMonitor
import com.belnovo.diodos.adapter.ConfigGroupAdapter
import com.belnovo.diodos.adapter.ConfigProviderAdapter
import com.belnovo.diodos.adapter.ConfigProxyAdapter
import com.belnovo.diodos.adapter.ConfigRuleAdapter
import com.belnovo.diodos.adapter.PosterDisplayItemAdapter
import com.belnovo.diodos.agent.dialog.ConversationsBottomSheet
import com.belnovo.diodos.agent.ui.AssistantMessageViewHolder
import com.belnovo.diodos.design.SecuritySettingsDesign
import com.belnovo.diodos.meta.R
import com.google.android.material.bottomsheet.BottomSheetDialog

/**
 * classId and target must be created as a matching pair, because each branch casts target
 * unchecked to one type and a mismatch throws ClassCastException at click time; any classId
 * outside 0 to 28 falls to the DiodosFormDialog branch.
 */
class DiodosErrorDialogClickListener(private val classId:Int,val target:Any): View.OnClickListener {
    override fun onClick(v: View?) {
        when (classId){
            0-> (target as LanguageDialog).dismiss()
            1-> (target as SwitchCompat).performClick()
            2-> (target as NavigationSettingsActivity).finish()
            3-> (target as NetworkInfoActivity.Row).action?.invoke()
            4-> (target as SecuritySettingsActivity).finish()
            5-> (target as WifiChannelScanActivity).requestScan()
            6-> {
                val activity = (target as WifiRoamingTestActivity)
                // A tap while the monitor runs acts as Stop: it halts the monitor, lets the screen
                // sleep again, relabels the button to start, sets renderedEvents to -1 and
                // refreshes the display through tick().
                if (activity.monitor.running.get()) {
                    activity.monitor.stop()
                    activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    activity.actionButton.setText(R.string.wifi_roaming_start)
                    activity.renderedEvents = -1
                    activity.tick()
                    return
                }
                // Starting needs location readiness; without it only the status text changes and
                // the monitor stays idle.
                if (!activity.locationReady()) {
                    activity.statusText.setText(R.string.network_info_needs_location)
                    return
                }
                activity.idleSamples.clear()
                activity.renderedEvents = -1
                val monitor = activity.monitor
                // Start sampling and probing only if the monitor is not already running
                if (monitor.running.compareAndSet(false, true)) {
                    // Buffers are cleared and startedAt is stamped before the threads start, so a
                    // new run never shows samples, probes or events from the last one.
                    monitor.samples.clear()
                    monitor.probes.clear()
                    monitor.events.clear()
                    monitor.startedAt = System.currentTimeMillis()
                    val sampler = Thread(WifiRoamingMonitor.WifiRoamingTask(monitor, 0), "wifi-roam-sampler")
                    // Daemon threads do not keep the JVM alive on their own; ending them is left
                    // to monitor.stop().
                    sampler.isDaemon = true
                    sampler.start()
                    monitor.sampler = sampler
                    val prober = Thread(WifiRoamingMonitor.WifiRoamingTask(monitor, 1), "wifi-roam-prober")
                    prober.isDaemon = true
                    prober.start()
                    monitor.prober = prober
                }
                val wm = activity.applicationContext
                    .getSystemService(Context.WIFI_SERVICE) as? WifiManager
                // A missing WifiManager makes the scan call a no-op, and runCatching swallows any
                // exception from the deprecated startScan, so the start path still completes.
                runCatching { @Suppress("DEPRECATION") wm?.startScan() }
                // The screen is kept on for the length of the run, and the flag is cleared again
                // on stop.
                activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                activity.actionButton.setText(R.string.wifi_roaming_stop)
                activity.tick()
            }
            // Taps are ignored in sort mode, and also when bindingAdapterPosition is NO_POSITION,
            // as for a holder not bound or being removed; the same rule repeats for providers,
            // proxies and rules.
            7-> if (!(target as ConfigGroupAdapter.GroupViewHolder).isSortMode()) target.let { val pos = it.bindingAdapterPosition;if (pos != RecyclerView.NO_POSITION) it.onItemClick(pos) }
            8-> if (!(target as ConfigProviderAdapter.ProviderViewHolder).isSortMode()) target.let { val pos = it.bindingAdapterPosition;if (pos != RecyclerView.NO_POSITION) it.onItemClick(pos) }
            9-> if (!(target as ConfigProxyAdapter.ProxyViewHolder).isSortMode()) target.let { val pos = it.bindingAdapterPosition;if (pos != RecyclerView.NO_POSITION) it.onItemClick(pos) }
            10-> if (!(target as ConfigRuleAdapter.RuleViewHolder).isSortMode()) target.let { val pos = it.bindingAdapterPosition;if (pos != RecyclerView.NO_POSITION) it.onItemClick(pos) }
            11->{
                val holder = (target as PosterDisplayItemAdapter.ViewHolder)
                // Inverts the toggle's checked state for a tap anywhere on the item.
                holder.toggle.isChecked = !holder.toggle.isChecked
            }
            12-> (target as ConversationsBottomSheet).dismiss()
            13-> {
                // With no current message id the tap does nothing.
                val adapterPos = (target as AssistantMessageViewHolder).currentMessageId ?: return
                // Expansion is tracked in a set shared by all holders and keyed by message id, not
                // by the view, so it follows the message when holders are recycled. For example,
                // tapping message 5 when it is absent adds it, shows the text and sets the arrow
                // to ▾; a second tap removes it and hides the text.
                val newExpanded = adapterPos !in AssistantMessageViewHolder.expandedThinkingIds
                if (newExpanded) AssistantMessageViewHolder.expandedThinkingIds.add(adapterPos)
                else AssistantMessageViewHolder.expandedThinkingIds.remove(adapterPos)
                val rv = target.thinkingContainer.parent as? ViewGroup
                if (rv != null) {
                    // The 200 ms transition begins on the container's parent before the visibility
                    // change, so that layout change animates.
                    val t = AutoTransition().apply { setDuration(200L) }
                    TransitionManager.beginDelayedTransition(rv, t)
                }
                target.thinkingArrow.text = if (newExpanded) "▾" else "▸"
                target.thinkingText.visibility = if (newExpanded) View.VISIBLE else View.GONE
            }
            14-> {
                val currentActivity = target as OverrideSettingsActivity
                val dispatcher = currentActivity.onBackPressedDispatcher
                // Going through the dispatcher lets registered back callbacks run before the
                // activity closes; finish() is the fallback.
                if (dispatcher != null) {
                    dispatcher.onBackPressed()
                } else {
                    currentActivity.finish()
                }
            }
            // trySend queues the GoBack request without suspending, so the click thread never
            // blocks on the channel.
            15->(target as SecuritySettingsDesign).requests.trySend(SecuritySettingsDesign.Request.GoBack)
            16->(target as BaseActivity).onBackPressed()
            17-> (target as LanguageDialog).dismiss()
            18-> (target as ImportIconRulesDialog).dismiss()
            19-> (target as DisableAppLockDialog).dismiss()
            20-> (target as CheckBox).toggle()
            21-> (target as BottomSheetDialog).dismiss()
            // The target is any no-argument function; its result is ignored.
            22-> (target as Function0<*>).invoke()
            23-> (target as DiodosLanReceiverDialog).dismiss()
            24-> (target as UpToDateDialog).dismiss()
            25-> (target as LockTimeoutDialog).dismiss()
            26-> (target as GotoLineDialog).dismiss()
            27-> (target as DiodosDisclaimerDialog).dismiss()
            28-> {
                // The clicked view's id picks the option, so one listener serves all three radio
                // buttons.
                val id = v!!.id
                val dialog = target as OverrideScopeDialog
                // Each branch sets all three radios so exactly one stays checked; only the
                // selected-profiles option shows the profile list, and an unknown id changes
                // nothing.
                if (id == R.id.radioCurrentOnly) {
                    dialog.radioCurrentOnly.isChecked = true
                    dialog.radioGlobal.isChecked = false
                    dialog.radioSelected.isChecked = false
                    dialog.cardProfileList.visibility = View.GONE
                } else if (id == R.id.radioGlobal) {
                    dialog.radioCurrentOnly.isChecked = false
                    dialog.radioGlobal.isChecked = true
                    dialog.radioSelected.isChecked = false
                    dialog.cardProfileList.visibility = View.GONE
                } else if (id == R.id.radioSelected) {
                    dialog.radioCurrentOnly.isChecked = false
                    dialog.radioGlobal.isChecked = false
                    dialog.radioSelected.isChecked = true
                    dialog.cardProfileList.visibility = View.VISIBLE
                }
            }
            else-> (target as DiodosFormDialog).dismiss()
        }

    }

}
