/*
 * Bridges the app's profile model and a profile service reached through withProfile, turning
 * service-layer profiles into app-layer ones and exposing create, edit, clone, update, commit,
 * read/write and activate as suspend calls. Content and rule override data are read and written
 * directly on the IO dispatcher, bypassing the service where it helps, while committed, imported
 * or activated profiles go through JsOverrideManager.prepareEffectiveForProfile before listeners
 * are told of the change. Most methods turn failures into false or null; updateProfile,
 * updateProfileParallel and both commitProfile overloads log and rethrow instead. One shared
 * instance is handed out by getInstance.
 */
package com.belnovo.diodos.model

import android.content.Context
import android.content.Intent
import android.util.Log
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.service.remote.IFetchObserver
import com.belnovo.diodos.util.JsOverrideManager
import java.io.File
import java.util.UUID
import kotlin.io.sendBroadcastSelf
import kotlin.io.sendProfileChanged
import kotlin.io.withProfile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ProfileManager(val context: Context) {

    /**
     * Convert service layer Profile to application layer Profile
     */
    fun toAppProfile(profile: com.belnovo.diodos.service.model.Profile): Profile {
        // The when has no else branch, so a new service type fails to compile here until it is
        // mapped.
        val type = when (profile.type) {
            com.belnovo.diodos.service.model.Profile.Type.File -> Profile.Type.FILE
            com.belnovo.diodos.service.model.Profile.Type.Url -> Profile.Type.URL
            com.belnovo.diodos.service.model.Profile.Type.External -> Profile.Type.EXTERNAL
        }
        return Profile(
            uuid = profile.uuid,
            name = profile.name,
            type = type,
            source = profile.source,
            active = profile.active,
            interval = profile.interval,
            upload = profile.upload,
            download = profile.download,
            total = profile.total,
            expire = profile.expire,
            updatedAt = profile.updatedAt,
            imported = profile.imported,
            pending = profile.pending,
            overrideData = RuleOverrideData(),
            iconUrl = profile.iconUrl.orEmpty()
        )
    }

    /**
     * Create a new profile
     *
     * @param type Profile type (FILE, URL, or EXTERNAL)
     * @param name Profile name
     * @param source Source URL or file path
     * @return UUID of created profile
     */
    suspend fun createProfile(
        type: Profile.Type,
        name: String,
        source: String
    ): UUID = withProfile {
        // createServiceProfile maps the app type to the service type of the same name, the mirror
        // of the mapping in toAppProfile.
        createServiceProfile(type, name, source)
    }

    /**
     * Delete a profile
     *
     * @param uuid Profile UUID
     * @return true if successfully deleted, false otherwise
     */
    suspend fun deleteProfile(uuid: UUID): Boolean = try {
        // Any failure inside the service call is reported as false rather than propagated.
        withProfile { deleteServiceProfile(uuid) }
        true
    } catch (e: Exception) {
        Log.e("ProfileManager", "Failed to delete profile", e)
        false
    }

    /**
     * Edit profile metadata (name and source)
     *
     * @param uuid Profile UUID
     * @param name New profile name
     * @param source New source URL or file path
     * @param interval Update interval
     * @param proxyScope Proxy scope
     * @return true if successfully edited, false otherwise
     */
    suspend fun editProfile(
        uuid: UUID,
        name: String,
        source: String,
        interval: Long,
        proxyScope: String
    ): Boolean = try {
        withProfile { 
            // The service-layer profile is looked up first, so a missing profile reports false
            // instead of patching nothing.
            queryServiceProfile(uuid) ?: throw IllegalArgumentException("Profile not found: $uuid")
            // Only the four edited fields are sent; the service keeps the rest of the record.
            patchServiceProfile(uuid, name, source, interval, proxyScope)
        }
        true
    } catch (e: Exception) {
        Log.e("ProfileManager", "Failed to edit profile", e)
        false
    }

    /**
     * Duplicate a profile
     *
     * @param uuid Profile UUID to duplicate
     * @return UUID of duplicated profile, or null on failure
     */
    suspend fun duplicateProfile(uuid: UUID): UUID? = try {
        withProfile {
            // Returns the new profile's uuid; nothing is committed or activated for the clone
            // here.
            cloneServiceProfile(uuid)
        }
    } catch (e: Exception) {
        Log.e("ProfileManager", "Failed to duplicate profile", e)
        null
    }

    /**
     * Create, commit and activate a default profile when no profile exists
     *
     * @return true if profiles exist or the default profile was set up, false on failure
     */
    suspend fun ensureDefaultProfile(): Boolean {
        try {
            // If any profile exists, nothing is created, even if none is active.
            if (getAllProfiles().isNotEmpty()) {
                return true
            }
            // An empty source with FILE type gives a profile whose content starts empty.
            val uuid = createProfile(Profile.Type.FILE, "默认配置", "")
            // Commit runs before activation because activateProfile refuses profiles whose
            // imported flag is false; the Boolean results of both calls are not checked, so only a
            // thrown exception makes this method return false.
            commitProfile(uuid)
            activateProfile(uuid)
        } catch (e: Exception) {
            Log.e("ProfileManager", "Failed to ensure default profile", e)
            return false
        }
        return true
    }

    /**
     * Update profile from external source
     *
     * @param uuid Profile UUID
     * @return true when updated; failures are rethrown
     */
    suspend fun updateProfile(uuid: UUID, callback: IFetchObserver): Boolean {
        try {
            withProfile {
                // The observer is passed straight to the service; the result is either true or the
                // rethrown exception, never false.
                updateWithCallback(uuid, callback)
            }
        } catch (e: Exception) {
            android.util.Log.e("ProfileManager", "Failed to update profile with callback", e)
            throw e
        }
        return true
    }

    /**
     * Update profile with parallel fetch
     *
     * @param uuid Profile UUID
     * @return true when updated; failures are rethrown
     */
    suspend fun updateProfileParallel(uuid: UUID): Boolean {
        try {
            withProfile {
                // Same contract as updateProfile: success returns true and any exception is logged
                // and rethrown to the caller.
                updateParallel(uuid)
            }
        } catch (e: Exception) {
            android.util.Log.e("ProfileManager", "Failed to update profile in parallel", e)
            throw e
        }
        return true
    }

    /**
     * Read profile content, first directly from disk and then through the profile service
     *
     * @param uuid Profile UUID
     * @return Profile content string, or null if unavailable
     */
    suspend fun readProfileContent(uuid: UUID): String? = try {
        // The direct file read is tried first; the service path is used only when it yields null,
        // and then the service reads the content itself.
        readProfileContentDirect(uuid) ?: withProfile { ReadProfileContentLambda(uuid)(this) }
    } catch (e: Exception) {
        Log.e("ProfileManager", "Failed to read profile content", e)
        // After a failure the direct read is tried again, so a caller can still get content when
        // only the service path failed.
        readProfileContentDirect(uuid)
    }

    /**
     * Reads imported/<uuid>/config.yaml, else pending/<uuid>/config.yaml; null when neither exists.
     */
    private suspend fun readProfileContentDirect(uuid: UUID): String? = withContext(Dispatchers.IO) {
        ReadProfileContentDirectLambda(this@ProfileManager, uuid)(this)
    }

    /**
     * Write profile content; large content is written directly in chunks
     *
     * @return true if successfully written, false otherwise
     */
    suspend fun writeProfileContent(uuid: UUID, content: String): Boolean = try {
        // The size is measured in UTF-8 bytes, not characters: 200,000 CJK characters take 600,000
        // bytes, above 524,288 (512 KiB), so they take the direct path, while 200,000 ASCII
        // characters stay under it and go through the service.
        if (content.toByteArray(Charsets.UTF_8).size > 512 * 1024) {
            writeProfileContentInChunks(uuid, content)
        } else {
            // Small content is sent through the service, which the large branch skips entirely.
            withProfile { saveProfile(uuid, content) }
        }
        true
    } catch (e: Exception) {
        Log.e("ProfileManager", "Failed to write profile content", e)
        false
    }

    /**
     * Writes a pending profile's text to pending/<uuid>/config.yaml under the app's files
     * directory, then deletes that profile's effective directory so any earlier derived copy is
     * dropped.
     */
    private suspend fun writeProfileContentInChunks(uuid: UUID, content: String) {
        withContext(Dispatchers.IO) {
            val dir = File(context.filesDir, "pending").resolve(uuid.toString())
            // The directory must exist before writeText, which creates only the file.
            dir.mkdirs()
            val file = dir.resolve("config.yaml")
            file.writeText(content, Charsets.UTF_8)
            val effectiveDir = context.filesDir.resolve("effective").resolve(uuid.toString())
            if (effectiveDir.exists()) {
                effectiveDir.deleteRecursively()
            }
            Log.d("ProfileManager", "Large profile written directly to filesystem: ${file.absolutePath} (chunkSize=524288)")
        }
    }

    /**
     * Write an edited config back where the profile lives: imported profiles through the imported
     * path (which also prepares the effective config), all others as pending content
     *
     * @return true if successfully written, false otherwise
     */
    suspend fun write(uuid: UUID, profile: Profile?, content: String): Boolean =
        if (profile?.imported == true) writeImportedProfileContent(uuid, content) else writeProfileContent(uuid, content)

    /**
     * Write imported profile content and prepare the effective config
     *
     * @return true if successfully written, false otherwise
     */
    suspend fun writeImportedProfileContent(uuid: UUID, content: String): Boolean {
        try {
            // Uses the same 512 KiB UTF-8 threshold as writeProfileContent; the direct variant
            // also prepares the effective config and sends the change broadcast itself.
            if (content.toByteArray(Charsets.UTF_8).size > 512 * 1024) {
                // That call throws IllegalStateException if preparation fails, and the catch below
                // turns it into false.
                writeImportedProfileContentDirect(uuid, content)
                return true
            }
            withProfile { saveImportedProfile(uuid, content) }
            val overrideManager = JsOverrideManager.getInstance(context)
            // With no active profile, the written profile itself stands in as the active one when
            // the effective config is prepared.
            val activeUuid = getActiveProfile()?.uuid ?: uuid
            if (!overrideManager.prepareEffectiveForProfile(uuid, activeUuid)) {
                Log.e("ProfileManager", "Failed to prepare effective config after writing imported profile: $uuid")
                return false
            }
            // Listeners are notified only after the effective config was prepared successfully.
            sendProfileChanged(context, uuid)
        } catch (e: Exception) {
            Log.e("ProfileManager", "Failed to write imported profile content", e)
            return false
        }
        return true
    }

    /**
     * Write imported profile content directly to disk and prepare the effective config
     *
     * @throws IllegalStateException if the effective config cannot be prepared
     */
    suspend fun writeImportedProfileContentDirect(uuid: UUID, content: String) {
        withContext(Dispatchers.IO) {
            // The whole string is written at once to imported/<uuid>/config.yaml, skipping the
            // service's writeImportedProfileContent; the profile's effective directory is deleted
            // so no older derived copy outlives the new text.
            val dir = File(context.filesDir, "imported").resolve(uuid.toString())
            dir.mkdirs()
            val file = dir.resolve("config.yaml")
            file.writeText(content, Charsets.UTF_8)
            val effectiveDir = context.filesDir.resolve("effective").resolve(uuid.toString())
            if (effectiveDir.exists()) {
                effectiveDir.deleteRecursively()
            }
            Log.d("ProfileManager", "Large imported profile written directly to filesystem: ${file.absolutePath}")
        }
        val overrideManager = JsOverrideManager.getInstance(context)
        // Same active fallback as in writeImportedProfileContent.
        val activeUuid = getActiveProfile()?.uuid ?: uuid
        if (!overrideManager.prepareEffectiveForProfile(uuid, activeUuid)) {
            throw IllegalStateException("Failed to prepare effective config after writing imported profile: $uuid")
        }
        sendProfileChanged(context, uuid)
    }

    /**
     * Get all profiles
     *
     * @return List of all profiles
     */
    suspend fun getAllProfiles(): List<Profile> = withProfile {
        // One service query; each profile then gets its stored override data attached.
        GetAllProfilesLambda(this@ProfileManager)(this)
    }

    /**
     * Get profile by UUID
     *
     * @param uuid Profile UUID
     * @return Profile or null if not found
     */
    suspend fun getProfile(uuid: UUID): Profile? {
        // Returns null without reading override data when the service has no such profile.
        val serviceProfile = withProfile { queryServiceProfile(uuid) } ?: return null
        // Reading override data never throws, since getProfileOverrideData falls back to empty
        // data.
        val overrideData = getProfileOverrideData(uuid)
        return toAppProfile(serviceProfile).copy(overrideData = overrideData)
    }

    /**
     * Read the rule override data of a profile
     *
     * @return Override data, or empty data on failure
     */
    suspend fun getProfileOverrideData(uuid: UUID): RuleOverrideData = try {
        withContext(Dispatchers.IO) {
            // Runs on the IO dispatcher; reads profile_overrides/<uuid>.json, and any exception
            // gives empty data, so a missing file and a failure look the same to callers.
            GetProfileOverrideDataLambda(this@ProfileManager, uuid)(this)
        }
    } catch (e: Exception) {
        Log.e("ProfileManager", "Failed to read profile override data", e)
        RuleOverrideData()
    }

    /**
     * Store the rule override data of a profile and notify listeners
     *
     * @return true if successfully stored, false otherwise
     */
    suspend fun updateProfileOverrideData(uuid: UUID, data: RuleOverrideData): Boolean = try {
        withContext(Dispatchers.IO) {
            UpdateProfileOverrideDataLambda(data, this@ProfileManager, uuid)(this)
        }
        // The broadcast is sent only after the write returned; a failed write skips it and yields
        // false.
        context.sendBroadcastSelf(Intent(Intents.ACTION_OVERRIDE_CHANGED))
        true
    } catch (e: Exception) {
        Log.e("ProfileManager", "Failed to update profile override data", e)
        false
    }

    /**
     * Commit a profile and prepare the effective config
     *
     * @param uuid Profile UUID to commit
     * @return true if successfully committed, false if the effective config could not be prepared;
     * other failures are rethrown
     */
    suspend fun commitProfile(uuid: UUID): Boolean {
        try {
            withProfile {
                // Unlike the callback overload, this one also prepares the effective config and
                // broadcasts the change.
                commitServiceProfile(uuid)
            }
            val overrideManager = JsOverrideManager.getInstance(context)
            // With no active profile, the committed profile itself is used as the active one.
            val activeUuid = getActiveProfile()?.uuid ?: uuid
            if (!overrideManager.prepareEffectiveForProfile(uuid, activeUuid)) {
                Log.e("ProfileManager", "Failed to prepare effective config after committing profile: $uuid")
                // A preparation failure returns false, while an exception from commit or
                // preparation is rethrown by the catch below.
                return false
            }
            sendProfileChanged(context, uuid)
        } catch (e: Exception) {
            Log.e("ProfileManager", "Failed to commit profile", e)
            throw e
        }
        return true
    }

    /**
     * Commit a profile with callback
     *
     * @param uuid Profile UUID to commit
     * @param callback Observer for status and log callbacks
     * @return true when committed; failures are rethrown
     */
    suspend fun commitProfile(uuid: UUID, callback: IFetchObserver): Boolean {
        try {
            withProfile {
                // No effective config preparation or change broadcast follows here; the service
                // commit and its observer are the whole job.
                commitWithCallback(uuid, callback)
            }
        } catch (e: Exception) {
            android.util.Log.e("ProfileManager", "Failed to commit profile with callback", e)
            throw e
        }
        return true
    }

    /**
     * Subscription traffic limit of a profile in bytes, 0 when unknown or unlimited
     */
    suspend fun getTotalTraffic(uuid: UUID): Long = getProfile(uuid)?.total ?: 0L

    /**
     * Content the core runs for a profile: its effective copy (after overrides) when one was
     * prepared, else the profile's own content
     */
    suspend fun getEffectiveConfigForProfile(uuid: UUID): String? {
        val effective = withContext(Dispatchers.IO) {
            File(context.filesDir, "effective").resolve(uuid.toString()).resolve("config.yaml")
                .takeIf { it.isFile }?.readText(Charsets.UTF_8)
        }
        return effective ?: readProfileContent(uuid)
    }

    /**
     * Get currently active profile
     *
     * @return Currently active profile or null if none
     */
    suspend fun getActiveProfile(): Profile? {
        // Null when the service reports no active profile; otherwise override data is attached
        // like in getProfile.
        val serviceProfile = withProfile { queryActiveServiceProfile() } ?: return null
        val overrideData = getProfileOverrideData(serviceProfile.uuid)
        return toAppProfile(serviceProfile).copy(overrideData = overrideData)
    }

    /**
     * Activate a profile by UUID
     * Only imported profiles can be activated
     *
     * @param uuid Profile UUID
     * @return true if successfully activated, false otherwise
     */
    suspend fun activateProfile(uuid: UUID): Boolean { return try {
        val profile = withProfile {
            // Fetches the service-layer profile, which activateServiceProfile needs below.
            queryServiceProfile(uuid)
        }
        // The return exits the whole function with false before any effective config work.
        if (profile == null || !profile.imported) {
            Log.e("ProfileManager", "Cannot activate profile: not found or not imported: $uuid")
            return false
        }

        val overrideManager = JsOverrideManager.getInstance(context)
        val activeProfileId = uuid
        // The same uuid is passed as both the active profile and the override scope.
        val effectivePrepared = overrideManager.prepareEffectiveForProfile(
            profileUuid = uuid,
            activeProfileUuid = activeProfileId
        )
        // Preparation happens before the service switch, so a failed preparation leaves the
        // previous active profile in place.
        if (!effectivePrepared) {
            Log.e("ProfileManager", "Cannot activate profile because effective config preparation failed: $uuid")
            return false
        }
        
        withProfile {
            // Only reached after a successful preparation; an exception here is caught and
            // reported as false.
            activateServiceProfile(profile)
        }
        
        true
    } catch (e: Exception) {
        Log.e("ProfileManager", "Failed to activate profile", e)
        false
    }
    }

    companion object {
        /**
         * Volatile makes the instance written inside synchronized visible to threads that read it
         * without taking the lock.
         */
        @Volatile
        private var INSTANCE: ProfileManager? = null

        /**
         * Double-checked locking: the unlocked read serves later calls, and the second check under
         * the lock keeps two racing threads from each creating an instance; the application
         * context is stored so the singleton does not hold the caller's activity or service.
         */
        fun getInstance(context: Context): ProfileManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ProfileManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
