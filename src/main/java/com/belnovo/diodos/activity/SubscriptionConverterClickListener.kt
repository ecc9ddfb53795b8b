/*
 * Handles every button on the converter screen, picked by actionId. The buttons open the
 * operator-chain editor with preview data, validate input and start a conversion, copy the
 * subscription URL, open settings, routing or a proxy list dialog, pick a format or template
 * through dialogs that call back into SubscriptionConverterSelectionCallback, close the screen,
 * and add or export the result. Each branch reads the activity's fields at click time, so it acts
 * on the state at that moment.
 */
package com.belnovo.diodos.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.Toast
import com.belnovo.diodos.dialog.DiodosFormDialog
import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.meta.R

/** Click handlers of the converter screen; [actionId] selects the button. */
class SubscriptionConverterClickListener(
    private val activity: SubscriptionConverterActivity,
    private val actionId: Int,
) : View.OnClickListener {

    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                val key: String?
                if (activity.currentProxies.isNotEmpty()) {
                    // Proxies reach the editor through the shared PreviewProxiesStore map under a
                    // timestamped key, and only the key goes into the Intent. With no proxies, no
                    // key is stored or sent.
                    key = "subscription_converter_" + System.currentTimeMillis()
                    PreviewProxiesStore.data[key] = activity.currentProxies
                } else {
                    key = null
                }
                val checkedButtonId = activity.inputTypeToggle.checkedButtonId
                // A checked id matching neither input button yields null input, so neither source
                // extra is added.
                val input = when (checkedButtonId) {
                    R.id.btn_input_url -> activity.urlInput.text?.toString()?.trim()
                    R.id.btn_input_content -> activity.contentInput.text?.toString()?.trim()
                    else -> null
                }
                // Each source is sent only when its toggle is selected and the trimmed text isn't
                // blank, so at most one of the two extras is present.
                val sourceUrl =
                    if (activity.inputTypeToggle.checkedButtonId == R.id.btn_input_url && !input.isNullOrBlank()) input else null
                val sourceContent =
                    if (activity.inputTypeToggle.checkedButtonId == R.id.btn_input_content && !input.isNullOrBlank()) input else null
                val operatorChain = activity.pendingOperatorChain
                val intent = Intent(activity, OperatorChainEditActivity::class.java)
                // The current chain always travels as a JSON array string, even when it has no
                // operators.
                intent.putExtra("chain_json", operatorChain.toJsonArray().toString())
                if (key != null) {
                    intent.putExtra("preview_key", key)
                }
                if (sourceUrl != null) {
                    intent.putExtra("preview_source_url", sourceUrl)
                }
                if (sourceContent != null) {
                    intent.putExtra("preview_source_content", sourceContent)
                }
                activity.operatorChainLauncher.launch(intent)
            }
            1 -> {
                val trimmedText = when (activity.inputTypeToggle.checkedButtonId) {
                    R.id.btn_input_url -> activity.urlInput.text.toString().trim()
                    R.id.btn_input_content -> activity.contentInput.text.toString().trim()
                    else -> ""
                }
                // Whitespace-only input stops here with a toast because the text was trimmed
                // first.
                if (trimmedText.isEmpty()) {
                    Toast.makeText(activity, R.string.converter_error_empty_input, Toast.LENGTH_SHORT).show()
                    return
                }
                val filterRegex = activity.filterRegexInput.text.toString().trim()
                val targetFormat = activity.selectedFormat
                if (filterRegex.isNotEmpty()) {
                    // The pattern is compiled only to check it, and conversion receives the raw
                    // string. An empty filter skips the check entirely.
                    val error = runCatching { Regex(filterRegex) }.exceptionOrNull()
                    if (error != null) {
                        // Show only the first line of the pattern error, or the pattern itself.
                        val detail = error.message?.lineSequence()?.firstOrNull() ?: filterRegex
                        Toast.makeText(
                            activity,
                            activity.getString(R.string.converter_error_invalid_regex, detail),
                            Toast.LENGTH_LONG,
                        ).show()
                        return
                    }
                }
                activity.performConversion(trimmedText, filterRegex, targetFormat)
            }
            2 -> {
                val text = activity.subscriptionUrlText.text.toString()
                // An empty URL text copies nothing and shows no toast.
                if (text.isNotEmpty()) {
                    (activity.getSystemService("clipboard") as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("Subscription URL", text))
                    Toast.makeText(activity, R.string.converter_copied_to_clipboard, Toast.LENGTH_SHORT).show()
                }
            }
            3 -> {
                activity.startActivity(Intent(activity, ConverterSettingsActivity::class.java))
            }
            4 -> {
                // The dialog opens only when currentProxies is non-empty; otherwise the click does
                // nothing.
                if (activity.currentProxies.isNotEmpty()) {
                    DiodosFormDialog(activity, activity.currentProxies).show()
                }
            }
            5 -> {
                val selectedFormat = activity.selectedFormat
                // The dialog starts from the current format and reports a pick through selection
                // branch 0.
                DiodosFormDialog(activity, selectedFormat, SubscriptionConverterSelectionCallback(activity, 0)).show()
            }
            6 -> {
                val selectedTemplate = activity.selectedTemplate
                val selectedFormat = activity.selectedFormat
                LanguageDialog(
                    activity,
                    selectedTemplate,
                    selectedFormat,
                    SubscriptionConverterSelectionCallback(activity, 1),
                ).show()
            }
            7 -> {
                activity.startActivity(Intent(activity, CustomRoutingActivity::class.java))
            }
            8 -> {
                activity.finish()
            }
            9 -> {
                // The localhost URL is preferred when set. Only a null value falls back to the
                // displayed URL, so an empty localhost string still reaches the empty check.
                val text = activity.subscriptionUrlLocalhost ?: activity.subscriptionUrlText.text.toString()
                if (text.isEmpty()) {
                    Toast.makeText(activity, R.string.converter_error_empty_input, Toast.LENGTH_SHORT).show()
                    return
                }
                activity.addToProfileConfig(text)
            }
            else -> {
                // Every id above 9 exports the displayed subscription URL text.
                val text = activity.subscriptionUrlText.text.toString()
                if (text.isEmpty()) {
                    Toast.makeText(activity, R.string.converter_error_empty_input, Toast.LENGTH_SHORT).show()
                    return
                }
                activity.exportConfig(text)
            }
        }
    }
}
