/*
 * Extension that loads configuration by passing the directory's absolute path to the manager.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.service.remote.IClashManager
import java.io.File

suspend fun IClashManager.loadConfigAction(configDir: File) = loadConfig(configDir.absolutePath)
