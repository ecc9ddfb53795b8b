/*
 * Reads a profile's subscription usage as the profile service records it: the traffic used is its
 * upload plus download, 0 when the profile is unknown.
 */
package com.belnovo.diodos.store

import android.content.Context
import com.belnovo.diodos.model.ProfileManager
import java.util.UUID

class ProfileInfoStore(private val context: Context) {
    suspend fun getTotalUsed(uuid: UUID): Long {
        val profile = ProfileManager.getInstance(context).getProfile(uuid) ?: return 0L
        return profile.upload + profile.download
    }
}
