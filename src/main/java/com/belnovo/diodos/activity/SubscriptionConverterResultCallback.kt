/*
 * Receives results for the converter screen. With actionId 0 it takes a document Uri and writes
 * the activity's pending export content to it. Any other id reads an operator chain returned by
 * the editor and shows its operator count in the summary label.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.net.Uri
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.meta.R

/** Handles the converter screen's activity results; [actionId] selects the handler. */
class SubscriptionConverterResultCallback(
    private val activity: SubscriptionConverterActivity,
    private val actionId: Int,
) : ActivityResultCallback<Any?> {

    override fun onActivityResult(result: Any?) {
        when (actionId) {
            0 -> {
                val uri = result as Uri?
                if (uri != null) {
                    val pendingExportContent = activity.pendingExportContent
                    // A cancelled picker gives a null Uri, and a null pendingExportContent means
                    // nothing waits to be written; either case ends here without writing.
                    if (pendingExportContent != null) {
                        activity.saveConfigToUri(uri, pendingExportContent)
                    }
                }
            }
            else -> {
                val activityResult = result as ActivityResult
                // Only RESULT_OK is handled, so a cancelled edit leaves the current chain and label
                // untouched.
                if (activityResult.resultCode == Activity.RESULT_OK) {
                    val data = activityResult.data
                    val chainJson = data?.getStringExtra("chain_json_result")
                    activity.pendingOperatorChain = OperatorChain.fromJsonString(chainJson)
                    // The chain is replaced before the label is set because the summary reads the
                    // new chain, e.g. 3 operators formats the summary with 3.
                    activity.findViewById<TextView>(R.id.operator_chain_entry_summary).text =
                        if (activity.pendingOperatorChain.operators.isEmpty()) {
                            activity.getString(R.string.operator_chain_entry_summary_empty)
                        } else {
                            activity.getString(
                                R.string.operator_chain_entry_summary,
                                activity.pendingOperatorChain.operators.size,
                            )
                        }
                }
            }
        }
    }
}
