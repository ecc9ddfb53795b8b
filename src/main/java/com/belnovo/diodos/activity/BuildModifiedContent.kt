/*
 * Applies the activity's current general and DNS settings onto the given base content.
 */
package com.belnovo.diodos.activity

private fun ConfigVisualEditorActivity.buildModifiedContent(base: String): String {
    return applySettingsToContent(base, generalSettings, dnsSettings)
}
