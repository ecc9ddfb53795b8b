/*
 * Refreshes the main design for the listed event kinds. For kinds 3 and 4, it first sets the
 * modern service toggle.
 */
package com.belnovo.diodos

suspend fun MainActivity.handleMainEvent(event: BaseActivity.Event) {
    // Only these event kinds refresh the main design
    when (event.ordinal) {
        0, 1, 3, 4, 5, 6 -> {
            getActualClashRunning()
            event.toString()

            if (useModernNavigation && modernDesign != null) {
                // The other listed kinds leave the toggle unchanged.
                when (event.ordinal) {
                    3 -> modernDesign?.updateServiceToggleState(false, false)
                    4 -> modernDesign?.updateServiceToggleState(true, false)
                }
            }
            mainDesign.fetch()
        }
    }
}
