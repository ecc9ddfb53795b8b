/*
 * Stores imported configuration text under the given profile UUID through profileManager.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

internal suspend fun ConfigFragment.writeImportedProfileContent(
    uuid: UUID,
    content: String,
) = profileManager.writeProfileContent(uuid, content)
