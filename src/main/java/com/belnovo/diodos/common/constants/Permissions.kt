package com.belnovo.diodos.common.constants

object Permissions {
    /** Signature permission that limits the app's own broadcasts to its own receivers. */
    const val RECEIVE_SELF_BROADCASTS = "com.belnovo.diodos.permission.RECEIVE_SELF_BROADCASTS"
}
