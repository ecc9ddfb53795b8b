/*
 * Checks which profile actually ended up active and corrects the dashboard name when it differs
 * from the requested uuid. On any error, the profile list is reloaded instead.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

/**
 * 验证并应用激活的配置状态。
 * 如果激活匹配检测到不同的配置，则更新仪表板。
 */
class ActivationStatusJob(
    private val fragment: ConfigFragment,
    private val activatedUuid: UUID,
) {

    suspend operator fun invoke() {
        try {
            val actualProfile = fragment.syncProfileActivationStatus()
            if (actualProfile != null && actualProfile.uuid != activatedUuid) {
                fragment.mainDesign?.setProfileName(actualProfile.name)
            }
        } catch (e: Exception) {
            fragment.refreshProfilesQuietly()
        }
    }
}
