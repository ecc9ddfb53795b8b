/*
 * Asks the manager for the active profile, returning queryActive's result unchanged.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager

internal suspend fun IProfileManager.queryActiveServiceProfile() =
    queryActive()
