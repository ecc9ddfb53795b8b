/*
 * Builds the linked override text from originalContent, the edited text and the current linked
 * script's content, which may be null.
 */
package com.belnovo.diodos.activity

internal fun ConfigVisualEditorActivity.linkedOverrideContent(modifiedContent: String): String? {
    return buildLinkedOverrideContent(
        originalContent,
        modifiedContent,
        linkedOverrideScript?.content
    )
}
