/*
 * Turns proxy-client configuration text in YAML or JSON into plain data: proxy providers, rule
 * providers, proxy groups, proxies and rule strings. Each public entry point first tries the kaml
 * parser with anchors and aliases enabled. When that throws or yields nothing usable, it falls
 * back to a simpler reader: SnakeYAML and then JSON for providers, or a hand-written line scanner
 * for proxies. parseFullConfig sends inputs over about a million characters to a streaming
 * line-based parser, built from the small string helpers and the Mutable* builders. When that
 * parser meets a construct it does not handle, parseFullConfig goes back to kaml. Apart from the
 * shared parser instances held as fields, each call builds and returns its own lists.
 */
package com.belnovo.diodos.util

import android.util.Log
import com.charleskorn.kaml.Yaml
import com.charleskorn.kaml.YamlConfiguration
import com.charleskorn.kaml.YamlList
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlScalar
import com.charleskorn.kaml.yamlMap
import com.charleskorn.kaml.yamlScalar
import com.belnovo.diodos.converter.ClashMetaProducer
import com.belnovo.diodos.converter.ProxyParsers
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.constructor.SafeConstructor

object ConfigParser {
    /**
     * Thrown by the line-based parser when it meets input it cannot read by lines: a top-level
     * flow map, anchors, aliases or merge keys, or a section written inline. It is rethrown
     * untouched so parseFullConfig can catch it and retry with the full kaml parser.
     */
    class UnsupportedLargeConfigException : Exception("Unsupported large config")
    /**
     * Builder for one provider while the line parser reads its lines. name and category are fixed
     * when the provider's header line is seen, and the other fields fill in as later lines arrive.
     * type starts as "http" so a provider without a type line keeps that value.
     */
    private data class MutableProvider(
        val name: String,
        val category: String,
        var type: String = "http",
        var url: String? = null,
        var path: String? = null,
        var interval: Int? = null,
        var healthCheckEnable: Boolean? = null,
        var healthCheckInterval: Int? = null,
        var healthCheckUrl: String? = null,
        var prefix: String? = null
    )

    /**
     * Builder for one proxy list item. Every field starts null; flushProxy keeps the proxy only
     * once both name and type are set.
     */
    private data class MutableProxy(
        var name: String? = null,
        var type: String? = null,
        var server: String? = null,
        var port: Int? = null,
        var cipher: String? = null,
        var password: String? = null,
        var uuid: String? = null,
        var alterId: Int? = null,
        var network: String? = null,
        var tls: Boolean? = null,
        var skipCertVerify: Boolean? = null,
        var servername: String? = null
    )

    /**
     * Builder for one proxy-groups item. The proxies and use lists only grow, either from inline
     * lists or from block list items, and the four flags default to false as in ProxyGroupConfig.
     */
    private data class MutableProxyGroup(
        var name: String? = null,
        var type: String? = null,
        var proxies: MutableList<String> = mutableListOf(),
        var use: MutableList<String> = mutableListOf(),
        var url: String? = null,
        var interval: Int? = null,
        var lazy: Boolean? = null,
        var timeout: Int? = null,
        var maxFailedTimes: Int? = null,
        var disableUdp: Boolean? = null,
        var interfaceName: String? = null,
        var routingMark: Int? = null,
        var icon: String? = null,
        var hidden: Boolean = false,
        var includeAll: Boolean = false,
        var includeAllProxies: Boolean = false,
        var includeAllProviders: Boolean = false,
        var filter: String? = null,
        var excludeFilter: String? = null,
        var excludeType: String? = null,
        var expectedStatus: String? = null
    )

    // Top-level section currently being read by the line-based parser
    private enum class Section {
        // Any top-level key other than the four recognized ones switches the parser to NONE, and
        // every line is ignored until the next recognized top-level key.
        NONE,
        PROXY_GROUPS,
        PROXIES,
        PROXY_PROVIDERS,
        RULE_PROVIDERS
    }

    /**
     * The safe cast yields null both when the key is missing and when its node is not a map. For
     * example, "health-check: true" gives null, so no HealthCheck is built.
     */
    private fun YamlMap.getMapOrNull(key: String): YamlMap? = get<YamlNode>(key) as? YamlMap

    /**
     * Returns the raw text of a scalar value. A missing key or a list or map value gives null, so
     * the callers' ?: defaults apply.
     */
    private fun YamlMap.getScalarContentOrNull(key: String): String? = (get<YamlNode>(key) as? YamlScalar)?.content

    /**
     * Strips one pair of matching outer quotes after trimming. For example, "'a b'" becomes "a b".
     * Mismatched quotes such as "'a\"" and one-character strings are returned trimmed but
     * otherwise unchanged. Inner escapes are not processed.
     */
    private fun unquote(value: String): String {
        val trimmed = value.trim()
        if (trimmed.length < 2) return trimmed
        val first = trimmed.first()
        val last = trimmed.last()
        return if ((first == '"' && last == '"') || (first == '\'' && last == '\'')) {
            trimmed.substring(1, trimmed.length - 1)
        } else {
            trimmed
        }
    }

    /**
     * Trims whitespace and then quote characters, so "'yes'" gives true. Unrecognized words give
     * null, and several callers use that null to keep the value they already had.
     */
    private fun parseBoolean(value: String?): Boolean? {
        val clean = value?.trim()?.trim('"', '\'') ?: return null
        return clean.toBooleanStrictOrNullFallback()
    }

    /**
     * Quoted numbers are accepted, so "'8080'" gives 8080. Any non-digit text such as "80a", or a
     * value outside the Int range, gives null.
     */
    private fun parseInt(value: String?): Int? = value?.trim()?.trim('"', '\'')?.toIntOrNull()

    /**
     * Accepts the words 1/true/yes/on and 0/false/no/off in any letter case, and anything else
     * gives null. This is wider than String.toBoolean, which the kaml paths use.
     */
    private fun String.toBooleanStrictOrNullFallback(): Boolean? {
        return when (lowercase()) {
            "1", "true", "yes", "on" -> true
            "0", "false", "no", "off" -> false
            else -> null
        }
    }

    /**
     * Counts leading whitespace, with a tab worth four spaces. For example, a tab followed by two
     * spaces gives 6. A line of only whitespace returns its full weight.
     */
    private fun getIndentLevel(line: String): Int {
        var indent = 0
        for (char in line) {
            when (char) {
                ' ' -> indent += 1
                '\t' -> indent += 4
                else -> return indent
            }
        }
        return indent
    }

    /**
     * Cuts the line at the first '#' that is outside quotes and is either at the start of the line
     * or right after whitespace. For example, `url: "a#b" # note` becomes `url: "a#b" `. A '#'
     * inside a word, as in `a#b`, is kept. Backslash escapes count only inside double quotes.
     */
    private fun stripComment(line: String): String {
        var quote: Char? = null
        var escaped = false
        for (index in line.indices) {
            val char = line[index]
            if (escaped) {
                escaped = false
                continue
            }
            if (char == '\\' && quote == '"') {
                escaped = true
                continue
            }
            if (char == '\'' && quote == null) {
                quote = '\''
                continue
            }
            if (char == '"' && quote == null) {
                quote = '"'
                continue
            }
            if (char == '\'' && quote == '\'') {
                quote = null
                continue
            }
            if (char == '"' && quote == '"') {
                quote = null
                continue
            }
            if (char == '#' && quote == null && (index == 0 || line[index - 1].isWhitespace())) {
                return line.substring(0, index)
            }
        }
        return line
    }

    private fun splitKeyValue(line: String): Pair<String, String?>? {
        var quote: Char? = null
        var escaped = false
        for (index in line.indices) {
            val char = line[index]
            if (escaped) {
                escaped = false
                continue
            }
            if (char == '\\' && quote == '"') {
                escaped = true
                continue
            }
            if (char == '\'' && quote == null) {
                quote = '\''
                continue
            }
            if (char == '"' && quote == null) {
                quote = '"'
                continue
            }
            if (char == '\'' && quote == '\'') {
                quote = null
                continue
            }
            if (char == '"' && quote == '"') {
                quote = null
                continue
            }
            if (char == ':' && quote == null) {
                val next = line.getOrNull(index + 1)
                val previous = line.getOrNull(index - 1)
                // The check on the previous character lets JSON-style pairs such as `"port":443`
                // split even without a space after the colon.
                if (next == null || next.isWhitespace() || previous == '"' || previous == '\'') {
                    val key = unquote(line.substring(0, index))
                    if (key.isEmpty()) return null
                    val value = line.substring(index + 1).trim().takeIf { it.isNotEmpty() }
                    return key to value
                }
            }
        }
        return null
    }

    /**
     * Splits a one-line flow list such as `[a, "b,c", ""]` into ["a", "b,c"]. Commas inside quotes
     * do not split, and empty items are dropped. Text that is not wrapped in brackets gives an
     * empty list. Quote characters are kept in the buffer so that unquote can strip them per item,
     * while a backslash inside double quotes is dropped and the next character kept.
     */
    private fun parseInlineList(value: String): List<String> {
        val trimmed = value.trim()
        if (!trimmed.startsWith("[") || !trimmed.endsWith("]")) return emptyList()
        val inner = trimmed.substring(1, trimmed.length - 1)
        val values = mutableListOf<String>()
        val current = StringBuilder()
        var quote: Char? = null
        var escaped = false
        for (char in inner) {
            if (escaped) {
                current.append(char)
                escaped = false
                continue
            }
            if (char == '\\' && quote == '"') {
                escaped = true
                continue
            }
            if (char == '\'' && quote == null) {
                quote = '\''
                current.append(char)
                continue
            }
            if (char == '"' && quote == null) {
                quote = '"'
                current.append(char)
                continue
            }
            if (char == '\'' && quote == '\'') {
                quote = null
                current.append(char)
                continue
            }
            if (char == '"' && quote == '"') {
                quote = null
                current.append(char)
                continue
            }
            if (char == ',' && quote == null) {
                unquote(current.toString()).trim().takeIf { it.isNotEmpty() }?.let { values.add(it) }
                current.setLength(0)
                continue
            }
            current.append(char)
        }
        unquote(current.toString()).trim().takeIf { it.isNotEmpty() }?.let { values.add(it) }
        return values
    }

    /**
     * Splits a flow map such as `{enable: true, interval: 300}` into key/value pairs. Commas
     * inside quotes or nested brackets and braces are not split points. For example, `{override:
     * {additional-prefix: x}, url: u}` gives ("override", "{additional-prefix: x}") and ("url",
     * "u"). Entries that splitKeyValue rejects, such as "a:b" with no space, are dropped. Without
     * braces, the whole text is read as a single entry.
     */
    private fun flowEntries(value: String): List<Pair<String, String?>> {
        val inner = value.trim().removePrefix("{").removeSuffix("}")
        val entries = mutableListOf<Pair<String, String?>>()
        val current = StringBuilder()
        var quote: Char? = null
        var escaped = false
        var depth = 0
        inner.forEach { char ->
            if (escaped) {
                escaped = false
            } else if (char == '\\' && quote == '"') {
                escaped = true
            } else if (char == '\'' && quote == null) {
                quote = '\''
            } else if (char == '"' && quote == null) {
                quote = '"'
            } else if (char == '\'' && quote == '\'') {
                quote = null
            } else if (char == '"' && quote == '"') {
                quote = null
            } else if (quote == null) {
                if (char == '[' || char == '{') {
                    depth += 1
                }
                if (char == ']' || char == '}') {
                    depth -= 1
                }
                // Splitting only at depth zero keeps a nested map or list intact for a later
                // recursive flowEntries or parseInlineList call on the value.
                if (char == ',' && depth == 0) {
                    splitKeyValue(current.toString().trim())?.let { entries.add(it) }
                    current.setLength(0)
                    return@forEach
                }
            }
            current.append(char)
        }
        splitKeyValue(current.toString().trim())?.let { entries.add(it) }
        current.setLength(0)
        return entries
    }

    /**
     * Applies one provider field from either a flow entry or a block line, and ignores unknown
     * keys. An empty type or an unparseable interval keeps the previous value, while url and path
     * are overwritten, even with null.
     */
    private fun applyProviderField(provider: MutableProvider, key: String, value: String?) {
        when (key) {
            "type" -> provider.type = unquote(value.orEmpty()).ifEmpty { provider.type }
            "url" -> provider.url = value?.let(::unquote)
            "path" -> provider.path = value?.let(::unquote)
            "interval" -> provider.interval = parseInt(value) ?: provider.interval
            "health-check" -> value?.let { flowEntries(it).forEach { entry -> applyHealthCheckField(provider, entry.first, entry.second) } }
            "override" -> value?.let {
                // Inline override and health-check maps are split again with flowEntries. Only
                // additional-prefix is read from override. The block form of both is handled by
                // the line parser's nested-section logic.
                flowEntries(it).forEach { entry ->
                    if (entry.first == "additional-prefix") provider.prefix = entry.second?.let(::unquote)
                }
            }
        }
    }

    /**
     * Fills the health-check fields on the provider itself. A field that is never seen stays null,
     * and flushProvider uses that to decide whether a HealthCheck exists at all.
     */
    private fun applyHealthCheckField(provider: MutableProvider, key: String, value: String?) {
        when (key) {
            "enable" -> provider.healthCheckEnable = parseBoolean(value) ?: provider.healthCheckEnable
            "interval" -> provider.healthCheckInterval = parseInt(value) ?: provider.healthCheckInterval
            "url" -> provider.healthCheckUrl = value?.let(::unquote)
        }
    }

    /**
     * Finishes the provider held in current and appends it to the list that matches its category.
     * It always clears both holders, so the next provider starts fresh and the caller's
     * nested-section state is reset along with it.
     */
    private fun flushProvider(
        current: Ref.ObjectRef<MutableProvider?>,
        providers: MutableList<Provider>,
        ruleProviders: MutableList<Provider>,
        providerSection: Ref.ObjectRef<String?>
    ) {
        val provider = current.element
        // A provider with neither url nor path is dropped silently, which matches the rule used by
        // the kaml and SnakeYAML paths.
        if (provider != null && (provider.url != null || provider.path != null)) {
            // A HealthCheck is built only if at least one of its fields was set. Missing parts
            // then take the defaults of interval 600, enable false and the fixed default URL, the
            // same as the other parsers.
            val healthCheck = if (
                provider.healthCheckEnable != null ||
                provider.healthCheckInterval != null ||
                provider.healthCheckUrl != null
            ) {
                HealthCheck(
                    url = provider.healthCheckUrl ?: "https://cp.cloudflare.com/generate_204",
                    interval = provider.healthCheckInterval ?: 600,
                    enable = provider.healthCheckEnable ?: false
                )
            } else {
                null
            }
            val parsedProvider = Provider(
                name = provider.name,
                type = provider.type,
                url = provider.url,
                path = provider.path,
                category = provider.category,
                interval = provider.interval ?: 3600,
                healthCheck = healthCheck,
                prefix = provider.prefix
            )
            // Any category other than "proxy" goes to the rule list. The line parser only ever
            // passes "proxy" or "rule".
            if (provider.category == "proxy") {
                providers.add(parsedProvider)
            } else {
                ruleProviders.add(parsedProvider)
            }
        }
        current.element = null
        providerSection.element = null
    }

    /**
     * Sets one proxy field. name and type ignore a null value and keep what they had. The other
     * fields are overwritten, and an unparseable port or alterId becomes null. Both spellings of
     * the alterId key are accepted.
     */
    private fun applyProxyField(proxy: MutableProxy, key: String, value: String?) {
        when (key) {
            "name" -> value?.let { proxy.name = unquote(it) }
            "type" -> value?.let { proxy.type = unquote(it) }
            "server" -> proxy.server = value?.let(::unquote)
            "port" -> proxy.port = parseInt(value)
            "cipher" -> proxy.cipher = value?.let(::unquote)
            "password" -> proxy.password = value?.let(::unquote)
            "uuid" -> proxy.uuid = value?.let(::unquote)
            "alterid", "alterId" -> proxy.alterId = parseInt(value)
            "network" -> proxy.network = value?.let(::unquote)
            "tls" -> proxy.tls = parseBoolean(value)
            "skip-cert-verify" -> proxy.skipCertVerify = parseBoolean(value)
            "servername" -> proxy.servername = value?.let(::unquote)
        }
    }

    /**
     * Appends the pending proxy if it has a non-blank name and type, and then always clears the
     * holder.
     */
    private fun flushProxy(
        current: Ref.ObjectRef<MutableProxy?>,
        proxies: MutableList<ProxyConfig>
    ) {
        val proxy = current.element
        if (proxy != null && !proxy.name.isNullOrBlank() && !proxy.type.isNullOrBlank()) {
            proxies.add(
                ProxyConfig(
                    name = proxy.name.orEmpty(),
                    type = proxy.type.orEmpty(),
                    server = proxy.server,
                    port = proxy.port,
                    cipher = proxy.cipher,
                    password = proxy.password,
                    uuid = proxy.uuid,
                    alterId = proxy.alterId,
                    network = proxy.network,
                    tls = proxy.tls,
                    skipCertVerify = proxy.skipCertVerify,
                    servername = proxy.servername
                )
            )
        }
        current.element = null
    }

    /**
     * Sets one proxy-group field and ignores unknown keys. proxies and use take only inline flow
     * lists here, and block lists are collected by the line parser item by item. The boolean flags
     * keep their current value when the text is not a recognized boolean.
     */
    private fun applyGroupField(group: MutableProxyGroup, key: String, value: String?) {
        when (key) {
            "name" -> value?.let { group.name = unquote(it) }
            "type" -> group.type = unquote(value ?: group.type.orEmpty()).ifEmpty { group.type }
            "proxies" -> value?.let { group.proxies.addAll(parseInlineList(it)) }
            "use" -> value?.let { group.use.addAll(parseInlineList(it)) }
            "url" -> group.url = value?.let(::unquote)
            "interval" -> group.interval = parseInt(value)
            "lazy" -> group.lazy = parseBoolean(value)
            "timeout" -> group.timeout = parseInt(value)
            "max-failed-times" -> group.maxFailedTimes = parseInt(value)
            "disable-udp" -> group.disableUdp = parseBoolean(value)
            "interface-name" -> group.interfaceName = value?.let(::unquote)
            "routing-mark" -> group.routingMark = parseInt(value)
            "icon" -> group.icon = value?.let(::unquote)?.takeIf { it.isNotEmpty() }
            "hidden" -> group.hidden = parseBoolean(value) ?: group.hidden
            "include-all" -> group.includeAll = parseBoolean(value) ?: group.includeAll
            "include-all-proxies" -> group.includeAllProxies = parseBoolean(value) ?: group.includeAllProxies
            "include-all-providers" -> group.includeAllProviders = parseBoolean(value) ?: group.includeAllProviders
            "filter" -> group.filter = value?.let(::unquote)
            "exclude-filter" -> group.excludeFilter = value?.let(::unquote)
            "exclude-type" -> group.excludeType = value?.let(::unquote)
            "expected-status" -> group.expectedStatus = value?.let(::unquote)
        }
    }

    /**
     * Appends the pending group if it has a non-blank name and type, then clears both the group
     * and its open list section. The group's own mutable lists are handed to ProxyGroupConfig, and
     * the holder is cleared right after, so the parser does not add to them again.
     */
    private fun flushGroup(
        current: Ref.ObjectRef<MutableProxyGroup?>,
        listSection: Ref.ObjectRef<String?>,
        groups: MutableList<ProxyGroupConfig>
    ) {
        val group = current.element
        if (group != null && !group.name.isNullOrBlank() && !group.type.isNullOrBlank()) {
            groups.add(
                ProxyGroupConfig(
                    name = group.name.orEmpty(),
                    type = group.type.orEmpty(),
                    proxies = group.proxies,
                    useProviders = group.use,
                    url = group.url,
                    interval = group.interval,
                    lazy = group.lazy,
                    timeout = group.timeout,
                    maxFailedTimes = group.maxFailedTimes,
                    disableUdp = group.disableUdp,
                    interfaceName = group.interfaceName,
                    routingMark = group.routingMark,
                    icon = group.icon,
                    hidden = group.hidden,
                    includeAll = group.includeAll,
                    includeAllProxies = group.includeAllProxies,
                    includeAllProviders = group.includeAllProviders,
                    filter = group.filter,
                    excludeFilter = group.excludeFilter,
                    excludeType = group.excludeType,
                    expectedStatus = group.expectedStatus
                )
            )
        }
        current.element = null
        listSection.element = null
    }

    // YAML parser with anchor and alias support (for configs with YAML references)
    private val yamlWithAnchors = Yaml(
        configuration = YamlConfiguration(allowAnchorsAndAliases = true)
    )

    /**
     * Matches YAML reference syntax on a trimmed line: a merge key "<<:", an alias value after ":
     * *", or a list item that starts with "- *" or "- &". Inside a known section, any match makes
     * the line parser give up.
     */
    private val YAML_REFERENCE = Regex("<<\\s*:|:\\s+\\*|^-\\s+[*&]")
    /**
     * Section header values that still count as an empty section. Any other inline value on a
     * known section header makes the line parser throw.
     */
    private val EMPTY_SECTION_VALUES = setOf("[]", "{}", "~", "null")

    /**
     * Final provider record shared by all parsers. interval and healthCheck defaults are only used
     * where a parser leaves them out, as the JSON fallback does.
     */
    data class Provider(
        val name: String,
        val type: String,
        val url: String?,
        val path: String?,
        val category: String, // "proxy" or "rule"
        val interval: Int = 3600,
        val healthCheck: HealthCheck? = null,
        val prefix: String? = null
    )

    /**
     * Health-check settings for a proxy provider. Parsers fill it with an interval of 600 and
     * enable false when those keys are absent.
     */
    data class HealthCheck(
        val url: String,
        val interval: Int,
        val enable: Boolean
    )

    /**
     * Result of parseConfig, which reads only the two provider sections.
     */
    data class ParseResult(
        val proxyProviders: List<Provider>,
        val ruleProviders: List<Provider>
    )

    /**
     * Result of parseFullConfig. When parsing fails, it can hold whatever sections were read
     * before the failure.
     */
    data class ConfigParseResult(
        val proxyProviders: List<Provider>,
        val ruleProviders: List<Provider>,
        val proxyGroups: List<ProxyGroupConfig>,
        val proxies: List<ProxyConfig>
    )

    /**
     * One proxy group as read from the config. The parameter order matters, because the kaml path
     * in parseFullConfig builds it positionally.
     */
    data class ProxyGroupConfig(
        val name: String,
        val type: String,
        val proxies: List<String>,
        val useProviders: List<String>,
        val url: String? = null,
        val interval: Int? = null,
        val lazy: Boolean? = null,
        val timeout: Int? = null,
        val maxFailedTimes: Int? = null,
        val disableUdp: Boolean? = null,
        val interfaceName: String? = null,
        val routingMark: Int? = null,
        val icon: String? = null,
        val hidden: Boolean = false,
        val includeAll: Boolean = false,
        val includeAllProxies: Boolean = false,
        val includeAllProviders: Boolean = false,
        val filter: String? = null,
        val excludeFilter: String? = null,
        val excludeType: String? = null,
        val expectedStatus: String? = null
    )

    /**
     * One proxy entry. name and type are always non-empty when built by the kaml or line parsers.
     * The line-based fallback in parseProxies uses "unknown" for a missing type.
     */
    data class ProxyConfig(
        val name: String,
        val type: String,
        val server: String?,
        val port: Int?,
        val cipher: String? = null,
        val password: String? = null,
        val uuid: String? = null,
        val alterId: Int? = null,
        val network: String? = null,
        val tls: Boolean? = null,
        val skipCertVerify: Boolean? = null,
        val servername: String? = null
    )

    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Parses YAML configuration content and extracts proxy and rule providers
     * @param yamlContent The YAML configuration content as a string
     * @return ParseResult containing lists of proxy and rule providers
     */
    fun parseConfig(yamlContent: String): ParseResult {
        // These lists are filled by the kaml pass and are cleared before each fallback, because a
        // kaml failure part-way can leave entries behind.
        val proxyProviders = mutableListOf<Provider>()
        val ruleProviders = mutableListOf<Provider>()
        
        // Use full parser with anchor support
        try {
            // Parsing the whole document and taking yamlMap throws when the text is not valid YAML
            // or its root is not a map, and that sends control to the fallbacks below.
            val document = yamlWithAnchors.parseToYamlNode(yamlContent)
            val root = document.yamlMap

            // Extract proxy-providers
            val proxyProvidersNode = root.getMapOrNull("proxy-providers")
            // A provider whose value is not a map makes yamlMap throw, which abandons the whole
            // kaml pass, not just this entry.
            proxyProvidersNode?.entries?.forEach { (keyNode, providerNode) ->
                val name = keyNode.content
                val providerMap = providerNode.yamlMap
                
                // Missing type and interval take "http" and 3600, and an interval that is not a
                // valid number also becomes 3600.
                val type = providerMap.getScalarContentOrNull("type") ?: "http"
                val url = providerMap.getScalarContentOrNull("url")
                val path = providerMap.getScalarContentOrNull("path")
                val interval = providerMap.getScalarContentOrNull("interval")?.toIntOrNull() ?: 3600
                
                // Extract override.additional-prefix
                val override = providerMap.getMapOrNull("override")
                val prefix = override?.getScalarContentOrNull("additional-prefix")
                
                // Extract health-check
                val healthCheckMap = providerMap.getMapOrNull("health-check")
                // toBoolean is true only for "true" in any letter case, so "yes" or "on" read as
                // false here, unlike the line-based parser.
                val healthCheck = healthCheckMap?.let { hc ->
                    val enable = hc.getScalarContentOrNull("enable")?.toBoolean() ?: false
                    val healthInterval = hc.getScalarContentOrNull("interval")?.toIntOrNull() ?: 600
                    val healthUrl = hc.getScalarContentOrNull("url") ?: "https://cp.cloudflare.com/generate_204"
                    HealthCheck(healthUrl, healthInterval, enable)
                }

                // Providers with neither url nor path are skipped in every path of this object.
                if (url != null || path != null) {
                    proxyProviders.add(Provider(name, type, url, path, "proxy", interval, healthCheck, prefix))
                }
            }

            // Extract rule-providers
            val ruleProvidersNode = root.getMapOrNull("rule-providers")
            // Rule providers carry no health check or prefix, so only type, url, path and interval
            // are read.
            ruleProvidersNode?.entries?.forEach { (keyNode, providerNode) ->
                val name = keyNode.content
                val providerMap = providerNode.yamlMap
                
                val type = providerMap.getScalarContentOrNull("type") ?: "http"
                val url = providerMap.getScalarContentOrNull("url")
                val path = providerMap.getScalarContentOrNull("path")
                val interval = providerMap.getScalarContentOrNull("interval")?.toIntOrNull() ?: 3600

                if (url != null || path != null) {
                    ruleProviders.add(Provider(name, type, url, path, "rule", interval))
                }
            }
            
            return ParseResult(proxyProviders, ruleProviders)
        } catch (e: Exception) {
            // Fallback parsers
            runCatching {
                // SnakeYAML fallback using SafeConstructor. Any failure in this block is swallowed
                // and control moves on to the JSON attempt.
                proxyProviders.clear()
                ruleProviders.clear()
                val yaml = org.yaml.snakeyaml.Yaml(SafeConstructor(LoaderOptions()))
                val data = yaml.load<Map<String, Any>>(yamlContent)
                parseProvidersFromSnake(data, proxyProviders, ruleProviders)
                // This returns from parseConfig even when nothing was found, so the JSON fallback
                // runs only if SnakeYAML itself threw.
                return ParseResult(proxyProviders, ruleProviders)
            }.onFailure { }

            // Final fallback: JSON parser with tolerant error handling
            runCatching {
                proxyProviders.clear()
                ruleProviders.clear()
                // JSON fallback. Only entries with a url are kept, a missing type becomes
                // "unknown", and interval and health check take the Provider defaults.
                val root = Json.parseToJsonElement(yamlContent).jsonObject

                root["proxy-providers"]?.jsonObject?.forEach { (name, value) ->
                    val p = value.jsonObject
                    val url = p["url"]?.jsonPrimitive?.content
                    if (url != null) {
                        val type = p["type"]?.jsonPrimitive?.content ?: "unknown"
                        val path = p["path"]?.jsonPrimitive?.content
                        proxyProviders.add(Provider(name, type, url, path, "proxy"))
                    }
                }

                root["rule-providers"]?.jsonObject?.forEach { (name, value) ->
                    val p = value.jsonObject
                    val url = p["url"]?.jsonPrimitive?.content
                    if (url != null) {
                        val type = p["type"]?.jsonPrimitive?.content ?: "unknown"
                        val path = p["path"]?.jsonPrimitive?.content
                        ruleProviders.add(Provider(name, type, url, path, "rule"))
                    }
                }
            }.onFailure { }
            // Reached after the JSON attempt whether it succeeded or not. If it also failed, the
            // lists were already cleared and the result is empty.
            return ParseResult(proxyProviders, ruleProviders)
        }
    }

    /**
     * Parses full YAML configuration (including proxies and proxy-groups)
     * @param yamlContent The YAML configuration content as a string
     * @return ConfigParseResult containing providers, proxy groups, and proxies
     */
    fun parseFullConfig(
        yamlContent: String,
        errorHandler: ((Exception) -> Unit)? = null,
        shouldProcessLargeConfig: Boolean = true
    ): ConfigParseResult {
        // These lists are filled in section order: proxy providers, rule providers, groups, then
        // proxies. A failure part-way therefore returns the earlier sections complete and the
        // later ones partial or empty.
        val proxyProviders = mutableListOf<Provider>()
        val ruleProviders = mutableListOf<Provider>()
        val proxyGroups = mutableListOf<ProxyGroupConfig>()
        val proxies = mutableListOf<ProxyConfig>()

        // The size check counts characters, not bytes: 1024 * 1024 = 1,048,576.
        try {
            // For very large configs (>1MB), use the line-based parser first
            if (shouldProcessLargeConfig && yamlContent.length > 1024 * 1024) {
                return try {
                    // lineSequence reads the content lazily, one line at a time.
                    parseFullConfigOptimizedLines(yamlContent.lineSequence(), errorHandler)
                } catch (e: Exception) {
                    // Any failure of the line parser, including UnsupportedLargeConfigException,
                    // retries through this same method with the size check turned off, so the kaml
                    // path below runs. The line parser may already have reported a non-structural
                    // error to errorHandler before this retry.
                    parseFullConfig(yamlContent, errorHandler, shouldProcessLargeConfig = false)
                }
            }

            // Everything from here on runs inside the outer try, so one exception ends the whole
            // extraction and control goes to the catch with the partial lists.
            val document = yamlWithAnchors.parseToYamlNode(yamlContent)
            val root = document.yamlMap

            // Extract proxy-providers
            val proxyProvidersNode = root.getMapOrNull("proxy-providers")
            proxyProvidersNode?.entries?.forEach { (keyNode, providerNode) ->
                val name = keyNode.content
                val providerMap = providerNode.yamlMap

                val type = providerMap.getScalarContentOrNull("type") ?: "http"
                val url = providerMap.getScalarContentOrNull("url")
                val path = providerMap.getScalarContentOrNull("path")
                val interval = providerMap.getScalarContentOrNull("interval")?.toIntOrNull() ?: 3600

                val override = providerMap.getMapOrNull("override")
                val prefix = override?.getScalarContentOrNull("additional-prefix")

                val healthCheckMap = providerMap.getMapOrNull("health-check")
                val healthCheck = healthCheckMap?.let { hc ->
                    val enable = hc.getScalarContentOrNull("enable")?.toBoolean() ?: false
                    val healthInterval = hc.getScalarContentOrNull("interval")?.toIntOrNull() ?: 600
                    val healthUrl = hc.getScalarContentOrNull("url") ?: "https://cp.cloudflare.com/generate_204"
                    HealthCheck(healthUrl, healthInterval, enable)
                }

                if (url != null || path != null) {
                    proxyProviders.add(Provider(name, type, url, path, "proxy", interval, healthCheck, prefix))
                }
            }

            // Extract rule-providers
            val ruleProvidersNode = root.getMapOrNull("rule-providers")
            ruleProvidersNode?.entries?.forEach { (keyNode, providerNode) ->
                val name = keyNode.content
                val providerMap = providerNode.yamlMap

                val type = providerMap.getScalarContentOrNull("type") ?: "http"
                val url = providerMap.getScalarContentOrNull("url")
                val path = providerMap.getScalarContentOrNull("path")
                val interval = providerMap.getScalarContentOrNull("interval")?.toIntOrNull() ?: 3600

                if (url != null || path != null) {
                    ruleProviders.add(Provider(name, type, url, path, "rule", interval))
                }
            }

            // Extract proxy-groups
            val proxyGroupsNode = root.get<YamlList>("proxy-groups")
            // Groups without a name or type are skipped. List items under proxies or use are read
            // as scalars.
            proxyGroupsNode?.items?.forEach { node ->
                val groupMap = node.yamlMap
                val name = groupMap.get<YamlScalar>("name")?.content ?: return@forEach
                val type = groupMap.get<YamlScalar>("type")?.content ?: return@forEach
                val proxies = groupMap.get<YamlList>("proxies")?.items?.mapNotNull { 
                    it.yamlScalar.content 
                } ?: emptyList()
                val use = groupMap.get<YamlList>("use")?.items?.mapNotNull { 
                    it.yamlScalar.content 
                } ?: emptyList()
                val url = groupMap.get<YamlScalar>("url")?.content
                val interval = groupMap.get<YamlScalar>("interval")?.content?.toIntOrNull()
                // Optional flags stay null when absent. When present, only "true" in any letter
                // case gives true.
                val lazy = groupMap.get<YamlScalar>("lazy")?.content?.toBoolean()
                val timeout = groupMap.get<YamlScalar>("timeout")?.content?.toIntOrNull()
                val maxFailedTimes = groupMap.get<YamlScalar>("max-failed-times")?.content?.toIntOrNull()
                val disableUdp = groupMap.get<YamlScalar>("disable-udp")?.content?.toBoolean()
                val interfaceName = groupMap.get<YamlScalar>("interface-name")?.content
                val routingMark = groupMap.get<YamlScalar>("routing-mark")?.content?.toIntOrNull()
                val icon = groupMap.get<YamlScalar>("icon")?.content
                // These four flags default to false when absent, matching ProxyGroupConfig.
                val hidden = groupMap.get<YamlScalar>("hidden")?.content?.toBoolean() ?: false
                val includeAll = groupMap.get<YamlScalar>("include-all")?.content?.toBoolean() ?: false
                val includeAllProxies = groupMap.get<YamlScalar>("include-all-proxies")?.content?.toBoolean() ?: false
                val includeAllProviders = groupMap.get<YamlScalar>("include-all-providers")?.content?.toBoolean() ?: false
                val filter = groupMap.get<YamlScalar>("filter")?.content
                val excludeFilter = groupMap.get<YamlScalar>("exclude-filter")?.content
                val excludeType = groupMap.get<YamlScalar>("exclude-type")?.content
                val expectedStatus = groupMap.get<YamlScalar>("expected-status")?.content

                // Built positionally, so the argument order must follow ProxyGroupConfig's
                // constructor exactly.
                proxyGroups.add(ProxyGroupConfig(
                    name, type, proxies, use, url, interval, lazy, timeout, maxFailedTimes,
                    disableUdp, interfaceName, routingMark, icon, hidden, includeAll,
                    includeAllProxies, includeAllProviders, filter, excludeFilter,
                    excludeType, expectedStatus
                ))
            }

            // Extract proxies
            val proxiesNode = root.get<YamlList>("proxies")
            // Proxies without a name or type are skipped. The alterId key is read only in this
            // exact letter case here.
            proxiesNode?.items?.forEach { node ->
                val proxyMap = node.yamlMap
                val name = proxyMap.get<YamlScalar>("name")?.content ?: return@forEach
                val type = proxyMap.get<YamlScalar>("type")?.content ?: return@forEach
                val server = proxyMap.get<YamlScalar>("server")?.content
                val port = proxyMap.get<YamlScalar>("port")?.content?.toIntOrNull()
                val cipher = proxyMap.get<YamlScalar>("cipher")?.content
                val password = proxyMap.get<YamlScalar>("password")?.content
                val uuid = proxyMap.get<YamlScalar>("uuid")?.content
                val alterId = proxyMap.get<YamlScalar>("alterId")?.content?.toIntOrNull()
                val network = proxyMap.get<YamlScalar>("network")?.content
                val tls = proxyMap.get<YamlScalar>("tls")?.content?.toBoolean()
                val skipCertVerify = proxyMap.get<YamlScalar>("skip-cert-verify")?.content?.toBoolean()
                val servername = proxyMap.get<YamlScalar>("servername")?.content

                proxies.add(ProxyConfig(
                    name, type, server, port, cipher, password, uuid, alterId,
                    network, tls, skipCertVerify, servername
                ))
            }

            // Reached only when all four sections were read without an exception.
            return ConfigParseResult(proxyProviders, ruleProviders, proxyGroups, proxies)
        } catch (e: Exception) {
            // The exception is logged and reported, and the caller still gets the lists filled so
            // far instead of an exception.
            Log.w("ConfigParser", "Failed to parse full config", e)
            errorHandler?.invoke(e)
            // Return partial results collected so far (no fallback)
            return ConfigParseResult(proxyProviders, ruleProviders, proxyGroups, proxies)
        }
    }

    /**
     * Single-pass reader for large configs that tracks the current top-level section and the item
     * being built, using indentation alone to decide where each item and nested block ends. An
     * item is only flushed into the result lists when a later line shows it has ended, or at the
     * end of input. It handles block and flow styles for the four known sections and skips
     * everything else. UnsupportedLargeConfigException and other failures are both rethrown, so
     * the caller can fall back to kaml.
     */
    private fun parseFullConfigOptimizedLines(
        lines: Sequence<String>,
        errorHandler: ((Exception) -> Unit)?
    ): ConfigParseResult {
        val proxyProviders = mutableListOf<Provider>()
        val ruleProviders = mutableListOf<Provider>()
        val proxyGroups = mutableListOf<ProxyGroupConfig>()
        val proxies = mutableListOf<ProxyConfig>()

        try {
            // Top-level section of the line being read. Lines outside the four known sections are
            // skipped.
            var section = Section.NONE

            // These holders are shared with flushProvider, which clears them.
            // currentProviderSection names the nested block being read inside a provider:
            // "override", "health-check" or "other".
            val currentProvider = Ref.ObjectRef<MutableProvider?>()
            val currentProviderSection = Ref.ObjectRef<String?>()
            // Indent of the header line of the open nested block. A line at this indent or less
            // closes the block.
            var currentProvider_indent = 0
            // Indent of provider name lines, taken from the first line seen in the section. -1
            // means it is not known yet.
            var currentProvider_item_indent = -1

            // Holders shared with flushGroup. currentProxyGroupListSection is "proxies" or "use"
            // while block list items are being collected, and currentProxyGroup_indent is the
            // indent of that list's key line.
            val currentProxyGroup = Ref.ObjectRef<MutableProxyGroup?>()
            val currentProxyGroupListSection = Ref.ObjectRef<String?>()
            var currentProxyGroup_indent = 0
            // Indent of the "-" that began the current group. Only a "-" at this indent or less
            // starts a new group.
            var currentProxyGroup_item_indent = 0

            val currentProxy = Ref.ObjectRef<MutableProxy?>()
            var currentProxy_item_indent = 0
            // The fieldIndent values hold the column where an item's fields begin, which is the
            // "-" indent plus the width of "- ". Deeper lines belong to nested values and are
            // skipped.
            var currentProxy_fieldIndent = -1
            var currentProxyGroup_fieldIndent = -1

            lines.forEach { rawLine ->
                val noComment = stripComment(rawLine)
                if (noComment.isBlank()) return@forEach
                val indent = getIndentLevel(noComment)
                val trimmed = noComment.trim()
                if (trimmed.isEmpty()) return@forEach
                // A top-level flow map means the whole document is in flow or JSON style, which
                // this reader cannot follow line by line.
                if (indent == 0 && trimmed.startsWith("{")) {
                    throw UnsupportedLargeConfigException()
                }
                // References are only checked inside known sections, so anchors elsewhere in a
                // large file do not force the slow path.
                if (section != Section.NONE) {
                    if (YAML_REFERENCE.containsMatchIn(trimmed)) {
                        throw UnsupportedLargeConfigException()
                    }
                }

                // A top-level key line. A top-level "-" is not treated as a key, so a list item
                // written at column 0 stays in its section.
                if (indent == 0 && !trimmed.startsWith("-") && trimmed.contains(":")) {
                    val key = unquote(trimmed.substringBefore(":"))

                    val newSection = when (key) {
                        "proxies" -> Section.PROXIES
                        "proxy-providers" -> Section.PROXY_PROVIDERS
                        "proxy-groups" -> Section.PROXY_GROUPS
                        "rule-providers" -> Section.RULE_PROVIDERS
                        else -> Section.NONE
                    }
                    // For example, "proxies: []" is accepted as an empty section, while "proxies:
                    // [a, b]" throws because an inline section cannot be read by lines.
                    val inlineValue = trimmed.substringAfter(":", "").trim()
                    if (newSection != Section.NONE && inlineValue.isNotEmpty() && inlineValue !in EMPTY_SECTION_VALUES) {
                        throw UnsupportedLargeConfigException()
                    }
                    // The pending item of the section being left is flushed before switching. A
                    // repeated header for the same section does not flush, so the pending item
                    // carries on.
                    if (newSection != section) {
                        when (section) {
                            Section.PROXY_GROUPS -> flushGroup(currentProxyGroup, currentProxyGroupListSection, proxyGroups)
                            Section.PROXIES -> flushProxy(currentProxy, proxies)
                            Section.PROXY_PROVIDERS, Section.RULE_PROVIDERS -> flushProvider(
                                currentProvider,
                                proxyProviders,
                                ruleProviders,
                                currentProviderSection
                            )
                            Section.NONE -> Unit
                        }
                        currentProviderSection.element = null
                        currentProxyGroupListSection.element = null
                        section = newSection
                        // Item indents are reset so the next section learns its own layout.
                        // Providers use -1 to mean not yet known, while groups and proxies start
                        // from 0.
                        currentProvider_item_indent = -1
                        currentProxy_item_indent = 0
                        currentProxyGroup_item_indent = 0
                    }
                    return@forEach
                }

                when (section) {
                    // Provider sections are maps of name to settings. A line at the item indent
                    // starts a provider, and deeper lines are its fields or nested blocks.
                    Section.PROXY_PROVIDERS, Section.RULE_PROVIDERS -> {
                        val category = if (section == Section.PROXY_PROVIDERS) "proxy" else "rule"
                        // The first line in the section sets the item indent. For example, with "
                        // p1:" under "proxy-providers:", the item indent is 2.
                        if (currentProvider_item_indent < 0) currentProvider_item_indent = indent

                        // A line at the item indent or less ends the previous provider and starts
                        // a new one. Its inline value, as in "p1: {type: http, url: u}", is
                        // applied through flowEntries.
                        if (indent <= currentProvider_item_indent) {
                            flushProvider(
                                currentProvider,
                                proxyProviders,
                                ruleProviders,
                                currentProviderSection
                            )

                            // A line with no key/value colon here is skipped, and the previous
                            // provider has already been flushed.
                            val (name, value) = splitKeyValue(trimmed) ?: return@forEach
                            if (name.isEmpty()) return@forEach

                            currentProvider.element = MutableProvider(name = name, category = category)
                            currentProviderSection.element = null

                            if (value != null) {
                                currentProvider.element?.let { provider ->
                                    flowEntries(value).forEach { (k, v) ->
                                        applyProviderField(provider, k, v)
                                    }
                                }
                            }
                            // Clears any nested-block indent left over from the previous provider.
                            currentProvider_indent = 0
                            return@forEach
                        }

                        // Field lines that come before any provider header are ignored.
                        val provider = currentProvider.element ?: return@forEach

                        // Leaving a nested block: for example, after "health-check:" at indent 4,
                        // the next line at indent 4 is a normal field again.
                        if (currentProviderSection.element != null && indent <= currentProvider_indent) {
                            currentProviderSection.element = null
                        }

                        val (key, value) = splitKeyValue(trimmed) ?: return@forEach
                        // Inside a nested block, override keeps only additional-prefix,
                        // health-check lines set health-check fields, and "other" blocks are
                        // skipped entirely.
                        when (currentProviderSection.element) {
                            "override" -> {
                                if (key == "additional-prefix") {
                                    provider.prefix = value?.let(::unquote)
                                }
                                return@forEach
                            }
                            "health-check" -> {
                                applyHealthCheckField(provider, key, value)
                                return@forEach
                            }
                            "other" -> return@forEach
                        }

                        // A key with no value opens a nested block. Trace: "health-check:" at
                        // indent 4 opens it, "enable: true" at indent 6 sets healthCheckEnable,
                        // and "url: u" back at indent 4 closes the block and sets the provider
                        // url.
                        if (value == null) {
                            currentProviderSection.element = when (key) {
                                "override", "health-check" -> key
                                else -> "other"
                            }
                            currentProvider_indent = indent
                        } else {
                            applyProviderField(provider, key, value)
                        }
                    }
                    // Proxy groups are a list of maps. This branch handles new items, their field
                    // lines, and block lists under proxies or use.
                    Section.PROXY_GROUPS -> {
                        val isItem = trimmed.startsWith("-")
                        // While a block list is open, "-" lines deeper than the group item are
                        // list entries. The ">=" also accepts the YAML form where the "-" sits in
                        // the same column as the "proxies:" key.
                        if (currentProxyGroupListSection.element != null) {
                            if (isItem && indent >= currentProxyGroup_indent && indent > currentProxyGroup_item_indent) {
                                val itemValue = unquote(trimmed.removePrefix("-").trim())
                                if (itemValue.isNotEmpty()) {
                                    when (currentProxyGroupListSection.element) {
                                        "proxies" -> currentProxyGroup.element?.proxies?.add(itemValue)
                                        "use" -> currentProxyGroup.element?.use?.add(itemValue)
                                    }
                                }
                                return@forEach
                            }
                            // Deeper lines that are not list entries are skipped and leave the
                            // list open.
                            if (indent > currentProxyGroup_indent) {
                                return@forEach
                            }
                            // A line at or left of the list key closes the list, and is then
                            // handled below as a field or a new group.
                            currentProxyGroupListSection.element = null
                        }

                        // A "-" starts a new group when none exists yet or when it is not deeper
                        // than the current group's "-". Trace: "  - name: a" gives item indent 2
                        // and field indent 2 + 2 = 4.
                        if (isItem && (currentProxyGroup.element == null || indent <= currentProxyGroup_item_indent)) {
                            flushGroup(currentProxyGroup, currentProxyGroupListSection, proxyGroups)
                            val itemText = trimmed.removePrefix("-").trim()
                            val newGroup = MutableProxyGroup()
                            currentProxyGroup.element = newGroup
                            currentProxyGroup_fieldIndent = indent + (trimmed.length - itemText.length)
                            currentProxyGroup_item_indent = indent
                            // Flow-style groups such as "- {name: a, type: select, proxies: [x,
                            // y]}" are applied whole. Otherwise the first key on the "-" line is
                            // applied, or opens a list.
                            if (itemText.startsWith("{")) {
                                flowEntries(itemText).forEach { (k, v) ->
                                    applyGroupField(newGroup, k, v)
                                }
                            } else {
                                // When the first key is "proxies:" or "use:" with no value, the
                                // list opens at the field column, so its entries must sit at or
                                // beyond that column.
                                splitKeyValue(itemText)?.let { (k, v) ->
                                    if (v == null && (k == "proxies" || k == "use")) {
                                        currentProxyGroupListSection.element = k
                                        currentProxyGroup_indent = currentProxyGroup_fieldIndent
                                    } else {
                                        applyGroupField(newGroup, k, v)
                                    }
                                }
                            }
                            return@forEach
                        }

                        // Only lines strictly right of the "-" and no deeper than the field column
                        // are fields. Deeper lines belong to nested values and are skipped.
                        val group = currentProxyGroup.element ?: return@forEach
                        if (indent <= currentProxyGroup_item_indent || indent > currentProxyGroup_fieldIndent) return@forEach
                        val (key, value) = splitKeyValue(trimmed) ?: return@forEach
                        // A block list under a later key is anchored at that key's own indent.
                        if (value == null && (key == "proxies" || key == "use")) {
                            currentProxyGroupListSection.element = key
                            currentProxyGroup_indent = indent
                        } else {
                            applyGroupField(group, key, value)
                        }
                    }
                    // Proxies follow the same item and field-column rules as groups, with no
                    // nested lists to track.
                    Section.PROXIES -> {
                        if (trimmed.startsWith("-") && (currentProxy.element == null || indent <= currentProxy_item_indent)) {
                            flushProxy(currentProxy, proxies)
                            val itemText = trimmed.removePrefix("-").trim()
                            val newProxy = MutableProxy()
                            currentProxy.element = newProxy
                            // For example, "  - name: p1" gives item indent 2 and field indent 4.
                            // "    type: ss" at indent 4 is then applied, and a line at indent 6
                            // is ignored.
                            currentProxy_fieldIndent = indent + (trimmed.length - itemText.length)
                            currentProxy_item_indent = indent
                            if (itemText.startsWith("{")) {
                                flowEntries(itemText).forEach { (k, v) ->
                                    applyProxyField(newProxy, k, v)
                                }
                            } else {
                                splitKeyValue(itemText)?.let { (k, v) ->
                                    applyProxyField(newProxy, k, v)
                                }
                            }
                            return@forEach
                        }

                        // Field lines that come before any "-" item are ignored.
                        val proxy = currentProxy.element ?: return@forEach
                        if (indent <= currentProxy_item_indent || indent > currentProxy_fieldIndent) return@forEach
                        splitKeyValue(trimmed)?.let { (key, value) ->
                            applyProxyField(proxy, key, value)
                        }
                    }
                    Section.NONE -> Unit
                }
            }

            // End of input is the only signal that ends the last section, so its pending item is
            // flushed here.
            when (section) {
                Section.PROXY_PROVIDERS, Section.RULE_PROVIDERS -> {
                    flushProvider(currentProvider, proxyProviders, ruleProviders, currentProviderSection)
                }
                Section.PROXY_GROUPS -> {
                    flushGroup(currentProxyGroup, currentProxyGroupListSection, proxyGroups)
                }
                Section.PROXIES -> {
                    flushProxy(currentProxy, proxies)
                }
                Section.NONE -> Unit
            }

            return ConfigParseResult(proxyProviders, ruleProviders, proxyGroups, proxies)
        } catch (e: UnsupportedLargeConfigException) {
            // Structural rejections skip logging and the error handler, because the caller retries
            // with the full parser.
            throw e
        } catch (e: Exception) {
            // Other failures are logged and reported, then rethrown, so the caller still falls
            // back to kaml.
            Log.w("ConfigParser", "Failed to parse large config with optimized method", e)
            errorHandler?.invoke(e)
            throw e
        }
    }

    /**
     * Returns null for anything that is not a map, and drops entries whose keys are not strings.
     * For example, a numeric key becomes no entry at all.
     */
    private fun mapAny(value: Any?): Map<String, Any?>? {
        val map = value as? Map<*, *> ?: return null
        return map.mapNotNull { (k, v) ->
            if (k is String) k to v else null
        }.toMap()
    }

    /**
     * Provider extraction from SnakeYAML's generic maps, with the same defaults and url-or-path
     * rule as the kaml path. Values are read with toString, so numeric scalars such as interval
     * 86400 parse back to numbers.
     */
    private fun parseProvidersFromSnake(
        data: Map<*, *>?,
        proxyProviders: MutableList<Provider>,
        ruleProviders: MutableList<Provider>
    ) {
        // Gives no providers when there is no data, which leaves both lists empty.
        if (data == null) return
        mapAny(data["proxy-providers"])?.forEach { (name, value) ->
            val p = mapAny(value) ?: return@forEach
            val type = p["type"]?.toString() ?: "http"
            val url = p["url"]?.toString()
            val path = p["path"]?.toString()
            val interval = p["interval"]?.toString()?.toIntOrNull() ?: 3600
            val healthCheckMap = mapAny(p["health-check"])
            val healthCheck = healthCheckMap?.let { hc ->
                val enable = hc["enable"]?.toString()?.toBoolean() ?: false
                val healthInterval = hc["interval"]?.toString()?.toIntOrNull() ?: 600
                val healthUrl = hc["url"]?.toString() ?: "https://cp.cloudflare.com/generate_204"
                HealthCheck(healthUrl, healthInterval, enable)
            }
            // The override prefix is read only for providers that are kept.
            if (url != null || path != null) {
                val overrideMap = mapAny(p["override"])
                val prefix = overrideMap?.get("additional-prefix")?.toString()
                proxyProviders.add(Provider(name, type, url, path, "proxy", interval, healthCheck, prefix))
            }
        }
        // A provider value that is not a map is skipped here, not treated as a failure.
        mapAny(data["rule-providers"])?.forEach { (name, value) ->
            val p = mapAny(value) ?: return@forEach
            val type = p["type"]?.toString() ?: "http"
            val url = p["url"]?.toString()
            val path = p["path"]?.toString()
            val interval = p["interval"]?.toString()?.toIntOrNull() ?: 3600
            if (url != null || path != null) {
                ruleProviders.add(Provider(name, type, url, path, "rule", interval))
            }
        }
    }

    /**
     * Parses proxy configurations with detailed connection settings
     * @param yamlContent The YAML configuration content as a string
     * @return List of ProxyConfig objects containing proxy details
     */
    fun parseProxies(yamlContent: String): List<ProxyConfig> {
        // Holds the kaml results. The line-based fallback below adds to it only when kaml produced
        // nothing.
        val proxies = mutableListOf<ProxyConfig>()
        // Remembers the first failure from kaml, either for the whole document or for a single
        // item. Any such failure sends control to the line-based fallback.
        var deferredParseError: Exception? = null
        try {
            val document = yamlWithAnchors.parseToYamlNode(yamlContent)
            val root = document.yamlMap
            val proxiesNode = root.get<YamlList>("proxies")

            proxiesNode?.items?.forEach { node ->
                try {
                    // A list item that is not a map becomes an IllegalStateException, so it is
                    // recorded and skipped while the other items still parse.
                    val proxyMap = runCatching { node.yamlMap }.getOrNull()
                        ?: throw IllegalStateException("Proxy node is not a map")
                    // Items without a name or type are skipped without counting as a failure.
                    val name = proxyMap.getScalarContentOrNull("name") ?: return@forEach
                    val type = proxyMap.getScalarContentOrNull("type") ?: return@forEach
                    val server = proxyMap.getScalarContentOrNull("server")
                    val port = proxyMap.getScalarContentOrNull("port")?.toIntOrNull()
                    val cipher = proxyMap.getScalarContentOrNull("cipher")
                    val password = proxyMap.getScalarContentOrNull("password")
                    val uuid = proxyMap.getScalarContentOrNull("uuid")
                    val alterId = proxyMap.getScalarContentOrNull("alterId")?.toIntOrNull()
                    val network = proxyMap.getScalarContentOrNull("network")
                    // tls and skip-cert-verify accept yes/no and on/off here, unlike the
                    // String.toBoolean used in parseFullConfig.
                    val tls = proxyMap.getScalarContentOrNull("tls")?.toBooleanStrictOrNullFallback()
                    val skipCertVerify = proxyMap.getScalarContentOrNull("skip-cert-verify")?.toBooleanStrictOrNullFallback()
                    val servername = proxyMap.getScalarContentOrNull("servername")

                    proxies.add(
                        ProxyConfig(
                            name = name,
                            type = type,
                            server = server,
                            port = port,
                            cipher = cipher,
                            password = password,
                            uuid = uuid,
                            alterId = alterId,
                            network = network,
                            tls = tls,
                            skipCertVerify = skipCertVerify,
                            servername = servername
                        )
                    )
                } catch (error: Exception) {
                    // Only the first per-item error is kept. Later bad items are just logged.
                    if (deferredParseError == null) deferredParseError = error
                    Log.w("ConfigParser", "Failed to parse proxy from full YAML", error)
                }
            }
        } catch (error: Exception) {
            Log.w("ConfigParser", "Failed to parse proxies", error)
            deferredParseError = error
        }

        // kaml results are returned directly only if nothing failed and at least one proxy was
        // found. An empty list or any error runs the line-based fallback.
        if (deferredParseError == null && proxies.isNotEmpty()) {
            return proxies
        }

        // Fallback: line-based extraction
        val fallback = mutableListOf<ProxyConfig>()
        // Fallback scanner: it finds the top-level "proxies:" line, then reads each "-" item and
        // the lines under it as key/value text.
        val lines = yamlContent.lines()
        var i = 0
        var inProxies = false
        var indentRef = 0
        while (i < lines.size) {
            val line = lines[i]
            val trimmed = line.trimStart()
            // Whole-line comments are skipped before any indent check, so they never end a block.
            if (trimmed.startsWith("#")) { i++; continue }
            // A '#' outside quotes that starts the text or follows whitespace begins a comment.
            val code = stripComment(trimmed).trimEnd()
            // Indent is measured on the raw line, so tabs count four and blank lines measure their
            // whitespace.
            val indent = getIndentLevel(line)
            if (!inProxies) {
                // Only an unindented "proxies:" key starts the scan.
                if (indent == 0 && code.startsWith("proxies:")) {
                    inProxies = true
                    indentRef = indent
                }
                i++
                continue
            }
            // In proxies
            if (code.isEmpty()) { i++; continue }
            // A "-" line starts a proxy block that takes in every following line until the next
            // "-" at the same or a smaller indent, or a key at the section's own indent.
            if (code.startsWith("-")) {
                // Parse item block: gather until we leave proxies or reach the next item at the same indent
                var JoinI = i
                val blockLines = mutableListOf<String>()
                while (JoinI < lines.size) {
                    val chunk = lines[JoinI]
                    val chunkTrim = chunk.trim()
                    val chunkIndent = getIndentLevel(chunk)
                    if (JoinI != i) {
                        // stop if we exit proxies or hit next same-level item
                        if (chunkIndent <= indentRef && chunkTrim.isNotEmpty() && !chunkTrim.startsWith("-") && !chunkTrim.startsWith("#")) break
                        // A nested "-" deeper than the item stays inside the block, while a
                        // sibling "-" ends it.
                        if (chunkIndent <= indent && chunkTrim.startsWith("-")) break
                    }
                    blockLines.add(chunk)
                    JoinI++
                }
                var name: String? = null
                var type: String? = null
                var server: String? = null
                var port: Int? = null
                var cipher: String? = null
                var password: String? = null
                var uuid: String? = null
                var alterId: Int? = null
                var network: String? = null
                var tls: Boolean? = null
                var skipCertVerify: Boolean? = null
                var servername: String? = null

                // Reads one block line. It strips the comment and a leading "-", splits on commas
                // outside quotes, and splits each part at its first colon. For example, "- name:
                // a, port: '443'" gives name "a" and port 443.
                fun parseField(l: String) {
                    val l0 = stripComment(l).trim()
                    if (l0.isEmpty()) return
                    // handle leading '- ' for first line
                    val content = if (l0.startsWith("-")) l0.removePrefix("-").trimStart() else l0
                    // split tokens by commas, but respect quotes
                    val parts = mutableListOf<String>()
                    val token = StringBuilder()
                    var quote: Char? = null
                    // Quote characters are kept in the token and trimmed from the value later, so
                    // commas inside quotes do not split.
                    for (c in content) {
                        if (quote == null && (c == '"' || c == '\'')) {
                            quote = c; token.append(c)
                        } else if (quote != null && c == quote) {
                            quote = null; token.append(c)
                        } else if (quote == null && c == ',') {
                            parts.add(token.toString()); token.setLength(0)
                        } else token.append(c)
                    }
                    if (token.isNotEmpty()) parts.add(token.toString())

                    // now parse key: value pairs
                    val kvs = mutableListOf<Pair<String,String>>()
                    for (p in parts) {
                        // split on the first colon
                        val idx = p.indexOf(':')
                        // A part with no colon, or whose colon is its first character, is ignored.
                        if (idx > 0) {
                            val key = p.substring(0, idx).trim()
                            val valPart = p.substring(idx + 1)
                            if (key.isNotEmpty()) kvs.add(key to valPart)
                        }
                    }
                    for ((kRaw, vRaw) in kvs) {
                        val key = kRaw.trim()
                        var value = vRaw.trim()
                        // Strip surrounding quote characters
                        value = value.trim('"', '\'')
                        // Keys are compared in lower case, so "alterId" matches "alterid". Empty
                        // text values become null, and numbers or booleans that fail to parse
                        // become null.
                        when (key.lowercase()) {
                            "name" -> if (value.isNotEmpty()) name = value
                            "type" -> if (value.isNotEmpty()) type = value
                            "server" -> server = value.ifEmpty { null }
                            "port" -> port = value.toIntOrNull()
                            "cipher" -> cipher = value.ifEmpty { null }
                            "password" -> password = value.ifEmpty { null }
                            "uuid" -> uuid = value.ifEmpty { null }
                            "alterid" -> alterId = value.toIntOrNull()
                            "network" -> network = value.ifEmpty { null }
                            "tls" -> tls = value.toBooleanStrictOrNullFallback()
                            "skip-cert-verify" -> skipCertVerify = value.toBooleanStrictOrNullFallback()
                            "servername" -> servername = value.ifEmpty { null }
                        }
                    }
                }

                for (bl in blockLines) parseField(bl)

                // Blocks without a name are dropped. A missing type becomes "unknown".
                if (name != null) {
                    fallback.add(
                        ProxyConfig(
                            name = name!!,
                            type = type ?: "unknown",
                            server = server,
                            port = port,
                            cipher = cipher,
                            password = password,
                            uuid = uuid,
                            alterId = alterId,
                            network = network,
                            tls = tls,
                            skipCertVerify = skipCertVerify,
                            servername = servername
                        )
                    )
                }
                // Resumes at the line that ended the block, which is either the next item or a
                // line past the section.
                i = JoinI
                continue
            } else if (indent <= indentRef) {
                // exiting proxies block
                break
            }
            i++
        }

        // Fallback results are used only when kaml found no proxies at all. If kaml found some
        // proxies but also hit an error, those proxies are returned as they are.
        if (fallback.isNotEmpty() && proxies.isEmpty()) {
            proxies.addAll(fallback)
        }

        return proxies
    }

    /**
     * Parses routing rules from YAML
     * @param yamlContent The YAML configuration content as a string
     * @return List of rule strings
     */
    fun parseRules(yamlContent: String, errorHandler: ((Exception) -> Unit)? = null): List<String> {
        // Collects each rule as trimmed text, in document order. Empty rules are skipped.
        val rules = mutableListOf<String>()
        // A failure while parsing the document is kept and reported only after the try ends, and
        // the rules collected so far are still returned.
        val deferredError = try {
            val root = yamlWithAnchors.parseToYamlNode(yamlContent).yamlMap
            val rulesNode = root.get<YamlList>("rules")
            rulesNode?.items?.forEach { node ->
                try {
                    // Items that are not scalars throw here. They are logged and skipped without
                    // reaching errorHandler.
                    val rule = node.yamlScalar.content.trim()
                    if (rule.isNotEmpty()) {
                        rules.add(rule)
                    }
                } catch (error: Exception) {
                    Log.w("ConfigParser", "Failed to parse rule from YAML", error)
                }
            }
            null
        } catch (error: Exception) {
            Log.w("ConfigParser", "Failed to parse rules", error)
            error
        }
        // errorHandler is called outside the try, so an exception it throws reaches the caller.
        if (deferredError != null) {
            errorHandler?.invoke(deferredError)
        }
        // If YAML fails, return the rules collected so far
        return rules
    }

    /**
     * Direct YAML parser method (useful for configs with YAML references)
     * @param yamlContent The YAML configuration content as a string
     * @return The parsed YAML map or null if parsing fails
     */
    fun parseYaml(yamlContent: String): com.charleskorn.kaml.YamlMap? {
        // Returns the root map, or null when the text is not valid YAML or its root is not a map.
        // The null case is not logged.
        return try {
            val document = yamlWithAnchors.parseToYamlNode(yamlContent)
            document.yamlMap
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Reads one share link (ss://, vmess://, trojan://, ...) with the converter's parsers and
     * returns its proxy entry as a Clash map. Throws when no parser accepts the link.
     */
    fun parseProxyLink(link: String): Map<String, Any?> {
        val proxy = ProxyParsers.parseLine(link.trim())
            ?: throw IllegalArgumentException("Unsupported proxy link")
        val rendered = ClashMetaProducer().produce(listOf(proxy))
        val root = org.yaml.snakeyaml.Yaml(SafeConstructor(LoaderOptions())).load<Any?>(rendered) as? Map<*, *>
        val entry = (root?.get("proxies") as? List<*>)?.firstOrNull() as? Map<*, *>
            ?: throw IllegalArgumentException("Proxy link produced no proxy entry")
        return entry.entries.associateTo(LinkedHashMap()) { (key, value) -> key.toString() to value }
    }

}
