/*
 * Collects a six-digit app-lock PIN twice through an on-screen number pad and, when both entries
 * match, stores a hash of it and turns the lock on. The digit buttons feed a PasswordInputView.
 * The confirm button drives a two-step flow held in isConfirmStep and firstPassword, and updateUI
 * redraws the prompt and clears the input after every step change. The "change_password" intent
 * extra only selects which prompt strings appear, and saving works the same either way. The
 * activity registers as a ThemeManager listener only between onResume and onPause.
 */
package com.belnovo.diodos.activity

import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.AppLockManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.PasswordInputView

class AppLockSetupActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    private lateinit var appLockManager: AppLockManager
    private lateinit var titleText: TextView
    private lateinit var subtitleText: TextView
    private lateinit var passwordInput: PasswordInputView
    internal lateinit var confirmButton: Button
    private lateinit var cancelButton: Button
    /**
     * Read once in onCreate from the intent and never changed afterwards; it affects only which
     * strings updateUI shows.
     */
    private var isChangePassword = false
    /**
     * False while the first entry is being collected and true while the repeat entry is being
     * collected.
     */
    private var isConfirmStep = false
    /**
     * Holds the first entry in memory until the second is compared with it; it is emptied again on
     * a mismatch.
     */
    private var firstPassword = ""

    /**
     * Shrinks the view to 90% over 100 ms, then the end action scales it back to full size over
     * another 100 ms, giving a 200 ms pulse as press feedback.
     */
    private fun animateButtonPress(button: View) {
        button.animate()
            .scaleX(0.9f)
            .scaleY(0.9f)
            .setDuration(100)
            .withEndAction {
                button.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start()
            }
            .start()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Runs after the framework has handled the change, so ThemeManager sees the updated
        // configuration.
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Called before super.onCreate so that whatever it sets on the AppCompat delegate is in
        // place before the activity creates its window.
        ThemeManager.initializeAppCompatDelegate(this)
        super.onCreate(savedInstanceState)

        val uiStore = UiStore(this)
        uiStore.darkMode
        // Applied before setContentView so the inflated layout is built with the chosen theme.
        ThemeManager.applyTheme(this)

        setContentView(R.layout.activity_app_lock_setup)

        appLockManager = AppLockManager.getInstance(this)
        // Missing extra defaults to false, which means the first-time setup texts.
        isChangePassword = intent.getBooleanExtra("change_password", false)

        titleText = findViewById(R.id.title_text)
        subtitleText = findViewById(R.id.subtitle_text)
        passwordInput = findViewById(R.id.password_input)
        confirmButton = findViewById(R.id.confirm_button)
        cancelButton = findViewById(R.id.cancel_button)

        // Set up password input with completion listener
        passwordInput.setOnPasswordCompleteListener { password ->
            // Auto-enable confirm button when 6 digits are entered
            confirmButton.isEnabled = (password.length == 6)
        }

        confirmButton.setOnClickListener {
            val password = passwordInput.getPassword()

            // Guards the click even though the button is normally disabled below six digits; for
            // example, five digits show a toast and leave the step unchanged.
            if (password.length != 6) {
                Toast.makeText(this, R.string.password_length_error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // updateUI clears the input here, so the repeat entry starts empty.
            if (!isConfirmStep) {
                // First step: save password and proceed to confirmation
                firstPassword = password
                isConfirmStep = true
                updateUI()
            } else {
                // Second step: verify password matches
                if (password == firstPassword) {
                    // Only the hash is written to the store, never the plain PIN; the lock is
                    // enabled after the password is saved.
                    val hashedPassword = AppLockManager.hashPassword(password)
                    val store = appLockManager.uiStore
                    store.appLockPassword = hashedPassword
                    store.appLockEnabled = true
                    appLockManager.lastUnlockTime = System.currentTimeMillis()
                    // Set the initial unlock time
                    appLockManager.lastUnlockTime = System.currentTimeMillis()
                    
                    Toast.makeText(
                        this,
                        R.string.app_lock_setup_success,
                        Toast.LENGTH_SHORT
                    ).show()
                    // Closing here returns to whichever screen started this activity.
                    finish()
                } else {
                    Toast.makeText(this, R.string.password_mismatch, Toast.LENGTH_SHORT).show()
                    // A mismatch restarts from step one; for example, 123456 followed by 123465
                    // shows a toast, discards both entries and asks for a new PIN.
                    isConfirmStep = false
                    firstPassword = ""
                    updateUI()
                }
            }
        }

        // Leaves without writing anything, so any first entry held in firstPassword is dropped.
        cancelButton.setOnClickListener {
            finish()
        }

        // Ensure all number pad buttons have correct background and text color
        val numberPadButtons = listOf(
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
        )
        val deleteButton = findViewById<Button>(R.id.delete_button)

        // Set background and text color for all buttons
        val background = ContextCompat.getDrawable(this, R.drawable.number_pad_button_background)
        val textColor = ContextCompat.getColor(this, R.color.app_lock_button_text)
        // Zero elevation and no state-list animator remove the default raised press effect,
        // leaving animateButtonPress as the only press feedback; one drawable instance is assigned
        // to all eleven buttons.
        numberPadButtons.forEach { button ->
            button.background = background
            button.setTextColor(textColor)
            button.elevation = 0f
            button.stateListAnimator = null
            button.isClickable = true
            button.isFocusable = false
        }
        deleteButton.background = background
        deleteButton.setTextColor(textColor)
        deleteButton.elevation = 0f
        deleteButton.stateListAnimator = null
        deleteButton.isClickable = true
        deleteButton.isFocusable = false

        // Set up number pad
        findViewById<Button>(R.id.button_0).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('0')
        }
        findViewById<Button>(R.id.button_1).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('1')
        }
        findViewById<Button>(R.id.button_2).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('2')
        }
        findViewById<Button>(R.id.button_3).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('3')
        }
        findViewById<Button>(R.id.button_4).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('4')
        }
        findViewById<Button>(R.id.button_5).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('5')
        }
        findViewById<Button>(R.id.button_6).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('6')
        }
        findViewById<Button>(R.id.button_7).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('7')
        }
        findViewById<Button>(R.id.button_8).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('8')
        }
        findViewById<Button>(R.id.button_9).setOnClickListener {
            animateButtonPress(it)
            passwordInput.addDigit('9')
        }
        // Removes only the last entered digit and does not change the current step.
        findViewById<Button>(R.id.delete_button).setOnClickListener {
            animateButtonPress(it)
            passwordInput.removeLastDigit()
        }

        // Sets the initial texts and disables confirm until the completion listener reports six
        // digits.
        updateUI()

        // Handle sys UI window insets (edge-to-edge via system bars insets)
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main)) { v, insets ->
            val systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            // Pads the root by the system bar heights so content is not drawn under the status and
            // navigation bars; returning the insets unconsumed lets child views receive them too.
            v.updatePadding(
                top = systemBarsInsets.top,
                bottom = systemBarsInsets.bottom
            )
            insets
        }
    }

    override fun onPause() {
        super.onPause()
        // Paired with the registration in onResume, so a paused screen receives no theme
        // callbacks.
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onResume() {
        super.onResume()
        ThemeManager.addThemeChangeListener(this)
    }

    /**
     * Picks one of four title/subtitle pairs from isChangePassword and isConfirmStep; for example,
     * change mode on the repeat step shows the confirm_new_password texts.
     */
    private fun updateUI() {
        if (isChangePassword) {
            titleText.text = if (isConfirmStep) {
                getString(R.string.confirm_new_password)
            } else {
                getString(R.string.enter_new_password)
            }
            subtitleText.text = if (isConfirmStep) {
                getString(R.string.confirm_new_password_subtitle)
            } else {
                getString(R.string.enter_new_password_subtitle)
            }
        } else {
            titleText.text = if (isConfirmStep) {
                getString(R.string.confirm_password)
            } else {
                getString(R.string.setup_app_lock)
            }
            subtitleText.text = if (isConfirmStep) {
                getString(R.string.confirm_password_subtitle)
            } else {
                getString(R.string.setup_app_lock_subtitle)
            }
        }
        // Resetting the button and the input here is what makes every step start with empty input;
        // the completion listener enables the button again once six digits are entered.
        confirmButton.isEnabled = false
        passwordInput.clearPassword()
    }
    
}
