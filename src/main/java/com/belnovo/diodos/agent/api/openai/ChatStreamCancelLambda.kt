/*
 * Cancels the call stored in callRef when the flow closes; kind is ignored, and the element must
 * be a RealCall or the cast throws.
 */
package com.belnovo.diodos.agent.api.openai

import kotlin.jvm.internal.Ref
import okhttp3.internal.connection.RealCall

/**
 * chatStream 中协程 Flow 取消时的清理回调，
 * 取消底层 OkHttp RealCall 以中断 SSE 读取。
 */
class ChatStreamCancelLambda(private val callRef: Ref.ObjectRef<*>, private val kind: Int) :
    Function0<Unit> {
    override fun invoke() {
        (callRef.element as RealCall).cancel()
    }
}
