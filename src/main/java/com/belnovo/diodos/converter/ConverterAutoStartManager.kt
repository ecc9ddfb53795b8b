/*
 * Shares one IO scope whose SupervisorJob keeps one failed launch from cancelling the others.
 */
package com.belnovo.diodos.converter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

abstract class ConverterAutoStartManager {
    companion object {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    }
}
