/*
 * Reloads mainDesign's data with one fetch call and changes no toggle state.
 */
package com.belnovo.diodos

suspend fun MainActivity.fetchServiceRecreated() {
    mainDesign.fetch()
}
