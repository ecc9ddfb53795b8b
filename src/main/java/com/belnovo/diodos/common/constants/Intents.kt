/*
 * The app's own broadcast and intent actions: one name each, shared by sender and receiver.
 */
package com.belnovo.diodos.common.constants

object Intents {
    private const val PREFIX = "com.belnovo.diodos.intent.action"

    const val ACTION_PROFILE_CHANGED = "$PREFIX.PROFILE_CHANGED"
    const val ACTION_PROFILE_LOADED = "$PREFIX.PROFILE_LOADED"
    const val ACTION_PROFILE_UPDATE_STARTED = "$PREFIX.PROFILE_UPDATE_STARTED"
    const val ACTION_PROFILE_UPDATE_COMPLETED = "$PREFIX.PROFILE_UPDATE_COMPLETED"
    const val ACTION_OVERRIDE_CHANGED = "$PREFIX.OVERRIDE_CHANGED"
    const val ACTION_CLASH_STARTED = "$PREFIX.CLASH_STARTED"
    const val ACTION_CLASH_REQUEST_START = "$PREFIX.CLASH_REQUEST_START"
    const val ACTION_CLASH_REQUEST_STOP = "$PREFIX.CLASH_REQUEST_STOP"
    const val ACTION_CLASH_REQUEST_RELOAD = "$PREFIX.CLASH_REQUEST_RELOAD"
    const val ACTION_NOTIFICATION_STOP_SERVICE = "$PREFIX.NOTIFICATION_STOP_SERVICE"
    const val ACTION_PROXY_SELECTION_CHANGED = "$PREFIX.PROXY_SELECTION_CHANGED"
    const val ACTION_PROXY_DELAY_UPDATED = "$PREFIX.PROXY_DELAY_UPDATED"
    const val ACTION_PROXY_GROUPS_UPDATED = "$PREFIX.PROXY_GROUPS_UPDATED"
    const val ACTION_RESOURCE_DOWNLOAD_PROGRESS = "$PREFIX.RESOURCE_DOWNLOAD_PROGRESS"
    const val ACTION_RETRY_RESOURCE_DOWNLOAD = "$PREFIX.RETRY_RESOURCE_DOWNLOAD"
    const val ACTION_USAGE_CHANGED = "$PREFIX.USAGE_CHANGED"

    /** External control (ExternalControlActivity): toggle, start and stop the service. */
    const val ACTION_TOGGLE_CLASH = "com.belnovo.diodos.action.TOGGLE_CLASH"
    const val ACTION_START_CLASH = "com.belnovo.diodos.action.START_CLASH"
    const val ACTION_STOP_CLASH = "com.belnovo.diodos.action.STOP_CLASH"
}
