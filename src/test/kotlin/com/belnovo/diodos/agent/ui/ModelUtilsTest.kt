package com.belnovo.diodos.agent.ui

import com.belnovo.diodos.agent.ui.ModelUtils.ModelCategory
import org.junit.Assert.assertEquals
import org.junit.Test

class ModelUtilsTest {
    @Test
    fun modelsAreGroupedByBrandInRuleOrderWithTheFirstMatchWinningAndOthersLast() {
        val models = listOf("my-model", "o3-mini", "qwen-yi-34b", "GPT-4o", "claude-sonnet-4", "yi-large", "Claude-3-haiku")

        assertEquals(
            listOf(
                ModelCategory("Claude", listOf("Claude-3-haiku", "claude-sonnet-4")),
                ModelCategory("ChatGPT", listOf("GPT-4o", "o3-mini")),
                ModelCategory("Qwen", listOf("qwen-yi-34b")),
                ModelCategory("Yi", listOf("yi-large")),
                ModelCategory("Other", listOf("my-model")),
            ),
            ModelUtils.categorizeModels(models),
        )
        assertEquals(emptyList<ModelCategory>(), ModelUtils.categorizeModels(emptyList()))
    }
}
