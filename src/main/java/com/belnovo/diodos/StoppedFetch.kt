/*
 * Reloads mainDesign's data first, then shows the modern toggle as off.
 */
package com.belnovo.diodos

suspend fun MainActivity.fetchOnStopped() {
    mainDesign.fetch()
    if (useModernNavigation) {
        modernDesign?.updateServiceToggleState(false, false)
    }
}
