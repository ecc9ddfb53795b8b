/*
 * Reloads mainDesign's data through the same single fetch call.
 */
package com.belnovo.diodos

suspend fun MainActivity.fetchProfileLoaded() {
    mainDesign.fetch()
}
