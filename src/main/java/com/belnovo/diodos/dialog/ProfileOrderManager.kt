/*
 * Keeps the user's order of the profile list in the "profile_order" preferences as a
 * comma-separated list of profile ids. getSavedProfileOrder sorts a profile list by that order;
 * profiles the stored order does not name keep their relative order after the known ones.
 */
package com.belnovo.diodos.dialog

import android.content.Context
import com.belnovo.diodos.model.Profile
import java.util.UUID

class ProfileOrderManager(context: Context) {
    private val prefs = context.getSharedPreferences("profile_order", Context.MODE_PRIVATE)

    fun getSavedProfileOrder(profiles: List<Profile>): List<Profile> {
        val saved = prefs.getString(KEY_ORDER, null)?.split(",")?.filter { it.isNotEmpty() }.orEmpty()
        if (saved.isEmpty()) return profiles
        val position = saved.withIndex().associate { (index, id) -> id to index }
        // sortedBy is stable, so unknown profiles (all at Int.MAX_VALUE) keep their given order.
        return profiles.sortedBy { position[it.uuid.toString()] ?: Int.MAX_VALUE }
    }

    fun saveProfileOrder(profiles: List<Profile>) {
        savePendingOrder(profiles.map { it.uuid })
    }

    /** Stores an order given as ids, as the drag reorder reports it. */
    fun savePendingOrder(profileIds: List<UUID>) {
        prefs.edit().putString(KEY_ORDER, profileIds.joinToString(",")).apply()
    }

    companion object {
        private const val KEY_ORDER = "order"
    }
}
