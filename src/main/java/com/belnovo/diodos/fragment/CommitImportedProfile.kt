package com.belnovo.diodos.fragment

import androidx.fragment.app.FragmentActivity
import com.belnovo.diodos.view.FloatingStatusNotification
import java.util.UUID

/** Commits the profile with [uuid], reporting progress through [notifier]. */
suspend fun commitImportedProfile(
    fragment: ConfigFragment,
    uuid: UUID,
    host: FragmentActivity,
    notifier: FloatingStatusNotification,
    token: Long,
) = fragment.profileManager.commitProfile(uuid, ProfileFetchObserver(host, fragment, notifier, token))
