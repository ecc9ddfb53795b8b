/*
 * Row of the imported table: a profile whose configuration has been fetched and validated.
 * Fields are plain JVM fields because the Room DAO code in this package reads them directly.
 */
package com.belnovo.diodos.service.data

import com.belnovo.diodos.service.model.Profile
import java.util.UUID

data class Imported(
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
