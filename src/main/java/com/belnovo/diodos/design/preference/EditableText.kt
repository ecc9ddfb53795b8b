/*
 * Preference rows that hold a value: a text, a list of texts, a map of texts, or one choice from
 * fixed values. Each is a clickable row of the screen (the preference_clickable layout) whose
 * summary shows its value, or the placeholder while the value is not set. The builders in the
 * screens (editableText, editableTextList, editableTextMap, selectableList) create them, and the
 * functions here load the bound property and write what the user picks back into it.
 */
package com.belnovo.diodos.design.preference

import android.content.Context
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.StringRes
import com.belnovo.diodos.BaseActivity
import com.belnovo.diodos.adapter.STUNServerAdapter
import com.belnovo.diodos.design.databinding.PreferenceClickableBinding
import com.belnovo.diodos.dialog.DiodosInputDialog
import com.belnovo.diodos.dialog.NewProfileDialogSubmitAction
import com.belnovo.diodos.meta.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlin.io.addElement
import kotlin.reflect.KMutableProperty0
import kotlin.requestEditTextList

/** A clickable row added to screen, titled title; subclasses fill its summary from their value. */
open class ValuePreference(screen: PreferenceScreen, @StringRes val title: Int) : ClickablePreference {
    val context: Context = screen.context
    private val binding = PreferenceClickableBinding.inflate(LayoutInflater.from(context), screen.root, false)

    /** Shown as the summary while the value is not set (null). */
    var placeholder: CharSequence? = null

    override val view: View
        get() = binding.root

    override var summary: CharSequence?
        get() = binding.summaryView.text
        set(value) {
            binding.summaryView.text = value
            binding.summaryView.visibility = if (value == null) View.GONE else View.VISIBLE
        }

    override var enabled: Boolean
        get() = view.isEnabled
        set(value) {
            view.isEnabled = value
            view.isClickable = value
            view.isFocusable = value
            view.alpha = if (value) 1.0f else 0.33f
        }

    override fun clicked(clicked: () -> Unit) {
        binding.root.setOnClickListener { clicked() }
    }

    init {
        binding.titleView.text = context.getText(title)
        screen.addElement(this)
    }
}

/** A text value: the summary is the text, empty for an empty text, placeholder for none. */
class EditableTextPreference(screen: PreferenceScreen, @StringRes title: Int) : ValuePreference(screen, title) {
    var empty: CharSequence? = null

    var text: String? = null
        set(value) {
            field = value
            summary = when {
                value == null -> placeholder
                value.isEmpty() -> empty
                else -> value
            }
        }

    /** Receives each text the user confirms. */
    var textChanged: ((String?) -> Unit)? = null

    init {
        clicked(NewProfileDialogSubmitAction(screen, null, null, this, 1))
    }
}

/**
 * The click of an EditableTextPreference (receiver): asks for a new text, prefilled with the
 * current one, and on OK stores it and hands it to textChanged; cancel changes nothing.
 */
suspend fun Any?.editableTextSuspend(unused: Any?, screen: CoroutineScope, unusedOwner: Any?) {
    val preference = this as EditableTextPreference
    val context = preference.context
    val entered = suspendCancellableCoroutine<String?> { co ->
        DiodosInputDialog(
            context,
            context.getString(preference.title),
            "",
            preference.placeholder?.toString() ?: "",
            preference.text ?: "",
            InputType.TYPE_CLASS_TEXT,
            context.getString(R.string.ok),
            context.getString(R.string.cancel),
            { if (co.isActive) co.resume(it) },
            { if (co.isActive) co.resume(null) }
        ).apply { setOnDismissListener { if (co.isActive) co.resume(null) } }.show()
    } ?: return
    preference.text = entered
    preference.textChanged?.invoke(entered)
}

/** A list of texts, edited in the list overlay. */
class EditableTextListImpl(screen: PreferenceScreen, @StringRes title: Int) : ValuePreference(screen, title)

/** A map of texts, edited in the map overlay. */
class EditableTextMapImpl(screen: PreferenceScreen, @StringRes title: Int) : ValuePreference(screen, title)

/** One of fixed values, each shown by its text in valuesText. */
class SelectableListImpl<T>(screen: PreferenceScreen, @StringRes title: Int, val valuesText: Array<Int>) :
    ValuePreference(screen, title)

private fun listSummary(preference: ValuePreference, list: List<String>?): CharSequence? =
    list?.joinToString(", ") ?: preference.placeholder

/**
 * Shows the list property's value, and on each click opens the list overlay over it and stores
 * its outcome: the edited list, the old one on cancel, null on reset.
 */
@Suppress("UNCHECKED_CAST")
suspend fun editableTextList2(preference: EditableTextListImpl, screen: PreferenceScreen, value: KMutableProperty0<*>) {
    val property = value as KMutableProperty0<List<String>?>
    preference.summary = listSummary(preference, withContext(Dispatchers.IO) { property.get() })
    preference.clicked {
        screen.launch(Dispatchers.Main) {
            val result = requestEditTextList(
                withContext(Dispatchers.IO) { property.get() },
                screen.context as BaseActivity,
                TextAdapter.String,
                screen.context.getText(preference.title)
            )
            withContext(Dispatchers.IO) { property.set(result) }
            preference.summary = listSummary(preference, result)
        }
    }
}

/** The list overlay's add action: asks for one text and appends it, converted by the adapter. */
fun requestEditTextListResult(activity: BaseActivity, title: CharSequence, adapter: STUNServerAdapter): suspend () -> Unit = {
    val entered = suspendCancellableCoroutine<String?> { co ->
        DiodosInputDialog(
            activity,
            title.toString(),
            "",
            "",
            "",
            InputType.TYPE_CLASS_TEXT,
            activity.getString(R.string.ok),
            activity.getString(R.string.cancel),
            { if (co.isActive) co.resume(it) },
            { if (co.isActive) co.resume(null) }
        ).apply { setOnDismissListener { if (co.isActive) co.resume(null) } }.show()
    }
    @Suppress("UNCHECKED_CAST")
    val text = entered?.let { (adapter.onServerSelected as TextAdapter<String>).to(it) }
    if (!text.isNullOrEmpty()) {
        @Suppress("UNCHECKED_CAST")
        val values = adapter.selectedServer as ArrayList<String>
        values.add(text)
        adapter.notifyItemInserted(values.size - 1)
    }
}

/**
 * Shows the text of the property's current value among values, or the placeholder when it is
 * none of them, and on each click offers the texts as a single choice; a pick is stored at once.
 */
@Suppress("UNCHECKED_CAST")
suspend fun <T> selectableList2(
    preference: SelectableListImpl<T>,
    values: Array<T>,
    value: KMutableProperty0<*>,
    screen: PreferenceScreen,
    @StringRes title: Int,
    valuesText: Array<Int>,
) {
    val property = value as KMutableProperty0<T>
    val context = screen.context
    fun show(current: T) {
        val index = values.indexOf(current)
        preference.summary = if (index >= 0) context.getText(valuesText[index]) else preference.placeholder
    }
    show(withContext(Dispatchers.IO) { property.get() })
    preference.clicked {
        screen.launch(Dispatchers.Main) {
            val checked = values.indexOf(withContext(Dispatchers.IO) { property.get() })
            val picked = suspendCancellableCoroutine<Int?> { co ->
                MaterialAlertDialogBuilder(context)
                    .setTitle(title)
                    .setSingleChoiceItems(valuesText.map { context.getText(it) }.toTypedArray(), checked) { dialog, which ->
                        if (co.isActive) co.resume(which)
                        dialog.dismiss()
                    }
                    .setOnDismissListener { if (co.isActive) co.resume(null) }
                    .show()
            } ?: return@launch
            withContext(Dispatchers.IO) { property.set(values[picked]) }
            show(values[picked])
        }
    }
}
