/*
 * Passes the original content, the modified content and the linked script's content (null without
 * a script) to buildLinkedOverrideContent.
 */
package com.belnovo.diodos.activity

private fun ConfigVisualEditorActivity.linkedOverrideContent(modifiedContent: String): String {
    return buildLinkedOverrideContent(originalContent, modifiedContent, linkedOverrideScript?.content)
}
