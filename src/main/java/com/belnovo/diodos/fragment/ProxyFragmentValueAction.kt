/*
 * Single-argument callback that turns a picked value into a fragment action, with classId deciding
 * what the argument is. It may be a tab tag, a proxy mode string, a ProxySort, a ProxyDisplayMode,
 * or a ProxyGroup whose saved expansion state is returned. The first four cases pass the fragment
 * a value with its localized label and return Unit, while the last returns a Boolean. The cast on
 * entry throws if the argument has another type.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import com.belnovo.diodos.core.model.ProxySort
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyDisplayMode
import com.belnovo.diodos.model.ProxyGroup

class ProxyFragmentValueAction(
    val fragment: ProxyFragment,
    val classId: Int
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? {
        when (classId) {
            0 -> {
                val tag = value as String
                fragment.onProxyGroupTabSelected(tag)
                return Unit
            }

            1 -> {
                val mode = value as String
                // Only "global" and "direct" are matched exactly. Any other string falls back to
                // rule mode.
                if (mode == "global") {
                    fragment.switchMode("global", fragment.getString(R.string.global_mode))
                } else if (mode == "direct") {
                    fragment.switchMode("direct", fragment.getString(R.string.direct_mode))
                } else {
                    fragment.switchMode("rule", fragment.getString(R.string.rule_mode))
                }
                return Unit
            }

            2 -> {
                val sort = value as ProxySort
                // Every sort other than Delay maps to Default.
                if (sort == ProxySort.Delay) {
                    fragment.switchSort(
                        ProxySort.Delay,
                        fragment.getString(R.string.delay_sort)
                    )
                } else {
                    fragment.switchSort(
                        ProxySort.Default,
                        fragment.getString(R.string.default_sort)
                    )
                }
                return Unit
            }

            3 -> {
                val mode = value as ProxyDisplayMode
                // This when is exhaustive over the three display modes, so a new mode needs a
                // label here before it compiles.
                val name = when (mode) {
                    ProxyDisplayMode.LIST -> fragment.getString(R.string.display_mode_list)
                    ProxyDisplayMode.TAB -> fragment.getString(R.string.display_mode_tab)
                    ProxyDisplayMode.CARD -> fragment.getString(R.string.display_mode_card)
                }
                fragment.switchDisplayMode(mode, name)
                return Unit
            }

            else -> {
                // The state is read from the private proxy_group_states preferences under
                // "expanded_group_" plus the group name, with a default of false. A group named
                // Media reads expanded_group_Media. If the fragment has no context, requireContext
                // throws and the result is false.
                val group = value as ProxyGroup
                val groupName = group.name
                return try {
                    val prefs = fragment.requireContext().getSharedPreferences("proxy_group_states", Context.MODE_PRIVATE)
                    prefs.getBoolean("expanded_group_" + groupName, false)
                } catch (e: Exception) {
                    false
                }
            }
        }
    }
}
