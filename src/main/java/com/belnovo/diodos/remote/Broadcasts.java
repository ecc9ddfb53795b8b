/*
 * The app-side view of what the service reports by broadcast: whether the core runs, which profile
 * it has loaded, profile edits and updates, override changes and proxy selection changes. One
 * receiver, registered once per process, turns each intent into a state change and calls the
 * observers on the main thread. Written in Java so that observers may declare the UUID and reason
 * parameters nullable or not. Start results are also published to java.util.Observer watchers, as
 * ServiceResult values, for the agent's service tool.
 */
package com.belnovo.diodos.remote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.belnovo.diodos.agent.tools.impl.service.ServiceResult;
import com.belnovo.diodos.common.constants.Intents;
import com.belnovo.diodos.common.constants.Permissions;
import com.belnovo.diodos.service.store.ServiceStore;
import com.belnovo.diodos.util.ModeManager;

import java.util.Observable;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import kotlinx.coroutines.flow.FlowKt;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class Broadcasts extends Observable {
    /** Refresh key for the proxy page after a selection made from elsewhere. */
    public static final String PROXY_NAVIGATION = "proxy_navigation";

    public enum ClashState {
        Stopped,
        Starting,
        RunningNoProfile,
        RunningWithProfile
    }

    public interface Observer {
        void onServiceRecreated();

        void onStarted();

        void onStopped(String cause);

        void onProfileChanged();

        void onProfileUpdateStarted(UUID uuid);

        void onProfileUpdateCompleted(UUID uuid);

        void onProfileUpdateFailed(UUID uuid, String reason);

        void onProfileLoaded();
    }

    public interface ProxySelectionObserver {
        void onProxySelectionChanged(String groupName, String proxyName, long generation);

        /** The core's news that a group changed (a delay test ended); null names every group. */
        default void onProxyGroupsUpdated(String groupName) {}
    }

    /** Writable by the UI, which moves Stopped to Starting when it asks for a start. */
    public final MutableStateFlow<ClashState> _state = StateFlowKt.MutableStateFlow(ClashState.Stopped);
    public final StateFlow<ClashState> state = FlowKt.asStateFlow(_state);
    public volatile boolean clashRunning = false;
    public volatile UUID loadedProfileUuid = null;
    /** Counts override changes, so a page can tell whether it has seen the latest one. */
    public volatile long overrideChangedGeneration = 0L;
    public final Set<ModeManager.OnModeChangeListener> modeObservers = new CopyOnWriteArraySet<>();
    public final Set<ProxySelectionObserver> proxySelectionObservers = new CopyOnWriteArraySet<>();
    public final Set<Runnable> overrideChangedListeners = new CopyOnWriteArraySet<>();

    private final Set<Observer> observers = new CopyOnWriteArraySet<>();
    private final Context context;
    private volatile String mode = "rule";
    private boolean registered = false;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handle(intent);
        }
    };

    public Broadcasts(Context context) {
        this.context = context.getApplicationContext();
    }

    public String getMode() {
        return mode;
    }

    /** Records the outbound mode chosen in the UI and tells the mode observers. */
    public void setMode(String value) {
        mode = value;
        for (ModeManager.OnModeChangeListener listener : modeObservers) {
            listener.onModeChanged(value);
        }
    }

    public void addObserver(Observer observer) {
        observers.add(observer);
    }

    public void removeObserver(Observer observer) {
        observers.remove(observer);
    }

    /**
     * Registers the receiver once. A service already running in the background process is picked
     * up from StatusProvider, with the active profile taken as the loaded one.
     */
    public synchronized void register() {
        if (registered) return;
        registered = true;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intents.ACTION_SERVICE_RECREATED);
        filter.addAction(Intents.ACTION_CLASH_STARTED);
        filter.addAction(Intents.ACTION_CLASH_STOPPED);
        filter.addAction(Intents.ACTION_PROFILE_CHANGED);
        filter.addAction(Intents.ACTION_PROFILE_LOADED);
        filter.addAction(Intents.ACTION_PROFILE_UPDATE_STARTED);
        filter.addAction(Intents.ACTION_PROFILE_UPDATE_COMPLETED);
        filter.addAction(Intents.ACTION_PROFILE_UPDATE_FAILED);
        filter.addAction(Intents.ACTION_OVERRIDE_CHANGED);
        filter.addAction(Intents.ACTION_PROXY_SELECTION_CHANGED);
        filter.addAction(Intents.ACTION_PROXY_GROUPS_UPDATED);
        ContextCompat.registerReceiver(context, receiver, filter, Permissions.RECEIVE_SELF_BROADCASTS, null, ContextCompat.RECEIVER_NOT_EXPORTED);
        try {
            if (new StatusClient(context).currentProfile() != null) {
                clashRunning = true;
                loadedProfileUuid = new ServiceStore(context).getActiveProfile();
                _state.setValue(ClashState.RunningWithProfile);
            }
        } catch (Exception ignored) {
            // The status provider is unreachable, so the service is taken as stopped.
        }
    }

    private static UUID uuidOf(Intent intent) {
        String value = intent.getStringExtra("uuid");
        return value == null ? null : UUID.fromString(value);
    }

    private void publish(Object event) {
        setChanged();
        notifyObservers(event);
    }

    void handle(Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        if (action.equals(Intents.ACTION_SERVICE_RECREATED)) {
            for (Observer observer : observers) observer.onServiceRecreated();
        } else if (action.equals(Intents.ACTION_CLASH_STARTED)) {
            clashRunning = true;
            if (_state.getValue() != ClashState.RunningWithProfile) {
                _state.setValue(ClashState.RunningNoProfile);
            }
            for (Observer observer : observers) observer.onStarted();
            publish(ServiceResult.Started.INSTANCE);
        } else if (action.equals(Intents.ACTION_CLASH_STOPPED)) {
            String reason = intent.getStringExtra("stop_reason");
            clashRunning = false;
            loadedProfileUuid = null;
            _state.setValue(ClashState.Stopped);
            for (Observer observer : observers) observer.onStopped(reason);
            if (reason != null) publish(new ServiceResult.Failed(reason));
        } else if (action.equals(Intents.ACTION_PROFILE_CHANGED)) {
            for (Observer observer : observers) observer.onProfileChanged();
        } else if (action.equals(Intents.ACTION_PROFILE_LOADED)) {
            loadedProfileUuid = uuidOf(intent);
            _state.setValue(ClashState.RunningWithProfile);
            for (Observer observer : observers) observer.onProfileLoaded();
        } else if (action.equals(Intents.ACTION_PROFILE_UPDATE_STARTED)) {
            UUID uuid = uuidOf(intent);
            for (Observer observer : observers) observer.onProfileUpdateStarted(uuid);
        } else if (action.equals(Intents.ACTION_PROFILE_UPDATE_COMPLETED)) {
            UUID uuid = uuidOf(intent);
            for (Observer observer : observers) observer.onProfileUpdateCompleted(uuid);
        } else if (action.equals(Intents.ACTION_PROFILE_UPDATE_FAILED)) {
            UUID uuid = uuidOf(intent);
            String reason = intent.getStringExtra("fail_reason");
            for (Observer observer : observers) observer.onProfileUpdateFailed(uuid, reason);
        } else if (action.equals(Intents.ACTION_OVERRIDE_CHANGED)) {
            overrideChangedGeneration++;
            for (Runnable listener : overrideChangedListeners) listener.run();
        } else if (action.equals(Intents.ACTION_PROXY_SELECTION_CHANGED)) {
            String group = intent.getStringExtra("proxy_group");
            String proxy = intent.getStringExtra("proxy_name");
            long generation = intent.getLongExtra("refresh_generation", 0L);
            for (ProxySelectionObserver observer : proxySelectionObservers) {
                observer.onProxySelectionChanged(group, proxy, generation);
            }
        } else if (action.equals(Intents.ACTION_PROXY_GROUPS_UPDATED)) {
            String group = intent.getStringExtra("proxy_group");
            for (ProxySelectionObserver observer : proxySelectionObservers) observer.onProxyGroupsUpdated(group);
        }
    }
}
