/*
 * Base screen for network tools that need location access to read Wi-Fi details: subclasses supply
 * a layout through getLayoutRes and react in onPermissionsChanged, while this class sets up the
 * window, the back button and a permission card. The card's visibility, message and button text
 * are rebuilt by renderPermissionCard on start, on resume and after each location request result.
 * The askedThisSession flag is shared by onStart, the button handler and the card. It limits the
 * automatic request to once per session and survives recreation through the saved state bundle.
 * Together with the rationale check, it marks a denial that can only be undone in app settings.
 */
package com.belnovo.diodos.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.transition.PathMotionMerged;

import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.util.ThemeColorManager;
import com.belnovo.diodos.util.ThemeManager;
import com.belnovo.diodos.util.ThemeManager.OnThemeChangeListener;
import com.belnovo.diodos.util.network.WifiChannels;
import com.google.android.material.button.MaterialButton;

import kotlin.ResultMergedKt;
import kotlin.io.ByteStreamsMergedKt;

public abstract class NetworkToolActivity extends AppCompatActivity
        implements OnThemeChangeListener {

    public View permissionCard;
    public TextView permissionMessage;
    public MaterialButton permissionButton;
    /**
     * Set once a location request has been launched; after that, a missing permission with no
     * pending rationale is treated as a lasting denial.
     */
    public boolean askedThisSession;

    /**
     * The grant result is ignored and state is read again from the system, so the card is rebuilt
     * before subclasses are told.
     */
    public final ActivityResultLauncher<String[]> locationRequest =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), ignored -> {
                renderPermissionCard();
                onPermissionsChanged();
            });

    public final ActivityResultLauncher<String> phoneRequest =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    ignored -> onPermissionsChanged());

    public abstract int getLayoutRes();

    /**
     * Called after a permission result returns; no result is passed, so implementations must check
     * permission state themselves.
     */
    public abstract void onPermissionsChanged();

    @Override
    public final void attachBaseContext(Context newBase) {
        // A null base context is passed on as null instead of being wrapped.
        super.attachBaseContext(newBase != null
                ? ByteStreamsMergedKt.applyUiScaleCompatible(ByteStreamsMergedKt.applyLanguage(newBase))
                : null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeManager.initializeTheme(this);

        PathMotionMerged.setAllowForceDarkCompat(getWindow());
        PathMotionMerged.setSystemBarsTranslucentCompat(getWindow());
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        getWindow().setNavigationBarColor(
                ResultMergedKt.resolveThemedColor(this, android.R.attr.navigationBarColor));
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this));

        setContentView(getLayoutRes());

        // Each of these views is optional: a layout without one simply skips that feature, since
        // every use is null-checked.
        View back = findViewById(R.id.back_button);
        if (back != null) {
            back.setOnClickListener(v -> finish());
        }

        permissionCard = findViewById(R.id.permission_card);
        permissionMessage = findViewById(R.id.permission_message);
        permissionButton = findViewById(R.id.permission_button);
        if (permissionButton != null) {
            // Tint the button with the saved accent color, falling back to blue.
            try {
                try {
                    ThemeManager.getCurrentIsDarkMode(this);
                } catch (Exception ignored) {
                }
                SharedPreferences prefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE);
                String colorId = prefs.getString("theme_color_id", null);
                ThemeColorManager.ThemeColor accent = ThemeColorManager.ThemeColor.BLUE;
                // Linear search over the ThemeColor values by id; a missing or unknown id leaves
                // BLUE.
                if (colorId != null) {
                    for (ThemeColorManager.ThemeColor candidate : ThemeColorManager.ThemeColor.values()) {
                        if (candidate.id.equals(colorId)) {
                            accent = candidate;
                            break;
                        }
                    }
                }
                int lightColor = accent.lightColor;
                // CUSTOM uses the stored custom light color, defaulting to the enum's own
                // lightColor; any failure in this block leaves the button's default tint.
                permissionButton.setBackgroundTintList(ColorStateList.valueOf(
                        accent == ThemeColorManager.ThemeColor.CUSTOM
                                ? prefs.getInt("theme_color_custom_light", lightColor) : lightColor));
            } catch (Throwable ignored) {
            }
            permissionButton.setOnClickListener(v -> {
                // Asked before with no rationale left means the system would not show the dialog
                // again, so the app details screen is opened instead of a request that returns at
                // once.
                if (!WifiChannels.hasLocation(this) && askedThisSession && !canRequestLocation()) {
                    openSettingsScreen(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", getPackageName(), null)));
                    return;
                }
                if (!WifiChannels.hasLocation(this)) {
                    askedThisSession = true;
                    locationRequest.launch(WifiChannels.locationPermissions);
                } else {
                    // Permission is already held, so the card can only be visible because the
                    // location service is off.
                    openSettingsScreen(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                }
            });
        }

        // Restores the flag saved in onSaveInstanceState, so a rotation does not trigger a second
        // automatic prompt.
        if (savedInstanceState != null && savedInstanceState.getBoolean("network_tool_asked_location")) {
            askedThisSession = true;
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // recreate replaces this instance, so the rest is skipped and the new instance runs
        // onStart again.
        if (ByteStreamsMergedKt.shouldRecreateForScaleChange(this)) {
            recreate();
            return;
        }
        renderPermissionCard();
        int sdk = Build.VERSION.SDK_INT;
        if (sdk >= 27) {
            boolean fineGranted = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // From API 29 only fine location counts; before that coarse location is enough.
            boolean granted = sdk >= 29 ? fineGranted : fineGranted || ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            // Prompts automatically only once per session; after that the card's button is the
            // only way to ask again.
            if (!granted && !askedThisSession) {
                askedThisSession = true;
                locationRequest.launch(WifiChannels.locationPermissions);
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("network_tool_asked_location", askedThisSession);
    }

    /** Shows the location hint card while permission or the location service is missing, and updates its texts. */
    public final void renderPermissionCard() {
        View card = permissionCard;
        if (card == null) return;
        // Below API 27 Wi-Fi details don't depend on location, so the card never shows.
        if (Build.VERSION.SDK_INT < 27) {
            card.setVisibility(View.GONE);
            return;
        }
        boolean hasLocation = WifiChannels.hasLocation(this);
        boolean locationServiceOn = WifiChannels.locationServiceOn(this);
        card.setVisibility(!hasLocation || !locationServiceOn ? View.VISIBLE : View.GONE);
        if (permissionMessage != null) {
            String version = Build.VERSION.RELEASE == null ? "" : Build.VERSION.RELEASE;
            // Example: on API 29 or later rule_10 is used, on API 28 rule_9, and on API 27
            // rule_81.
            String rule = Build.VERSION.SDK_INT >= 29
                    ? getString(R.string.network_info_location_rule_10)
                    : Build.VERSION.SDK_INT >= 28
                            ? getString(R.string.network_info_location_rule_9)
                            : getString(R.string.network_info_location_rule_81);
            permissionMessage.setText(getString(
                    R.string.network_info_location_message, version, rule));
        }
        if (permissionButton != null) {
            // With permission held there is nothing to deny; without it, a denial counts only once
            // this session has asked and no rationale remains.
            boolean deny = hasLocation ? false : askedThisSession && !canRequestLocation();
            permissionButton.setText(
                    deny ? R.string.network_info_open_app_settings
                            : !hasLocation
                                    ? R.string.network_info_grant_location
                                    : R.string.network_info_enable_location_service);
        }
    }

    /** True when Wi-Fi details don't depend on location, or location permission and service are both available. */
    public final boolean locationReady() {
        if (Build.VERSION.SDK_INT < 27) return true;
        if (!WifiChannels.hasLocation(this)) return false;
        if (!WifiChannels.locationServiceOn(this)) return false;
        return true;
    }

    /**
     * Runs action at once when location access is ready. Otherwise it asks for the permission, or
     * opens the screen that can still grant it, and leaves action undone until the next try.
     */
    public final void ensureLocationAccess(Runnable action) {
        if (locationReady()) {
            action.run();
            return;
        }
        if (!WifiChannels.hasLocation(this)) {
            if (askedThisSession && !canRequestLocation()) {
                openSettingsScreen(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)));
            } else {
                askedThisSession = true;
                locationRequest.launch(WifiChannels.locationPermissions);
            }
        } else {
            openSettingsScreen(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /** True when the system would still show a rationale for any location permission. */
    private boolean canRequestLocation() {
        // Runtime permissions and rationales exist only from API 23, so nothing can be requested
        // below it.
        if (Build.VERSION.SDK_INT < 23) return false;
        for (String permission : WifiChannels.locationPermissions) {
            // A single permission with a pending rationale is enough to allow another request.
            if (shouldShowRequestPermissionRationale(permission)) return true;
        }
        return false;
    }

    /** Opens the given settings screen, or the main settings if it isn't available. */
    private void openSettingsScreen(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // If even the main settings screen can't be opened, the click does nothing.
            try {
                startActivity(new Intent(Settings.ACTION_SETTINGS));
            } catch (Throwable ignored) {
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Added here and removed in onPause, so theme callbacks only arrive while the screen is
        // resumed.
        ThemeManager.addThemeChangeListener(this);
        // Refreshes the card when the user returns from a settings screen opened by the button.
        renderPermissionCard();
    }

    @Override
    public void onPause() {
        super.onPause();
        ThemeManager.removeThemeChangeListener(this);
    }

}
