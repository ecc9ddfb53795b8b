/*
 * State of one route hop, in the order the hop list relies on: still being probed, answered,
 * every probe timed out, or failed.
 */
package com.belnovo.diodos.data

enum class HopStatus {
    PENDING,
    ACTIVE,
    TIMEOUT,
    ERROR
}
