package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.Profile

/** Creates a file-type profile for [fileName] with an empty source. */
suspend fun createFileProfile(fragment: ConfigFragment, fileName: String) =
    fragment.profileManager.createProfile(
        Profile.Type.FILE,
        fileName,
        "",
    )
