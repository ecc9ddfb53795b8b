/*
 * A path inside the profiles tree: the profile, then its config file or its providers folder,
 * then the rest below that folder. Any part may be missing for a path that stops higher up.
 */
package com.belnovo.diodos.service.document

import java.util.UUID

data class Path(
    val uuid: UUID?,
    val scope: Scope?,
    val relative: List<String>?,
) {
    enum class Scope {
        Configuration, Providers
    }
}
