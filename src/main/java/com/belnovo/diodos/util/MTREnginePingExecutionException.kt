/*
 * An exception carrying a ping failure message and its optional cause.
 */
package com.belnovo.diodos.util

class PingExecutionException(message: String, cause: Throwable?) : Exception(message, cause)
