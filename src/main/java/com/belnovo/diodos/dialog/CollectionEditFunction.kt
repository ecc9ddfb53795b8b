/*
 * Callbacks for the collection sheet that store the chosen display format or sort chain on the
 * sheet and refresh a summary TextView. The collection save handler later reads these values from
 * the sheet as onDisplayMode and onSort.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import android.widget.TextView
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.OutputFormat
import com.belnovo.diodos.meta.R

class CollectionEditFunction(private val sheet: ProxySettingsSheet, private val summary: TextView) : (OutputFormat) -> Unit {
        override fun invoke(format: OutputFormat) {
            sheet.onDisplayMode = format
            summary.text = ProxySettingsSheet.label(format)
        }
    }

class CollectionEditSortFunction(private val sheet: ProxySettingsSheet, private val summary: TextView) : (OperatorChain) -> Unit {
        override fun invoke(chain: OperatorChain) {
            sheet.onSort = chain
            val operators = chain.operators
            val context = sheet.context as Context
            // An empty chain shows the empty summary. Otherwise the operator count fills the
            // format string, so three operators pass 3.
            summary.text = if (operators.isEmpty()) context.getString(R.string.operator_chain_entry_summary_empty)
            else context.getString(R.string.operator_chain_entry_summary, operators.size)
        }
    }
