/*
 * Groups model name strings into brand categories for display. Each name is lowercased and checked
 * against BRAND_RULES in list order, and the first matching rule claims it; names that match no
 * rule are kept aside. The result is then built by walking BRAND_RULES again, so category order
 * follows the rule list rather than the input, and the unmatched group is appended last.
 */
package com.belnovo.diodos.agent.ui

object ModelUtils {

    data class ModelCategory(val name: String, val models: List<String>)

    data class BrandRule(
        val displayName: String,
        val keywords: List<String>
    )

    /**
     * Order matters because matching stops at the first hit: "qwen-yi-34b" contains both "qwen"
     * and "yi-" but lands in Qwen, which comes earlier.
     */
    val BRAND_RULES = listOf(
        BrandRule("Claude", listOf("claude")),
        BrandRule("ChatGPT", listOf("gpt", "chatgpt", "o1-", "o3-", "o4-")),
        BrandRule("Gemini", listOf("gemini")),
        BrandRule("Grok", listOf("grok")),
        BrandRule("DeepSeek", listOf("deepseek")),
        BrandRule("MiniMax", listOf("minimax", "abab")),
        BrandRule("Kimi", listOf("kimi", "moonshot")),
        BrandRule("Qwen", listOf("qwen", "qwq")),
        BrandRule("Yi", listOf("yi-")),
        BrandRule("Llama", listOf("llama", "meta-llama")),
        BrandRule("Mistral", listOf("mistral", "mixtral")),
        BrandRule("Doubao", listOf("doubao", "ep-")),
        BrandRule("GLM", listOf("glm", "chatglm")),
        BrandRule("Gemma", listOf("gemma")),
        BrandRule("Phi", listOf("phi-", "phi2", "phi3", "phi4")),
        BrandRule("Nemotron", listOf("nemotron")),
        BrandRule("Granite", listOf("granite")),
    )

    /**
     * Categorize models by their model family / company.
     * Returns a list of [ModelCategory] in the order of [BRAND_RULES], with models sorted
     * inside each category; unmatched models go to a trailing "Other" category.
     * Categories with zero models are filtered out.
     */
    fun categorizeModels(models: List<String>): ArrayList<ModelCategory> {
        val grouped = mutableMapOf<String, MutableList<String>>()
        val other = mutableListOf<String>()

        for (model in models) {
            val lower = model.lowercase()
            // Keywords are plain substrings, not prefixes, and the name is lowercased first, so
            // "GPT-4o" matches "gpt".
            val matchedRule = BRAND_RULES.firstOrNull { rule ->
                rule.keywords.any { lower.contains(it) }
            }
            if (matchedRule != null) {
                grouped.getOrPut(matchedRule.displayName) { mutableListOf() }.add(model)
            } else {
                other.add(model)
            }
        }

        val result = ArrayList<ModelCategory>()

        for (rule in BRAND_RULES) {
            val modelsInCat = grouped[rule.displayName]
            if (modelsInCat != null && modelsInCat.isNotEmpty()) {
                // Each group is sorted in natural String order, and the caller's original spelling
                // is kept.
                result.add(ModelCategory(rule.displayName, modelsInCat.sorted()))
            }
        }

        /**
         * Empty input yields an empty list, since no group is ever created.
         */
        if (other.isNotEmpty()) {
            result.add(ModelCategory("Other", other.sorted()))
        }

        return result
    }
}
