/*
 * Robolectric shadow of com.belnovo.diodos.core.bridge.Bridge, standing in for the native proxy
 * core (libbridge.so) that can't be had here. Registered in src/test/resources/robolectric.properties
 * for the tests and the start command. Each native the app calls is handed to CoreStandIn, which
 * answers from the profile, selections and overrides the app gave it. The static initializer is
 * replaced: there is no library to load and no APK file to open; the rest of the setup (working
 * directory, init, User-Agent) runs as in Bridge.
 */
package com.belnovo.diodos.core.bridge;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;

import kotlin.Unit;
import kotlinx.coroutines.CompletableDeferred;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.belnovo.diodos.core.bridge.Bridge", isInAndroidSdk = false)
public class ShadowBridge {
    private static final CoreStandIn core = CoreStandIn.INSTANCE;

    @Implementation
    public static void __staticInitializer__() {
        Context context = RuntimeEnvironment.getApplication();
        File home = new File(context.getFilesDir(), "clash");
        home.mkdirs();
        String versionName = null;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The manifest's package is always installed under Robolectric; fall through to "unknown".
        }
        if (versionName == null) {
            versionName = "unknown";
        }
        nativeInit(home.getAbsolutePath(), versionName, Build.VERSION.SDK_INT);
        String userAgent = context.getSharedPreferences("ui", 0).getString("user_agent", null);
        nativeSetUserAgent(userAgent == null ? "meta/".concat(versionName) : userAgent);
    }

    @Implementation
    public static void nativeInit(String baseDir, String versionName, int sdkVersion) {
        core.init(baseDir, versionName);
    }

    @Implementation
    public static void nativeSetUserAgent(String ua) {
        core.setUserAgent(ua);
    }

    @Implementation
    public static String nativeCoreVersion() {
        return core.coreVersion();
    }

    @Implementation
    public static void nativeReset() {
        core.reset();
    }

    @Implementation
    public static void nativeLoad(CompletableDeferred<Unit> completable, String path) {
        core.load(completable, path, null, false);
    }

    @Implementation
    public static void nativeLoadPreview(CompletableDeferred<Unit> completable, String path) {
        // A preview load goes through the same full load as nativeLoad, with no rules and
        // validOnly false.
        core.load(completable, path, null, false);
    }

    @Implementation
    public static void nativeLoadWithRules(CompletableDeferred<Unit> completable, String path, String[] rules, boolean validOnly) {
        // The caller passes true when the rules replace the profile's; false adds them in front.
        core.load(completable, path, rules, validOnly);
    }

    @Implementation
    public static String nativeQueryLoadProgress() {
        return core.queryLoadProgress();
    }

    @Implementation
    public static String nativeRetryFailedProviders() {
        return core.retryFailedProviders();
    }

    @Implementation
    public static void nativeFetchAndValid(FetchCallback callback, String url, String filename, boolean force) {
        // force is not passed on, so in this stub a forced fetch runs just as an unforced one; the
        // same holds for the next two fetch calls.
        core.fetch(callback, url, filename, true, true, true);
    }

    @Implementation
    public static void nativeFetchConfigOnly(FetchCallback callback, String url, String filename, boolean force) {
        core.fetch(callback, url, filename, true, false, false);
    }

    @Implementation
    public static void nativeFetchWithoutValidation(FetchCallback callback, String url, String filename, boolean force) {
        core.fetch(callback, url, filename, true, true, false);
    }

    @Implementation
    public static void nativeValidateConfigOnly(FetchCallback callback, String path) {
        core.fetch(callback, null, path, false, false, true);
    }

    @Implementation
    public static void nativeSyncMrsBundle(FetchCallback progress, String path) {
        core.syncBundle(progress, path);
    }

    @Implementation
    public static String nativeQueryGroupNames(boolean excludeNotSelectable) {
        return core.queryGroupNames(excludeNotSelectable);
    }

    @Implementation
    public static String nativeQueryGroup(String name, String sortBy) {
        return core.queryGroup(name, sortBy, false);
    }

    @Implementation
    public static String nativeQueryGroupSummary(String name) {
        return core.queryGroup(name, "Default", true);
    }

    @Implementation
    public static boolean nativePatchSelector(String selector, String name) {
        return core.patchSelector(selector, name);
    }

    @Implementation
    public static boolean nativeResetSelector(String name) {
        return core.resetSelector(name);
    }

    @Implementation
    public static int nativeQueryProxyDelay(String name, String url) {
        return core.queryProxyDelay(name, url);
    }

    @Implementation
    public static void nativeHealthCheck(CompletableDeferred<Unit> completable, String name) {
        core.healthCheck(completable, name);
    }

    @Implementation
    public static void nativeHealthCheckProxy(CompletableDeferred<Unit> completable, String proxy, String url) {
        core.healthCheckProxy(completable, proxy, url);
    }

    @Implementation
    public static void nativeHealthCheckAll() {
        core.healthCheckAll();
    }

    @Implementation
    public static String nativeResolveProxyServer(String host) {
        return core.resolveProxyServer(host);
    }

    @Implementation
    public static String nativeQueryProviders() {
        return core.queryProviders();
    }

    @Implementation
    public static String nativeQueryProviderDetail(String name) {
        return core.queryProviderDetail(name);
    }

    @Implementation
    public static void nativeUpdateProvider(CompletableDeferred<Unit> completable, String type, String name) {
        core.updateProvider(completable, type, name);
    }

    @Implementation
    public static void nativeSideUpdateProvider(CompletableDeferred<Unit> completable, String name, String url, byte[] body) {
        core.sideUpdateProvider(completable, name, body);
    }

    @Implementation
    public static String nativeQueryRules(int page, int pageSize) {
        return core.queryRules(page, pageSize);
    }

    @Implementation
    public static boolean nativeSetRuleDisabled(int index, boolean disabled) {
        return core.setRuleDisabled(index, disabled);
    }

    /** No traffic is routed, so no rule is ever hit or missed. */
    @Implementation
    public static String nativeQueryRuleHitStats(int limit) {
        return "[]";
    }

    @Implementation
    public static String nativeQueryRuleMissStats(int limit) {
        return "[]";
    }

    @Implementation
    public static boolean nativeSetTunnelMode(String mode) {
        return core.setTunnelMode(mode);
    }

    @Implementation
    public static String nativeQueryTunnelState() {
        return core.queryTunnelState();
    }

    @Implementation
    public static String nativeQueryConfiguration() {
        return core.queryConfiguration();
    }

    @Implementation
    public static void nativeWriteOverride(int slot, String json) {
        core.writeOverride(slot, json);
    }

    @Implementation
    public static String nativeReadOverride(int slot) {
        return core.readOverride(slot);
    }

    @Implementation
    public static void nativeClearOverride(int slot) {
        core.clearOverride(slot);
    }

    @Implementation
    public static void nativeSubscribeLogcat(LogcatInterface logcatInterface) {
        core.subscribeLogcat(logcatInterface);
    }

    @Implementation
    public static void nativeSubscribeProxyUpdates(LogcatInterface cb) {
        core.subscribeProxyUpdates(cb);
    }

    @Implementation
    public static void nativeSubscribeExtEvents(LogcatInterface cb) {
        core.subscribeExtEvents(cb);
    }

    @Implementation
    public static void nativeSubscribeTailscaleAuth(LogcatInterface listener) {
        core.subscribeTailscaleAuth(listener);
    }

    @Implementation
    public static void nativeSetUsageRecording(boolean track, boolean details) {
        core.setUsageRecording(track);
    }

    @Implementation
    public static String nativeDrainUsage() {
        return core.drainUsage();
    }

    /** Nothing is routed through the stand-in: no traffic and no connections. */
    @Implementation
    public static long nativeQueryTrafficNow() {
        return 0L;
    }

    @Implementation
    public static long nativeQueryTrafficTotal() {
        return 0L;
    }

    @Implementation
    public static int nativeQueryConnectionCount() {
        return 0;
    }

    @Implementation
    public static String nativeQueryConnections() {
        return core.queryConnections();
    }

    @Implementation
    public static String nativeQueryConnectionsPage(int page, int pageSize) {
        // page and pageSize are ignored: every page is the whole list nativeQueryConnections
        // gives, and nativeQueryTopConnections likewise ignores its limit.
        return core.queryConnections();
    }

    @Implementation
    public static String nativeQueryTopConnections(int limit) {
        return core.queryConnections();
    }

    @Implementation
    public static boolean nativeCloseConnections() {
        return true;
    }

    @Implementation
    public static boolean nativeCloseConnection(String id) {
        // Closing one connection always reports false in this stub, while closing all always
        // reports true.
        return false;
    }

    @Implementation
    public static void nativeStartTun(int fd, String stack, String address, String dns, String dnsHijacking, TunInterface tunInterface) {
        core.startTun(fd);
    }

    @Implementation
    public static void nativeStopTun() {
        core.stopTun();
    }

    /** There is no HTTP proxy engine here: null tells the caller nothing listens. */
    @Implementation
    public static String nativeStartHttp(String listenAt) {
        return null;
    }

    /**
     * Empty in this stub, since nativeStartHttp starts nothing here.
     */
    @Implementation
    public static void nativeStopHttp() {
    }

    @Implementation
    public static String nativeExtCall(String method, String params) {
        return core.extCall(method, params);
    }

    @Implementation
    public static String nativeProbeHop(String dst, int ttl, int initialRto, int timeoutMs) {
        return core.probeHop();
    }

    @Implementation
    public static String nativeCloudflareColo(String dst, int timeoutMs) {
        return core.cloudflareColo(dst, timeoutMs);
    }
}
