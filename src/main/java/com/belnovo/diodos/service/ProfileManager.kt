/*
 * The service side of IProfileManager. A profile is created or edited as a pending row with files
 * under pending/<uuid>, and commit fetches and validates it into imported/<uuid> through
 * ProfileProcessor; updates refetch an imported profile in place. Every change is announced with
 * ACTION_PROFILE_CHANGED, which also makes a running core reload when the active profile changed.
 */
package com.belnovo.diodos.service

import android.content.Intent
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.service.data.Imported
import com.belnovo.diodos.service.data.Pending
import com.belnovo.diodos.service.model.Profile
import com.belnovo.diodos.service.remote.IFetchObserver
import com.belnovo.diodos.service.remote.IProfileManager
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.service.util.importedDir
import com.belnovo.diodos.service.util.pendingDir
import java.io.FileNotFoundException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileManager(private val service: RemoteService) : IProfileManager {
    /**
     * effective/<uuid> is deleted whenever a profile's config is rewritten or the profile is
     * deleted, so nothing derived from the old config is kept there.
     */
    private fun effectiveDir(uuid: UUID) = service.filesDir.resolve("effective").resolve(uuid.toString())

    override suspend fun create(type: Profile.Type, name: String, source: String): UUID {
        // A new profile gets an empty config.yaml and a providers directory. The directory is
        // wiped first, so leftovers under the same uuid cannot leak in. Its pending row starts
        // with zeros in every numeric field.
        val uuid = generateProfileUUID()
        val dir = service.pendingDir.resolve(uuid.toString())
        dir.deleteRecursively()
        dir.mkdirs()
        dir.resolve("config.yaml").createNewFile()
        dir.resolve("providers").mkdir()
        PendingDao().insert(Pending(uuid, name, type, source, 0L, 0L, 0L, 0L, 0L))
        sendProfileChanged(service, uuid)
        return uuid
    }

    /** Copies a profile, with its current files, into a new pending profile. */
    override suspend fun clone(uuid: UUID): UUID {
        val pending = PendingDao().queryByUUID(uuid)
        // A pending row wins over the imported one, and files are copied from the directory that
        // matches the chosen row. If neither row exists, a FileNotFoundException is thrown before
        // anything is written.
        val origin = pending ?: ImportedDao().queryByUUID(uuid)?.toPending()
            ?: throw FileNotFoundException("profile $uuid not found")
        val copy = generateProfileUUID()
        val from = if (pending != null) service.pendingDir else service.importedDir
        val target = service.pendingDir.resolve(copy.toString())
        target.deleteRecursively()
        from.resolve(uuid.toString()).copyRecursively(target, overwrite = true)
        // The copy keeps every field of its origin except the new uuid and a createdAt of now.
        PendingDao().insert(origin.copy(uuid = copy, createdAt = System.currentTimeMillis()))
        sendProfileChanged(service, copy)
        return copy
    }

    /** Applies a pending profile; a profile with no pending edit is fetched anew instead. */
    override suspend fun commit(uuid: UUID, callback: IFetchObserver?) {
        if (PendingDao().exists(uuid)) {
            // With a pending row, ProfileProcessor applies the edit; otherwise the imported
            // profile is refetched. It is fetched directly while the core is stopped, with the
            // lock, and with a no-op observer when callback is null.
            ProfileProcessor.apply(service, uuid, callback)
        } else {
            updateProfileInternal(!StatusProvider.serviceRunning, service, uuid, callback ?: IFetchObserver {}, true)
            sendProfileChanged(service, uuid)
        }
    }

    override suspend fun release(uuid: UUID) {
        // Only the pending edit and its files are dropped; the imported profile stays as it was.
        PendingDao().delete(uuid)
        service.pendingDir.resolve(uuid.toString()).deleteRecursively()
        sendProfileChanged(service, uuid)
    }

    override suspend fun delete(uuid: UUID) {
        // Both rows and all three directories go. If this was the active profile, the active
        // setting is cleared too, so queryActive then returns null.
        ImportedDao().remove(uuid)
        PendingDao().delete(uuid)
        service.importedDir.resolve(uuid.toString()).deleteRecursively()
        service.pendingDir.resolve(uuid.toString()).deleteRecursively()
        effectiveDir(uuid).deleteRecursively()
        val store = ServiceStore(service)
        if (store.activeProfile == uuid) {
            store.activeProfile = null
        }
        sendProfileChanged(service, uuid)
    }

    /** Null arguments keep the stored value; the interval is always written. */
    override suspend fun patch(uuid: UUID, name: String?, source: String?, interval: Long, exclude: String?) {
        // A pending row is patched in preference to the imported one. For example, patch(u, null,
        // null, 3600000L, null) keeps the name, source and icon and only sets the interval. An
        // unknown uuid throws FileNotFoundException.
        val pending = PendingDao().queryByUUID(uuid)
        if (pending != null) {
            PendingDao().update(
                pending.copy(
                    name = name ?: pending.name,
                    source = source ?: pending.source,
                    interval = interval,
                    iconUrl = exclude ?: pending.iconUrl,
                )
            )
        } else {
            val imported = ImportedDao().queryByUUID(uuid) ?: throw FileNotFoundException("profile $uuid not found")
            ImportedDao().updateInfo(uuid, name ?: imported.name, source ?: imported.source, interval, exclude ?: imported.iconUrl)
        }
        sendProfileChanged(service, uuid)
    }

    /**
     * The four public update calls differ only in callback, lock use and whether the start,
     * completion and failure broadcasts are sent.
     */
    override suspend fun update(uuid: UUID) = runUpdate(uuid, null, useLock = true, notify = true)

    override suspend fun updateWithCallback(uuid: UUID, callback: IFetchObserver?) =
        runUpdate(uuid, callback, useLock = true, notify = true)

    override suspend fun updateSilent(uuid: UUID) = runUpdate(uuid, null, useLock = true, notify = false)

    override suspend fun updateParallel(uuid: UUID) = runUpdate(uuid, null, useLock = false, notify = true)

    /**
     * Fetches directly while the core is stopped, and through the core (and so its proxies) while
     * it runs. With notify, started, completed and failed are broadcast.
     */
    private suspend fun runUpdate(uuid: UUID, callback: IFetchObserver?, useLock: Boolean, notify: Boolean) {
        if (notify) sendProfileUpdateStarted(service, uuid)
        try {
            // On failure, the failed broadcast carries the exception message and the exception is
            // rethrown to the caller, so the changed and completed broadcasts are sent only after
            // a successful fetch.
            updateProfileInternal(!StatusProvider.serviceRunning, service, uuid, callback ?: IFetchObserver {}, useLock)
        } catch (e: Exception) {
            if (notify) {
                service.sendBroadcastSelf(
                    Intent(Intents.ACTION_PROFILE_UPDATE_FAILED)
                        .putExtra("uuid", uuid.toString())
                        .putExtra("fail_reason", e.message)
                )
            }
            throw e
        }
        sendProfileChanged(service, uuid)
        if (notify) sendProfileUpdateCompleted(service, uuid)
    }

    override suspend fun queryByUUID(id: UUID): Profile? = resolve(id)

    override suspend fun queryAll(): List<Profile> =
        (ImportedDao().queryAllUUIDs() + PendingDao().queryAllUUIDs()).distinct().mapNotNull { resolve(it) }

    override suspend fun queryActive(): Profile? =
        ServiceStore(service).activeProfile?.let { resolve(it) }?.takeIf { it.imported }

    override suspend fun setActive(profile: Profile) {
        ProfileProcessor.active(profile.uuid, service)
    }

    /** Content edits go to the pending copy, made from the imported profile when there is none. */
    override suspend fun writeProfileContent(uuid: UUID, content: String) {
        // The first edit of an imported profile copies its files and row into pending and
        // announces that. Later writes only replace pending/<uuid>/config.yaml, and they do not
        // broadcast.
        if (!PendingDao().exists(uuid)) {
            val imported = ImportedDao().queryByUUID(uuid) ?: throw FileNotFoundException("profile $uuid not found")
            val target = service.pendingDir.resolve(uuid.toString())
            target.deleteRecursively()
            service.importedDir.resolve(uuid.toString()).copyRecursively(target, overwrite = true)
            PendingDao().insert(imported.toPending())
            sendProfileChanged(service, uuid)
        }
        withContext(Dispatchers.IO) {
            val dir = service.pendingDir.resolve(uuid.toString())
            dir.mkdirs()
            dir.resolve("config.yaml").writeText(content)
            effectiveDir(uuid).deleteRecursively()
        }
    }

    override suspend fun readProfileContent(uuid: UUID): String? = withContext(Dispatchers.IO) {
        // The pending config is read in preference to the imported one. The result is null when
        // neither file exists.
        listOf(service.pendingDir, service.importedDir)
            .map { it.resolve(uuid.toString()).resolve("config.yaml") }
            .firstOrNull { it.isFile }
            ?.readText()
    }

    override suspend fun writeImportedProfileContent(uuid: UUID, content: String) {
        // This writes the imported config in place without passing through ProfileProcessor or
        // creating a pending row.
        withContext(Dispatchers.IO) {
            val dir = service.importedDir.resolve(uuid.toString())
            dir.mkdirs()
            dir.resolve("config.yaml").writeText(content)
            effectiveDir(uuid).deleteRecursively()
        }
        sendProfileChanged(service, uuid)
    }

    private suspend fun resolve(uuid: UUID): Profile? {
        val imported = ImportedDao().queryByUUID(uuid)
        val pending = PendingDao().queryByUUID(uuid)
        val active = ServiceStore(service).activeProfile == uuid
        // File.lastModified returns 0 for a missing file, so a profile with no imported
        // config.yaml gets 0 here. The pending-only branch uses createdAt instead.
        val updatedAt = service.importedDir.resolve(uuid.toString()).resolve("config.yaml").lastModified()
        // A pending edit shows over the imported values it will replace.
        return when {
            // A pending edit of an imported profile takes its timestamp from the imported config
            // file. The two flags after the icon slot are imported != null and true.
            pending != null -> Profile(
                uuid, pending.name, pending.type, pending.source, active, pending.interval,
                pending.upload, pending.download, pending.total, pending.expire,
                if (imported != null) updatedAt else pending.createdAt,
                imported != null, true, pending.iconUrl,
            )
            imported != null -> Profile(
                uuid, imported.name, imported.type, imported.source, active, imported.interval,
                imported.upload, imported.download, imported.total, imported.expire, updatedAt,
                true, false, imported.iconUrl,
            )
            else -> null
        }
    }

    private fun Imported.toPending() =
        Pending(uuid, name, type, source, interval, upload, download, total, expire, iconUrl, createdAt)
}
