/*
 * Shows the modern toggle as running, then reloads mainDesign's data.
 */
package com.belnovo.diodos

suspend fun MainActivity.fetchOnStarted() {
    if (useModernNavigation) {
        modernDesign?.updateServiceToggleState(true, false)
    }
    mainDesign.fetch()
}
