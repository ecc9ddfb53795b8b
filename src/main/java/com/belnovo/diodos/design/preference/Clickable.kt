/*
 * Presents a clickable preference binding as a row. clicked installs a listener built from the
 * given function on the root view. setSummary fills in the summary line and shows or hides it.
 * setEnabled switches the whole row between an active state and a dimmed state.
 */
package com.belnovo.diodos.design.preference

import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import com.belnovo.diodos.design.databinding.PreferenceClickableBinding
import kotlin.io.addElement

fun PreferenceScreen.clickable(
    @StringRes title: Int,
    @StringRes summary: Int? = null,
    configure: ClickablePreference.() -> Unit = {},
): ClickablePreference {
    val binding = PreferenceClickableBinding.inflate(LayoutInflater.from(context), root, false)

    val impl = object : ClickablePreference {
        override val view: View
            get() = binding.root

        override var summary: CharSequence?
            get() = binding.summaryView.text
            set(value) {
                binding.summaryView.text = value
                // A null summary removes the line from the layout, while an empty string keeps it
                // visible.
                binding.summaryView.visibility = if (value == null) View.GONE else View.VISIBLE
            }

        override var enabled: Boolean
            get() = view.isEnabled
            set(value) {
                view.isEnabled = value
                view.isClickable = value
                view.isFocusable = value
                // A disabled row is drawn at 0.33 alpha, about a third of full opacity, and it
                // also stops taking clicks and focus.
                view.alpha = if (value) 1.0f else 0.33f
            }

        override fun clicked(clicked: () -> Unit) {
            // Each call replaces the earlier listener, because a view holds only one click
            // listener.
            binding.root.setOnClickListener { clicked() }
        }
    }

    binding.titleView.text = context.getText(title)
    impl.summary = summary?.let { context.getText(it) }

    impl.configure()

    addElement(impl)

    return impl
}
