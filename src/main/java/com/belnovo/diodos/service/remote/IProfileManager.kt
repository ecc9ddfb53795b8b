/*
 * Profile bookkeeping done by the service: pending edits, commit (fetch and validate), updates,
 * the active profile and raw config content. IProfileManagerProxy carries each call across the
 * binder and IProfileManagerDelegate serves it; service.ProfileManager does the work.
 */
package com.belnovo.diodos.service.remote

import com.belnovo.diodos.service.model.Profile
import java.util.UUID

interface IProfileManager {
    suspend fun create(type: Profile.Type, name: String, source: String): UUID
    suspend fun clone(uuid: UUID): UUID
    suspend fun commit(uuid: UUID, callback: IFetchObserver?)
    suspend fun release(uuid: UUID)
    suspend fun delete(uuid: UUID)
    suspend fun patch(uuid: UUID, name: String?, source: String?, interval: Long, exclude: String?)
    suspend fun update(uuid: UUID)
    suspend fun updateWithCallback(uuid: UUID, callback: IFetchObserver?)
    suspend fun updateSilent(uuid: UUID)
    suspend fun updateParallel(uuid: UUID)
    suspend fun queryByUUID(id: UUID): Profile?
    suspend fun queryAll(): List<Profile>
    suspend fun queryActive(): Profile?
    suspend fun setActive(profile: Profile)
    suspend fun writeProfileContent(uuid: UUID, content: String)
    suspend fun readProfileContent(uuid: UUID): String?
    suspend fun writeImportedProfileContent(uuid: UUID, content: String)
}
