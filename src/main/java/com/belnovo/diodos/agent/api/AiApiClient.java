/*
 * Contract for a chat backend. chatStream takes two lists and returns a callback flow builder, and
 * testConnection takes a suspend lambda and returns an untyped result.
 */
package com.belnovo.diodos.agent.api;

import com.belnovo.diodos.agent.AiAgentSettingsActivity$testConnection$1$success$1;

import java.util.List;

import kotlinx.coroutines.flow.CallbackFlowBuilder;

public interface AiApiClient {
    CallbackFlowBuilder chatStream(List messages, List list);

    Object testConnection(AiAgentSettingsActivity$testConnection$1$success$1 suspendLambda);
}
