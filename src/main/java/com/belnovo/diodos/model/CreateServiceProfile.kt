/*
 * Creates a profile from the model's type, name and source, returning whatever the manager's
 * create call yields.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.model.Profile as ServiceProfile
import com.belnovo.diodos.service.remote.IProfileManager

internal suspend fun IProfileManager.createServiceProfile(
    type: Profile.Type,
    name: String,
    source: String
) = run {
    // The when maps each model type to the service type of the same name, so a new Profile.Type
    // value must be added here.
    val serviceType = when (type) {
        Profile.Type.FILE -> ServiceProfile.Type.File
        Profile.Type.URL -> ServiceProfile.Type.Url
        Profile.Type.EXTERNAL -> ServiceProfile.Type.External
    }
    create(serviceType, name, source)
}
