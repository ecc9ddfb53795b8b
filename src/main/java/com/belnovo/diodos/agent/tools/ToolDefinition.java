/*
 * Base type for an agent tool. Subclasses supply a name, a description and a JSON parameters
 * object, and execute with JSON arguments and a context through a coroutine continuation; by
 * default no confirmation is requested.
 */
package com.belnovo.diodos.agent.tools;

import kotlin.coroutines.Continuation;

import kotlinx.serialization.json.JsonObject;

public abstract class ToolDefinition {
    public abstract String getName();

    public abstract String getDescription();

    public abstract JsonObject getParameters();

    public ToolConfirmRequest confirmation(JsonObject arguments) {
        return null;
    }

    public abstract Object execute(JsonObject arguments, ToolExecutionContext context, Continuation continuation);
}
