/*
 * Lazy process-wide singleton built with double-checked locking; the volatile field publishes the
 * instance to all threads.
 */
package com.belnovo.diodos.util

import android.content.Context

object JsOverrideManagerInstance {
    @Volatile
    private var instance: JsOverrideManager? = null

    fun getInstance(context: Context): JsOverrideManager {
        return instance ?: synchronized(this) {
            instance ?: JsOverrideManager(context.applicationContext).also { instance = it }
        }
    }
}
