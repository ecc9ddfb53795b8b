/*
 * Keeps at most one of two service modes alive and decides the order of their starts and stops.
 * The static fields below are shared state, and they are changed only inside synchronized (lock),
 * while the platform start and stop calls run after the lock is released. A newly created service
 * asks onServiceCreated whether it may stay. requestStop drops any queued mode and sends one stop.
 * onServiceDestroyed frees the slot and launches the queued mode, if there is one.
 */
package com.belnovo.diodos.service;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.belnovo.diodos.activity.ExternalResourcesActivity;
import com.belnovo.diodos.common.Global;
import com.belnovo.diodos.common.constants.Intents;
import com.belnovo.diodos.common.constants.Permissions;

import java.io.File;
import java.io.IOException;

import kotlin.io.FilesKt;

public abstract class ServiceController {

    public static final Object lock = new Object();
    /**
     * current is the mode that has claimed the slot, starting is a mode that was launched but is
     * not yet created, and pending is the mode to launch once current is destroyed.
     */
    public static ClashServiceMode current = null;
    public static ClashServiceMode starting = null;
    public static ClashServiceMode pending = null;
    public static boolean stopping = false;
    public static boolean cancelStarting = false;

    // 실행 상태 기록 — 실행 중이면 lock 파일 생성 및 수정 시각 갱신, 아니면 삭제
    public static void setServiceRunning(boolean running) {
        try {
            StatusProvider.serviceRunning = running;
            // The marker file sits in the app's files directory. While running is true, its
            // modification time is refreshed on every call, so it records the latest report that
            // the service was up.
            File lockFile = FilesKt.resolve(Global.INSTANCE.getApplication().getFilesDir(), "service_running.lock");
            if (running) {
                long curTime = System.currentTimeMillis();
                if (!lockFile.exists()) {
                    lockFile.createNewFile();
                }
                lockFile.setLastModified(curTime);
            } else {
                lockFile.delete();
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // 서비스 생성 완료 시 호출 — 원자적으로 current 후보 세팅
    public static boolean onServiceCreated(ClashServiceMode mode) {
        synchronized (lock) {
            // The caller is refused and no state changes when a different mode already holds the
            // slot or another mode is mid-start. For example, if current is mode 1 and mode 0
            // reports creation, the result is false.
            if (current != null && current != mode) return false;
            if (starting == mode) {
                starting = null;
            } else if (starting != null) {
                return false;
            }
            // From here on mode owns the slot even when false is returned, so onServiceDestroyed
            // with this mode will still clear it.
            current = mode;
            if (pending == mode) {
                pending = null;
                stopping = false;
                cancelStarting = false;
                return true;
            }
            // Another mode is queued, so this one is marked as stopping and its destruction can
            // then launch the queued mode.
            if (pending != null) {
                stopping = true;
                return false;
            }
            if (stopping) return false;
            // requestStop arrived while this mode was still starting, so the cancellation becomes
            // a stop in progress.
            if (cancelStarting) {
                stopping = true;
                return false;
            }
            return true;
        }
    }

    // 서비스 종료 시 호출 — mode가 일치할 때만 current 초기화
    public static void onServiceDestroyed(Context context, ClashServiceMode mode) {
        ClashServiceMode next;
        synchronized (lock) {
            if (current != mode) return;
            current = null;
            stopping = false;
            cancelStarting = false;
            next = pending;
            // The queued mode becomes starting while pending stays set, so onServiceCreated
            // recognises it and clears both.
            if (pending != null) starting = pending;
        }
        // The launch happens outside the lock, and if it throws, startService clears starting and
        // pending again.
        if (next != null) startService(context, next);
    }

    // 종료 요청 — 현재/재시작 예약 전부 취소하고 stop 한 번만 보냄
    public static void requestStop(Context context) {
        ClashServiceMode target = null;
        synchronized (lock) {
            pending = null;
            // Nothing is running yet, so the mode being started is told to refuse itself when
            // onServiceCreated runs.
            if (current == null && starting != null) cancelStarting = true;
            if (current != null && !stopping) {
                stopping = true;
                target = current;
            }
        }
        if (target != null) {
            setServiceRunning(false);
            StatusProvider.currentProfile = null;
            stopService(context, target);
        }
    }

    public static void startService(Context context, ClashServiceMode mode) {
        Class<?> serviceClass;
        switch (mode.ordinal()) {
            case 0: serviceClass = ClashService.class; break;
            case 1: serviceClass = TunService.class;   break;
            default: throw new IllegalArgumentException("Unknown service mode " + mode);
        }
        try {
            ContextCompat.startForegroundService(context, new Intent(context, serviceClass));
        } catch (Exception e) {
            // 시작 실패 — starting/pending 초기화
            synchronized (lock) {
                // Only the mode still recorded as starting is rolled back, so a failed launch
                // cannot erase a different mode's start.
                if (starting == mode) {
                    starting = null;
                    pending = null;
                }
            }
            Log.e("Diodos", "Start " + mode.name() + " service: " + e.getMessage(), e);
        }
    }

    public static void stopService(Context context, ClashServiceMode mode) {
        Class<?> serviceClass;
        switch (mode.ordinal()) {
            case 0: serviceClass = ClashService.class; break;
            case 1: serviceClass = TunService.class;   break;
            default: throw new IllegalArgumentException("Unknown service mode " + mode);
        }
        // The stop broadcast goes only to this package and to receivers holding the self-broadcast
        // permission, and it is sent before the service itself is stopped.
        context.sendBroadcast(
                new Intent(Intents.ACTION_CLASH_REQUEST_STOP).setPackage(context.getPackageName()),
                Permissions.RECEIVE_SELF_BROADCASTS
        );
        context.stopService(new Intent(context, serviceClass));
    }

    public static String getDefaultUserAgent(ExternalResourcesActivity activity) {
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            return "meta/" + info.versionName;
        }
        catch (Exception e) {
            return "meta/1.0.0";
        }
    }

    // 검사 예외를 선언 없이 그대로 다시 던짐
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
