/*
 * Sends a click on a script rule row to the adapter: op type 0 calls onScriptClick, and any other
 * value calls onScriptToggle, both with the bound rule.
 */
package com.belnovo.diodos.adapter

import android.view.View
import com.belnovo.diodos.model.ProxyIconRule

class RuleClickListener(
    private val adapter: JsScriptAdapter,
    private val rule: ProxyIconRule,
    private val opType: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when(opType) {
            0 -> {
                adapter.onScriptClick.invoke(rule)
            }
            else -> {
                adapter.onScriptToggle.invoke(rule, false)
            }
        }
    }

}
