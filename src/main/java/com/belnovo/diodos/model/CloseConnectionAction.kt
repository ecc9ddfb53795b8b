/*
 * Extension that asks the Clash manager to close one connection by identifier.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IClashManager

suspend fun IClashManager.closeConnectionAction(identifier: String) = closeConnection(identifier)
