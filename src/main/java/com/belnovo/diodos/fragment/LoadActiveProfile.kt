package com.belnovo.diodos.fragment

/** Loads the currently active profile. */
suspend fun loadActiveProfile(fragment: ConfigFragment) =
    fragment.profileManager.getActiveProfile()
