/*
 * Saves a profile edit behind a loading indicator, then reports the outcome by toast and reloads
 * the list only on success.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.UUID

class SaveProfileEdit(
    private val fragment: ConfigFragment,
    private val uuid: UUID,
    private val name: String,
    private val source: String,
    private val interval: Long,
    private val iconUrl: String
) {
    suspend fun run() {
        try {
            fragment.showLoading(true)

            // Only the save itself moves to IO; loading, toasts and reload stay on the caller's
            // context.
            val success = withContext(Dispatchers.IO) {
                SaveProfileEditSuccess(fragment, uuid, name, source, interval, iconUrl).save()
            }

            fragment.showLoading(false)

            if (success) {
                Toast.makeText(fragment.requireContext(), "配置编辑成功", Toast.LENGTH_SHORT).show()
                // A rejected edit skips the reload, so the list keeps its previous contents.
                fragment.loadProfiles()
            } else {
                Toast.makeText(fragment.requireContext(), "配置编辑失败", Toast.LENGTH_SHORT).show()
            }

        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An exception also hides the loader, so it is not left showing.
            fragment?.showLoading(false)
            Toast.makeText(fragment.requireContext(), "配置编辑失败: ${e.message}", Toast.LENGTH_SHORT)
                .show()
        }
    }
}
