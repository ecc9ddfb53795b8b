/*
 * Overlays a subscription's DNS settings onto a Clash YAML config or a sing-box JSON config and
 * returns the new text. Both methods return the input unchanged when there is nothing to add or
 * the input cannot be used. The Clash path parses the YAML into ordered maps and merges each list
 * or map into any existing section. It then moves `dns` and `hosts` ahead of `proxies` and dumps
 * the result in block style.
 */
package com.belnovo.diodos.converter

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.representer.Representer

/**
 * DNS-настройки исходной подписки, которые накладываются на Clash-YAML и sing-box JSON.
 *
 * Пустые поля = ничего не добавляем.
 */
data class SourceDns(
    val proxyServerNameserver: List<String>,
    val defaultNameserver: List<String>,
    val nameserverPolicy: Map<String, Any?>,
    val hosts: Map<String, Any?>,
) {
    /**
     * Накладывает DNS в Clash-YAML. Безопасно: если секция `dns` уже есть — ДОПОЛНЯЕМ её
     * (proxy-server-nameserver в начало, остальное без дублей), не затирая пользовательские
     * DoH/DoT/`enhanced-mode`/`fake-ip-filter`.
     */
    fun applyToClashYaml(yaml: String): String {
        // The YAML is left untouched only when every field, default nameservers included, is
        // empty.
        if (proxyServerNameserver.isEmpty() && defaultNameserver.isEmpty() && nameserverPolicy.isEmpty() && hosts.isEmpty()) return yaml
        val options = LoaderOptions().apply {
            // Raises the input size limit to 64 MiB and caps aliases in collections at 1000, so
            // large subscriptions still load.
            codePointLimit = 64 * 1024 * 1024
            setMaxAliasesForCollections(1000)
        }
        val dumperOptions = DumperOptions()
        val yamlParser = Yaml(
            SafeConstructor(options),
            Representer(dumperOptions),
            dumperOptions,
            options,
            ConverterYaml.ClashResolver(),
        )
        // A root that is not a mapping (a list, a scalar or an empty document) returns the
        // original text unchanged.
        @Suppress("UNCHECKED_CAST")
        val root = runCatching { yamlParser.load<Any?>(yaml) }.getOrNull() as? Map<String, Any?> ?: return yaml
        // Порядок ключей сохраняем (LinkedHashMap), чтобы слить обратно в первоначальном виде
        val ordered = LinkedHashMap(root)

        // With no `dns` mapping, a new enabled block is built whose `nameserver` is the
        // proxy-server list, or `DEFAULT_NAMESERVER` when that list is empty.
        @Suppress("UNCHECKED_CAST")
        val dnsBlock = (ordered["dns"] as? Map<String, Any?>)?.let { LinkedHashMap(it) }
            ?: linkedMapOf<String, Any?>(
                "enable" to true,
                "nameserver" to proxyServerNameserver.ifEmpty { DEFAULT_NAMESERVER },
            )
        // Выключенный DNS принудительно включаем
        if (dnsBlock["enable"] == false) dnsBlock["enable"] = true

        // The source servers come first and existing ones follow, with the first occurrence kept:
        // source [a, b] and existing [b, c] give [a, b, c].
        if (proxyServerNameserver.isNotEmpty()) {
            val existing = dnsBlock["proxy-server-nameserver"].stringList()
            dnsBlock["proxy-server-nameserver"] = (proxyServerNameserver + existing).distinct()
        }
        // Here the order is reversed: existing entries stay first and source entries are appended.
        if (defaultNameserver.isNotEmpty()) {
            val existing = dnsBlock["default-nameserver"].stringList()
            dnsBlock["default-nameserver"] = (existing + defaultNameserver).distinct()
        }
        if (nameserverPolicy.isNotEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val existing = (dnsBlock["nameserver-policy"] as? Map<String, Any?>) ?: emptyMap()
            // Starting from the source map and then putting the existing entries lets the user's
            // value win on a shared key, while the source keys keep the leading positions.
            dnsBlock["nameserver-policy"] =
                LinkedHashMap<String, Any?>(nameserverPolicy).apply { putAll(existing) }
        }
        ordered["dns"] = dnsBlock

        if (hosts.isNotEmpty()) {
            @Suppress("UNCHECKED_CAST")
            val existing = (ordered["hosts"] as? Map<String, Any?>) ?: emptyMap()
            ordered["hosts"] = LinkedHashMap<String, Any?>(hosts).apply { putAll(existing) }
        }

        // Ставим `dns:` (и `hosts:`, если есть) перед ключом `proxies`, остальные ключи — в исходном порядке.
        val reordered = LinkedHashMap<String, Any?>()
        // When no `proxies` key exists, `dns` stays in its original position, or at the end if it
        // was newly added.
        for ((k, v) in ordered) {
            if (k == "proxies") {
                if (!reordered.containsKey("dns")) reordered["dns"] = ordered["dns"]
                if (ordered.containsKey("hosts") && !reordered.containsKey("hosts")) reordered["hosts"] = ordered["hosts"]
            }
            // уже вставленные ключи не дублируем
            if (!reordered.containsKey(k)) reordered[k] = v
        }
        // The writer is a plain Yaml instance without the Clash resolver, and it emits block style
        // with two-space indent.
        val writer = Yaml(
            DumperOptions().apply {
                defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
                isPrettyFlow = true
                indent = 2
            }
        )
        return writer.dump(reordered)
    }

    /**
     * Накладывает DNS в sing-box JSON: добавляет первый proxy-server-nameserver в конец `dns.servers`
     * с тегом `proxy-server-dns` и `detour: direct`, а правило `outbound: ["any"]` на этот сервер
     * ставит первым в `dns.rules`.
     */
    @Throws(JSONException::class)
    fun applyToSingBoxJson(json: String): String {
        // Does nothing without a proxy-server nameserver, and invalid JSON is returned as it was.
        val firstProxyNs = proxyServerNameserver.firstOrNull() ?: return json
        val root = runCatching { JSONObject(json) }.getOrNull() ?: return json
        val dnsObj = root.optJSONObject("dns") ?: JSONObject().also { root.put("dns", it) }
        // A `servers` value that is not an array is replaced by a new empty array.
        val servers = dnsObj.optJSONArray("servers") ?: JSONArray().also { dnsObj.put("servers", it) }
        val proxyDns = JSONObject().apply {
            put("tag", "proxy-server-dns")
            put("address", firstProxyNs)
            put("detour", "direct")
        }
        servers.put(proxyDns)
        // Правило outbound=any → proxy-server-dns идёт первым, существующие правила — после него.
        val existingRules = dnsObj.optJSONArray("rules") ?: JSONArray()
        // The rules are rebuilt into a new array so the `any` rule sits at index 0, with the
        // existing rules copied after it in their order.
        val rules = JSONArray()
        rules.put(JSONObject().apply {
            put("outbound", JSONArray().put("any"))
            put("server", "proxy-server-dns")
        })
        for (i in 0 until existingRules.length()) rules.put(existingRules.get(i))
        dnsObj.put("rules", rules)
        return root.toString(2)
    }

    companion object {
        @JvmField
        val DEFAULT_NAMESERVER = listOf("https://223.5.5.5/dns-query", "https://doh.pub/dns-query")
    }
}

/**
 * A list keeps only its String elements, a single String becomes a one-element list, and null or
 * any other value gives an empty list.
 */
private fun Any?.stringList(): List<String> = when (this) {
    is List<*> -> this.filterIsInstance<String>()
    is String -> listOf(this)
    else -> emptyList()
}
