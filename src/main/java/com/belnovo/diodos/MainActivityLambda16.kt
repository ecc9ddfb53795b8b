/*
 * The disclaimer's two answers on the main screen: 0 agrees (remembered, then the first-run
 * guide may start) and 1 declines, which closes the app.
 */
package com.belnovo.diodos

import com.belnovo.diodos.manager.ProviderManager

class MainActivityLambda16(
    private val activity: MainActivity,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when (classId) {
            0 -> {
                ProviderManager.getInstance(activity).setBoolean("first_launch_shown", true)
                activity.maybeStartOnboarding()
            }
            else -> activity.finishAffinity()
        }
    }
}
