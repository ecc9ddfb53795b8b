/*
 * Gates entry to the app behind a six-digit PIN, typed on an on-screen number pad, or behind a
 * biometric prompt, then reopens MainActivity. Digit buttons feed PasswordInputView. When it
 * reports a complete password, the entry is hashed and compared with the hash stored in
 * AppLockManager's uiStore. The PIN and biometric paths both end in unlockSuccess, which stamps
 * lastUnlockTime and restarts MainActivity in a fresh task. Wrong PINs are counted, and the fifth
 * wrong PIN closes the app. The theme listener is registered only between onResume and onPause.
 */
package com.belnovo.diodos.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.gridlayout.widget.GridLayout
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.AppLockManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.util.ThemeManager.OnThemeChangeListener
import com.belnovo.diodos.view.PasswordInputView

/**
 * Implements OnThemeChangeListener so ThemeManager can call back into this screen, but only while
 * it is registered in onResume.
 */
class AppLockActivity : AppCompatActivity(), OnThemeChangeListener {

    companion object {
        /**
         * Scales the view to 90% over 100 ms, then its end action scales it back to 100% over
         * another 100 ms, giving a 200 ms press pulse. It is visual only and does not delay the
         * digit being added.
         */
        private fun animateButtonPress(view: View) {
            view.animate()
                .scaleX(0.9f)
                .scaleY(0.9f)
                .setDuration(100)
                .withEndAction {
                    view.animate()
                        .scaleX(1.0f)
                        .scaleY(1.0f)
                        .setDuration(100)
                        .start()
                }
                .start()
        }
    }

    private lateinit var passwordInput: PasswordInputView
    private lateinit var biometricButton: ImageView
    private lateinit var appLockManager: AppLockManager
    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView

    /**
     * Kept only in this instance and not saved in the bundle, so recreating the activity starts
     * the count again at 0.
     */
    private var failedAttempts = 0
    /**
     * After the 3rd wrong PIN the toast shows 5 - 3 = 2 remaining. The 5th wrong PIN closes the
     * app instead.
     */
    private val maxFailedAttempts = 5

    override fun onCreate(savedInstanceState: Bundle?) {
        // 初始化主题委托
        ThemeManager.initializeAppCompatDelegate(this)
        super.onCreate(savedInstanceState)

        val uiStore = UiStore(this)
        val darkMode = uiStore.darkMode
        // The theme is applied before setContentView, so the layout is inflated with the chosen
        // theme.
        ThemeManager.applyTheme(this)

        setContentView(R.layout.activity_app_lock)

        // Obtained through getInstance, not constructed here. Every successful unlock path writes
        // lastUnlockTime on this object.
        appLockManager = AppLockManager.getInstance(this)

        // 初始化视图
        titleText = findViewById(R.id.title_text)
        subtitleText = findViewById(R.id.subtitle_text)
        passwordInput = findViewById(R.id.password_input)
        biometricButton = findViewById(R.id.biometric_button)
        val numberPad = findViewById<GridLayout>(R.id.number_pad)
        val deleteButton = findViewById<Button>(R.id.delete_button)

        // 设置初始文本
        titleText.text = getString(R.string.unlock_app)
        subtitleText.text = getString(R.string.enter_password_to_unlock)

        // 设置密码输入
        passwordInput.setOnPasswordCompleteListener { password ->
            if (password.length == 6) {
                // 应用锁未启用时直接放行，否则比对密码哈希
                val isCorrect = if (!appLockManager.isAppLockEnabled()) {
                    true
                } else {
                    // Only a hash is stored, so the typed PIN is hashed with hashPassword and the
                    // two hashes are compared as strings.
                    val matches = appLockManager.uiStore.appLockPassword == AppLockManager.hashPassword(password)
                    if (matches) {
                        appLockManager.lastUnlockTime = System.currentTimeMillis()
                    }
                    matches
                }
                if (isCorrect) {
                    unlockSuccess()
                } else {
                    // Reached only for a six-character entry that did not match. Clearing the
                    // input lets the next six taps start a new attempt.
                    failedAttempts++
                    passwordInput.clearPassword()

                    if (failedAttempts >= maxFailedAttempts) {
                        Toast.makeText(this, R.string.too_many_failed_attempts, Toast.LENGTH_LONG).show()
                        // finishAffinity closes this activity and those below it with the same
                        // affinity, so nothing behind the lock is reachable.
                        finishAffinity()
                    } else {
                        val remainingAttempts = maxFailedAttempts - failedAttempts
                        Toast.makeText(this, getString(R.string.password_incorrect_with_attempts, remainingAttempts), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // 设置生物识别按钮
        biometricButton.setOnClickListener {
            showBiometricPrompt()
        }

        // 设置数字键盘 - 统一设置所有按钮
        val digitButtonBackground =
            ContextCompat.getDrawable(this, R.drawable.number_pad_button_background)

        // All ten digit buttons share one styling: no elevation, no state list animator and not
        // focusable. Press feedback comes from animateButtonPress.
        listOf(
            findViewById<Button>(R.id.button_0),
            findViewById<Button>(R.id.button_1),
            findViewById<Button>(R.id.button_2),
            findViewById<Button>(R.id.button_3),
            findViewById<Button>(R.id.button_4),
            findViewById<Button>(R.id.button_5),
            findViewById<Button>(R.id.button_6),
            findViewById<Button>(R.id.button_7),
            findViewById<Button>(R.id.button_8),
            findViewById<Button>(R.id.button_9)
        ).forEach { button ->
            button.background =
                ContextCompat.getDrawable(this, R.drawable.number_pad_button_background)
            button.setTextColor(ContextCompat.getColor(this, R.color.app_lock_button_text))
            button.elevation = 0f
            button.stateListAnimator = null
            button.isClickable = true
            button.isFocusable = false
            button.defaultFocusHighlightEnabled = false
        }

        // 设置删除按钮 - 与数字按钮使用相同的背景和样式
        deleteButton.background = digitButtonBackground
        deleteButton.setTextColor(ContextCompat.getColor(this, R.color.app_lock_button_text))
        deleteButton.elevation = 0f
        deleteButton.stateListAnimator = null
        deleteButton.isClickable = true
        deleteButton.isFocusable = false
        deleteButton.defaultFocusHighlightEnabled = false

        // Each button animates and then hands its character to PasswordInputView. That view
        // decides when six digits are complete and fires the listener set above.
        findViewById<Button>(R.id.button_0).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('0')
        }
        findViewById<Button>(R.id.button_1).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('1')
        }
        findViewById<Button>(R.id.button_2).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('2')
        }
        findViewById<Button>(R.id.button_3).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('3')
        }
        findViewById<Button>(R.id.button_4).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('4')
        }
        findViewById<Button>(R.id.button_5).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('5')
        }
        findViewById<Button>(R.id.button_6).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('6')
        }
        findViewById<Button>(R.id.button_7).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('7')
        }
        findViewById<Button>(R.id.button_8).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('8')
        }
        findViewById<Button>(R.id.button_9).setOnClickListener { view ->
            animateButtonPress(view)
            passwordInput.addDigit('9')
        }

        // 删除按钮
        deleteButton.setOnClickListener { view ->
            animateButtonPress(view)
            // Removes one digit per tap and does not touch failedAttempts.
            passwordInput.removeLastDigit()
        }

        // 检查生物识别是否启用
        biometricButton.visibility = if (appLockManager.isBiometricEnabled()) {
            android.view.View.VISIBLE
        } else {
            android.view.View.GONE
        }

        // 监听窗口插入
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { _, insets ->
            insets
        }

        // 如果启用了生物识别，自动显示生物识别提示
        if (appLockManager.isBiometricEnabled()) {
            // When biometrics are enabled the dialog opens at once. Its negative button returns
            // the user to the number pad.
            showBiometricPrompt()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 禁止返回键，直接退出应用
        finishAffinity()
        // Back does not reveal the previous screen. The task's activities are finished and then
        // this process is killed outright.
        android.os.Process.killProcess(android.os.Process.myPid())
    }

    /**
     * Builds a new BiometricPrompt on each call, wiring success to unlockSuccess and errors to a
     * toast.
     */
    private fun showBiometricPrompt() {
        val onSuccess = {
            unlockSuccess()
        }
        val onError = { error: String ->
            Toast.makeText(this, error, Toast.LENGTH_SHORT).show()
        }
        val onFailed = {}

        // This check is repeated here because the method is also called directly from onCreate.
        // With biometrics off, it shows a toast and never builds a prompt.
        if (!appLockManager.isBiometricEnabled()) {
            onError("生物识别未启用")
            return
        }

        // The main executor delivers callbacks on the UI thread, where toasts can be shown and
        // activities started.
        val executor = ContextCompat.getMainExecutor(this)
        val biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                // lastUnlockTime is set here and again inside unlockSuccess. Both writes happen
                // back to back.
                appLockManager.lastUnlockTime = System.currentTimeMillis()
                onSuccess()
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                // Covers cancellation too, including the "使用密码" negative button. The message is
                // toasted and the pad stays usable.
                onError(errString.toString())
            }

            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                // A biometric that is read but not matched does not increase failedAttempts, so
                // only wrong PINs count toward the limit.
                onFailed()
            }
        })

        // BiometricPrompt requires negative button text when device credentials are not allowed,
        // so build() needs it here.
        val promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Diodos 应用锁")
            .setNegativeButtonText("使用密码")
            .build()

        biometricPrompt.authenticate(promptInfo)
    }

    private fun unlockSuccess() {
        appLockManager.lastUnlockTime = System.currentTimeMillis()
        // 创建Intent返回到主Activity，并清空当前任务栈
        val intent = Intent(this, MainActivity::class.java)
        // CLEAR_TASK with NEW_TASK empties the current task before MainActivity starts, so it
        // becomes the root and this screen is not left underneath.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(intent)
        finish()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Theme changes in the configuration are passed to ThemeManager instead of recreating the
        // screen here.
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onResume() {
        super.onResume()
        // 添加主题变化监听器
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        // 移除主题变化监听器
        ThemeManager.removeThemeChangeListener(this)
    }
}
