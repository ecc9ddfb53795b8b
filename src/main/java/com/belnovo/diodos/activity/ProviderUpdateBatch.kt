/*
 * Runs a ProviderUpdateTask for every provider at the same time inside one coroutineScope. Because
 * each task returns its failure rather than throwing it, one failed provider does not cancel the
 * others.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.core.model.Provider
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

class ProviderUpdateBatch(private val activity: ProvidersActivity, private val allProviders: java.util.ArrayList<Provider>) {
    suspend fun execute(): List<Pair<Boolean, String?>> {
        return coroutineScope {
            // awaitAll returns the results in the order of allProviders, and an empty list gives
            // an empty result.
            allProviders.map { provider ->
                async {
                    ProviderUpdateTask(activity, provider).execute()
                }
            }.awaitAll()
        }
    }
}
