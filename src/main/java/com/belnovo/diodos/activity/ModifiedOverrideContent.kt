/*
 * Applies the current general and DNS settings to the given profile text.
 */
package com.belnovo.diodos.activity

internal fun ConfigVisualEditorActivity.modifiedOverrideContent(baseContent: String): String {
    return applySettingsToContent(baseContent, generalSettings, dnsSettings)
}
