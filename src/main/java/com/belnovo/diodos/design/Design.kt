/*
 * Base of every screen design: it holds the context it was built for, the root view that the
 * activity shows, the Surface whose insets the data-binding layouts read, and the requests channel
 * through which the screen hands user actions to its activity. Its coroutine scope runs on the
 * Unconfined dispatcher, so work launched from a click starts at once on the main thread.
 */
package com.belnovo.diodos.design

import android.content.Context
import android.view.View
import com.belnovo.diodos.design.ui.Surface
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel

abstract class Design<R>(val context: Context) :
    CoroutineScope by CoroutineScope(Dispatchers.Unconfined) {

    abstract val root: View

    @JvmField
    val surface = Surface()

    /**
     * Unlimited, so trySend from a click listener never fails while the channel is open.
     */
    @JvmField
    val requests: Channel<R> = Channel(Channel.UNLIMITED)
}
