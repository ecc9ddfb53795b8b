/*
 * Exposes the fragment's providers-menu check for one profile as a suspend call.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

class ShouldShowProvidersLookup(private val fragment: ConfigFragment, private val profile: Profile) {

    suspend fun run(): Boolean = fragment.checkShouldShowProvidersMenu(profile)
}
