/*
 * Confirm action for deleting a proxy with cleanup: invoking it launches deleteProxyBlock(proxy,
 * true) in the activity's lifecycleScope.
 */
package com.belnovo.diodos.activity

import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.util.ConfigAst
import kotlinx.coroutines.launch

class DeleteProxyWithCleanup(
    private val activity: ConfigProxiesEditorActivity,
    private val proxy: ConfigAst.ProxySummary
) : () -> Unit {

    override fun invoke() {
        activity.lifecycleScope.launch {
            activity.deleteProxyBlock(proxy, true)
        }
    }
}
