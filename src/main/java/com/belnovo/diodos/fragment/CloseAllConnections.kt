/*
 * Asks clashManager to close every connection, and refreshes the list only if that call returns
 * without throwing. Exceptions from either step are swallowed.
 */
package com.belnovo.diodos.fragment

internal suspend fun ConnectionsFragment.closeAllConnections() {
            // Failures are ignored
            try {
                clashManager.closeConnections()
                try {
                    refreshConnections()
                } catch (e: Exception) {
                }
            } catch (e: Exception) {
            }
        }
