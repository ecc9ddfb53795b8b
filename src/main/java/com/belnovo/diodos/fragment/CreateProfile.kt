/*
 * Validates the requested profile, creates it on the IO dispatcher, then starts a follow-up that
 * depends on its type: File profiles are committed and edited, URL profiles are downloaded and
 * activated, and External (content) profiles are committed silently. A validation failure shows a toast and
 * returns before anything is created. A failure during creation raises an error notification and a
 * toast.
 */
package com.belnovo.diodos.fragment

import android.widget.Toast
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 创建配置
 *
 * Returns whether the profile was created.
 */
suspend fun ConfigFragment.createProfileTask(
    type: Profile.Type,
    name: String,
    source: String
): Boolean {
    try {
        // 验证输入
        if (name.isBlank()) {
            Toast.makeText(
                requireContext(),
                getString(R.string.profile_name_cannot_be_empty),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // The source is checked only for URL profiles, so File and Content profiles may pass a
        // blank source.
        if (type == Profile.Type.URL && source.isBlank()) {
            Toast.makeText(
                requireContext(),
                getString(R.string.subscription_url_cannot_be_empty),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // 验证URL格式（仅当URL类型时）
        if (type == Profile.Type.URL && !ConfigFragment.isValidUrl(source)) {
            Toast.makeText(
                requireContext(),
                getString(R.string.enter_valid_url_address),
                Toast.LENGTH_SHORT
            ).show()
            return false
        }

        // 创建配置

        withContext(Dispatchers.IO) {
            profileManager.createProfile(type, name, source)
        }.let { uuid ->

            when (type) {
                Profile.Type.FILE -> {
                    // 本地文件，创建后立即提交生效

                    // 启动协程调用 suspend 函数
                    launch {
                        commitAndEditProfileSilent(uuid)
                    }
                }

                Profile.Type.URL -> {
                    launch {
                        // 远程下载
                        ActivateProfileSilentTask(this@createProfileTask, name, uuid).activate(this)
                    }

                }

                Profile.Type.EXTERNAL -> {
                    // 内容类型，创建后立即提交生效
                    // 静默提交配置
                    launch {
                        commitProfileSilent(uuid)
                    }
                }
            }
        }

    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // 通知错误
        val errorMessage = e.message ?: getString(R.string.unknown_error)
        notificationManager.showErrorNotification(
            "配置添加失败",
            "添加 $name: $errorMessage",
            "添加 $name: $errorMessage"
        )
        
        Toast.makeText(
            requireContext(),
            getString(R.string.create_profile_failed),
            Toast.LENGTH_SHORT
        ).show()
        return false
    }
    return true
}
