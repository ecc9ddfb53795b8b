/*
 * Routes BiometricPrompt results to three caller callbacks: success stamps the shared
 * AppLockManager's lastUnlockTime first, user or negative-button cancellation goes to onCancel,
 * and every other error or rejected attempt goes to onError with a message.
 */
package com.belnovo.diodos.util

import androidx.biometric.BiometricPrompt

class BiometricPromptCallback(
    private val onCancel: () -> Unit,
    private val onSuccess: () -> Unit,
    private val onError: (String) -> Unit,
    private val appLockManager: AppLockManager
) : BiometricPrompt.AuthenticationCallback() {

    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
        super.onAuthenticationSucceeded(result)
        // Stamped before onSuccess runs, so anything it triggers already sees the new unlock time.
        appLockManager.lastUnlockTime = System.currentTimeMillis()
        onSuccess()
    }

    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
        super.onAuthenticationError(errorCode, errString)
        when (errorCode) {
            BiometricPrompt.ERROR_USER_CANCELED,
            BiometricPrompt.ERROR_NEGATIVE_BUTTON -> {
                // 用户取消
                onCancel()
            }
            else -> onError(errString.toString())
        }
    }

    override fun onAuthenticationFailed() {
        super.onAuthenticationFailed()
        onError("生物识别验证失败")
    }
}
