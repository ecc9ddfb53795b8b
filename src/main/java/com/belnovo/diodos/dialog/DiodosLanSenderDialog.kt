/*
 * Drives the sending side of a LAN backup through three panels in one dialog: a discovery list of
 * devices, a six-digit pairing keypad, and a result screen. The caller pushes discovered devices
 * in through showDevices, gets the chosen device and entered code through onPairingComplete, and
 * reports a finished transfer through showSuccess. The fields selectedDevice, pairingCode and
 * latestDevices decide which panel is visible and whether a new device list is drawn. Views are
 * bound only in onCreate, so the public methods return early if they are called before the dialog
 * is created. All tinting follows an accent color read from the saved theme preferences.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import com.belnovo.diodos.activity.BackupRestoreActivity
import com.belnovo.diodos.manager.LanBackupTransferManager.Device
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton

/**
 * The callback fires only when the pair button is pressed with a device selected and exactly six
 * digits entered. The dialog stays open afterward, so the caller decides whether to call
 * showSuccess or dismiss.
 */
class DiodosLanSenderDialog(
    activity: BackupRestoreActivity,
    private val onPairingComplete: (Device, String) -> Unit
) : Dialog(activity) {

    lateinit var root: View
    lateinit var discoveryPanel: View
    private lateinit var messageView: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var deviceScroll: View
    private lateinit var deviceContainer: LinearLayout
    lateinit var pairingPanel: View
    private lateinit var resultPanel: View
    private lateinit var pairButton: MaterialButton
    lateinit var pairingError: TextView
    private lateinit var digitViews: List<TextView>

    /**
     * Non-null exactly while the pairing panel is active; showDevices still records new lists
     * during that time but does not redraw them.
     */
    var selectedDevice: Device? = null
    /**
     * Never holds more than six characters, because the keypad appends only while the length is
     * under six.
     */
    val pairingCode = StringBuilder()
    /**
     * The last list given to showDevices, replayed when the user backs out of pairing so that
     * devices found in the meantime appear.
     */
    private var latestDevices: List<Device> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = LayoutInflater.from(context).inflate(R.layout.dialog_lan_backup_sender, null)
        setContentView(root)
        // A theming failure is swallowed so the dialog still opens.
        runCatching { ThemeManager.applyToDialog(this) }
        // Back presses and outside touches do nothing, so only the close and done buttons dismiss
        // the dialog.
        setCancelable(false)
        setCanceledOnTouchOutside(false)

        // Must run before the listeners and restyle below, which all read the lateinit view fields
        // it assigns.
        totalViews()
        root.findViewById<MaterialButton>(R.id.btn_close).setOnClickListener { dismiss() }
        root.findViewById<View>(R.id.btn_pairing_back).setOnClickListener {
            // Clearing the selection must come before showDevices, which returns early while a
            // device is selected and would otherwise leave the list empty.
            selectedDevice = null
            pairingCode.setLength(0)
            pairingPanel.visibility = View.GONE
            resultPanel.visibility = View.GONE
            discoveryPanel.visibility = View.VISIBLE
            showDevices(latestDevices)
            LanBackupDialogStyler.animateIn(discoveryPanel)
        }
        root.findViewById<View>(R.id.btn_result_done).setOnClickListener { dismiss() }
        pairButton.setOnClickListener {
            // With no device selected the tap does nothing.
            val device = selectedDevice ?: return@setOnClickListener
            // The button is already disabled below six digits; this check keeps a partial code
            // from reaching the callback.
            if (pairingCode.length == 6) {
                onPairingComplete(device, pairingCode.toString())
            }
        }
        listOf(
            R.id.key_0 to '0',
            R.id.key_1 to '1',
            R.id.key_2 to '2',
            R.id.key_3 to '3',
            R.id.key_4 to '4',
            R.id.key_5 to '5',
            R.id.key_6 to '6',
            R.id.key_7 to '7',
            R.id.key_8 to '8',
            R.id.key_9 to '9'
        ).forEach { (viewId, char) ->
            root.findViewById<View>(viewId).setOnClickListener {
                // A seventh press leaves the code unchanged but still hides the error and
                // re-renders.
                if (pairingCode.length < 6) pairingCode.append(char)
                pairingError.visibility = View.GONE
                renderPairingCode()
            }
        }
        root.findViewById<View>(R.id.key_clear).setOnClickListener {
            pairingCode.setLength(0)
            pairingError.visibility = View.GONE
            renderPairingCode()
        }
        root.findViewById<View>(R.id.key_delete).setOnClickListener {
            // Delete on an empty code is a no-op.
            if (pairingCode.isNotEmpty()) pairingCode.deleteCharAt(pairingCode.lastIndex)
            pairingError.visibility = View.GONE
            renderPairingCode()
        }
        // Rendering after restyle starts the slots as placeholders and the pair button disabled at
        // alpha 0.52.
        restyle()
        renderPairingCode()
    }

    override fun onStart() {
        super.onStart()
        // Window styling is applied on every start, not just at creation.
        LanBackupDialogStyler.styleWindow(this, root)
    }

    fun showDevices(devices: List<Device>) {
        // A list passed before onCreate is not kept at all, because this return comes before
        // latestDevices is assigned.
        if (!::deviceContainer.isInitialized) return
        latestDevices = devices
        if (selectedDevice != null) return
        // The first list, even an empty one, hides the spinner; each call rebuilds every row from
        // scratch.
        progressBar.visibility = View.GONE
        deviceContainer.removeAllViews()
        // An empty list shows the persistent no-devices message and hides the scroll area.
        if (devices.isEmpty()) {
            messageView.setText(R.string.lan_backup_no_devices_persistent)
            deviceScroll.visibility = View.GONE
            return
        }
        messageView.setText(R.string.lan_backup_select_device_desc)
        deviceScroll.visibility = View.VISIBLE
        val accent = accentColor()
        devices.forEach { device ->
            val view = LayoutInflater.from(context).inflate(R.layout.item_lan_backup_device, deviceContainer, false)
            view.background = LanBackupDialogStyler.cardBackground(context, accent)
            LanBackupDialogStyler.stylePressFeedback(view, 0.98f)
            view.findViewById<TextView>(R.id.text_item_title).text = device.displayName
            // Produces text such as "Windows  ·  <address>:<port>", using platformLabel for the
            // first part.
            view.findViewById<TextView>(R.id.text_item_tag).text = "${platformLabel(device)}  ·  ${device.address}:${device.port}"
            view.findViewById<View>(R.id.device_icon_container).background =
                LanBackupDialogStyler.pillBackground(context, accent).apply {
                    setCornerRadius(LanBackupDialogStyler.dp(context, 14f).toFloat())
                }
            view.findViewById<ImageView>(R.id.device_icon).apply {
                setImageResource(
                    if (device.isMobile) R.drawable.ic_lan_phone else R.drawable.ic_lan_desktop
                )
                imageTintList = ColorStateList.valueOf(accent)
            }
            // Picking a device resets the code so an earlier entry does not carry over.
            view.setOnClickListener {
                selectedDevice = device
                pairingCode.setLength(0)
                discoveryPanel.visibility = View.GONE
                pairingPanel.visibility = View.VISIBLE
                resultPanel.visibility = View.GONE
                renderPairingCode()
                LanBackupDialogStyler.animateIn(pairingPanel)
            }
            deviceContainer.addView(view)
        }
    }

    fun showSuccess(deviceName: String) {
        // Returns early if the dialog's views have not been bound yet.
        if (!::resultPanel.isInitialized) return
        discoveryPanel.visibility = View.GONE
        pairingPanel.visibility = View.GONE
        resultPanel.visibility = View.VISIBLE
        root.findViewById<TextView>(R.id.result_message).text =
            context.getString(R.string.lan_backup_sent_message, deviceName)
        LanBackupDialogStyler.animateIn(resultPanel)
    }

    private fun totalViews() {
        discoveryPanel = root.findViewById(R.id.discovery_panel)
        messageView = root.findViewById(R.id.dialog_message)
        progressBar = root.findViewById(R.id.progress_bar)
        deviceScroll = root.findViewById(R.id.device_scroll)
        deviceContainer = root.findViewById(R.id.device_container)
        pairingPanel = root.findViewById(R.id.pairing_panel)
        resultPanel = root.findViewById(R.id.result_panel)
        pairButton = root.findViewById(R.id.btn_pair)
        pairingError = root.findViewById(R.id.pairing_error)
        digitViews = listOf(
            root.findViewById(R.id.pairing_digit_1),
            root.findViewById(R.id.pairing_digit_2),
            root.findViewById(R.id.pairing_digit_3),
            root.findViewById(R.id.pairing_digit_4),
            root.findViewById(R.id.pairing_digit_5),
            root.findViewById(R.id.pairing_digit_6)
        )
    }

    fun renderPairingCode() {
        // Guards calls made before totalViews has bound the slots.
        if (!::digitViews.isInitialized) return
        val accent = accentColor()
        digitViews.forEachIndexed { index, view ->
            val value = pairingCode.getOrNull(index)
            view.text = value?.toString() ?: "·"
            view.setTextColor(if (value == null) ColorUtils.setAlphaComponent(Color.GRAY, 115) else accent)
            view.background = LanBackupDialogStyler.codeSlotBackground(context, value != null)
            view.elevation = if (value == null) 0f else LanBackupDialogStyler.dp(context, 2f).toFloat()
        }
        // Enabled only at exactly six digits.
        pairButton.isEnabled = pairingCode.length == 6
        pairButton.alpha = if (pairButton.isEnabled) 1f else 0.52f
    }

    /**
     * The platform is matched without regard to case, but deviceType must match exactly. An
     * unrecognised platform falls back to a localized label chosen by device type.
     */
    fun platformLabel(device: Device): String = when (device.platform.lowercase()) {
        "android" -> if (device.deviceType == "tablet") "Android Tablet" else "Android"
        "ios" -> if (device.deviceType == "tablet") "iPadOS" else "iOS"
        "macos" -> "macOS"
        "windows" -> "Windows"
        "linux" -> "Linux"
        else -> when (device.deviceType) {
            "tablet" -> context.getString(R.string.lan_backup_device_tablet)
            "phone" -> context.getString(R.string.lan_backup_device_phone)
            "desktop" -> context.getString(R.string.lan_backup_device_desktop)
            else -> context.getString(R.string.lan_backup_device_unknown)
        }
    }

    // Resolves the light accent of the saved theme color, falling back to blue.
    private fun accentColor(): Int {
        try {
            ThemeManager.getCurrentIsDarkMode(context)
        } catch (e: Exception) {
        }
        // Reads the same preference file and keys the theme settings are stored under.
        val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
        val colorId = prefs.getString("theme_color_id", null)
        // A missing or unrecognised id falls back to BLUE.
        val themeColor = colorId?.let { id ->
            ThemeColorManager.ThemeColor.values().firstOrNull { it.id == id }
        } ?: ThemeColorManager.ThemeColor.BLUE
        // A custom theme uses the stored custom light color, defaulting to CUSTOM's own lightColor
        // if none was saved.
        return if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
            prefs.getInt("theme_color_custom_light", themeColor.lightColor)
        } else {
            themeColor.lightColor
        }
    }

    private fun restyle() {
        val accent = accentColor()
        // Fixed success color, shared by the online dot and the result status pill.
        val success = Color.rgb(16, 185, 129)

        root.findViewById<View>(R.id.header_icon_container).background =
            LanBackupDialogStyler.pillBackground(context, accent).apply {
                setCornerRadius(LanBackupDialogStyler.dp(context, 16f).toFloat())
                setColor(accent)
            }
        root.findViewById<MaterialButton>(R.id.btn_close).apply {
            // Alpha 12 out of 255 gives the close button only a faint wash of the accent.
            backgroundTintList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 12))
            cornerRadius = LanBackupDialogStyler.dp(context, 20f)
        }
        progressBar.indeterminateTintList = ColorStateList.valueOf(accent)
        root.findViewById<View>(R.id.device_pill).background =
            LanBackupDialogStyler.cardBackground(context, accent)
        root.findViewById<View>(R.id.device_online_dot).background =
            GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(success) }
        pairingError.background = LanBackupDialogStyler.errorBackground(context)
        LanBackupDialogStyler.stylePrimaryButton(pairButton)
        resultPanel.background = LanBackupDialogStyler.roundedSurface(context, 24f, true)
        root.findViewById<TextView>(R.id.result_status).apply {
            background = LanBackupDialogStyler.pillBackground(context, success)
            setTextColor(success)
        }
        LanBackupDialogStyler.stylePrimaryButton(root.findViewById<MaterialButton>(R.id.btn_result_done))

        // All twelve keypad keys are cast to MaterialButton and get identical accent styling.
        listOf(
            R.id.key_0,
            R.id.key_1,
            R.id.key_2,
            R.id.key_3,
            R.id.key_4,
            R.id.key_5,
            R.id.key_6,
            R.id.key_7,
            R.id.key_8,
            R.id.key_9,
            R.id.key_clear,
            R.id.key_delete
        ).forEach { id ->
            root.findViewById<MaterialButton>(id).apply {
                setTextColor(accent)
                iconTint = ColorStateList.valueOf(accent)
                backgroundTintList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 13))
                strokeColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 42))
                // Converts dp to pixels with rounding. At density 2.75 the stroke is 1 × 2.75 +
                // 0.5 = 3.25, which becomes 3px, and the corner is 14 × 2.75 + 0.5 = 39px.
                strokeWidth = (1f * context.resources.displayMetrics.density + 0.5f).toInt()
                cornerRadius = (14f * context.resources.displayMetrics.density + 0.5f).toInt()
                rippleColor = ColorStateList.valueOf(ColorUtils.setAlphaComponent(accent, 26))
                LanBackupDialogStyler.stylePressFeedback(this, 0.97f)
            }
        }
    }
}
