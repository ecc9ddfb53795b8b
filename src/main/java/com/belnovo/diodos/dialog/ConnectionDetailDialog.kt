/*
 * Builds two dialogs: a bottom sheet that shows the details of one connection, and a chooser for
 * the backup scope. For the connection sheet, show themes the context and inflates the layout,
 * then calls bind to rebuild the header and the grouped cards. It may then fetch an HTTP capture
 * in the background and bind again with it. Because bind recreates the icon view, the app icon is
 * loaded again after every bind. The small helpers parse timestamps, convert dp and format byte
 * counts and durations; the backup chooser reports whether a full backup was picked.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.tracing.TraceMerged

import com.belnovo.diodos.activity.ProtocolCard
import com.belnovo.diodos.activity.SharedCallback
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.BackupType
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.HttpCapture
import com.belnovo.diodos.activity.BackupRestoreActivity
import com.belnovo.diodos.manager.AppIconManager
import com.belnovo.diodos.util.CoalescedCard
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.sheet.GroupedSheet
import com.belnovo.diodos.view.usage.UsageLabels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.Gson

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * All members sit in the companion object, so callers use them through the class name and never
 * create an instance.
 */
abstract class ConnectionDetailDialog {

    /**
     * The title is a string resource shown in the sheet's bar; both fields are passed on to the
     * routing card.
     */
    data class Options(
        @StringRes val title: Int,
        val durationMs: Long?,
    )

    companion object {
    fun show(
        context: Context,
        connection: ConnectionInfo,
        iconEnabled: Boolean,
        onClose: ((String) -> Unit)? = null,
        options: Options,
    ) {
        val isDark = ThemeManager.getCurrentIsDarkMode(context)
        val themed = ContextThemeWrapper(context, if (isDark) R.style.DiodosTheme_Dark else R.style.DiodosTheme)
        val dialog = BottomSheetDialog(themed, R.style.BottomSheetDialogTheme)
        val view = LayoutInflater.from(themed).inflate(R.layout.sheet_detail, null)

        // The close callback is wrapped so that it gets the id of the connection first passed to
        // show and then dismisses the sheet. The icon is loaded again after each bind because bind
        // replaces the ImageView with a placeholder.
        fun bindWith(conn: ConnectionInfo) {
            bind(view, conn, onClose?.let { cb -> { cb(connection.id); dialog.dismiss() } }, options)
            if (iconEnabled) {
                loadAppIcon(context, view, connection)
            }
        }
        bindWith(connection)

        // Re-bind the sheet once the full HTTP capture has been fetched
        val token = connection.metadata.inboundUser
        // The fetch runs only when an inbound user token exists and http is present and not
        // rejected; a null http makes the comparison false, so nothing is fetched.
        if (token != null && connection.http?.isRejected == false) {
            // If the context is not a LifecycleOwner, the safe calls skip the fetch and the sheet
            // keeps its first data.
            val owner = context as? LifecycleOwner
            owner?.lifecycleScope?.launch {
                val json = runCatching { withClash { mitmExchanges(token) } }.getOrNull()
                // A blank reply, or the literal JSON text null, counts as no capture and leaves
                // the sheet unchanged.
                if (json.isNullOrBlank() || json == "null") return@launch
                val http = runCatching { Gson().fromJson(json, HttpCapture::class.java) }
                    .getOrNull() ?: return@launch
                // The sheet may have been dismissed while the request ran; binding into a detached
                // view is skipped.
                if (!view.isAttachedToWindow) return@launch
                // copy keeps every other field of the connection and swaps in only the fetched
                // capture.
                bindWith(connection.copy(http = http))
            }
        }

        view.findViewById<View>(R.id.back_button).setOnClickListener { dialog.dismiss() }
        dialog.setContentView(view)
        TraceMerged.apply(dialog)
        dialog.behavior.apply {
            // The peek height is 72% of the screen height, so a 2400 px screen gives 1728 px, and
            // the sheet opens collapsed at that height.
            peekHeight = (context.resources.displayMetrics.heightPixels * 0.72f).toInt()
            state = BottomSheetBehavior.STATE_COLLAPSED
            skipCollapsed = false
        }
        dialog.show()
    }

    /**
     * The icon view is found by the id that bind assigns, so this must run after bind. A lookup
     * that fails or returns null leaves the placeholder logo in place.
     */
    fun loadAppIcon(context: Context, root: View, connection: ConnectionInfo) {
        val owner = context as? LifecycleOwner ?: return
        val icon = root.findViewById<ImageView>(R.id.detail_app_icon) ?: return
        owner.lifecycleScope.launch {
            val drawable = runCatching {
                AppIconManager.getInstance(context).getAppIcon(connection.metadata.uid, connection.metadata.process)
            }.getOrNull()
            if (drawable != null) {
                icon.setImageDrawable(drawable)
            }
        }
    }

    /**
     * Rebuilds the whole sheet from scratch. The icon bar and the section list are cleared first,
     * so repeated calls replace the content rather than adding to it.
     */
    internal fun bind(root: View, info: ConnectionInfo, onClose: (() -> Unit)?, options: Options) {
        val ctx = root.context
        val m = info.metadata
        val notAvailable = ctx.getString(R.string.not_available)

        val bar = root.findViewById<ViewGroup>(R.id.sheet_icon)
        bar.removeAllViews()
        val icon = ImageView(ctx).apply {
            setId(R.id.detail_app_icon)
            setImageResource(R.drawable.ic_app_logo)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        bar.addView(icon, FrameLayout.LayoutParams(dp(ctx, 46f), dp(ctx, 46f)))

        // Title fallback: the host, else the destination IP when the host is empty, else
        // getDisplayAddress when both are empty.
        root.findViewById<TextView>(R.id.sheet_title).text =
            m.host.ifEmpty { m.destinationIP }.ifEmpty { getDisplayAddress(info) }

        // The subtitle joins the app label, NETWORK:port and the start time with dots, and drops
        // any part that is null. For example, "tcp" and 443 with no process give "TCP:443 ·
        // 12:03:44".
        val appName = m.process.takeIf { it.isNotEmpty() }?.let { UsageLabels.appLabel(ctx, it) }
        root.findViewById<TextView>(R.id.sheet_subtitle).text =
            listOf(appName, "${m.network.uppercase()}:${m.destinationPort}",
                   timeOf(info.start)?.let { SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(it) })
                .filterNotNull().joinToString(" · ")

        root.findViewById<TextView>(R.id.sheet_bar_title).setText(options.title)

        val sections = root.findViewById<LinearLayout>(R.id.sheet_sections)
        val sheet = GroupedSheet(sections)
        sections.removeAllViews()
        // The routing card comes first and has no header; the protocol and connection cards each
        // follow their own header.
        sheet.card { SharedCallback(ctx, info, options, 6).invoke(this) }

        sheet.header(ctx.getString(R.string.connection_routing))
        sheet.card(ProtocolCard(ctx, info, m, notAvailable))

        sheet.header(ctx.getString(R.string.connection_section))
        sheet.card { SharedCallback(ctx, m, info, 7).invoke(this) }

        // The close card is added only when a callback was given, under a header with an empty
        // string.
        if (onClose != null) {
            sheet.header("")
            sheet.card(CoalescedCard(ctx, onClose))
        }
    }

    /**
     * Tries each pattern in order with Locale.US and returns the first one that parses. It returns
     * null when none match, and the subtitle then leaves out the time.
     */
    fun timeOf(s: String): java.util.Date? {
        val fmts = arrayOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
            "yyyy-MM-dd'T'HH:mm:ss'Z'",
            "yyyy-MM-dd HH:mm:ss"
        )
        val t = s.replace(Regex("(\\.\\d{3})\\d+"), "\$1")
        for (f in fmts) {
            runCatching { SimpleDateFormat(f, Locale.US).parse(t) }
                .getOrNull()?.let { return it }
        }
        return null
    }

    /**
     * The result is truncated toward zero: 46 dp at a density of 2.75 gives 126.5 and then 126 px.
     */
    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density).toInt()

    /**
     * Uses 1024-based steps. For example, 1536 gives "1.5 KB", and 3221225472 gives "3.00 GB" with
     * two decimals only for gigabytes.
     */
    fun formatTraffic(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024.0)
        bytes < 1024 * 1024 * 1024 -> String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024))
        else -> String.format(Locale.US, "%.2f GB", bytes / (1024.0 * 1024 * 1024))
    }

    /**
     * 125 s gives 2 minutes and 5 seconds. 3725 s gives 1 hour and 2 minutes, because the leftover
     * seconds are dropped above one hour.
     */
    fun formatDuration(context: Context, seconds: Long): String = when {
        seconds < 60L -> context.getString(R.string.duration_seconds, seconds)
        seconds < 3600L -> context.getString(R.string.duration_minutes, seconds / 60L, seconds % 60L)
        else -> context.getString(R.string.duration_hours, seconds / 3600L, (seconds % 3600L) / 60L)
    }

    // ── 备份范围选择框 ──

    fun show(
        activity: BackupRestoreActivity,
        backupType: BackupType,
        onConfirm: ((Boolean) -> Unit)?
    ) {
        val dialogView = LayoutInflater.from(activity)
            .inflate(R.layout.dialog_backup_scope, null)

        val radioConfigOnly = dialogView.findViewById<RadioButton>(R.id.radio_config_only)
        val radioFullBackup = dialogView.findViewById<RadioButton>(R.id.radio_full_backup)
        val scopeConfigOnly = dialogView.findViewById<LinearLayout>(R.id.config_only_container)
        val scopeFullBackup = dialogView.findViewById<LinearLayout>(R.id.full_backup_container)
        val btnCancel = dialogView.findViewById<TextView>(R.id.btn_cancel)
        val btnConfirm = dialogView.findViewById<TextView>(R.id.btn_confirm)

        // The radio that matches the current backup type is checked before the dialog appears.
        when (backupType) {
            BackupType.CONFIG_ONLY -> {
                radioConfigOnly.isChecked = true
                radioFullBackup.isChecked = false
            }

            BackupType.FULL_BACKUP -> {
                radioConfigOnly.isChecked = false
                radioFullBackup.isChecked = true
            }
        }


        // The two radios are kept exclusive by hand: tapping a row container or its radio checks
        // that one and unchecks the other.
        val selectConfigOnly = { radioConfigOnly.isChecked = true; radioFullBackup.isChecked = false }
        val selectFullBackup = { radioConfigOnly.isChecked = false; radioFullBackup.isChecked = true }

        scopeConfigOnly.setOnClickListener { selectConfigOnly() }
        radioConfigOnly.setOnClickListener { selectConfigOnly() }
        scopeFullBackup.setOnClickListener { selectFullBackup() }
        radioFullBackup.setOnClickListener { selectFullBackup() }


        try {
            ThemeManager.getCurrentIsDarkMode(activity)
        } catch (_: Exception) { }

        // Reads the saved theme color id and falls back to BLUE when it is missing or unknown.
        // CUSTOM uses the stored custom light color, which defaults to the base color. Any
        // exception gives null, so the default tints stay.
        val themeColorInt: Int? = try {
            val themePrefs = activity.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            val savedId = themePrefs.getString("theme_color_id", null)
            val themeColor = savedId?.let { id ->
                ThemeColor.values().find { it.id == id }
            } ?: ThemeColor.BLUE
            val baseColor = themeColor.lightColor

            if (themeColor == ThemeColor.CUSTOM) {
                themePrefs.getInt("theme_color_custom_light", baseColor)
            } else {
                baseColor
            }
        } catch (_: Exception) { null }

        if (themeColorInt != null) {
            // The same color is used for the checked and default states, so the radio tint does
            // not change with selection.
            val radioStates = android.content.res.ColorStateList(
                arrayOf(
                    intArrayOf(android.R.attr.state_checked),
                    intArrayOf()
                ),
                intArrayOf(themeColorInt, themeColorInt)
            )
            radioConfigOnly.buttonTintList = radioStates
            radioFullBackup.buttonTintList = radioStates
            btnConfirm.setTextColor(themeColorInt)
        }

        val dialog = Dialog(activity)
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogView)
        runCatching { applyToDialog(dialog) }
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // The dialog is 90% of the screen width, so 1080 px gives 972, and its height wraps
            // the content.
            val width = (activity.resources.displayMetrics.widthPixels * 0.9f).toInt()
            setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            TraceMerged.apply(this, activity)
        }

        btnCancel.setOnClickListener { dialog.dismiss() }
        btnConfirm.setOnClickListener {
            // The checked state is read before dismissing; the callback receives true for a full
            // backup and false for a config-only backup.
            val includeAll = radioFullBackup.isChecked
            dialog.dismiss()
            onConfirm?.invoke(includeAll)
        }

        dialog.show()
    }
}
}
