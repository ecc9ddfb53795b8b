/*
 * Checks generated config in stages and returns the first failure as a Throwable, or null when
 * every check passes.
 */
package com.belnovo.diodos.activity

import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.VisualConfigWriter

/** Returns an error if the generated config is not a YAML mapping or lost top-level keys of the base config. */
internal suspend fun ConfigVisualEditorActivity.structureError(
    modifiedContent: String,
    baseContent: String,
): Throwable? {
    // Blank output is rejected before parsing, with the same message as a non-mapping result.
    if (modifiedContent.isBlank()) {
        return VisualConfigWriter.InvalidConfigException("Generated config is not a valid YAML mapping", null)
    }

    // A load error becomes an InvalidConfigException wrapping the cause, while a list or scalar
    // document fails the mapping check.
    val generatedError = try {
        val data = ConfigAst.newLoader().load<Any?>(modifiedContent)
        if (data !is Map<*, *>) VisualConfigWriter.InvalidConfigException("Generated config is not a valid YAML mapping", null) else null
    } catch (e: Exception) {
        VisualConfigWriter.InvalidConfigException(e)
    }
    if (generatedError != null) {
        return generatedError
    }

    // Content that fails to parse counts as having no keys, so an unparseable base never reports
    // missing keys.
    val originalKeys = ConfigAst.parse(baseContent)?.root?.keys?.toSet().orEmpty()
    val generatedKeys = ConfigAst.parse(modifiedContent)?.root?.keys?.toSet().orEmpty()
    // Example: base keys {a, b} and generated keys {a, c} leave {b} missing, while added keys are
    // allowed.
    val missingKeys = originalKeys - generatedKeys
    if (missingKeys.isNotEmpty()) {
        return IllegalStateException("Top-level keys lost: ${missingKeys.joinToString()}")
    }
    return null
}
