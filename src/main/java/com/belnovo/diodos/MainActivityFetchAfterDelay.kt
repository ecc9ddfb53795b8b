/*
 * Waits one second, then refreshes the main design.
 */
package com.belnovo.diodos

import kotlinx.coroutines.delay

suspend fun MainActivity.fetchMainDesignAfterDelay() {
    delay(1000L)
    mainDesign.fetch()
}
