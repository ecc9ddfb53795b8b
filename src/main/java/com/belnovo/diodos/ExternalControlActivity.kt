/*
 * Handles intents sent from outside the app: starting, stopping and toggling the proxy service,
 * and importing a profile from a VIEW link. Each start/stop/toggle branch reads
 * Remote.broadcasts.clashRunning, acts, shows a toast and finishes at once. The VIEW branch reads
 * the link's query parameters, brings MainActivity forward, and then starts a coroutine that
 * creates and commits the profile. If the running MainActivity can be found, a progress dialog is
 * shown on it; otherwise the work runs in the background and reports through toasts.
 */
package com.belnovo.diodos

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.fragment.app.FragmentActivity
import com.belnovo.diodos.common.constants.Intents
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.dialog.SubscriptionProgressDialog
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.remote.IFetchObserver
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ExternalControlActivity : Activity() {

    /**
     * Assigned first thing in onCreate; the import coroutines capture it and keep using it after
     * finish().
     */
    lateinit var profileManager: ProfileManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        profileManager = ProfileManager.getInstance(this)

        when (intent.action) {
            Intents.ACTION_TOGGLE_CLASH -> {
                // Toggle reads the running flag once: running means stop, anything else means
                // start.
                if (Remote.broadcasts.clashRunning) {
                    stopClashService()
                    Toast.makeText(this, R.string.clash_stopped, Toast.LENGTH_LONG).show()
                } else {
                    // A non-null result means the start failed; the toast is the only report of
                    // it.
                    val error = startClashService()
                    if (error != null) {
                        Toast.makeText(this, R.string.unable_to_start_vpn, Toast.LENGTH_LONG)
                            .show()

                    } else {
                        Toast.makeText(this, R.string.clash_started, Toast.LENGTH_LONG).show()
                    }
                }
                finish()
            }

            Intents.ACTION_START_CLASH -> {
                // Start when already running still shows the started toast, so the caller gets the
                // same message either way.
                if (!Remote.broadcasts.clashRunning) {
                    val error = startClashService()
                    if (error != null) {
                        Toast.makeText(this, R.string.unable_to_start_vpn, Toast.LENGTH_LONG)
                            .show()
                    } else {
                        Toast.makeText(this, R.string.clash_started, Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this, R.string.clash_started, Toast.LENGTH_LONG).show()
                }
                finish()
            }

            Intents.ACTION_STOP_CLASH -> {
                // Stop shows the same toast whether or not the service was running.
                if (Remote.broadcasts.clashRunning) {
                    stopClashService()
                    Toast.makeText(this, R.string.clash_stopped, Toast.LENGTH_LONG).show()
                } else {
                    Toast.makeText(this, R.string.clash_stopped, Toast.LENGTH_LONG).show()
                }
                finish()
            }

            Intent.ACTION_VIEW -> {
                // A VIEW intent with no data URI, or with no url parameter, finishes without any
                // message.
                val data = intent.data ?: run {
                    finish()
                    return
                }

                val url = data.getQueryParameter("url") ?: run {
                    finish()
                    return
                }
                // An empty or whitespace-only url gets an error toast before finishing.
                if (url.isBlank()) {
                    android.widget.Toast.makeText(this, "无效的配置URL", android.widget.Toast.LENGTH_LONG).show()
                    finish()
                    return
                }

                // Only a type of "file", in any case, selects FILE; "File" lowercases to "file"
                // and gives FILE, while a missing type passes null through let and gives URL.
                val profileType = data.getQueryParameter("type")?.lowercase(Locale.getDefault()).let {
                    when (it) {
                        "file" -> Profile.Type.FILE
                        else -> Profile.Type.URL
                    }
                }

                // Without a name parameter, a name is built from the url's host and the current
                // time in seconds. A null host puts the fallback text in the host's place, and a
                // url that URI cannot parse drops the host part, leaving only the timestamp.
                var profileName = data.getQueryParameter("name") ?: run {
                    try {
                        val urlObj =
                            java.net.URI(url).host ?: "导入配置"
                        "导入配置_${urlObj}_${System.currentTimeMillis() / 1000}"
                    } catch (e: Exception) {
                        "导入配置_${System.currentTimeMillis() / 1000}"
                    }
                }

                // CLEAR_TOP brings an existing MainActivity forward and clears anything above it
                // in its task.
                val intent = Intent(this, MainActivity::class.java).apply {
                    putExtra("action", "show_config")
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                startActivity(intent)

                // This scope is created here rather than tied to this activity, so the finish()
                // below does not cancel the import.
                CoroutineScope(Dispatchers.Main).launch {
                    // Gives MainActivity time to come to the front before it is looked up.
                    delay(800)

                    // The running MainActivity is looked up by reflection
                    val mainActivity = try {
                        // Reads a static field, hence get(null). If the field is missing or does
                        // not hold an Activity, the result is null and the toast-only path runs
                        // instead.
                        val field = MainActivity::class.java.getDeclaredField("currentInstance")
                        field.isAccessible = true
                        field.get(null) as? Activity
                    } catch (e: Exception) {
                        null
                    }

                    if (mainActivity != null) {
                        val progressDialog =
                            SubscriptionProgressDialog(mainActivity, profileName) { }

                        try {
                            progressDialog.show()

                            progressDialog.updateStatus("正在创建配置...")
                            // Profile creation and commit run on IO; the dialog is only touched on
                            // the main dispatcher.
                            val uuid = withContext(Dispatchers.IO) {
                                profileManager.createProfile(
                                    profileType,
                                    profileName,
                                    url
                                )
                            }
                            progressDialog.updateStatus("正在下载配置...")
                            val fetchObserver = object : IFetchObserver {
                                override fun updateStatus(status: FetchStatus) {
                                    // Status updates can arrive off the main thread, so each one
                                    // is posted to Main before it reaches the dialog.
                                    CoroutineScope(Dispatchers.Main).launch {
                                        progressDialog.updateProgress(status)
                                    }
                                }
                            }

                            val success = withContext(Dispatchers.IO) {
                                // A false result shows a generic failure. An exception instead
                                // goes to the catch block below, which picks a hint from its
                                // message.
                                profileManager.commitProfile(uuid, fetchObserver)
                            }

                            if (success) {
                                progressDialog.showSuccess()
                                
                                if (mainActivity != null) {
                                    try {
                                        // This cast throws if MainActivity is not a
                                        // FragmentActivity. The catch below turns that into a
                                        // warning log, and the import still counts as successful.
                                        val navHost = (mainActivity as FragmentActivity).supportFragmentManager
                                            .findFragmentById(R.id.fragment_container)
                                        if (navHost is ConfigFragment) {
                                            // The config list refresh is called by reflection, and
                                            // only when the fragment in the container is a
                                            // ConfigFragment.
                                            val refreshMethod = navHost.javaClass.getDeclaredMethod("refreshProfilesQuietly")
                                            refreshMethod.isAccessible = true
                                            refreshMethod.invoke(navHost)
                                        }
                                    } catch (e: Exception) {
                                        android.util.Log.w("ExternalControlActivity", "Failed to refresh config list: ${e.message}")
                                    }
                                }
                                
                            } else {
                                progressDialog.showError("配置导入失败")
                            }

                        } catch (e: Exception) {
                            val errorMessage = e.message ?: "未知错误"
                            // Checks run in order and the first match wins. For example, the
                            // message "SSL handshake timeout" gets the timeout hint, not the SSL
                            // one, and an unmatched message gets no hint.
                            val progressErrorMessage = when {
                                errorMessage.contains("network", ignoreCase = true) -> "请检查网络连接"
                                errorMessage.contains("timeout", ignoreCase = true) -> "请稍后重试或检查网络状况"
                                errorMessage.contains("404", ignoreCase = true) -> "订阅链接可能已失效，请联系服务商"
                                errorMessage.contains("403", ignoreCase = true) -> "访问被拒绝，请检查订阅链接是否正确"
                                errorMessage.contains("ssl", ignoreCase = true) -> "SSL证书验证失败，请检查系统时间"
                                errorMessage.contains("dns", ignoreCase = true) -> "DNS解析失败，请检查网络设置"
                                errorMessage.contains("connection", ignoreCase = true) -> "连接失败，请检查网络或稍后重试"
                                else -> null
                            }
                            // The raw message is always shown; the hint may be null.
                            progressDialog.showError(errorMessage, progressErrorMessage)
                        }
                    } else {
                        // Uses applicationContext because this activity has usually finished by
                        // the time the coroutine runs.
                        Toast.makeText(
                            applicationContext,
                            "正在导入配置: $profileName",
                            Toast.LENGTH_SHORT
                        ).show()
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                val createdUuid = profileManager.createProfile(
                                    profileType,
                                    profileName,
                                    url
                                )
                                // This commit passes no observer, so the only feedback on this
                                // path is the toast at the end.
                                profileManager.commitProfile(createdUuid)

                                withContext(Dispatchers.Main) { // 使用 withContext 切换协程上下文
                                    Toast.makeText(
                                        applicationContext,
                                        "配置导入成功",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } catch (e: Exception) {
                                withContext(Dispatchers.Main) { // 使用 withContext 切换协程上下文
                                    Toast.makeText(
                                        applicationContext,
                                        "导入失败: ${e.message}",
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }
                    }
                }
                // Runs right after the coroutine is launched, so this activity closes while the
                // import continues.
                finish()
            }

            else -> {
                // Any other action, or a missing action, simply closes the activity.
                finish()
            }
        }
    }
}
