/*
 * Forwards a profile commit, with its fetch observer, to the profile manager.
 */
package com.belnovo.diodos.fragment

import java.util.UUID

internal suspend fun ConfigFragment.commitProfileWithObserver(profileId: UUID, observer: ProfileFetchObserver): Any = profileManager.commitProfile(profileId, observer)
