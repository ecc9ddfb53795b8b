/*
 * Asks the fragment to reload its profiles quietly and does nothing else.
 */
package com.belnovo.diodos.fragment

class RefreshProfilesBlock(
    private val fragment: ConfigFragment
) {
    suspend fun run() {
        fragment.refreshProfilesQuietly()
    }
}
