/*
 * Runs one of two exit actions for the access-control screen. Branch 0 opens this app's system
 * settings page, falling back to the general settings screen, and every other id just finishes the
 * activity.
 */
package com.belnovo.diodos

import android.content.Intent
import android.net.Uri

class AccessControlExitAction : Function0<Any?> {
    @JvmField
    val classId: Int
    @JvmField
    val activity: AccessControlActivity

    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // NEW_TASK is set on both intents. If either start fails, the exception is dropped
                // and the next step still runs.
                try {
                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    intent.data = Uri.fromParts("package", activity.packageName, null)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    activity.startActivity(intent)
                } catch (e: Exception) {
                    // Falls back to the general settings screen
                    try {
                        val intent2 = Intent("android.settings.SETTINGS")
                        intent2.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        activity.startActivity(intent2)
                    } catch (e2: Exception) {
                    }
                }
                // Finishes whether or not a settings screen opened.
                activity.finish()
                return Unit
            }
            else -> {
                activity.finish()
                return Unit
            }
        }
    }

    constructor(accessControlActivity: AccessControlActivity, classId: Int) {
        this.classId = classId
        activity = accessControlActivity
    }
}
