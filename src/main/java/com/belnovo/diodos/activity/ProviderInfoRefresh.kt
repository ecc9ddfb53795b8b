/*
 * After an update, queries the providers again from clashManager and finds the entry matching this
 * provider. If that entry carries subscription info, it is rebuilt as a key=value user-info string
 * and saved through subscriptionInfoManager. A missing entry, missing info or a failed query is
 * only logged.
 */
package com.belnovo.diodos.activity

import android.util.Log
import com.belnovo.diodos.core.model.Provider

class ProviderInfoRefresh(private val activity: ProvidersActivity, private val provider: Provider) {
    suspend fun execute(): Int {
        return try {
            // 重新获取更新后的provider信息
            val providers = activity.clashManager.queryProviders()
            // Name and type must both match, so providers that share a name but differ in type
            // stay distinct.
            val updatedProvider = providers.find {
                it.name == provider.name && it.type == provider.type
            }

            if (updatedProvider?.subscriptionInfo != null) {
                val subInfo = updatedProvider.subscriptionInfo!!
                // For example, upload=10, download=20, total=100 and expire=0 give
                // "upload=10;download=20;total=100;expire=0".
                val userInfoString = "upload=${subInfo.upload};download=${subInfo.download};total=${subInfo.total};expire=${subInfo.expire}"

                // The provider's name is passed as both of the first two arguments.
                activity.subscriptionInfoManager.saveSubscriptionInfoFromUserInfo(
                    provider.name,
                    provider.name,
                    userInfoString
                )

                Log.d("ProvidersActivity", "Updated subscription info for ${provider.name}: upload=${subInfo.upload}, download=${subInfo.download}, total=${subInfo.total}, expire=${subInfo.expire}")
            } else {
                Log.w("ProvidersActivity", "No subscription info available after update for ${provider.name}")
            }
        } catch (e: Exception) {
            Log.e("ProvidersActivity", "Failed to get updated provider info for ${provider.name}", e)
        }
    }
}
