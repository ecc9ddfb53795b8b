/*
 * Runnable that rebinds the adapter row at the stored position; both classId branches call
 * notifyItemChanged, so its behaviour doesn't depend on the id.
 */
package com.belnovo.diodos.activity

internal class ConfigProxyRowRebind(
    private val activity: ConfigProxiesEditorActivity,
    private val position: Int,
    private val classId: Int
) : java.lang.Runnable {
    override fun run() {
        when (this.classId) {
            0 -> {
                this.activity.adapter.notifyItemChanged(this.position)
            }
            else -> {
                this.activity.adapter.notifyItemChanged(this.position)
            }
        }
    }
}
