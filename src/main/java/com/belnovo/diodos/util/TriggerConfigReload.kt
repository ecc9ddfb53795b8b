/*
 * Asks for a reload of the active profile's config by broadcasting ACTION_PROFILE_CHANGED with its
 * uuid, then waits 50 ms and sends the override changed broadcast when any script is enabled. With
 * no active profile it only logs and returns, and errors are logged, never thrown.
 */
package com.belnovo.diodos.util

import android.content.Intent
import android.util.Log

import com.belnovo.diodos.common.constants.Intents

import kotlinx.coroutines.delay

/**
 * Send profile changed broadcast for the active profile to trigger a config reload
 */
internal suspend fun JsOverrideManager.triggerConfigReload() {
    try {
        val activeProfile = profileManager.getActiveProfile()
        if (activeProfile == null) {
            Log.w("JsOverrideManager", "No active profile found for config reload")
            return
        }
        
        val profileId = activeProfile.uuid
        Log.d("JsOverrideManager", "Triggering config reload for active profile: $profileId")
        
        // Send profile changed broadcast to trigger regeneration
        val reloadIntent = Intent(Intents.ACTION_PROFILE_CHANGED)
        reloadIntent.putExtra("uuid", profileId.toString())
        // Limiting the intent to this package means only this app's receivers get the reload
        // request.
        reloadIntent.setPackage(context.packageName)
        context.sendBroadcast(reloadIntent)
        // Wait briefly for the broadcast to be processed.
        delay(50)
        
        // If any scripts are enabled, send override changed broadcast
        val enabledScripts = jsScriptManager.getEnabledScripts()
        if (enabledScripts.isNotEmpty()) {
            sendOverrideChangedBroadcast()
        }
    } catch (e: Exception) {
        Log.e("JsOverrideManager", "Failed to trigger config reload", e)
    }
}
