/*
 * Backup and restore screen reached from Settings. It binds the rows of
 * ActivityBackupRestoreBinding and joins the flows written beside it: local backup to a chosen
 * zip and restore from one (loadBackupFile), WebDAV backup and restore (runWebDavBackup,
 * runWebDavRestore) and LAN transfer, either sending to a discovered device (sendLanBackup) or
 * receiving behind a pairing code (restoreReceivedBackup). The scope row picks whether a backup
 * holds the profiles only or every app setting as well.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.SharedAction
import com.belnovo.diodos.databinding.ActivityBackupRestoreBinding
import com.belnovo.diodos.dialog.ConnectionDetailDialog
import com.belnovo.diodos.dialog.DiodosLanReceiverDialog
import com.belnovo.diodos.dialog.DiodosLanSenderDialog
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.dialog.SimpleChoiceDialog
import com.belnovo.diodos.fragment.SharedFourArgCallback
import com.belnovo.diodos.manager.BackupRestoreManager
import com.belnovo.diodos.manager.LanBackupTransferManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.BackupType
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.BlurEngineLayout
import com.belnovo.diodos.view.BlurredFrameLayout
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Every button set up in onCreate either opens a system document picker or starts a coroutine on
 * lifecycleScope, so the work ends when the activity is destroyed. The chosen scope, a lazily
 * built BackupRestoreManager and a transfer manager made on first use are the state the flows
 * share. LAN receiving reports from the transfer thread, so onTextResult, onBytesResult and the
 * progress lambda move to the UI thread before the companion helpers touch lanReceiverDialog. Both
 * dialog fields are cleared on dismissal only while they still point at that dialog, and onDestroy
 * stops any running receiver.
 */
class BackupRestoreActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    /**
     * Assigned in onCreate before any listener or updateScopeSubtitle can read it; reading it
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var binding: ActivityBackupRestoreBinding
    /**
     * Built on first use, after the activity already has its base context.
     */
    val backupManager by lazy { BackupRestoreManager(this) }
    /**
     * Nothing in this class writes it to saved state, so after recreate() from a theme or scale
     * change it starts again at CONFIG_ONLY.
     */
    var selectedBackupType = BackupType.CONFIG_ONLY
    /** The open sender dialog; SendLanBackup reports success or a pairing error through it. */
    var lanSenderDialog: DiodosLanSenderDialog? = null
    /**
     * The receiver helpers reach it through a safe call, so progress or status that arrives after
     * dismissal is dropped.
     */
    var lanReceiverDialog: DiodosLanReceiverDialog? = null
    /**
     * Stays null until getLanTransferManager builds it; onDestroy reads the field directly, so it
     * never creates a manager only to stop it.
     */
    private var lanTransferManager: LanBackupTransferManager? = null

    /**
     * The picker suggests the name passed to launch; a cancelled picker gives a null uri and
     * nothing is saved.
     */
    private val createBackupLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) lifecycleScope.launch { saveLocalBackup(uri) }
    }
    /**
     * Cancelling gives a null uri, which is ignored.
     */
    private val openBackupLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) lifecycleScope.launch { loadBackupFile(uri) }
    }

    /**
     * Creates the manager once and reuses it afterwards; every call in this class comes from the
     * main thread.
     */
    fun getLanTransferManager(): LanBackupTransferManager =
        lanTransferManager ?: LanBackupTransferManager(this).also { lanTransferManager = it }

    override fun attachBaseContext(newBase: Context?) {
        // A null base is passed on unchanged, with no language or scale wrapping.
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        // Language is applied first and UI scale second, so every resource read later uses the
        // chosen locale and scale.
        super.attachBaseContext(newBase.applyLanguageCompatible().applyUiScaleCompatible())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set up before the window colours and system bars below are configured.
        ThemeManager.initializeTheme(this)
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        // The status bar is transparent, while the navigation bar takes its colour from the theme
        // attribute.
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        // Inflated with no parent; the cast throws ClassCastException if the layout root is not a
        // BlurEngineLayout.
        val root = LayoutInflater.from(this).inflate(R.layout.activity_backup_restore, null) as BlurEngineLayout
        // The binding is assembled by hand, so the views must be passed in the constructor's
        // parameter order.
        binding = ActivityBackupRestoreBinding(
            root,
            root.findViewById<BlurredFrameLayout>(R.id.back_button),
            root.findViewById<LinearLayout>(R.id.backup_scope_selector),
            root.findViewById<TextView>(R.id.backup_scope_subtitle),
            root.findViewById<LinearLayout>(R.id.btn_lan_backup),
            root.findViewById<LinearLayout>(R.id.btn_local_backup),
            root.findViewById<LinearLayout>(R.id.btn_local_restore),
            root.findViewById<LinearLayout>(R.id.btn_webdav_backup),
            root.findViewById<LinearLayout>(R.id.btn_webdav_restore),
            root.findViewById<LinearLayout>(R.id.btn_webdav_settings),
        )
        setContentView(root)
        // Run once here so the subtitle matches the starting scope before any choice is made.
        updateScopeSubtitle()

        binding.backButton.setOnClickListener { finish() }
        binding.backupScopeSelector.setOnClickListener {
            // The dialog receives the current type and reports back a boolean: true selects
            // FULL_BACKUP, false selects CONFIG_ONLY.
            ConnectionDetailDialog.show(this, selectedBackupType) { full ->
                selectedBackupType = if (full) BackupType.FULL_BACKUP else BackupType.CONFIG_ONLY
                updateScopeSubtitle()
            }
        }
        binding.btnLocalBackup.setOnClickListener {
            createBackupLauncher.launch(backupManager.generateBackupFileName())
        }
        binding.btnLocalRestore.setOnClickListener {
            // The wildcard type lets the user pick any file, not only ones typed as zip.
            openBackupLauncher.launch(arrayOf("application/zip", "application/octet-stream", "*/*"))
        }
        binding.btnWebdavBackup.setOnClickListener {
            if (requireWebDav()) lifecycleScope.launch { runWebDavBackup() }
        }
        binding.btnWebdavRestore.setOnClickListener {
            if (requireWebDav()) {
                // Restoring overwrites current data, so the user must confirm this warning before
                // the restore coroutine starts.
                LanBackupDialogStyler.show(this, getString(R.string.webdav_restore_progress_title), getString(R.string.backup_restore_overwrite_warning)) {
                    lifecycleScope.launch { runWebDavRestore() }
                }
            }
        }
        binding.btnWebdavSettings.setOnClickListener {
            startActivity(Intent(this, WebDAVSettingsActivity::class.java))
        }
        binding.btnLanBackup.setOnClickListener {
            // Option 0 is preselected; picking index 0 sends and any other index receives.
            SimpleChoiceDialog(
                this,
                getString(R.string.lan_backup_title),
                listOf(getString(R.string.lan_backup_send), getString(R.string.lan_backup_receive)),
                0,
                null,
            ) { index -> if (index == 0) startLanSender() else startLanReceiver() }.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registered only while resumed; a theme change while paused reaches this screen only
        // through the recheck in onStart or a later resume.
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onStart() {
        super.onStart()
        if (shouldRecreateForScaleChange()) recreate()
    }

    override fun onThemeChanged(isDarkMode: Boolean) {
        // Recreates for either mode; the new instance reads the theme again in onCreate.
        recreate()
    }

    override fun onDestroy() {
        // The receiver is stopped before the activity is torn down; nothing happens if no manager
        // was ever created.
        lanTransferManager?.stopReceiver()
        super.onDestroy()
    }

    fun updateScopeSubtitle() {
        // Exhaustive over both BackupType values, so adding a value makes this fail to compile
        // until it is handled.
        binding.backupScopeSubtitle.setText(
            when (selectedBackupType) {
                BackupType.CONFIG_ONLY -> R.string.backup_scope_config_only
                BackupType.FULL_BACKUP -> R.string.backup_scope_full
            }
        )
    }

    /** WebDAV rows need saved server settings; without them the settings screen opens instead. */
    private fun requireWebDav(): Boolean {
        if (backupManager.isWebDAVConfigured()) return true
        Toast.makeText(this, R.string.webdav_fill_required_fields, Toast.LENGTH_SHORT).show()
        startActivity(Intent(this, WebDAVSettingsActivity::class.java))
        return false
    }

    suspend fun saveLocalBackup(uri: Uri) {
        // A failed Result and a thrown exception lead to the same failure toast, carrying the
        // error message.
        try {
            val data = backupManager.createEnhancedBackup(selectedBackupType)
            val result = backupManager.saveEnhancedBackupToZip(data, uri)
            if (result.isSuccess) {
                Toast.makeText(this, R.string.backup_save_success, Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(this, getString(R.string.backup_save_failed, result.exceptionOrNull()?.message), Toast.LENGTH_LONG).show()
            }
        } catch (e: Exception) {
            Toast.makeText(this, getString(R.string.backup_save_failed, e.message), Toast.LENGTH_LONG).show()
        }
    }

    fun showLanError(exception: Exception) {
        LanguageDialog(
            this,
            getString(R.string.lan_backup_title),
            getString(R.string.lan_backup_failed),
            exception.message ?: exception.toString()
        ).show()
    }

    /** Opens the sender dialog and refreshes its device list every few seconds while it shows. */
    private fun startLanSender() {
        val dialog = DiodosLanSenderDialog(this) { device, code ->
            SharedAction(this, device, code, 2).invoke()
        }
        // Kept so later send results can be shown in this dialog.
        lanSenderDialog = dialog
        // The identity check stops an older dialog's dismissal from clearing a newer one.
        dialog.setOnDismissListener { if (lanSenderDialog === dialog) lanSenderDialog = null }
        dialog.show()
        // The device list refreshes every 3 s while the dialog shows; discovery errors become an
        // empty list, and isShowing is checked again after the suspending discovery so a dismissed
        // dialog is never updated.
        lifecycleScope.launch {
            while (dialog.isShowing) {
                val devices = runCatching { getLanTransferManager().discoverDevices() }.getOrDefault(emptyList())
                if (!dialog.isShowing) break
                dialog.showDevices(devices)
                delay(3_000L)
            }
        }
    }

    /** Starts listening for a sender and shows the pairing code it must enter. */
    private fun startLanReceiver() {
        val info = try {
            // If startReceiver throws, the error dialog opens and no receiver dialog is created.
            getLanTransferManager().startReceiver(
                SharedFourArgCallback(1, this),
                { percent -> runOnUiThread(SharedIntRunnable(percent, 2, this)) },
                SharedFourArgCallback(2, this),
                { message -> runOnUiThread { lanReceiverDialog?.updateReceiving(message) } },
            )
        } catch (e: Exception) {
            showLanError(e)
            return
        }
        // Addresses are joined with ", ", so two addresses a and b show as "a, b".
        val dialog = DiodosLanReceiverDialog(this, getString(R.string.lan_backup_receive_waiting, info.addresses.joinToString(", ")), info.pairingCode)
        lanReceiverDialog = dialog
        dialog.setOnDismissListener {
            if (lanReceiverDialog === dialog) lanReceiverDialog = null
            // Closing the dialog by any path stops listening.
            getLanTransferManager().stopReceiver()
        }
        dialog.show()
    }

    /** Receiver status, called from the transfer thread: handed to the UI thread. */
    fun onTextResult(message: String, hostName: String, deviceType: String, platform: String) {
        // Kind 1 carries the status message ahead of the device details.
        runOnUiThread(SharedUiRunnable(this, message, hostName, deviceType, platform, 1))
    }

    /** A received backup, called from the transfer thread: handed to the UI thread. */
    fun onBytesResult(hostName: String, deviceType: String, platform: String, bytes: ByteArray) {
        // Kind 2 carries the received bytes after the device details.
        runOnUiThread(SharedUiRunnable(this, hostName, deviceType, platform, bytes, 2))
    }

    companion object {
        /** Receiver progress on the UI thread. */
        @JvmStatic
        fun showReceiveProgress(activity: BackupRestoreActivity, percent: Int) {
            activity.lanReceiverDialog?.updateReceiving(activity.getString(R.string.lan_backup_receiving_title), percent)
        }

        /** Receiver status on the UI thread: the message and the sending device. */
        @JvmStatic
        fun showReceiveStatus(activity: BackupRestoreActivity, message: String, hostName: String, deviceType: String, platform: String) {
            // Progress is passed as null here, so only the message and device details are given.
            activity.lanReceiverDialog?.updateReceiving(message, null, hostName, deviceType, platform)
        }

        /** A backup arrived: the receiver stops and the user confirms before it is restored. */
        @JvmStatic
        fun confirmReceivedBackup(activity: BackupRestoreActivity, hostName: String, deviceType: String, platform: String, bytes: ByteArray) {
            // Dismissing runs the listener set in startLanReceiver, which stops the receiver
            // before the user is asked to confirm.
            activity.lanReceiverDialog?.dismiss()
            // Built before the confirmation dialog but invoked only when the user confirms.
            val restore = SharedAction(activity, bytes, hostName, 1)
            LanBackupDialogStyler.show(
                activity,
                activity.getString(R.string.lan_backup_import_title),
                activity.getString(R.string.lan_backup_confirm_restore, hostName),
            ) { restore.invoke() }
        }

        /** Restores the backup received from [hostName]. */
        @JvmStatic
        fun launchReceivedBackupRestore(activity: BackupRestoreActivity, bytes: ByteArray, hostName: String) =
            activity.lifecycleScope.launch { activity.restoreReceivedBackup(bytes) }

        /** Sends the selected backup type to [device] with the entered pairing code. */
        @JvmStatic
        fun launchLanBackupSend(activity: BackupRestoreActivity, device: LanBackupTransferManager.Device, pairingCode: String) =
            activity.lifecycleScope.launch {
                val progressDialog = LanguageDialog(activity, activity.getString(R.string.lan_backup_title), "正在发送备份…", 3)
                // Shown before sending starts and handed to sendLanBackup along with the device
                // and pairing code.
                progressDialog.show()
                activity.sendLanBackup(device, pairingCode, progressDialog)
            }
    }
}
