/*
 * Loads every profile through the fragment's profileManager as a suspend call.
 */
package com.belnovo.diodos.fragment

internal suspend fun ConfigFragment.loadAllProfiles() = profileManager.getAllProfiles()
