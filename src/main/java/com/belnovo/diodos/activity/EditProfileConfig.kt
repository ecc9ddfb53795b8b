package com.belnovo.diodos.activity

import com.belnovo.diodos.model.ProfileManager
import java.util.UUID

suspend fun ProfileManager.editProfileConfig(profileUuid: UUID, configName: String, configUrl: String) =
    editProfile(
        profileUuid,
        configName,
        configUrl,
        0L,
        "converter://icon",
    )
