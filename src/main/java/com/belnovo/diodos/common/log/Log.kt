/*
 * Thin wrappers over Android logging that tag every info and warning message "Diodos", with an
 * optional throwable.
 */
package com.belnovo.diodos.common.log

object Log {
    fun i(message: String, throwable: Throwable? = null) {
        android.util.Log.i("Diodos", message, throwable)
    }

    fun w(message: String, throwable: Throwable? = null) {
        android.util.Log.w("Diodos", message, throwable)
    }
}
