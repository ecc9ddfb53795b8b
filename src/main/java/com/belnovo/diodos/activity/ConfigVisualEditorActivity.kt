/*
 * Declares the visual config editor as an AppCompat activity and nests DnsSettings, which holds
 * DNS options as mutable fields with defaults.
 */
package com.belnovo.diodos.activity

import androidx.appcompat.app.AppCompatActivity

class ConfigVisualEditorActivity : AppCompatActivity() {

    /**
     * enhancedMode defaults to fake-ip, the same value the DNS mode picker falls back to when
     * nothing matches.
     */
    data class DnsSettings(
        var enable: Boolean = true,
        var ipv6: Boolean = false,
        var enhancedMode: String = "fake-ip",
        var nameserver: List<String> = listOf("223.5.5.5", "119.29.29.29"),
        var fallback: List<String> = listOf("8.8.8.8", "1.1.1.1"),
        var hasDnsBlock: Boolean = false
    )
}
