/*
 * Produces one of the converter screen's values on demand: actionId 0 opens the
 * "converter_settings" preferences in private mode, 1 builds a UiStore, and any other id finishes
 * the activity and returns Unit.
 */
package com.belnovo.diodos.activity

import android.content.Context
import com.belnovo.diodos.store.UiStore

/** Supplies the converter screen's lazily created values; [actionId] selects which one. */
class SubscriptionConverterProvider(
    private val activity: SubscriptionConverterActivity,
    private val actionId: Int,
) : () -> Any {

    override fun invoke(): Any {
        return when (actionId) {
            0 -> activity.getSharedPreferences("converter_settings", Context.MODE_PRIVATE)
            1 -> UiStore(activity)
            else -> {
                activity.finish()
                Unit
            }
        }
    }
}
