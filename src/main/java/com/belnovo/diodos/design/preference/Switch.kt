/*
 * A switch row bound to a Boolean property. The initial value is read on IO and the click listener
 * is installed only after that, so taps before loading do nothing. A tap flips the switch at once,
 * writes the property on IO and then calls the listener, which therefore reads the new value.
 */
package com.belnovo.diodos.design.preference

import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import com.belnovo.diodos.design.databinding.PreferenceSwitchBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.io.addElement
import kotlin.reflect.KMutableProperty0

interface SwitchPreference : Preference {
    var listener: OnChangedListener?
}

fun PreferenceScreen.switch(
    value: KMutableProperty0<Boolean>,
    @StringRes title: Int,
    @StringRes summary: Int? = null,
    configure: SwitchPreference.() -> Unit = {},
): SwitchPreference {
    val binding = PreferenceSwitchBinding.inflate(LayoutInflater.from(context), root, false)

    val impl = object : SwitchPreference {
        override var listener: OnChangedListener? = null

        override val view: View
            get() = binding.root

        override var enabled: Boolean
            get() = view.isEnabled
            set(value) {
                view.isEnabled = value
                view.isClickable = value
                view.isFocusable = value
                binding.switchView.isEnabled = value
                view.alpha = if (value) 1.0f else 0.33f
            }
    }

    binding.titleView.text = context.getText(title)
    if (summary != null) {
        binding.summaryView.text = context.getText(summary)
    } else {
        binding.summaryView.visibility = View.GONE
    }

    impl.configure()

    addElement(impl)

    launch(Dispatchers.Main) {
        binding.switchView.isChecked = withContext(Dispatchers.IO) { value.get() }

        binding.root.setOnClickListener {
            val checked = !binding.switchView.isChecked

            binding.switchView.isChecked = checked

            // In the screen's scope: the loading coroutine around this listener has ended by now.
            this@switch.launch(Dispatchers.Main) {
                withContext(Dispatchers.IO) { value.set(checked) }
                impl.listener?.onChanged()
            }
        }
    }

    return impl
}
