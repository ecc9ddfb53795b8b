/*
 * Builds holders for either a coroutine scope or private SharedPreferences, and stores either one
 * in the scope field. The two static volatile fields hold shared instances: INSTANCE the proxy
 * display-mode preferences (assigned by the proxy page), DISCLAIMER_INSTANCE the disclaimer preferences
 * (assigned by getInstance). Two URIProducer companions are built with different int arguments and
 * serve as the locks of the two instances.
 */
package com.belnovo.diodos.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnovo.diodos.activity.ProvidersActivity;
import com.belnovo.diodos.converter.URIProducer;

import kotlin.io.ByteStreamsMergedKt;

import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

public final class ProviderManager {
    public static volatile ProviderManager INSTANCE;
    public static volatile ProviderManager DISCLAIMER_INSTANCE;
    public static final URIProducer Companion = new URIProducer(10);
    public static final URIProducer DISCLAIMER_LOCK = new URIProducer(13);
    /**
     * Holds a CoroutineScope or a SharedPreferences, depending on which constructor built the
     * object, so readers must cast to match.
     */
    public final Object scope;

    public ProviderManager(ProvidersActivity context) {
        context.getSharedPreferences("providers", Context.MODE_PRIVATE);
        // The scope runs on the IO dispatcher under a supervisor job, so one failed child does not
        // cancel the others.
        this.scope = CoroutineScopeKt.CoroutineScope(ByteStreamsMergedKt.plus(Dispatchers.getIO(), SupervisorKt.SupervisorJob(null)));
    }

    public ProviderManager(Context context, int mode) {
        // Mode 2 opens proxy_display_mode. Every other value, including 0, opens
        // disclaimer_manager, in private mode.
        switch (mode) {
            case 2:
                this.scope = context.getSharedPreferences("proxy_display_mode", Context.MODE_PRIVATE);
                return;
            default:
                this.scope = context.getSharedPreferences("disclaimer_manager", Context.MODE_PRIVATE);
                return;
        }
    }

    /**
     * The shared disclaimer preferences holder, built once on the application context.
     */
    public static ProviderManager getInstance(Context context) {
        ProviderManager instance = DISCLAIMER_INSTANCE;
        if (instance == null) {
            synchronized (DISCLAIMER_LOCK) {
                instance = DISCLAIMER_INSTANCE;
                if (instance == null) {
                    instance = new ProviderManager(context.getApplicationContext(), 0);
                    DISCLAIMER_INSTANCE = instance;
                }
            }
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return ((SharedPreferences) scope).getBoolean(key, defaultValue);
    }

    public void setBoolean(String key, boolean value) {
        ((SharedPreferences) scope).edit().putBoolean(key, value).apply();
    }
}
