/*
 * Saves imported profile text by handing it to the manager's own import write.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IProfileManager
import java.util.UUID

suspend fun IProfileManager.saveImportedProfile(uuid: UUID, content: String) {
    writeImportedProfileContent(uuid, content)
}
