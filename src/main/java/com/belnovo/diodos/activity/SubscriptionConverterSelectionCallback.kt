/*
 * Applies a choice from a picker dialog to the converter screen. actionId 0 expects a
 * TargetFormat, stores it, then refreshes the format label and template visibility. Other ids
 * expect a ConfigTemplate and refresh its label. An item of the wrong type makes the cast throw
 * ClassCastException.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.converter.ConfigTemplate
import com.belnovo.diodos.converter.SubscriptionConverter.TargetFormat

/** Applies a format or template picked in a dialog; [actionId] selects which. */
class SubscriptionConverterSelectionCallback(
    private val activity: SubscriptionConverterActivity,
    private val actionId: Int,
) : (Any?) -> Unit {

    override fun invoke(item: Any?) {
        when (actionId) {
            0 -> {
                val targetFormat = item as TargetFormat
                activity.selectedFormat = targetFormat
                activity.updateFormatDisplay()
                activity.updateTemplateVisibility()
            }
            else -> {
                val template = item as ConfigTemplate
                activity.selectedTemplate = template
                activity.updateTemplateDisplay()
            }
        }
    }
}
