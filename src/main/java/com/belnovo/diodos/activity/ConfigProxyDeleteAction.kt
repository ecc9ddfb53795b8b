/*
 * Starts deleteProxy for the captured summary in the activity's lifecycleScope; classId 0 passes
 * false as the second argument and any other id passes true.
 */
package com.belnovo.diodos.activity

import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.util.ConfigAst
import kotlinx.coroutines.launch

internal class ConfigProxyDeleteAction(
    private val activity: ConfigProxiesEditorActivity,
    private val summary: ConfigAst.ProxySummary,
    private val classId: Int
) : Function0<Unit> {
    override fun invoke() {
        when (this.classId) {
            0 -> {
                this.activity.lifecycleScope.launch {
                    activity.deleteProxyBlock(summary, false)
                }
            }
            else -> {
                this.activity.lifecycleScope.launch {
                    activity.deleteProxyBlock(summary, true)
                }
            }
        }
    }
}
