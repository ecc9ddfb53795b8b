/*
 * Closes one connection by id through clashManager, and refreshes the list only when the call
 * returns true. A false result leaves the list as it is, and exceptions are swallowed.
 */
package com.belnovo.diodos.fragment

internal suspend fun ConnectionsFragment.closeConnection(connectionId: String) {
            // Failures are ignored
            try {
                val closed = clashManager.closeConnection(connectionId)
                try {
                    if (closed) {
                        refreshConnections()
                    }
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
            }
        }
