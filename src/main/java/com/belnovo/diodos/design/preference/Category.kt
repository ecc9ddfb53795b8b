/*
 * Presents a category binding as a Preference. The view is the binding's root, and setEnabled only
 * toggles that root's enabled state; it leaves alpha and clickability unchanged.
 */
package com.belnovo.diodos.design.preference

import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import androidx.databinding.DataBindingUtil
import com.belnovo.diodos.design.databinding.PreferenceCategoryBindingImpl
import com.belnovo.diodos.meta.R
import kotlin.io.addElement

fun PreferenceScreen.category(@StringRes text: Int) {
    val binding = DataBindingUtil.inflate<PreferenceCategoryBindingImpl>(
        LayoutInflater.from(context), R.layout.preference_category, root, false
    )
    binding.textView.text = context.getText(text)
    // addElement closes the open card for a view tagged "category".
    binding.root.tag = "category"

    addElement(object : Preference {
        override val view: View
            get() = binding.root

        override var enabled: Boolean
            get() = binding.root.isEnabled
            set(value) {
                binding.root.isEnabled = value
            }
    })
}
