/*
 * Writes a picker's choice back into the editor. The chosen index selects both a stored value and
 * its label, and classId picks mode (0), DNS mode (1) or log level (any other value).
 */
package com.belnovo.diodos.activity

class ConfigVisualEditorPickCallback(
    private val activity: ConfigVisualEditorActivity,
    private val keys: List<String>,
    private val labels: List<String>,
    private val classId: Int
) : Function1<Int, Unit> {
    override fun invoke(index: Int) {
        // keys and labels are parallel lists, so index must be in range for both.
        when (classId) {
            0 -> {
                activity.currentMode = keys[index]
                activity.modeValueText.text = labels[index]
            }
            1 -> {
                activity.currentDnsMode = keys[index]
                activity.dnsModeValueText.text = labels[index]
            }
            else -> {
                activity.currentLogLevel = keys[index]
                activity.logLevelValueText.text = labels[index]
            }
        }
    }
}
