/*
 * One Dialog class for two screens, chosen by the constructor used. ClassId 0 asks for a line
 * number in the YAML editor: the input is checked against 1..totalLines, an invalid value shows an
 * error on the field, and a valid one closes the dialog and goes to onGotoLine. ClassId 1 is the
 * live memory panel: a ring, a legend and per-process sections that refreshMemoryDetail rebuilds
 * every two seconds from a scope that MemoryDetailDismissListener cancels when the dialog closes.
 * The fields are shared by both: in the memory panel btnConfirm holds the ring, lineInputLayout
 * the legend, lineInput the sections, currentLine and totalLines the app and core colours, and
 * onGotoLine the coroutine scope.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SharedTextWatcher
import com.belnovo.diodos.SharedFunction
import com.belnovo.diodos.activity.SharedEditorActionListener
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.MemoryUtil
import com.google.android.material.textfield.TextInputLayout
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class GotoLineDialog private constructor(
    context: Context,
    private val classId: Int,
    val currentLine: Int,
    val totalLines: Int,
    var onGotoLine: Any?,
) : Dialog(context) {

    lateinit var btnConfirm: View
    lateinit var lineInputLayout: ViewGroup
    lateinit var lineInput: View

    /** Go-to-line prompt; onGotoLine receives the chosen 1-based line. */
    constructor(context: Context, currentLine: Int, totalLines: Int, onGotoLine: (Int) -> Any?) :
        this(context, 0, currentLine, totalLines, onGotoLine)

    /** Memory detail panel, app in the primary colour and the core in the secondary text colour. */
    constructor(context: Context) :
        this(context, 1, context.getColor(R.color.primary_dark), context.getColor(R.color.secondary_text), null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (classId) {
            0 -> createGotoLine()
            else -> createMemoryDetail()
        }
        val dm = context.resources.displayMetrics
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout((dm.widthPixels * 0.88).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        setCanceledOnTouchOutside(true)
        runCatching { applyToDialog(this) }
    }

    private fun createGotoLine() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_goto_line, null)
        setContentView(view)
        view.findViewById<TextView>(R.id.dialog_title).setText(R.string.config_editor_action_goto)
        view.findViewById<TextView>(R.id.dialog_message).text =
            context.getString(R.string.goto_line_range, totalLines)
        lineInputLayout = view.findViewById<TextInputLayout>(R.id.line_input_layout)
        val input = view.findViewById<EditText>(R.id.line_input)
        lineInput = input
        input.setText(currentLine.toString())
        input.selectAll()
        btnConfirm = view.findViewById(R.id.btn_confirm)
        // Typing clears the error, and the keyboard's done/go action presses confirm.
        input.addTextChangedListener(SharedTextWatcher(8, this))
        input.setOnEditorActionListener(SharedEditorActionListener(this, 2))
        view.findViewById<View>(R.id.btn_cancel).setOnClickListener(DiodosErrorDialogClickListener(26, this))
        btnConfirm.setOnClickListener {
            val line = input.text?.toString()?.trim()?.toIntOrNull()
            if (line == null || line < 1 || line > totalLines) {
                (lineInputLayout as TextInputLayout).error = context.getString(R.string.config_editor_goto_invalid)
                return@setOnClickListener
            }
            dismiss()
            @Suppress("UNCHECKED_CAST")
            (onGotoLine as (Int) -> Any?).invoke(line)
        }
        input.requestFocus()
    }

    private fun createMemoryDetail() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_memory_detail, null)
        setContentView(view)
        view.findViewById<TextView>(R.id.dialog_title).setText(R.string.memory_usage)
        btnConfirm = view.findViewById(R.id.memory_ring)
        lineInputLayout = view.findViewById(R.id.legend_container)
        lineInput = view.findViewById(R.id.sections)
        view.findViewById<View>(R.id.btn_close).setOnClickListener(DiodosErrorDialogClickListener(26, this))
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        onGotoLine = scope
        setOnDismissListener(MemoryDetailDismissListener(this))
        scope.launch { refreshMemoryDetail(this@GotoLineDialog) }
    }

    private fun dp(value: Float): Int = SharedFunction(29, this).invoke(value) as Int

    /** A legend row: a colour dot, the label, and the size with its share of total. */
    fun legendItem(labelRes: Int, color: Int, size: Long, total: Long): View {
        val row = LinearLayout(context)
        row.orientation = LinearLayout.HORIZONTAL
        row.gravity = Gravity.CENTER_VERTICAL
        row.setPadding(0, dp(4f), 0, dp(4f))
        val dot = View(context)
        dot.background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(color)
        }
        row.addView(dot, LinearLayout.LayoutParams(dp(10f), dp(10f)).apply { marginEnd = dp(8f) })
        val label = TextView(context)
        label.text = context.getString(labelRes)
        label.setTextColor(context.getColor(R.color.text_primary))
        row.addView(label, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // A zero total shows 0.0% rather than dividing by zero.
        val share = if (total > 0) size * 100.0 / total else 0.0
        val value = TextView(context)
        value.text = "${MemoryUtil.formatSize(size)}  ${String.format(Locale.ROOT, "%.1f%%", share)}"
        value.setTextColor(context.getColor(R.color.text_secondary))
        row.addView(value)
        return row
    }

    /** Adds the section of one process; a missing process shows only the not-running status. */
    fun addProcessSection(titleRes: Int, memory: MemoryUtil.ProcessMemory?, color: Int) {
        if (memory == null) {
            addSection(
                titleRes, color,
                listOf(context.getString(R.string.memory_detail_status) to context.getString(R.string.memory_detail_core_not_running)),
            )
            return
        }
        addSection(
            titleRes, color,
            listOf(
                context.getString(R.string.memory_detail_pid) to memory.pid.toString(),
                context.getString(R.string.memory_detail_total) to MemoryUtil.formatSize(memory.total),
                context.getString(R.string.memory_detail_java_heap) to MemoryUtil.formatSize(memory.javaHeap),
                context.getString(R.string.memory_detail_native_heap) to MemoryUtil.formatSize(memory.nativeHeap),
                context.getString(R.string.memory_detail_code) to MemoryUtil.formatSize(memory.code),
                context.getString(R.string.memory_detail_stack) to MemoryUtil.formatSize(memory.stack),
                context.getString(R.string.memory_detail_graphics) to MemoryUtil.formatSize(memory.graphics),
                context.getString(R.string.memory_detail_other) to MemoryUtil.formatSize(memory.other),
            ),
        )
    }

    /** Appends a titled block of label/value rows to the sections container. */
    fun addSection(titleRes: Int, color: Int?, rows: List<Pair<String, String>>) {
        val container = lineInput as LinearLayout
        val title = TextView(context)
        title.text = context.getString(titleRes)
        title.textSize = 15f
        title.setTextColor(color ?: context.getColor(R.color.text_primary))
        title.setPadding(0, dp(12f), 0, dp(4f))
        container.addView(title)
        for ((label, value) in rows) {
            val row = LinearLayout(context)
            row.orientation = LinearLayout.HORIZONTAL
            row.setPadding(0, dp(2f), 0, dp(2f))
            val labelView = TextView(context)
            labelView.text = label
            labelView.setTextColor(context.getColor(R.color.text_secondary))
            row.addView(labelView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            val valueView = TextView(context)
            valueView.text = value
            valueView.setTextColor(context.getColor(R.color.text_primary))
            row.addView(valueView)
            container.addView(row)
        }
    }
}
