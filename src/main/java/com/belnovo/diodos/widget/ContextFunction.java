/*
 * Lazily supplies the device's default Vibrator for AlphabetIndexView. On Android 12 and later it
 * looks it up through VibratorManager, and earlier through the older vibrator service. It yields
 * null when the service is missing or is of an unexpected type.
 */
package com.belnovo.diodos.widget;

import android.content.Context;
import android.os.Build;
import android.os.Vibrator;
import android.os.VibratorManager;

import kotlin.jvm.functions.Function0;

public final class ContextFunction implements Function0 {
    final Context context;

    public ContextFunction(Context context) {
        this.context = context;
    }

    @Override
    public final Object invoke() {
        Context context = this.context;
        Vibrator vibrator = null;
        // VERSION_CODES.S is Android 12, where VibratorManager replaced the direct vibrator
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Object systemService = context.getSystemService("vibrator_manager");
            VibratorManager vibratorManager = systemService instanceof VibratorManager ? (VibratorManager) systemService : null;
            if (vibratorManager != null) {
                vibrator = vibratorManager.getDefaultVibrator();
            }
            return vibrator;
        }
        @SuppressWarnings("deprecation")
        Object systemService2 = context.getSystemService("vibrator");
        return systemService2 instanceof Vibrator ? (Vibrator) systemService2 : null;
    }
}
