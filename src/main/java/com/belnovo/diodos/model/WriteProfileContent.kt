/*
 * Saves profile text by handing it to the manager's writeProfileContent.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

suspend fun IProfileManager.saveProfile(uuid: UUID, content: String) {
    writeProfileContent(uuid, content)
}
