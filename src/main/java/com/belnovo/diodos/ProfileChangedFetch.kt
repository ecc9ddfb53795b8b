/*
 * Reloads mainDesign's data through its fetch call and updates nothing else.
 */
package com.belnovo.diodos

suspend fun MainActivity.fetchProfileChanged() {
    mainDesign.fetch()
}
