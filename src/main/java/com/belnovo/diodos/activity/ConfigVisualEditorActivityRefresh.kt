/*
 * Loads the latest rule content on the IO dispatcher and counts its rules on the Default
 * dispatcher. It then writes the count text and summary counts back on the caller's context.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.meta.R
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ConfigVisualEditorActivity.refreshRules(requestUuid: UUID) {
    val content = withContext(Dispatchers.IO) {
        readLatestContent(requestUuid)
    } ?: return
    rulesCount = withContext(Dispatchers.Default) {
        countLatestRules(content)
    }
    // A count of zero or less shows the default text instead of a number.
    rulesCountText.text = if (rulesCount > 0) {
        getString(R.string.config_visual_rules_count, rulesCount)
    } else {
        getString(R.string.config_visual_rules_count_default)
    }
    updateSummaryCounts(content)
}
