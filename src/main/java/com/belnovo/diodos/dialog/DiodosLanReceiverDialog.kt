/*
 * Shows a non-cancelable receiver dialog for LAN backup sync: onCreate inflates the layout, binds
 * the views, tints them from the saved theme color, fills six slots with the pairing code and
 * starts a pulsing status dot. Afterwards, updateReceiving hides the pairing, error and import
 * views and shows the progress bar and device icon. The view fields are lateinit and set only in
 * onCreate, so updates must come after it; dismiss stops the endless pulse animator before
 * closing.
 */
package com.belnovo.diodos.dialog

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.belnovo.diodos.activity.BackupRestoreActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton

/**
 * A styled receiver dialog for Backup & Restore LAN Sync.
 * Displays the 6-digit pairing code and tracks the import progress.
 */
class DiodosLanReceiverDialog(
    activity: BackupRestoreActivity,
    private val initialMessage: String,
    private val pairingCode: String
) : Dialog(activity) {

    /**
     * Set in onCreate and reused by onStart and updateDeviceIcon for view lookups, so those run
     * only after onCreate.
     */
    private lateinit var root: View
    /**
     * Stays null when system animations are off on Android O or later; dismiss cancels it and
     * clears it.
     */
    private var pulseAnimator: ObjectAnimator? = null
    private lateinit var messageView: TextView
    private lateinit var statusText: TextView
    private lateinit var pairingSection: View
    private lateinit var progressBar: ProgressBar
    private lateinit var errorText: TextView
    private lateinit var importButton: MaterialButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LayoutInflater.from(context).inflate(R.layout.dialog_lan_backup_receiver, null)
        setContentView(root)

        // Any failure while applying the dialog theme is swallowed, so the dialog still shows with
        // the layout's own styling.
        try { ThemeManager.applyToDialog(this) }
        catch (e: Throwable) {}

        // Back presses and outside taps are ignored, so the close button is the only way for the
        // user to leave.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        messageView = root.findViewById(R.id.dialog_message)
        messageView.text = initialMessage
        statusText = root.findViewById(R.id.status_text)
        pairingSection = root.findViewById(R.id.pairing_section)
        progressBar = root.findViewById(R.id.progress_bar)
        errorText = root.findViewById(R.id.error_text)
        importButton = root.findViewById(R.id.btn_import)

        root.findViewById<View>(R.id.btn_close).setOnClickListener { dismiss() }

        // The result is discarded and any exception is swallowed.
        try { ThemeManager.getCurrentIsDarkMode(context) } catch (e: Exception) {}
        val colors = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val colorId = colors.getString("theme_color_id", null)
        // A missing or unknown stored id falls back to BLUE.
        val themeColor = ThemeColorManager.ThemeColor.values().firstOrNull { it.id == colorId } ?: ThemeColorManager.ThemeColor.BLUE
        val custom = ThemeColorManager.ThemeColor.CUSTOM
        // Only CUSTOM reads the stored custom light color, and it uses the enum's own lightColor
        // when nothing is stored.
        val primary = if (themeColor == custom) {
            colors.getInt("theme_color_custom_light", themeColor.lightColor)
        } else {
            themeColor.lightColor
        }

        // The same green is used to tint the device icon in updateDeviceIcon.
        val successColor = Color.rgb(16, 185, 129)
        // The corner radius and fill set inside apply override what pillBackground returned,
        // giving a solid primary tile with 16dp corners.
        root.findViewById<View>(R.id.header_icon_container).background = LanBackupDialogStyler.pillBackground(context, primary).apply {
            cornerRadius = LanBackupDialogStyler.dp(context, 16f).toFloat()
            setColor(primary)
        }

        root.findViewById<MaterialButton>(R.id.btn_close).apply {
            backgroundTintList = ColorStateList.valueOf(Color.argb(12, 80, 80, 80))
            cornerRadius = LanBackupDialogStyler.dp(context, 20f)
        }

        root.findViewById<View>(R.id.status_card).background =
            LanBackupDialogStyler.roundedSurface(context, 24f, true)
        root.findViewById<View>(R.id.status_pill).background =
            LanBackupDialogStyler.pillBackground(context, successColor)
        statusText.setTextColor(successColor)
        listOf(R.id.status_dot, R.id.status_pulse).forEach { id ->
            root.findViewById<View>(id).background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(successColor)
            }
        }
        // This fixed alpha stays in place when no animator is created.
        root.findViewById<View>(R.id.status_pulse).alpha = 0.35f
        progressBar.progressTintList = ColorStateList.valueOf(primary)
        progressBar.progressBackgroundTintList = ColorStateList.valueOf(Color.argb(24, 128, 128, 128))
        errorText.background = LanBackupDialogStyler.errorBackground(context)
        LanBackupDialogStyler.stylePrimaryButton(importButton)

        listOf(
            R.id.pairing_digit_1,
            R.id.pairing_digit_2,
            R.id.pairing_digit_3,
            R.id.pairing_digit_4,
            R.id.pairing_digit_5,
            R.id.pairing_digit_6
        ).forEachIndexed { index, resId ->
            root.findViewById<TextView>(resId).apply {
                // getOrNull leaves slots empty when the code is shorter than six characters, and
                // any characters past the sixth are never shown. For example, "1234" fills slots
                // one to four and leaves five and six blank.
                text = pairingCode.getOrNull(index)?.toString().orEmpty()
                setTextColor(primary)
                background = LanBackupDialogStyler.codeSlotBackground(context, true)
            }
        }

        // areAnimatorsEnabled exists only from Android O, so older versions always animate, while
        // newer ones skip the pulse when system animations are turned off.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || ValueAnimator.areAnimatorsEnabled()) {
            // Fades from 0.42 to 0.08 alpha over 1.4 s, then back, and repeats until cancelled.
            pulseAnimator = ObjectAnimator.ofFloat(root.findViewById(R.id.status_pulse), View.ALPHA, 0.42f, 0.08f).apply {
                duration = 1400L
                repeatCount = ObjectAnimator.INFINITE
                repeatMode = ObjectAnimator.REVERSE
                start()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Styles the window each time the dialog starts, using the root view created in onCreate.
        LanBackupDialogStyler.styleWindow(this, root)
    }

    /**
     * Updates the UI to show the progress bar and current status message.
     */
    fun updateReceiving(
        message: String,
        progressPercent: Int? = null,
        deviceName: String? = null,
        deviceType: String? = null,
        platform: String? = null,
    ) {
        // Calls made before onCreate has bound the views are silently ignored.
        if (!::messageView.isInitialized) return
        statusText.setText(R.string.lan_backup_receiving_title)
        messageView.text = message
        pairingSection.visibility = View.GONE
        errorText.visibility = View.GONE
        importButton.visibility = View.GONE

        progressBar.visibility = View.VISIBLE
        if (progressPercent != null) {
            // Clamped, so 130 shows as 100 and -5 as 0, and a null value keeps the previous
            // progress.
            progressBar.progress = progressPercent.coerceIn(0, 100)
        }
        // The icon is left unchanged when both type and platform are null, even if a device name
        // is given.
        if (deviceType != null || platform != null) {
            updateDeviceIcon(deviceType, platform, deviceName)
        }
    }

    fun updateDeviceIcon(deviceType: String?, platform: String?, deviceName: String?) {
        // Rules are checked in order: phone or tablet is mobile, desktop is not, then android or
        // ios is mobile, and the name is checked only when the platform isn't a desktop OS. For
        // example, type null, platform "windows" and name "My phone" gives the desktop icon.
        val isMobile = deviceType == "phone" || deviceType == "tablet" ||
            (deviceType != "desktop" && (platform == "android" || platform == "ios" ||
                (platform != "windows" && platform != "macos" && platform != "linux" && deviceName != null &&
                    (deviceName.contains("android", ignoreCase = true) ||
                        deviceName.contains("phone", ignoreCase = true) ||
                        deviceName.contains("tablet", ignoreCase = true)))))
        val iconRes = if (isMobile) R.drawable.ic_lan_phone else R.drawable.ic_lan_desktop
        // Reads the lateinit root with no guard, so calling this before onCreate throws
        // UninitializedPropertyAccessException.
        root.findViewById<ImageView>(R.id.status_device_icon).apply {
            setImageResource(iconRes)
            imageTintList = ColorStateList.valueOf(Color.rgb(16, 185, 129))
            visibility = View.VISIBLE
        }
    }

    override fun dismiss() {
        // The pulse repeats forever, so it is cancelled here before the dialog closes.
        pulseAnimator?.cancel()
        pulseAnimator = null
        super.dismiss()
    }
}
