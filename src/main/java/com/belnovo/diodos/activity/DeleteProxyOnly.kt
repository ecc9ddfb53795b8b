/*
 * Secondary dialog action for deleting a proxy alone: invoking it launches deleteProxyBlock(proxy,
 * false) in the activity's lifecycleScope.
 */
package com.belnovo.diodos.activity

import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.util.ConfigAst
import kotlinx.coroutines.launch

class DeleteProxyOnly(
    private val activity: ConfigProxiesEditorActivity,
    private val proxy: ConfigAst.ProxySummary
) : () -> Unit {

    override fun invoke() {
        activity.lifecycleScope.launch {
            activity.deleteProxyBlock(proxy, false)
        }
    }
}
