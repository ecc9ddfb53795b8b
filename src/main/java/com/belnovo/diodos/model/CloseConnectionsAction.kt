/*
 * Extension that asks the Clash manager to close every open connection.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IClashManager

suspend fun IClashManager.closeConnectionsAction() = closeConnections()
