/*
 * Shows the app's about screen and checks a public release API for a newer version. onCreate reads
 * the installed version label and the release name resource, then wires up the link cards, the
 * disclaimer dialog and a manual update check whose result becomes a dialog or a toast. The
 * companion holds one shared HTTP client plus the version parsing and comparison, used both by the
 * manual check and by checkForUpdateSilently, which another activity can call. The theme listener
 * is registered in onResume and removed in onPause, and the context is wrapped for language and UI
 * scale before the activity attaches.
 */
package com.belnovo.diodos.activity

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.dialog.DiodosDisclaimerDialog
import com.belnovo.diodos.dialog.UpToDateDialog
import com.belnovo.diodos.dialog.UpdateAvailableDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeManager

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import javax.net.ssl.SSLException

import kotlin.io.applyLanguageCompatible
import kotlin.io.applyUiScaleCompatible
import kotlin.io.shouldRecreateForScaleChange
import kotlin.resolveThemedColor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

class AboutActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {
    
    /**
     * Assigned in onCreate before any click handler can run, so the handlers may rely on it.
     */
    private lateinit var versionTextView: TextView
    /**
     * Shown to the user and passed to the result dialogs; it starts as a fallback in case the
     * package lookup fails.
     */
    private var displayedVersionLabel: String = "v1.0.0"
    /**
     * Version string that fetched tags are compared against; it comes from a string resource and,
     * when blank, is replaced by displayedVersionLabel.
     */
    private var currentReleaseName: String = ""
    
    companion object {
        /**
         * One client is shared by every instance and by the silent check, so connections can be
         * reused; connect, read and write each wait up to 15 seconds, and failed connections are
         * retried.
         */
        internal val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15L, TimeUnit.SECONDS)
            .readTimeout(15L, TimeUnit.SECONDS)
            .writeTimeout(15L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()

        /**
         * Returns a positive number when the first argument is newer, a negative one when it is
         * older, and zero when they are equal. Numeric segments are compared pairwise, and a
         * missing segment counts as 0, so "1.2" equals "1.2.0". Comparing "1.2" with "1.10" gives
         * 2 - 10 = -8. Pre-release suffixes decide only when all the numbers match.
         */
        private fun compareVersions(current: String, latest: String): Int {
            val currentVersion = parseVersion(current)
            val latestVersion = parseVersion(latest)

            val totalSegments = maxOf(currentVersion.numbers.size, latestVersion.numbers.size)
            for (index in 0 until totalSegments) {
                val currentValue = currentVersion.numbers.getOrElse(index) { 0 }
                val latestValue = latestVersion.numbers.getOrElse(index) { 0 }
                val diff = currentValue - latestValue
                if (diff != 0) return diff
            }

            // A version without a suffix ranks above one with a suffix, so "1.2.0" against
            // "1.2.0-beta" returns 1. Two suffixes are compared as plain strings, so "alpha" sorts
            // before "beta".
            if (currentVersion.preRelease.isNotEmpty() || latestVersion.preRelease.isNotEmpty()) {
                if (currentVersion.preRelease.isEmpty()) return 1
                if (latestVersion.preRelease.isEmpty()) return -1
                return currentVersion.preRelease.compareTo(latestVersion.preRelease)
            }

            return 0
        }

        /**
         * Strips whitespace and one leading "v" or "V", then splits at the first hyphen only, so
         * "v2.0-rc-1" gives numbers [2, 0] and suffix "rc-1". Segments that are not integers are
         * dropped rather than kept as zero, so "1.x.3" gives [1, 3].
         */
        private fun parseVersion(raw: String): Version {
            val normalized = raw.trim().removePrefix("v").removePrefix("V")
            val parts = normalized.split("-", limit = 2)
            val numericPart = parts[0]
            val preRelease = if (parts.size > 1) parts[1] else ""
            val numbers = numericPart.split('.')
                .mapNotNull { it.toIntOrNull() }
            return Version(preRelease = preRelease, numbers = numbers)
        }

        // Fetches the latest release and compares it with the given release tag.
        private fun queryLatestReleaseStatic(currentRelease: String): UpdateCheckResult {
            // The request runs with execute, which blocks the calling thread. Network errors and
            // malformed JSON leave this function as exceptions, for the caller to handle.
            val request = Request.Builder()
                .url("https://api.github.com/repos/example-dev/Diodos-Android/releases/latest")
                .header("Accept", "application/vnd.github+json")
                .header("User-Agent", "Diodos-Android")
                .build()
            // use closes the response on every path out of the block, including the early error
            // returns.
            okHttpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    return UpdateCheckResult.Error("HTTP ${response.code}")
                }
                // A missing body becomes an empty string, which the blank check turns into an
                // Error with no message.
                val body = response.body?.string().orEmpty()
                if (body.isBlank()) {
                    return UpdateCheckResult.Error(null)
                }
                val json = JSONObject(body)
                val tagName = json.optString("tag_name")
                if (tagName.isBlank()) {
                    return UpdateCheckResult.Error(null)
                }
                // Falls back to the repository's releases page when the response carries no link.
                val htmlUrl = json.optString("html_url").ifBlank { "https://github.com/example-dev/Diodos-Android/releases" }
                val releaseNotes = json.optString("body", "")
                // The fetched tag is the first argument, so only a strictly newer tag counts as an
                // update; an equal or older tag yields UpToDate.
                return if (compareVersions(tagName, currentRelease) > 0) {
                    UpdateCheckResult.UpdateAvailable(tagName, htmlUrl, releaseNotes)
                } else {
                    UpdateCheckResult.UpToDate(tagName)
                }
            }
        }

        /**
         * Suspends only to switch to the main dispatcher; the request itself blocks the caller's
         * thread, so callers should start this on a background dispatcher. The callback runs on
         * the main thread and only when an update exists. Up-to-date results, error results and
         * thrown exceptions all end without any output.
         */
        suspend fun checkForUpdateSilently(
            context: MainActivity,
            currentRelease: String,
            onUpdateAvailable: (latestVersion: String, htmlUrl: String, notes: String) -> Unit
        ) {
            try {
                when (val result = queryLatestReleaseStatic(currentRelease)) {
                    is UpdateCheckResult.UpdateAvailable -> {
                        withContext(Dispatchers.Main) {
                            onUpdateAvailable(result.tagName, result.htmlUrl, result.releaseNotes)
                        }
                    }
                    else -> Unit
                }
            } catch (_: Exception) {
                // Silent fail for automatic checks.
            }
        }
    }

    /**
     * numbers holds the parsed dotted segments in order; preRelease is the text after the first
     * hyphen, or empty.
     */
    internal data class Version(
        val numbers: List<Int>,
        val preRelease: String
    )

    /**
     * Outcome of one check; Error.message may be null, and the manual check replaces a null or
     * blank message with a generic reason.
     */
    internal sealed class UpdateCheckResult {
        data class UpdateAvailable(val tagName: String, val htmlUrl: String, val releaseNotes: String) : UpdateCheckResult()
        data class UpToDate(val tagName: String) : UpdateCheckResult()
        data class Error(val message: String?) : UpdateCheckResult()
    }
    
    /**
     * A null base is passed straight to the superclass. Otherwise the result of the language step
     * feeds the UI scale step, so the scale is applied on top of the localized context.
     */
    override fun attachBaseContext(newBase: android.content.Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        var context = newBase.applyLanguageCompatible()
        context = context.applyUiScaleCompatible()
        super.attachBaseContext(context)
    }
    
    override fun onConfigurationChanged(newConfig: android.content.res.Configuration) {
        super.onConfigurationChanged(newConfig)
        // Forwards every configuration change to ThemeManager after the default handling has run.
        ThemeManager.handleConfigurationChanged(this)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // Runs before setContentView, so whatever theme it applies is in place when the layout
        // inflates.
        ThemeManager.initializeTheme(this)
        
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        // The status bar becomes see-through, while the navigation bar takes the color the current
        // theme defines. The bar icon style then follows whether the resources are dark.
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)
        val isDark = ThemeManager.resourcesAreDark(this)
        ThemeManager.updateSystemBars(this, isDark)
        
        setContentView(R.layout.activity_about)
        
        val backButton = findViewById<View>(R.id.back_button)
        backButton.setOnClickListener {
            finish()
        }
        
        versionTextView = findViewById(R.id.version_text)
        currentReleaseName = getString(R.string.release_name)
        try {
            // A null versionName yields "v1.0.0", and a failed lookup gives the same label.
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            displayedVersionLabel = "v${packageInfo.versionName ?: "1.0.0"}"
        } catch (e: Exception) {
            displayedVersionLabel = "v1.0.0"
        }
        if (currentReleaseName.isBlank()) {
            currentReleaseName = displayedVersionLabel
        }
        versionTextView.text = displayedVersionLabel
        
        // Set up GitHub card click
        findViewById<LinearLayout>(R.id.github_card).setOnClickListener {
            // A failure to open the link, such as no installed app able to handle it, is ignored.
            try {
                val uri = Uri.parse("https://github.com/example-dev/Diodos-Android")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } catch (e: Exception) {
                // Handle error silently
            }
        }
        
        // Set up Telegram card click
        findViewById<LinearLayout>(R.id.telegram_card).setOnClickListener {
            try {
                val uri = Uri.parse("https://t.me/example_group")
                val intent = Intent(Intent.ACTION_VIEW, uri)
                startActivity(intent)
            } catch (e: Exception) {
                // Handle error silently
            }
        }
        
        // Set up Disclaimer card click
        findViewById<LinearLayout>(R.id.disclaimer_card).setOnClickListener {
            // The show-again callback does nothing here; the two flags are computed anew on each
            // tap.
            val dialog = DiodosDisclaimerDialog(this, {}, {})
            dialog.show()
        }
        
        // Both version strings are captured before launching, so the coroutine uses the values
        // current at tap time. The request runs on the IO dispatcher, and the result is handled
        // back on lifecycleScope's main dispatcher, where dialogs and toasts may be shown; the job
        // is cancelled if the activity is destroyed.
        findViewById<LinearLayout>(R.id.check_update_card).setOnClickListener {
            Toast.makeText(this, getString(R.string.checking_updates), Toast.LENGTH_SHORT).show()
            val currentDisplay = displayedVersionLabel
            val currentReleaseValue = if (currentReleaseName.isBlank()) displayedVersionLabel else currentReleaseName
            
            lifecycleScope.launch {
                val result = withContext(Dispatchers.IO) {
                    // The specific network exceptions are caught before the general Exception so
                    // that each gets its own message. A malformed JSON body throws and falls to
                    // the last handler, which prefers the exception's own text.
                    try {
                        val request = Request.Builder()
                            .url("https://api.github.com/repos/example-dev/Diodos-Android/releases/latest")
                            .header("Accept", "application/vnd.github+json")
                            .header("User-Agent", "Diodos-Android")
                            .build()
                        okHttpClient.newCall(request).execute().use { response ->
                            if (!response.isSuccessful) {
                                // Unlike the silent check, failures map to localized messages: 403
                                // to a rate-limit text, 404 to not found, any code from 500 to 599
                                // to a server error, and other codes to the raw "HTTP" code.
                                when (response.code) {
                                    403 -> UpdateCheckResult.Error(getString(R.string.update_error_rate_limit))
                                    404 -> UpdateCheckResult.Error(getString(R.string.update_error_not_found))
                                    in 500..599 -> UpdateCheckResult.Error(getString(R.string.update_error_server))
                                    else -> UpdateCheckResult.Error("HTTP ${response.code}")
                                }
                            } else {
                                val body = response.body?.string().orEmpty()
                                if (body.isBlank()) {
                                    UpdateCheckResult.Error(getString(R.string.update_error_empty_response))
                                } else {
                                    val json = JSONObject(body)
                                    val tagName = json.optString("tag_name")
                                    if (tagName.isBlank()) {
                                        UpdateCheckResult.Error(getString(R.string.update_error_invalid_data))
                                    } else {
                                        val htmlUrl = json.optString("html_url").ifBlank { "https://github.com/example-dev/Diodos-Android/releases" }
                                        val releaseNotes = json.optString("body", "")
                                        
                                        // The tag is compared against the release name rather than
                                        // the displayed label, while the dialogs show the label.
                                        val comparison = compareVersions(tagName, currentReleaseValue)
                                        
                                        if (comparison > 0) {
                                            UpdateCheckResult.UpdateAvailable(tagName, htmlUrl, releaseNotes)
                                        } else {
                                            UpdateCheckResult.UpToDate(tagName)
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: UnknownHostException) {
                        UpdateCheckResult.Error(getString(R.string.update_error_network))
                    } catch (e: SocketTimeoutException) {
                        UpdateCheckResult.Error(getString(R.string.update_error_timeout))
                    } catch (e: SSLException) {
                        UpdateCheckResult.Error(getString(R.string.update_error_ssl))
                    } catch (e: Exception) {
                        UpdateCheckResult.Error(e.localizedMessage ?: getString(R.string.update_error_unknown))
                    }
                }

                when (result) {
                    is UpdateCheckResult.UpdateAvailable -> {
                        UpdateAvailableDialog(
                            this@AboutActivity,
                            currentVersion = currentDisplay,
                            latestVersion = result.tagName,
                            releaseUrl = result.htmlUrl,
                            releaseNotes = result.releaseNotes
                        ).show()
                    }
                    is UpdateCheckResult.UpToDate -> {
                        UpToDateDialog(this@AboutActivity, currentDisplay).show()
                    }
                    is UpdateCheckResult.Error -> {
                        // A null or blank message is replaced by a generic reason before being
                        // formatted into the failure text.
                        val errorMessage = if (result.message.isNullOrBlank()) {
                            getString(R.string.update_check_failed_reason_unknown)
                        } else {
                            result.message
                        }
                        Toast.makeText(
                            this@AboutActivity,
                            getString(R.string.update_check_failed, errorMessage),
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }
    
    override fun onPause() {
        super.onPause()
        // Removal here pairs with the registration in onResume, so theme changes reach this
        // activity only while it is in the foreground.
        ThemeManager.removeThemeChangeListener(this)
    }
    
    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
    }
    
    override fun onStart() {
        super.onStart()
        // Checked on every start, so a UI scale changed while this screen was stopped rebuilds it
        // through recreate, which runs attachBaseContext again.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

}
