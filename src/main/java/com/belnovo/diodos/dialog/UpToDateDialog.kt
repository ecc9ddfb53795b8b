/*
 * One Dialog class for two small jobs, chosen by the constructor used. ClassId 0 tells the user
 * that the installed version is already the latest and only closes. ClassId 1 is the list picker:
 * a title over a scrolling list of rows built from DiodosListPickerDialog.Item, where a tap closes
 * the dialog and hands the row's index to onItemPicked.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import com.belnovo.diodos.meta.R

class UpToDateDialog private constructor(
    context: Context,
    private val classId: Int,
    val title: String,
    val items: List<DiodosListPickerDialog.Item>,
    val onItemPicked: ((Int) -> Unit)?,
) : Dialog(context) {

    /** Up-to-date notice; title holds the installed version shown in the message. */
    constructor(context: Context, currentVersion: String) : this(context, 0, currentVersion, emptyList(), null)

    /** List picker; the index passed to onItemPicked is the row's position in items. */
    constructor(
        context: Context,
        title: String,
        items: List<DiodosListPickerDialog.Item>,
        onItemPicked: (Int) -> Unit,
    ) : this(context, 1, title, items, onItemPicked)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val dm = context.resources.displayMetrics
        when (classId) {
            0 -> {
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_up_to_date, null)
                setContentView(view)
                view.findViewById<TextView>(R.id.dialog_title).setText(R.string.up_to_date_title)
                view.findViewById<TextView>(R.id.dialog_message).text =
                    context.getString(R.string.up_to_date_message, title)
                view.findViewById<View>(R.id.btn_confirm).setOnClickListener(DiodosErrorDialogClickListener(24, this))
            }
            else -> {
                val view = LayoutInflater.from(context).inflate(R.layout.dialog_diodos_list_picker, null)
                setContentView(view)
                view.findViewById<TextView>(R.id.dialog_title).text = title
                val listContainer = view.findViewById<LinearLayout>(R.id.list_container)
                val pad = (12 * dm.density).toInt()
                items.forEachIndexed { index, item ->
                    val row = LinearLayout(context).apply {
                        orientation = LinearLayout.VERTICAL
                        setPadding(pad, pad, pad, pad)
                        isClickable = true
                        setOnClickListener {
                            dismiss()
                            onItemPicked?.invoke(index)
                        }
                    }
                    val titleView = TextView(context).apply {
                        // A checked row is marked with a leading check, a destructive one in the
                        // error colour.
                        text = if (item.checked) "✓ " + item.title else item.title
                        textSize = 16f
                        setTextColor(
                            context.getColor(if (item.destructive) R.color.fly_error else R.color.text_primary)
                        )
                    }
                    row.addView(titleView)
                    if (!item.tag.isNullOrEmpty()) {
                        row.addView(TextView(context).apply {
                            text = item.tag
                            textSize = 13f
                            setTextColor(context.getColor(R.color.text_secondary))
                        })
                    }
                    listContainer.addView(row)
                }
                // Long lists scroll inside at most 60% of the screen height.
                val scrollView = view.findViewById<NestedScrollView>(R.id.scroll_view)
                scrollView.post(DiodosListPickerHeightClamp(scrollView, (dm.heightPixels * 0.6).toInt()))
                view.findViewById<View>(R.id.btn_cancel).setOnClickListener(DiodosErrorDialogClickListener(24, this))
            }
        }
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout((dm.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
        runCatching { applyToDialog(this) }
    }
}
