/*
 * Refreshes the main design for the listed event kinds. For ClashStop and ClashStart, it first sets
 * the modern service toggle.
 */
package com.belnovo.diodos

suspend fun MainActivity.handleMainEvent(event: BaseActivity.Event) {
    // Only these event kinds refresh the main design
    when (event) {
        BaseActivity.Event.ServiceRecreated, BaseActivity.Event.ActivityStart, BaseActivity.Event.ClashStop,
        BaseActivity.Event.ClashStart, BaseActivity.Event.ProfileLoaded, BaseActivity.Event.ProfileChanged -> {
            getActualClashRunning()
            event.toString()

            if (useModernNavigation && modernDesign != null) {
                // The other listed kinds leave the toggle unchanged.
                when (event) {
                    BaseActivity.Event.ClashStop -> modernDesign?.updateServiceToggleState(false, false)
                    BaseActivity.Event.ClashStart -> modernDesign?.updateServiceToggleState(true, false)
                    else -> {}
                }
            }
            mainDesign.fetch()
        }
        else -> {}
    }
}
