/*
 * Loads all profiles on whatever context the caller runs in.
 */
package com.belnovo.diodos.fragment

class SyncProfilesLoader(private val fragment: ConfigFragment) {

    suspend fun load() = fragment.profileManager.getAllProfiles()
}
