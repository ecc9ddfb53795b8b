/*
 * One Dialog class behind five small screens, chosen by a classId fixed by the constructor used.
 * ClassId 0 picks the app language (Chinese or English), 2 picks the access-control mode, 3 shows
 * the progress of a long task (a bar that is either determinate or spinning, plus a message), 4
 * shows an error with its detail text, and 5 picks a rule template for the subscription converter.
 * The three pickers share one radio layout; their confirm buttons report the checked option and
 * close. The fields radioGroup, radioEnglish and radioChinese carry role-dependent values: for the
 * template picker radioEnglish holds the template list and radioChinese the callback, which is how
 * TemplateSelectorDialogClickListener reads them.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.belnovo.diodos.converter.ConfigTemplate
import com.belnovo.diodos.converter.SubscriptionConverter.TargetFormat
import com.belnovo.diodos.converter.TemplateManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.model.AccessControlMode

class LanguageDialog private constructor(
    context: Context,
    private val classId: Int,
    val title: String?,
    val message: Any?,
    val onSelected: Any?,
) : Dialog(context) {

    var radioGroup: Any? = null
    var radioEnglish: Any? = null
    var radioChinese: Any? = null

    private var progressBar: ProgressBar? = null
    private var progressText: TextView? = null
    private var messageView: TextView? = null

    /** Language picker: currentLanguage is "zh" or "en"; the callback gets the chosen code. */
    constructor(
        context: Context,
        currentLanguage: String,
        onLanguageSelected: (String) -> Unit,
    ) : this(context, 0, null, currentLanguage, onLanguageSelected)

    /** Access-control mode picker (classId 2 as the callers pass it). */
    constructor(
        context: Context,
        currentMode: AccessControlMode,
        onModeSelected: (AccessControlMode) -> Unit,
        classId: Int,
    ) : this(context, classId, null, currentMode, onModeSelected)

    /** Progress dialog (classId 3 as the callers pass it); it cannot be cancelled by the user. */
    constructor(context: Context, title: String, message: String, classId: Int) :
        this(context, classId, title, message, null)

    /** Error dialog: a title, a message and the raw error detail. */
    constructor(context: Context, title: String, message: String, detail: String) :
        this(context, 4, title, message, detail)

    /**
     * Template picker: offers the templates of the format's family (clash_meta_ ids for Clash Meta,
     * the others for the rest) with the selected one checked.
     */
    constructor(
        context: Context,
        selectedTemplate: ConfigTemplate?,
        selectedFormat: TargetFormat,
        onTemplateSelected: (ConfigTemplate) -> Unit,
    ) : this(context, 5, null, selectedTemplate, null) {
        val meta = selectedFormat == TargetFormat.CLASH_META
        radioEnglish = TemplateManager.templates.filter { it.id.startsWith("clash_meta_") == meta }
        radioChinese = onTemplateSelected
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        when (classId) {
            3 -> createProgress()
            4 -> createError()
            else -> createPicker()
        }
        val dm = context.resources.displayMetrics
        window?.setBackgroundDrawableResource(android.R.color.transparent)
        window?.setLayout((dm.widthPixels * 0.85).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        runCatching { applyToDialog(this) }
    }

    private fun createPicker() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_radio_choice, null)
        setContentView(view)
        val titleView = view.findViewById<TextView>(R.id.dialog_title)
        val group = view.findViewById<RadioGroup>(R.id.radio_group)
        radioGroup = group
        val btnCancel = view.findViewById<View>(R.id.btn_cancel)
        val btnConfirm = view.findViewById<View>(R.id.btn_confirm)
        when (classId) {
            0 -> {
                titleView.setText(R.string.language_dialog_title)
                val chinese = addRadio(group, context.getString(R.string.chinese), "zh")
                val english = addRadio(group, context.getString(R.string.english), "en")
                radioChinese = chinese
                radioEnglish = english
                group.check(if (message == "en") english.id else chinese.id)
                btnCancel.setOnClickListener(DiodosErrorDialogClickListener(0, this))
                btnConfirm.setOnClickListener {
                    val code = if (group.checkedRadioButtonId == english.id) "en" else "zh"
                    @Suppress("UNCHECKED_CAST")
                    (onSelected as (String) -> Unit).invoke(code)
                    dismiss()
                }
            }
            5 -> {
                titleView.setText(R.string.template_dialog_title)
                @Suppress("UNCHECKED_CAST")
                val templates = radioEnglish as List<ConfigTemplate>
                val selectedId = (message as ConfigTemplate?)?.id
                for (template in templates) {
                    // The tag carries the template id, which the confirm listener matches back.
                    val radio = addRadio(group, template.name, template.id)
                    if (template.id == selectedId) group.check(radio.id)
                }
                btnCancel.setOnClickListener(TemplateSelectorDialogClickListener(this, 0))
                btnConfirm.setOnClickListener(TemplateSelectorDialogClickListener(this, 1))
            }
            else -> {
                titleView.setText(R.string.access_control_mode_title)
                val modes = listOf(
                    AccessControlMode.AllowAll to R.string.allow_all_apps,
                    AccessControlMode.AllowSelected to R.string.allow_selected_apps,
                    AccessControlMode.DenySelected to R.string.deny_selected_apps,
                )
                val radios = modes.map { (mode, label) ->
                    addRadio(group, context.getString(label), mode.name).also {
                        if (mode == message) group.check(it.id)
                    }
                }
                btnCancel.setOnClickListener(DiodosErrorDialogClickListener(17, this))
                btnConfirm.setOnClickListener {
                    val index = radios.indexOfFirst { it.id == group.checkedRadioButtonId }
                    if (index >= 0) {
                        @Suppress("UNCHECKED_CAST")
                        (onSelected as (AccessControlMode) -> Unit).invoke(modes[index].first)
                    }
                    dismiss()
                }
            }
        }
        setCanceledOnTouchOutside(true)
    }

    private fun addRadio(group: RadioGroup, label: String, tag: String): RadioButton {
        val radio = RadioButton(context)
        radio.id = View.generateViewId()
        radio.text = label
        radio.tag = tag
        radio.textSize = 16f
        group.addView(radio)
        return radio
    }

    private fun createProgress() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null)
        setContentView(view)
        view.findViewById<TextView>(R.id.dialog_title).text = title
        messageView = view.findViewById<TextView>(R.id.dialog_message).also { it.text = message as String? }
        progressBar = view.findViewById<ProgressBar>(R.id.progress_bar).also { it.max = 100 }
        progressText = view.findViewById(R.id.progress_text)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    private fun createError() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_error, null)
        setContentView(view)
        view.findViewById<TextView>(R.id.dialog_title).text = title
        view.findViewById<TextView>(R.id.dialog_message).text = message as String?
        view.findViewById<TextView>(R.id.error_detail).text = onSelected as String?
        view.findViewById<View>(R.id.btn_confirm).setOnClickListener(DiodosErrorDialogClickListener(17, this))
        setCanceledOnTouchOutside(true)
    }

    /** Switches the progress bar to the spinning form with no percentage. */
    fun setIndeterminate() {
        progressBar?.isIndeterminate = true
        progressText?.visibility = View.GONE
    }

    /** Shows progress as a percentage from 0 to 100; values outside are clamped. */
    fun setProgress(progress: Int) {
        val value = progress.coerceIn(0, 100)
        progressBar?.isIndeterminate = false
        progressBar?.progress = value
        progressText?.visibility = View.VISIBLE
        progressText?.text = "$value%"
    }

    fun updateProgress(progress: Int) {
        setProgress(progress)
    }

    /** Updates the percentage and replaces the message line. */
    fun updateProgress(progress: Int, message: String) {
        setProgress(progress)
        messageView?.text = message
    }
}
