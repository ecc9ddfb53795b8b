/*
 * The proxy types the proxy editor offers, each with its display name and the fields a new block
 * of that type starts with. renderFields writes such fields as YAML mapping lines, two spaces per
 * depth level; nested maps open a deeper level and lists are written as "- item" lines.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.meta.R

/**
 * Builds each template's field map so that "type" comes first and the extra fields follow in
 * argument order; renderFields then walks such a map in that order, appending key lines at two
 * spaces per depth. Nested maps recurse one level deeper, list items go one level deeper under
 * their key, and every leaf goes through scalar, which leaves simple tokens bare and quotes the
 * rest.
 */
object ProxyTemplateProvider {

    class ProxyTemplate(
        val typeKey: String,
        val displayNameRes: Int,
        val fields: Map<String, Any?>
    )

    /**
     * linkedMapOf keeps insertion order, so "type" is always the first key; an extra pair that
     * repeats a key replaces its value but keeps its first position.
     */
    private fun template(typeKey: String, displayNameRes: Int, vararg extra: Pair<String, Any?>) =
        ProxyTemplate(typeKey, displayNameRes, linkedMapOf<String, Any?>("type" to typeKey).apply { putAll(extra) })

    /**
     * Shared server and port 443 pair, spread into most templates; socks5, http, ssh and openvpn
     * list their own port instead.
     */
    private val SERVER = arrayOf<Pair<String, Any?>>("server" to "", "port" to 443)

    /**
     * Templates such as mieru, zerotier, tailscale and easytier pass no extras, so their field map
     * holds only "type".
     */
    @JvmField
    val templates: List<ProxyTemplate> = listOf(
        template("ss", R.string.proxy_template_ss, *SERVER, "cipher" to "aes-128-gcm", "password" to ""),
        template("vmess", R.string.proxy_template_vmess, *SERVER, "uuid" to "", "alterId" to 0, "cipher" to "auto"),
        template("vless", R.string.proxy_template_vless, *SERVER, "uuid" to "", "network" to "tcp"),
        template("trojan", R.string.proxy_template_trojan, *SERVER, "password" to ""),
        template("hysteria2", R.string.proxy_template_hysteria2, *SERVER, "password" to ""),
        template("hysteria", R.string.proxy_template_hysteria, *SERVER, "auth-str" to ""),
        template("tuic", R.string.proxy_template_tuic, *SERVER, "uuid" to "", "password" to ""),
        template("anytls", R.string.proxy_template_anytls, *SERVER, "password" to ""),
        template("wireguard", R.string.proxy_template_wireguard, *SERVER, "private-key" to "", "public-key" to ""),
        template("socks5", R.string.proxy_template_socks5, "server" to "", "port" to 1080),
        template("http", R.string.proxy_template_http, "server" to "", "port" to 8080),
        template("snell", R.string.proxy_template_snell, *SERVER, "psk" to ""),
        template("ssh", R.string.proxy_template_ssh, "server" to "", "port" to 22, "username" to ""),
        template("ssr", R.string.proxy_template_ssr, *SERVER, "cipher" to "aes-128-cfb", "password" to ""),
        template("mieru", R.string.proxy_template_mieru),
        template("masque", R.string.proxy_template_masque, *SERVER),
        template("shadowquic", R.string.proxy_template_shadowquic, *SERVER),
        template("sudoku", R.string.proxy_template_sudoku, *SERVER),
        template("trusttunnel", R.string.proxy_template_trusttunnel, *SERVER),
        template("gost-relay", R.string.proxy_template_gost_relay, *SERVER),
        template("openvpn", R.string.proxy_template_openvpn, "server" to "", "port" to 1194),
        template("zerotier", R.string.proxy_template_zerotier),
        template("tailscale", R.string.proxy_template_tailscale),
        template("easytier", R.string.proxy_template_easytier),
    )

    /** Appends [fields] to [out] as YAML lines indented by [depth] levels. */
    @JvmStatic
    fun renderFields(out: StringBuilder, fields: Map<String, Any?>, depth: Int) {
        // Depth 0 gives no indent; depth 2 gives four spaces.
        val indent = "  ".repeat(depth)
        for ((key, value) in fields) {
            when (value) {
                is Map<*, *> -> {
                    // A nested map puts its key on its own line, and its entries follow at depth +
                    // 1.
                    out.append(indent).append(key).append(":\n")
                    @Suppress("UNCHECKED_CAST")
                    renderFields(out, value as Map<String, Any?>, depth + 1)
                }
                is List<*> -> {
                    out.append(indent).append(key).append(":\n")
                    for (item in value) {
                        // Items sit two spaces deeper than their key; at depth 1, alpn with h2 and
                        // http/1.1 gives "  alpn:", "    - h2", "    - http/1.1".
                        out.append(indent).append("  - ").append(scalar(item)).append('\n')
                    }
                }
                else -> out.append(indent).append(key).append(": ").append(scalar(value)).append('\n')
            }
        }
    }

    private val PLAIN = Regex("[A-Za-z0-9_./-]+")

    /**
     * Numbers and booleans print as they are; other text stays bare only if it matches PLAIN,
     * otherwise it is quoted with backslashes and quotes escaped, so aes-128-gcm stays bare and a
     * b becomes "a b".
     */
    private fun scalar(value: Any?): String = when (value) {
        null -> "null"
        is Number, is Boolean -> value.toString()
        else -> value.toString().let { text ->
            if (text.matches(PLAIN)) text else "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        }
    }
}
