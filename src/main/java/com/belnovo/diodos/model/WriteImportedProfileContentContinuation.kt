/*
 * Resumption state for ProfileManager.writeImportedProfileContent; besides label and result it
 * exposes slots for a manager, two UUIDs and a JsOverrideManager, and each resume re-enters that
 * method with itself.
 */
package com.belnovo.diodos.model

import com.belnovo.diodos.util.JsOverrideManager
import java.util.UUID
import kotlin.coroutines.jvm.internal.ContinuationImpl

class WriteImportedProfileContentContinuation(
    private val manager: ProfileManager,
    impl: ContinuationImpl?
) : ContinuationImpl(impl) {

    var localManager: ProfileManager? = null
    var profileUuid: UUID? = null
    var jsManager: JsOverrideManager? = null
    var contentUuid: UUID? = null
    var label = 0
    var result: Any? = null
    final override fun invokeSuspend(result: Result<Any?>): Any? {
        this.result = result
        this.label = this.label or Int.MIN_VALUE
        return manager.writeImportedProfileContent(null, null, this)
    }
}
