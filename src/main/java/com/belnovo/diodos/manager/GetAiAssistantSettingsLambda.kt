/*
 * Gathers the AI assistant's saved configurations and preferences from agentStore into one
 * AiAssistantSettingsBackup, as the body of a two-argument suspend lambda. When nothing is saved
 * but the current provider has a non-empty key, one config is built from the live preferences so
 * those credentials still appear in the backup. The active id falls back to the first config, and
 * each config is marked active by comparing its id with it. invoke makes a fresh instance through
 * create and runs the body directly without suspending.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.belnovo.diodos.manager

import com.belnovo.diodos.agent.store.AgentStore
import com.belnovo.diodos.model.AiAssistantConfigBackup
import com.belnovo.diodos.model.AiAssistantSettingsBackup
import java.util.ArrayList
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

internal class GetAiAssistantSettingsLambda(
    private val manager: BackupRestoreManager,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion),
    Function2<CoroutineScope, Continuation<Any?>, Any?> {
    override fun invoke(
        p1: CoroutineScope,
        p2: Continuation<Any?>,
    ): Any? = (create(p1, p2) as GetAiAssistantSettingsLambda).invokeSuspend(Result.success(Unit))

    override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failure passed in before any preferences are read.
        result.getOrThrow()
        val prefs = manager.agentStore.prefs
        // Declared var because it may be replaced by the first config's id further down.
        var activeConfigId = prefs.getString("active_config_id", null)

        // Copied into a new ArrayList so the synthesized config can be appended without touching
        // the store's own list.
        val configs = ArrayList(manager.agentStore.getAllSavedConfigs())

        if (configs.isEmpty()) {
            val currentProvider = manager.agentStore.getApiProvider()
            // The provider is matched exactly as stored here, so only "openai" or "claude" with a
            // non-empty key leads to a synthesized config.
            val hasKey =
                if (currentProvider == "openai") {
                    val openAiKey = manager.agentStore.prefs.getString("openai_api_key", "") ?: ""
                    openAiKey.isNotEmpty()
                } else if (currentProvider == "claude") {
                    val claudeKey = manager.agentStore.prefs.getString("claude_api_key", "") ?: ""
                    claudeKey.isNotEmpty()
                } else {
                    false
                }

            if (hasKey) {
                // Given the check above, provider is "claude" or "openai" here; every branch below
                // chooses the Claude keys for "claude" and the OpenAI keys otherwise.
                val provider = manager.agentStore.getApiProvider().lowercase()
                val currentModel =
                    if (provider == "claude") {
                        manager.agentStore.getClaudeModel()
                    } else {
                        manager.agentStore.getOpenAiModel()
                    }
                val currentApiKey: String
                if (provider == "claude") {
                    currentApiKey = manager.agentStore.prefs.getString("claude_api_key", "") ?: ""
                } else {
                    currentApiKey = manager.agentStore.prefs.getString("openai_api_key", "") ?: ""
                }
                val currentBaseUrl: String
                if (provider == "claude") {
                    // Elvis defaults cover a null return from getString, whose result is nullable
                    // even when a default is passed.
                    currentBaseUrl = manager.agentStore.prefs.getString("claude_base_url", "https://api.anthropic.com") ?: "https://api.anthropic.com"
                } else {
                    currentBaseUrl =
                        manager.agentStore.prefs.getString("openai_base_url", "https://api.openai.com/v1") ?: "https://api.openai.com/v1"
                }
                val currentOpenModel =
                    if (provider == "claude") {
                        manager.agentStore.getClaudeModel()
                    } else {
                        manager.agentStore.getOpenAiModel()
                    }
                // Compat mode is read only for OpenAI; a Claude config always gets false.
                val currentApiCompat = provider == "openai" && manager.agentStore.prefs.getBoolean("tool_call_compat_mode", false)

                // The model name doubles as the alias of the synthesized config
                val currentConfig =
                    AgentStore.SavedAiConfig(
                        activeConfigId ?: "android_active",
                        currentModel,
                        provider,
                        currentApiKey,
                        currentBaseUrl,
                        currentOpenModel,
                        currentApiCompat,
                        false,
                    )
                // With no stored active id, this config's id is "android_active", and the fallback
                // below then makes it the active one.
                configs.add(currentConfig)
            }
        }

        // If configs is still empty, activeConfigId stays null and no backup entry is marked
        // active.
        if (activeConfigId == null) {
            activeConfigId = configs.firstOrNull()?.id
        }

        // The active provider is read again and lowercased on its own, independent of whether any
        // config was synthesized.
        val currentProvider = manager.agentStore.getApiProvider().lowercase()
        // For example, with activeConfigId "a" and configs "a" and "b", only the first backup gets
        // isActive true; configs sharing that id would all be marked active.
        val configBackups =
            configs.map { config ->
                AiAssistantConfigBackup(
                    id = config.id,
                    alias = config.alias,
                    provider = config.provider.lowercase(),
                    apiKey = config.apiKey,
                    baseUrl = config.baseUrl,
                    model = config.model,
                    toolCallCompatMode = config.toolCallCompatMode,
                    active = (config.id == activeConfigId),
                )
            }
        // Unset preferences back up as auto retry on, three retries and auto scroll on.
        val autoRetryEnabled = manager.agentStore.prefs.getBoolean("auto_retry_enabled", true)
        val retryCount = manager.agentStore.prefs.getInt("retry_count", 3)
        val autoScrollEnabled = manager.agentStore.prefs.getBoolean("auto_scroll_enabled", true)

        return AiAssistantSettingsBackup(
            apiProvider = currentProvider,
            activeConfigId = activeConfigId,
            configs = configBackups,
            autoRetryEnabled = autoRetryEnabled,
            retryCount = retryCount,
            autoScrollEnabled = autoScrollEnabled,
        )
    }

    /**
     * Makes a new instance bound to the given completion, reusing the same manager.
     */
    override fun create(
        value: Any?,
        completion: Continuation<*>,
    ): Continuation<Unit> = GetAiAssistantSettingsLambda(manager, completion as Continuation<Any?>)
}
