/*
 * Runs one of two startup actions when invoked, chosen by classId. With 0, it may first record
 * that the first-launch notice was shown, then always starts onboarding. Any other value closes
 * every activity in the task and ends the process.
 */
package com.belnovo.diodos

import android.content.Context
import android.content.SharedPreferences

import com.belnovo.diodos.manager.ProviderManager

import kotlin.jvm.functions.Function0
import kotlin.system.exitProcess

/**
 * The shared holder of the disclaimer preferences ("disclaimer_manager"), kept in ProviderManager's
 * second instance slot and built once on the application context.
 */
internal fun disclaimerManager(context: Context): ProviderManager =
    ProviderManager.DISCLAIMER_INSTANCE ?: synchronized(ProviderManager::class.java) {
        ProviderManager.DISCLAIMER_INSTANCE
            ?: ProviderManager(context.applicationContext, 0).also { ProviderManager.DISCLAIMER_INSTANCE = it }
    }

class MainActivityStartupAction(val activity: MainActivity, val classId: Int) :
    Function0<Any?> {
    override fun invoke(): Any? {
        return when (classId) {
            0 -> {
                val pm = disclaimerManager(activity)
                // Read reflectively; a build without the field counts as false.
                val showDisclaimer = try {
                    BuildConfig::class.java.getDeclaredField("SHOW_DISCLAIMER").getBoolean(null)
                } catch (e: Exception) {
                    false
                }
                if (showDisclaimer) {
                    // The provider manager's scope is used as the preferences store, and apply
                    // writes to it asynchronously.
                    val prefs = pm.scope as SharedPreferences
                    prefs.edit().putBoolean("first_launch_shown", true).apply()
                }
                activity.maybeStartOnboarding()
                Unit
            }

            else -> {
                activity.finishAffinity()
                // exitProcess never returns, so this branch yields no value.
                exitProcess(0)
            }
        }
    }
}
