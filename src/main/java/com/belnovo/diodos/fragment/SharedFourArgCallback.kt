/*
 * Adapts one four-argument function object to three callbacks. Kind 0 goes to a ProxyFragment
 * proxy selection, kind 1 goes to a BackupRestoreActivity text result, and any other kind goes to
 * its bytes result.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.activity.BackupRestoreActivity
import com.belnovo.diodos.model.Proxy

/**
 * Forwards a four-argument callback to the target selected by [kind].
 */
class SharedFourArgCallback(private val kind: Int, private val target: Any) :
    Function4<Any?, Any?, Any?, Any?, Unit> {
    /**
     * Each argument is cast with as, so a mismatched type throws ClassCastException. The bytes
     * case passes p1 as the last parameter.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?, p4: Any?): Unit = when (kind) {
        0 -> (target as ProxyFragment).onProxySelected(
            p1 as String,
            p2 as Proxy,
            p3 as Proxy.Type,
            p4 as String?,
        )
        1 -> (target as BackupRestoreActivity).onTextResult(
            p1 as String,
            p2 as String,
            p3 as String,
            p4 as String,
        )
        else -> (target as BackupRestoreActivity).onBytesResult(
            p2 as String,
            p3 as String,
            p4 as String,
            p1 as ByteArray,
        )
    }
}
