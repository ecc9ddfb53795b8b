/*
 * A single click listener whose action depends on classId and on what first and second hold. Mode
 * 0 moves the STUN server selection inside a STUNServerAdapter, 1 opens a source URL dialog on a
 * subscription edit screen, and 2 opens a script or parameter editor for a proxy operator. Any
 * other value, which the controller constructor sets to 3, handles a bottom navigation tap. index
 * is the row or navigation position the listener was created for and never changes. A navigation
 * tap either plays a press animation for the service toggle, or records handoff ids, updates the
 * controller's selection and then calls its item listener.
 */
package com.belnovo.diodos.adapter

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.activity.ConverterSubscriptionEditActivity
import com.belnovo.diodos.activity.OperatorChainEditActivity
import com.belnovo.diodos.activity.OperatorScriptEditActivity
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.data.STUNServer
import com.belnovo.diodos.dialog.OperatorParamEditor
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.navigation.ModernBottomNavigationController
import kotlin.pendingSourceItemId
import kotlin.pendingTargetItemId

/**
 * Click listener for STUN servers and other list items
 */
class STUNServerClickListener : View.OnClickListener {
    /**
     * Selects which branch of onClick runs; fixed at construction.
     */
    private val classId: Int
    private val first: Any?
    private val second: Any?
    private val index: Int

    constructor(
        index: Int,
        classId: Int,
        first: Any?,
        second: Any?
    ) {
        this.classId = classId
        this.first = first
        this.second = second
        this.index = index
    }

    /**
     * Navigation constructor: the controller goes in first and the tapped item view in second,
     * which the service toggle branch uses to find its icon.
     */
    constructor(controller: ModernBottomNavigationController, index: Int, view: View) {
        this.classId = 3
        this.first = controller
        this.second = view
        this.index = index
    }

    override fun onClick(view: View?) {
        when (this.classId) {
            0 -> {
                val adapter = this.first as STUNServerAdapter
                // adapter.selectedServer must already be a non-null STUNServer or this cast
                // throws.
                val prevSelected = adapter.selectedServer as STUNServer
                val newServer = this.second as STUNServer
                adapter.selectedServer = newServer
                // Same swap as the adapter's own row click: redraws the previous server's row and
                // this index, then passes the new server to the callback.
                adapter.notifyItemChanged((adapter.servers as List<*>).indexOf(prevSelected))
                adapter.notifyItemChanged(this.index)
                @Suppress("UNCHECKED_CAST")
                (adapter.onServerSelected as (STUNServer) -> Unit).invoke(newServer)
            }
            1 -> {
                val activity = this.first as ConverterSubscriptionEditActivity
                // second is the current URL shown in the dialog, and the edited value is written
                // back at this listener's index.
                activity.showSourceUrlDialog(this.second as String) { url ->
                    activity.updateSourceUrl(index, url)
                }
            }
            2 -> {
                val operator = this.first as ProxyOperator
                val activity = this.second as OperatorChainEditActivity
                if (operator is ProxyOperator.ScriptOp) {
                    // Stores the index on the activity before launching the script editor, which
                    // receives the code and timeout as extras.
                    activity.pendingScriptIndex = index
                    val intent = Intent(activity, OperatorScriptEditActivity::class.java).apply {
                        putExtra("operator_script_code", operator.code)
                        putExtra("operator_script_timeout_ms", operator.timeoutMs)
                    }
                    activity.scriptEditLauncher.launch(intent)
                } else {
                    // Other operators are edited in a dialog, and the updated operator replaces
                    // the one at index.
                    val editor = OperatorParamEditor(activity)
                    editor.edit(operator) { updated ->
                        if (index in activity.chain.operators.indices) activity.chain = OperatorChain(ArrayList(activity.chain.operators).also { it[index] = updated })
                        activity.renderList()
                    }
                }
            }
            else -> {
                val controller = this.first as ModernBottomNavigationController
                // Ignore clicks while dragging
                if (controller.dragActivated) return
                
                val item = controller.navigationItems[index]
                
                // Special handling for service_toggle
                if (item.id == "service_toggle") {
                    val iconView = (second as View).findViewById<ImageView>(R.id.nav_icon)
                    // Scales the icon to 90% over 100 ms and back over 100 ms, starting from its
                    // current scale.
                    val buttonAnim = AnimatorSet()
                    
                    // Add a subtle scale animation
                    val scaleDown = ObjectAnimator.ofFloat(
                        iconView,
                        "scaleX",
                        iconView.scaleX,
                        iconView.scaleX * 0.9f
                    )
                    val scaleDownY = ObjectAnimator.ofFloat(
                        iconView,
                        "scaleY",
                        iconView.scaleY,
                        iconView.scaleY * 0.9f
                    )
                    val scaleUp = ObjectAnimator.ofFloat(
                        iconView,
                        "scaleX",
                        iconView.scaleX * 0.9f,
                        iconView.scaleX
                    )
                    val scaleUpY = ObjectAnimator.ofFloat(
                        iconView,
                        "scaleY",
                        iconView.scaleY * 0.9f,
                        iconView.scaleY
                    )
                    
                    val downSet = AnimatorSet()
                    downSet.playTogether(scaleDown, scaleDownY)
                    downSet.duration = 100
                    
                    val upSet = AnimatorSet()
                    upSet.playTogether(scaleUp, scaleUpY)
                    upSet.duration = 100
                    
                    buttonAnim.playSequentially(downSet, upSet)
                    buttonAnim.start()
                    
                    // Trigger the service toggle listener with the state the tap asks for, the
                    // inverse of the current one
                    controller.onServiceToggleListener?.invoke(!controller.isServiceRunning)
                    return
                }
                
                val previousIndex = controller.currentSelectedIndex
                // Tapping the item that is already selected does nothing.
                if (index == previousIndex) return
                
                try {
                     // Unless MainActivity hosts the navigation and the target is a
                     // host-native item, record the source/destination item ids so
                     // the handoff can match them; they are cleared when there is
                     // no distinct source item.
                     val isMainActivityHost = controller.context is MainActivity
                     val itemId = item.id
                     val isHostNativeNavigation = isMainActivityHost &&
                         ModernBottomNavigationController.NATIVE_ITEM_IDS.contains(itemId)

                     if (!isHostNativeNavigation) {
                         val sourceId = controller
                             .navigationItems
                             .getOrNull(previousIndex)
                             ?.id
                         if (!sourceId.isNullOrEmpty() && sourceId != itemId) {
                             pendingSourceItemId = sourceId
                             pendingTargetItemId = itemId
                         } else {
                             pendingSourceItemId = null
                             pendingTargetItemId = null
                         }
                     }

                    // Sync the selection state; handoff consumption is suppressed
                    // during the update unless this is host-native navigation.
                    controller.suppressHandoffConsumption = !isHostNativeNavigation
                    // The finally block resets the flag even if updateSelection throws, so later
                    // updates are not left with consumption suppressed.
                    try {
                        controller.updateSelection(index, true)
                    } finally {
                        controller.suppressHandoffConsumption = false
                    }

                    // Host-native navigation calls the listener without its own try, so its
                    // exceptions reach the outer catch and its general message. Other targets log
                    // listener errors separately.
                    if (isHostNativeNavigation) {
                        controller.onItemSelectedListener?.invoke(item, index)
                        return
                    }

                    try {
                        controller.onItemSelectedListener?.invoke(item, index)
                    } catch (e: Exception) {
                        Log.e("ModernNavigation", "Error invoking navigation listener", e)
                    }
                } catch (e: Exception) {
                    Log.e("ModernNavigation", "Error handling navigation item click", e)
                }
            }
        }
    }
}
