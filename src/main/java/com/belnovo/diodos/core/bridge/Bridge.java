/*
 * Loads the native "bridge" library once, when the class is first used, and exposes its functions
 * as static methods, which Kotlin callers reach as Bridge.nativeX. The static block sets up the
 * core in a fixed order: load the library, create the "clash" working directory, call nativeInit,
 * then set the User-Agent. Most queries return strings or primitives. The asynchronous calls take a
 * CompletableDeferred<Unit>, a FetchCallback, a LogcatInterface or a TunInterface instead. If any
 * setup step throws, class initialization fails, so later uses of Bridge fail too.
 */
package com.belnovo.diodos.core.bridge;

import android.content.Context;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import androidx.annotation.Keep;

import com.belnovo.diodos.common.Global;

import java.io.File;

import kotlin.Unit;
import kotlin.io.FilesKt;

import kotlinx.coroutines.CompletableDeferred;

@Keep
public final class Bridge {
    /**
     * Created before the static block below runs, so INSTANCE is already non-null when nativeInit
     * is called on it.
     */
    public static final Bridge INSTANCE = new Bridge();

    static {
        try {
            // Must come first, because every native call below, including nativeInit, needs the
            // library loaded.
            System.loadLibrary("bridge");
            Context context = Global.INSTANCE.getApplication();
            // Open the APK read-only and hand the raw descriptor off without closing it
            ParcelFileDescriptor.open(new File(context.getPackageCodePath()), ParcelFileDescriptor.MODE_READ_ONLY).detachFd();
            // The working directory is the "clash" subfolder of the app files dir. mkdirs creates
            // any missing parents and does nothing if the folder already exists.
            File home = FilesKt.resolve(context.getFilesDir(), "clash");
            home.mkdirs();
            String baseDir = home.getAbsolutePath();
            // getPackageInfo can throw the checked NameNotFoundException, which the outer catch
            // handles. A null versionName becomes "unknown", so the native side always gets a
            // non-null string.
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            if (versionName == null) {
                versionName = "unknown";
            }
            // nativeInit runs before nativeSetUserAgent, so the User-Agent is always set on an
            // initialized core.
            INSTANCE.nativeInit(baseDir, versionName, Build.VERSION.SDK_INT);
            try {
                // If the "ui" preferences have no "user_agent" entry, the default is "meta/" plus
                // the version name, for example "meta/1.2" for version 1.2.
                String userAgent = context.getSharedPreferences("ui", 0).getString("user_agent", null);
                INSTANCE.nativeSetUserAgent(userAgent == null ? "meta/".concat(versionName) : userAgent);
            } catch (Exception e) {
                Log.e("Diodos", "Failed to initialize User-Agent", e);
                INSTANCE.nativeSetUserAgent("meta/".concat(versionName));
            }
        } catch (Throwable e) {
            // Rethrows the original throwable unwrapped. Inside a static initializer, a non-Error
            // is wrapped by the JVM in ExceptionInInitializerError, and later accesses to Bridge
            // get NoClassDefFoundError.
            throw sneakyThrow(e);
        }
    }

    private Bridge() {
    }

    public static native void nativeSetUsageRecording(boolean track, boolean details);

    public static native String nativeDrainUsage();

    public static native void nativeForceGc();

    private static native void nativeInit(String baseDir, String versionName, int sdkVersion);
    /* Sets the User-Agent string used for core-made HTTP requests. */
    public static native void nativeSetUserAgent(String ua);
    /**
     * tunInterface is passed to the native side together with fd. Its markSocket and
     * querySocketUid methods are the only calls it offers back.
     */
    public static native void nativeStartTun(
            int fd,
            String stack,
            String address,
            String dns,
            String dnsHijacking,
            TunInterface tunInterface
    );
    public static native void nativeStopTun();
    public static native void nativeReset();
    public static native String nativeQueryConfiguration();
    public static native long nativeQueryTrafficNow();
    public static native long nativeQueryTrafficTotal();
    public static native boolean nativeCloseConnections();
    public static native boolean nativeCloseConnection(String id);
    public static native boolean nativePatchSelector(String selector, String name);
    public static native boolean nativeResetSelector(String name);
    public static native int nativeQueryProxyDelay(String name, String url);
    public static native void nativeHealthCheckAll();
    /**
     * These return void and take a CompletableDeferred<Unit>, so callers wait on that object
     * instead of a return value.
     */
    public static native void nativeHealthCheckProxy(CompletableDeferred<Unit> completable, String proxy, String url);
    public static native void nativeHealthCheck(CompletableDeferred<Unit> completable, String name);
    /**
     * Progress and the final result of these calls go through the FetchCallback methods report and
     * complete, not through a return value.
     */
    public static native void nativeValidateConfigOnly(FetchCallback callback, String path);
    public static native void nativeFetchConfigOnly(FetchCallback callback, String url, String filename, boolean force);
    public static native void nativeFetchAndValid(FetchCallback callback, String url, String filename, boolean force);
    public static native void nativeFetchWithoutValidation(FetchCallback callback, String url, String filename, boolean force);
    public static native void nativeLoadWithRules(CompletableDeferred<Unit> completable, String path, String[] rules, boolean validOnly);
    public static native void nativeLoad(CompletableDeferred<Unit> completable, String path);
    public static native void nativeLoadPreview(CompletableDeferred<Unit> completable, String path);
    public static native String nativeQueryProviders();
    /**
     * LogcatInterface also serves as the plain string listener for proxy updates, extension events
     * and the auth subscription below.
     */
    public static native void nativeSubscribeLogcat(LogcatInterface logcatInterface);

    public static native String nativeQueryGroupNames(boolean excludeNotSelectable);
    public static native String nativeQueryGroup(String name, String sortBy);
    public static native String nativeQueryGroupSummary(String name);
    public static native void nativeUpdateProvider(CompletableDeferred<Unit> completable, String type, String name);
    public static native int  nativeQueryConnectionCount();
    public static native String nativeQueryConnections();
    /**
     * The paged queries take a page number and a page size; the meaning of a page index is set
     * natively.
     */
    public static native String nativeQueryConnectionsPage(int page, int pageSize);
    public static native String nativeQueryRules(int page, int pageSize);
    public static native String nativeQueryProviderDetail(String name);
    public static native String nativeRetryFailedProviders();
    public static native void nativeSubscribeProxyUpdates(LogcatInterface cb);
    public static native String nativeStartHttp(String listenAt);
    public static native void nativeStopHttp();
    public static native void nativeSuspend(boolean suspended);
    public static native String nativeQueryRuleHitStats(int limit);
    public static native String nativeQueryRuleMissStats(int limit);
    public static native String nativeQueryTopConnections(int limit);
    public static native String nativeResolveProxyServer(String host);
    /** Disable/enable a rule by index. */
    public static native boolean nativeSetRuleDisabled(int index, boolean disabled);
    public static native boolean nativeSetTunnelMode(String mode);
    public static native String nativeQueryTunnelState();
    public static native String nativeQueryLoadProgress();
    public static native String nativeExtCall(String method, String path);
    public static native void nativeSubscribeExtEvents(LogcatInterface cb);
    public static native void nativeNotifyDnsChanged(String json);
    public static native void nativeNotifyTimeZoneChanged(String iana, int offsetSec);
    public static native void nativeNotifyInstalledAppChanged(String json);
    /**
     * The override methods share an int slot key, so a write, read and clear of the same slot
     * address the same entry.
     */
    public static native void nativeWriteOverride(int slot, String json);
    public static native String nativeReadOverride(int slot);
    public static native void nativeClearOverride(int slot);
    public static native void nativeSubscribeTailscaleAuth(LogcatInterface listener);
    public static native String nativeCloudflareColo(String dst, int timeoutMs);
    public static native String nativeProbeHop(String dst, int ttl, int initialRto, int timeoutMs);
    public static native void nativeSyncMrsBundle(FetchCallback progress, String path);
    public static native void nativeSideUpdateProvider(CompletableDeferred<Unit> completable, String name, String url, byte[] body);
    /* MITM. */
    public static native String nativeMitmConfigure(String spec);
    public static native String nativeMitmExchanges(String filter);
    public static native String nativeMitmSessions(int limit);
    public static native String nativeMitmParseModule(String source);
    public static native String nativeMitmCertificate(String host, boolean expose);

    /** Read the version string of the core. */
    public static native String nativeCoreVersion();

    /* Rethrows any throwable, checked or not, without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to the erased T is unchecked, so it never fails at runtime. The
        // RuntimeException return type lets callers write "throw sneakyThrow(e)", so the compiler
        // treats the statement as ending there.
        throw (T) thrown;
    }
}
