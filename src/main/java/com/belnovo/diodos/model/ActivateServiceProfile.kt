/*
 * Suspends until the manager's setActive call finishes, making the given service-side profile the
 * active one.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.model.Profile as ServiceProfile
import com.belnovo.diodos.service.remote.IProfileManager

internal suspend fun IProfileManager.activateServiceProfile(serviceProfile: ServiceProfile) {
    setActive(serviceProfile)
}
