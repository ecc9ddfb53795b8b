/*
 * Extension that asks the Clash manager for an IP's Cloudflare colo, always passing 4_000.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IClashManager

suspend fun IClashManager.cloudflareColoAction(ip: String) = cloudflareColo(ip, 4_000)
