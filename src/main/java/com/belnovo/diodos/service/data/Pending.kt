/*
 * Row of the pending table: a profile being created or edited that has not been committed yet.
 * Same columns as Imported; files live under the pending directory until commit.
 */
package com.belnovo.diodos.service.data

import com.belnovo.diodos.service.model.Profile
import java.util.UUID

data class Pending(
    @JvmField val uuid: UUID,
    @JvmField val name: String,
    @JvmField val type: Profile.Type,
    @JvmField val source: String,
    @JvmField val interval: Long,
    @JvmField val upload: Long,
    @JvmField val download: Long,
    @JvmField val total: Long,
    @JvmField val expire: Long,
    @JvmField val iconUrl: String? = null,
    @JvmField val createdAt: Long = System.currentTimeMillis(),
)
