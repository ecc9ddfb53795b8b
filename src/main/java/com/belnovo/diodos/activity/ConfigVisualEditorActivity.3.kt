/*
 * Bundles general settings, DNS settings and a rule count into one value.
 */
package com.belnovo.diodos.activity

class ConfigVisualEditorActivity : BaseActivity() {

    data class VisualState(
        val general: GeneralSettings,
        val dns: DnsSettings,
        val rulesCount: Int,
    )
}
