/*
 * Runnable that calls ConfigEditorActivity: id 0 reapplies the editor insets, and any other id
 * reports a content change.
 */
package com.belnovo.diodos.activity

internal class ConfigEditorRunnable(
    private val activity: ConfigEditorActivity,
    private val id: Int
) : Runnable {
    override fun run() {
        when (id) {
            0 -> activity.applyEditorInsets()
            1 -> activity.onEditorContentChanged()
            else -> activity.onEditorContentChanged()
        }
    }
}
