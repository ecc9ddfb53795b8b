/*
 * Extension exposing the Clash manager's loadActiveProfileForPreview call under a value-style
 * name.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IClashManager

suspend fun IClashManager.loadActiveProfileForPreviewValue() = loadActiveProfileForPreview()
