/*
 * A window-insets listener that pads the input view and the chat list of the AiAgentFragment held
 * in target so they clear the keyboard or the navigation bar. value is the extra top padding of
 * the list. (Its other role, the editor's line-break layout task callback, is the editor library's
 * own code and runs there.)
 */
package com.belnovo.diodos.agent

import android.view.View

import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat

class AiAgentInsetsCallback(
    private val value: Int,
    private val target: Any
) : OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(v: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        val imeInsets = windowInsets.getInsets(WindowInsetsCompat.Type.ime())
        val navInsets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars())
        val fragment = target as AiAgentFragment
        // Adds 64 dp of room when the fragment is hosted in the main screen or the tablet settings
        // embed. For example, at density 3 this is 192 px, which is added to the navigation bar
        // inset.
        val extraToolbar = if (fragment.arguments?.getBoolean("hosted_in_main", false) == true) {
            (64 * fragment.resources.displayMetrics.density).toInt()
        } else {
            val tabletSettingsEmbedded = fragment.activity
                ?.intent
                ?.getBooleanExtra("diodos_tablet_settings_embedded", false) == true
            if (tabletSettingsEmbedded) {
                (64 * fragment.resources.displayMetrics.density).toInt()
            } else {
                0
            }
        }
        // While the keyboard is shown it covers the toolbar, so only its own height counts
        val bottomInset = if (imeInsets.bottom > 0) imeInsets.bottom else navInsets.bottom + extraToolbar

        // Adding the saved initial padding rather than the current padding keeps repeated inset
        // passes from growing the padding each time.
        v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottomInset + fragment.initialInputPaddingBottom)

        val originalRecyclerBottom = fragment.initialRecyclerPaddingBottom
        fragment.recyclerView.setPadding(
            fragment.recyclerView.paddingLeft,
            value + fragment.initialRecyclerPaddingTop,
            fragment.recyclerView.paddingRight,
            bottomInset + originalRecyclerBottom
        )

        if (imeInsets.bottom > 0 && fragment.messages.isNotEmpty()) {
            // Posted so the scroll runs after the new padding has been applied.
            fragment.recyclerView.post(AiAgentScrollRunnable(fragment, 2))
        }

        // Returned unconsumed, so other listeners and child views still receive the insets.
        return windowInsets
    }
}
