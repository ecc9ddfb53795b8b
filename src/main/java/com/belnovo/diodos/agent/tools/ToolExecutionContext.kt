/*
 * What a tool gets besides its arguments: the application context.
 */
package com.belnovo.diodos.agent.tools

import android.content.Context

class ToolExecutionContext(
    val appContext: Context,
)
