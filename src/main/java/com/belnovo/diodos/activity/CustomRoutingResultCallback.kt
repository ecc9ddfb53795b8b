/*
 * Result callback for the routing settings screen, chosen by classId. Most ids copy a Boolean into
 * one spec field and apply it with updateSpec(..., false). Id 8 instead imports pasted text as
 * custom rules: each line goes through parsePacRule, duplicates are dropped, and one exit is then
 * chosen in the exit sheet. Only rules not already in the spec are appended, and a toast reports
 * the counts.
 */
package com.belnovo.diodos.activity

import android.widget.Toast

import com.belnovo.diodos.converter.CustomRule
import com.belnovo.diodos.meta.R

import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale

class CustomRoutingResultCallback(
    private val activity: CustomRoutingActivity,
    private val classId: Int
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (classId) {
            0 -> {
                // Every toggle passes false to updateSpec, while rule list edits pass true.
                activity.updateSpec(activity.spec.copy(regionAutoTest = value as Boolean), false)
            }
            1 -> {
                activity.updateSpec(activity.spec.copy(lowRate = value as Boolean), false)
            }
            2 -> {
                activity.updateSpec(activity.spec.copy(autoSelect = value as Boolean), false)
            }
            3 -> {
                activity.updateSpec(activity.spec.copy(fallback = value as Boolean), false)
            }
            4 -> {
                activity.updateSpec(activity.spec.copy(loadBalance = value as Boolean), false)
            }
            5 -> {
                activity.updateSpec(activity.spec.copy(hideInfoNodes = value as Boolean), false)
            }
            6 -> {
                activity.updateSpec(activity.spec.copy(otherRegion = value as Boolean), false)
            }
            7 -> {
                activity.updateSpec(activity.spec.copy(blockQuic = value as Boolean), false)
            }
            8 -> {
                val text = value as String
                val added = ArrayList<CustomRule>()
                val rejected = ArrayList<String>()
                // Blank lines and lines starting with # are skipped before parsing, so they count
                // as neither added nor rejected.
                for (line in text.lines().map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }) {
                    val rule = parsePacRule(line)
                    if (rule == null) {
                        rejected += line
                    } else if (added.none { it.type == rule.type && it.value == rule.value }) {
                        added += rule
                    }
                }
                // If no line parsed, no sheet opens and the spec stays unchanged.
                if (added.isEmpty()) {
                    Toast.makeText(activity, R.string.custom_routing_rules_none_valid, Toast.LENGTH_SHORT).show()
                } else {
                    activity.showExitSheet(
                        activity.getString(R.string.custom_routing_rules_exit_title, added.size),
                        "custom_rules",
                        activity.rulesIcon,
                        "custom_rules",
                        "proxy",
                        emptySet(),
                        true
                    ) { exit ->
                        val current = activity.spec
                        val existing = current.customRules
                        // Rules already in the spec with the same type and value are skipped, so
                        // importing the same text twice adds nothing. The chosen exit replaces the
                        // placeholder proxy on each new rule.
                        val merged = existing + added.filter { rule ->
                            existing.none { it.type == rule.type && it.value == rule.value }
                        }.map { it.copy(exit = exit) }
                        activity.updateSpec(current.copy(customRules = merged), true)
                        val message = when {
                            // The count includes parsed rules dropped as already present, and at
                            // most three rejected lines are named.
                            rejected.isEmpty() -> activity.getString(R.string.custom_routing_rules_imported, added.size)
                            else -> activity.getString(
                                R.string.custom_routing_rules_imported_skipped,
                                added.size,
                                rejected.size,
                                rejected.take(3).joinToString()
                            )
                        }
                        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
                    }
                }
            }
            9 -> {
                activity.updateSpec(activity.spec.copy(chinaGroup = value as Boolean), false)
            }
            else -> {
                // Any id not matched above lands here, including negatives and values above 9.
                activity.updateSpec(activity.spec.copy(ipv6 = value as Boolean), false)
            }
        }
    }

    // Turns one imported line (host, URL, IP or CIDR) into a proxy rule, or null when it is not understood.
    private fun parsePacRule(line: String): CustomRule? {
        // Matching ignores case. A leading = asks for an exact DOMAIN rule instead of a suffix
        // rule and rules out keyword rules.
        var host = line.lowercase(Locale.ROOT)
        val exact = host.startsWith("=")
        if (exact) {
            host = host.removePrefix("=")
        }
        if (host.contains("://")) {
            host = host.substringAfter("://", host).substringBefore('/').substringBefore('?')
        } else {
            // A numeric "/prefix" is kept for CIDR ranges; any other path or query is stripped.
            val suffix = host.substringAfter('/', "")
            if (suffix.isEmpty() || !suffix.all { it.isDigit() }) {
                host = host.substringBefore('/').substringBefore('?')
            }
        }
        // Two or more colons are taken as IPv6, and anything that does not parse to an
        // Inet6Address is rejected. A bare address gets /128, so ::1 becomes ::1/128.
        if (host.contains(':') && host.count { it == ':' } >= 2) {
            val address = runCatching { InetAddress.getByName(host.substringBefore('/')) }.getOrNull()
            val prefixValid = (host.substringAfter('/', "128").toIntOrNull() ?: 999) <= 128
            return if (address is Inet6Address && prefixValid) {
                CustomRule("IP-CIDR6", if (!host.contains('/')) "$host/128" else host, "proxy")
            } else {
                null
            }
        }
        // A single port is cut, leading *. or +. markers are dropped, and outer dots are trimmed,
        // so *.example.com becomes example.com.
        val name = host.substringBefore(':').removePrefix("*.").removePrefix("+.").trim('.')
        return if (CustomRule.ipv4.matches(name)) {
            val octetsValid = name.substringBefore('/').split('.').all { (it.toIntOrNull() ?: 999) <= 255 }
            val prefixValid = octetsValid && (name.substringAfter('/', "32").toIntOrNull() ?: 99) <= 32
            if (prefixValid) {
                CustomRule("IP-CIDR", if (!name.contains('/')) "$name/32" else name, "proxy")
            } else {
                null
            }
        } else if (CustomRule.domain.matches(name)) {
            // A keyword rule is tried only after the domain pattern fails, and never for exact
            // input.
            CustomRule(if (exact) "DOMAIN" else "DOMAIN-SUFFIX", name, "proxy")
        } else if (CustomRule.keyword.matches(name) && !exact) {
            CustomRule("DOMAIN-KEYWORD", name, "proxy")
        } else {
            null
        }
    }
}
