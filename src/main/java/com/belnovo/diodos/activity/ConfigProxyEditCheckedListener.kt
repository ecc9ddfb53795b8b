/*
 * Reacts to switch flips in two settings picked by listenerKind, casting the untyped constructor
 * arguments to kind-specific types. Kind 0 takes a field state, its activity and switch; other
 * kinds take a guard flag, a provider entry and a ProvidersAdapter.
 */
package com.belnovo.diodos.activity

import android.widget.CompoundButton
import androidx.appcompat.widget.SwitchCompat
import com.belnovo.diodos.adapter.PosterDisplayItemAdapter
import com.belnovo.diodos.adapter.ProvidersAdapter
import kotlin.jvm.internal.Ref

/**
 * Switch listener. Kind 0 stores a proxy field's boolean value; any other kind toggles
 * a provider entry and rolls the switch back when the adapter rejects the change.
 */
class ConfigProxyEditCheckedListener(
    val stateOrGuard: Any,
    val ownerOrEntry: Any,
    val viewOrAdapter: Any,
    val listenerKind: Int
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (listenerKind) {
            0 -> {
                val state = stateOrGuard as ConfigProxyEditActivity.ProxyFieldState
                state.touched = true
                state.value = isChecked.toString()
                val activity = ownerOrEntry as ConfigProxyEditActivity
                // Only tls and remote-dns-resolve change which fields show, so the sections are
                // redrawn 180 ms after the change.
                if (state.path == listOf("tls") || state.path == listOf("remote-dns-resolve")) {
                    (viewOrAdapter as SwitchCompat).postDelayed({ activity.renderSections() }, 180)
                }
            }
            else -> {
                val inFlight = stateOrGuard as Ref.BooleanRef
                // Reverting below sets button.isChecked, which calls this listener again; the flag
                // makes that nested call return at once.
                if (inFlight.element) return
                val item = ownerOrEntry as PosterDisplayItemAdapter.Entry
                // Nothing happens when the entry already matches the switch.
                if (item.enabled == isChecked) return
                item.enabled = isChecked
                val adapter = viewOrAdapter as ProvidersAdapter
                // When onAction returns false, the entry and the switch both go back to the old
                // value.
                if (!(adapter.onAction as (PosterDisplayItemAdapter.Entry, Boolean) -> Boolean).invoke(item, isChecked)) {
                    item.enabled = !isChecked
                    inFlight.element = true
                    button.isChecked = !isChecked
                    inFlight.element = false
                }
            }
        }
    }
}
