/*
 * Module-internal suspending shortcut that asks IClashManager to refresh one provider, chosen by
 * type and name.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.service.remote.IClashManager

internal suspend fun IClashManager.runUpdateProvider(type: Provider.Type, name: String) {
    updateProvider(type, name)
}
