/*
 * The disclaimer's two answers on the main screen: 0 agrees (remembered, then the first-run
 * guide may start) and 1 declines, which closes the app.
 */
package com.belnovo.diodos

import android.content.SharedPreferences

class DisclaimerAnswerCallback(
    private val activity: MainActivity,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                (disclaimerManager(activity).scope as SharedPreferences).edit()
                    .putBoolean("first_launch_shown", true).apply()
                activity.maybeStartOnboarding()
            }
            else -> activity.finishAffinity()
        }
    }
}
