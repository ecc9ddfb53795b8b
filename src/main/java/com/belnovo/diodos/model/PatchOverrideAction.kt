/*
 * Extension that writes a configuration override into one override slot through the Clash manager.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.core.Clash.OverrideSlot
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.service.remote.IClashManager

/**
 * The block body makes this return Unit, so patchOverride's result is discarded.
 */
suspend fun IClashManager.patchOverrideAction(slot: OverrideSlot, configuration: ConfigurationOverride) {
    patchOverride(slot, configuration)
}
