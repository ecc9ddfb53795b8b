/*
 * App-side view of one profile: its service record (source, update interval, traffic and expiry
 * of a subscription, whether it is imported and active or still pending) plus the rule override
 * data stored beside it. ProfileManager builds it from the service profile.
 */
package com.belnovo.diodos.model

import java.util.UUID

data class Profile(
    val uuid: UUID,
    val name: String,
    val type: Type,
    val source: String,
    val active: Boolean,
    val interval: Long,
    val upload: Long,
    val download: Long,
    val total: Long,
    val expire: Long,
    val updatedAt: Long,
    val imported: Boolean,
    val pending: Boolean,
    val overrideData: RuleOverrideData,
    val iconUrl: String
) {
    /**
     * FILE is edited locally, URL is downloaded from its source, EXTERNAL is content handed in
     * from outside and committed as given.
     */
    enum class Type {
        FILE,
        URL,
        EXTERNAL
    }
}
