/*
 * Implements a three-argument function bound to a TunModule that asks the platform which uid owns
 * a connection, returning -1 when that is unknown.
 */
package com.belnovo.diodos.service.clash.module

import android.os.Build

import java.net.InetSocketAddress

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to a TunModule that resolves the owner uid of a connection
class QueryConnectionOwnerReference(
    arity: Int,
    flags: Int,
    owner: Class<*>,
    boundReceiver: Any?,
    name: String,
    signature: String,
) : FunctionReferenceImpl(arity, boundReceiver, owner, name, signature, flags),
    Function3<Int, InetSocketAddress, InetSocketAddress, Any?> {

    override fun invoke(
        uid: Int,
        source: InetSocketAddress,
        target: InetSocketAddress
    ): Int {
        val module = receiver as TunModule
        // getConnectionOwnerUid exists only from Android 10 (Q); on older versions, and whenever
        // the call throws, the result is -1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return runCatching {
                module.connectivity.getConnectionOwnerUid(uid, source, target)
            }.getOrDefault(-1)
        }

        return -1
    }
}
