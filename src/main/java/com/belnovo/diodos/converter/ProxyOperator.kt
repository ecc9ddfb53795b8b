/*
 * Each operator turns a list of proxies into a new list (renaming, filtering, sorting,
 * deduplicating, setting properties or running a user script) and can serialize itself as a JSON
 * object with a "type" tag and an "args" object. The regex-based operators share one rule: a blank
 * pattern, or one that fails to compile, returns the input list unchanged and only logs a warning.
 * SetPropertyOp and ScriptOp convert each proxy to JSON through
 * PathMotion.toJsonObject(NavUtils.convertProxyMap(p)) and turn JSON back into proxies with
 * ProxyParsers.parseLine, so they can only produce proxies that parser accepts. The only shared
 * mutable state is the FlagHelper.shortKeyPatterns regex cache, which FlagOp and RegionFilterOp
 * lock on every access.
 */
package com.belnovo.diodos.converter

import android.util.Log

import androidx.core.app.NavUtilsMerged
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.common.Global
import com.belnovo.diodos.util.JavaScriptEngine

import kotlin.text.Regex
import kotlin.text.RegexOption

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

// ================================================================================================
// ProxyOperator — Algebraic data type for proxy list transformations.
// Each operator is an immutable value.
// ================================================================================================

sealed class ProxyOperator {

    /**
     * Fixed per subclass; RegexFilterOp and UselessFilterOp also reuse it as their JSON "type" tag
     * through type.id, while the other subclasses write a literal tag.
     */
    abstract val type: OperatorType
    /**
     * Implementations build a new list, or return the very same input list when they have nothing
     * to do (blank pattern, empty type or region list, empty properties or blank script); only
     * SetPropertyOp repeats the JSONException declaration.
     */
    @Throws(JSONException::class)
    abstract fun apply(proxies: List<Proxy>): List<Proxy>
    /** Operator id + params, as a JSON object. */
    abstract fun toJson(): JSONObject

    /** Add or remove emoji flags in proxy names. */
    data class FlagOp(val action: FlagAction) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.FLAG
        /**
         * Both branches keep list length and order; only names change, and each element is
         * produced by withName, even when the name is unchanged.
         */
        override fun apply(proxies: List<Proxy>): List<Proxy> = when (action) {
            FlagAction.ADD -> proxies.map { p ->
                val name = p.name.trimStart().toString()
                // Already carries a recognizable emoji flag — leave it alone.
                if (FlagHelper.FLAG_RE.containsMatchIn(name)) return@map p.withName(p.name)
                // Otherwise, try to pick one from the proxy's own name + server
                // (the first FLAGS entry with a matching keyword wins).
                val haystack = "$name ${p.server}".lowercase()
                // Stays null when no FLAGS entry matches, and the name is then left exactly as it
                // was.
                var flag: String? = null
                // FLAGS is scanned in iteration order and the loop breaks on the first entry that
                // has any matching keyword, so an earlier entry beats a later one whenever a name
                // contains keywords of both.
                for ((emoji, keys) in FlagHelper.FLAGS) {
                    if (keys.any { matchesKeyword(haystack, it) }) {
                        flag = emoji
                        break
                    }
                }
                // The flag is put in front of the name with its leading whitespace removed, e.g. "
                // Node 1" becomes the emoji, a space, then "Node 1"; unmatched proxies keep their
                // original, untrimmed name.
                val out = if (flag != null) "$flag $name" else p.name
                p.withName(out)
            }
            // Every FLAG_RE match is removed anywhere in the name, and the result is trimmed so no
            // stray space is left where a leading flag was.
            FlagAction.REMOVE -> proxies.map { p ->
                p.withName(FlagHelper.FLAG_RE.replace(p.name, "").trim())
            }
        }
        /**
         * Produces {"type":"Flag","args":{"action":"ADD"}} or the same with "REMOVE", using the
         * enum constant name.
         */
        override fun toJson() = JSONObject().put("type", "Flag").put("args", JSONObject().apply {
            put("action", this@FlagOp.action.name)
        })
        companion object {
            // Short all-lowercase keywords only match as whole words.
            internal fun matchesKeyword(haystack: String, keyword: String): Boolean =
                if (keyword.length <= 3 && keyword.all { it in 'a'..'z' }) {
                    // The pattern cache lives in FlagHelper and is shared by FlagOp and
                    // RegionFilterOp, so every read and insert holds its lock; each keyword's regex
                    // is compiled once and reused afterwards.
                    val re = synchronized(FlagHelper.shortKeyPatterns) {
                        FlagHelper.shortKeyPatterns.getOrPut(keyword) {
                            // The keyword is inserted without escaping, which the a to z check
                            // above allows; the lookbehind and lookahead accept the start or end
                            // of the text, digits, spaces and punctuation as word borders.
                            Regex("(?<![a-z])${keyword}(?![a-z])")
                        }
                    }
                    re.containsMatchIn(haystack)
                } else {
                    // The haystack is already lowercased, so a keyword with capital letters can
                    // never match here.
                    haystack.contains(keyword)
                }
        }
    }

    /** Custom regex deletion. If the result is blank, the ORIGINAL name is kept
     *  (never strip a node name to empty). */
    data class RegexDeleteOp(val pattern: String, val caseInsensitive: Boolean) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.REGEX_DELETE
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            // Blank means empty or whitespace only; the list is returned as it is without
            // compiling anything.
            if (pattern.isBlank()) return proxies
            // A pattern that fails to compile is logged and the input list is returned unchanged
            // instead of throwing to the caller.
            val regex = try {
                if (caseInsensitive) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
            } catch (e: Exception) {
                Log.w("ProxyOperator", "RegexDelete invalid pattern: $pattern", e)
                return proxies
            }
            // Example: pattern "\[.*?\]" turns "HK 01 [x2]" into "HK 01"; if the pattern matches
            // the whole name the result would be empty, so the proxy object itself is kept.
            return proxies.map { p ->
                val newName = p.name.replace(regex, "").trim()
                // Keep original name if stripping leaves it empty or unchanged
                if (newName.isEmpty() || newName == p.name) p
                else p.withName(newName)
            }
        }
        /**
         * Serialized as {"type":"RegexDelete","args":{"pattern":…,"caseInsensitive":…}}.
         */
        override fun toJson() = JSONObject().put("type", "RegexDelete").put("args", JSONObject().apply {
            put("pattern", this@RegexDeleteOp.pattern)
            put("caseInsensitive", this@RegexDeleteOp.caseInsensitive)
        })
    }

    /** Regex rename with capture group references ($1, $2, ...). */
    data class RegexRenameOp(
        val pattern: String,
        val replacement: String,
        val caseInsensitive: Boolean,
    ) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.REGEX_RENAME
        /**
         * Unlike RegexDeleteOp, the result is not trimmed and not checked for emptiness, so a
         * pattern that matches a whole name with an empty replacement yields an empty name.
         */
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            if (pattern.isBlank()) return proxies
            val regex = try {
                if (caseInsensitive) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
            } catch (e: Exception) {
                Log.w("ProxyOperator", "RegexRename invalid pattern: $pattern", e)
                return proxies
            }
            return try {
                proxies.map { p ->
                    val newName = regex.replace(p.name, replacement)
                    // Returning the same instance when nothing changed spares a withName call
                    // for names the pattern does not touch.
                    if (newName == p.name) p else p.withName(newName)
                }
            } catch (e: Exception) {
                Log.w("ProxyOperator", "RegexRename invalid replacement: $replacement", e)
                proxies
            }
        }
        override fun toJson() = JSONObject().put("type", "RegexRename").put("args", JSONObject().apply {
            put("pattern", this@RegexRenameOp.pattern)
            put("replacement", this@RegexRenameOp.replacement)
            put("caseInsensitive", this@RegexRenameOp.caseInsensitive)
        })
    }

    /** Sort by a proxy field. */
    data class SortOp(val field: SortField, val direction: SortDirection) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.SORT
        enum class SortField { NAME, TYPE, SERVER, ORIGINAL }
        /**
         * There is no case-insensitive option here; the pattern is compiled exactly as given.
         */
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            val sorted = when (field) {
                // Name order ignores case, so "b" and "B" tie; sortedWith is stable, so tied
                // proxies keep their input order before any reversal.
                SortField.NAME -> proxies.sortedWith { a, b -> a.name.compareTo(b.name, ignoreCase = true) }
                // Type and server use plain String ordering, which is case-sensitive, so every
                // capital letter sorts before every lowercase one.
                SortField.TYPE -> proxies.sortedBy { it.type }
                SortField.SERVER -> proxies.sortedBy { it.server }
                // ORIGINAL hands the input list on unchanged, so with DESC it simply reverses the
                // input order.
                SortField.ORIGINAL -> proxies // keep input order
            }
            // DESC reverses the whole sorted list, which also reverses the order of equal elements
            // rather than re-sorting them descending.
            return if (direction == SortDirection.ASC) sorted else sorted.reversed()
        }
        override fun toJson() = JSONObject().put("type", "Sort").put("args", JSONObject().apply {
            put("field", this@SortOp.field.name)
            put("direction", this@SortOp.direction.name)
        })
    }

    /** Custom regex sort (direction: ASC/DESC). */
    data class RegexSortOp(val pattern: String, val direction: SortDirection) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.REGEX_SORT
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            if (pattern.isBlank()) return proxies
            val regex = try { Regex(pattern) } catch (e: Exception) {
                Log.w("ProxyOperator", "RegexSort invalid pattern: $pattern", e)
                return proxies
            }
            // The sort key is the text of the first match; a proxy with no match has a null key,
            // and compareBy places null before every string. The keys compare as strings, not
            // numbers: with "\d+", "a10" gets "10" and "a9" gets "9", and "10" sorts before "9".
            val sorted = proxies.sortedWith(compareBy { regex.find(it.name)?.value })
            // With DESC the proxies that had no match end up last instead of first.
            return if (direction == SortDirection.ASC) sorted else sorted.reversed()
        }
        override fun toJson() = JSONObject().put("type", "RegexSort").put("args", JSONObject().apply {
            put("pattern", this@RegexSortOp.pattern)
            put("direction", this@RegexSortOp.direction.name)
        })
    }

    /** Smart deduplication by key parameters. */
    data class DedupOp(val keyMode: KeyMode) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.DEDUP
        enum class KeyMode {
            /** Same server + port + type → keep first */
            SERVER_PORT_TYPE,
            /** Same server + port + type + password/uuid → keep first */
            SERVER_PORT_TYPE_CRED,
            /** Same name → keep first */
            NAME,
        }
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            // Created anew on each apply call, so duplicates are only found within one list and
            // one run.
            val seen = hashSetOf<String>()
            // Filtering keeps the input order, and the first proxy with a given key is the one
            // that stays.
            return proxies.filter { p ->
                val key = when (keyMode) {
                    KeyMode.SERVER_PORT_TYPE -> "${p.type}|${p.server}|${p.port}"
                    KeyMode.SERVER_PORT_TYPE_CRED -> {
                        // The when has no else branch, so each new Proxy subtype needs a
                        // credential entry here; for Hysteria auth is used first, then authStr,
                        // then an empty string, and Socks5 and Http without credentials both give
                        // ":".
                        val cred = when (p) {
                            is Proxy.Shadowsocks -> p.password
                            is Proxy.VMess -> p.uuid
                            is Proxy.VLESS -> p.uuid
                            is Proxy.Trojan -> p.password
                            is Proxy.Hysteria2 -> p.password
                            is Proxy.Hysteria -> p.auth ?: p.authStr ?: ""
                            is Proxy.TUIC -> p.uuid
                            is Proxy.WireGuard -> p.privateKey
                            is Proxy.AnyTLS -> p.password
                            is Proxy.Socks5 -> "${p.username ?: ""}:${p.password ?: ""}"
                            is Proxy.Http -> "${p.username ?: ""}:${p.password ?: ""}"
                        }
                        "${p.type}|${p.server}|${p.port}|$cred"
                    }
                    // Names are compared exactly, so "HK 01" and "hk 01" are not duplicates.
                    KeyMode.NAME -> p.name
                }
                // HashSet.add returning false is what drops the duplicate, so the set update and
                // the filter test are one step and must stay together.
                seen.add(key) // returns true if new (not in set), false if duplicate
            }
        }
        override fun toJson() = JSONObject().put("type", "Dedup")
            .put("args", JSONObject().put("keyMode", this@DedupOp.keyMode.name))
    }

    /** Keep/discard proxies matching type. */
    data class TypeFilterOp(val types: List<String>, val mode: FilterMode) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.TYPE_FILTER
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            // An empty list returns the input for both INCLUDE and EXCLUDE, so an empty INCLUDE
            // never removes everything.
            if (types.isEmpty()) return proxies
            // Both the configured names and each proxy's type are lowercased, so "VMess" and
            // "vmess" match each other.
            val typeSet = types.map { it.lowercase() }.toSet()
            return when (mode) {
                // INCLUDE and EXCLUDE are exact complements over the same lowercased set and both
                // keep input order.
                FilterMode.INCLUDE -> proxies.filter { it.type.lowercase() in typeSet }
                FilterMode.EXCLUDE -> proxies.filter { it.type.lowercase() !in typeSet }
            }
        }
        override fun toJson() = JSONObject().put("type", "TypeFilter").put("args", JSONObject().apply {
            put("types", JSONArray(this@TypeFilterOp.types))
            put("mode", this@TypeFilterOp.mode.name)
        })
    }

    /** Keep/discard proxies matching a field + regex. */
    data class RegexFilterOp(
        val pattern: String,
        val field: TargetField = TargetField.NAME,
        val caseInsensitive: Boolean = false,
    ) : ProxyOperator() {
        override val type = OperatorType.REGEX_FILTER
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            if (pattern.isBlank()) return proxies
            val regex = try {
                if (caseInsensitive) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
            } catch (e: Exception) {
                Log.w("ProxyOperator", "RegexFilter invalid pattern: $pattern", e)
                return proxies
            }
            // This operator only KEEPS matching proxies.
            return proxies.filter { p -> regex.containsMatchIn(field.extract(p)) }
        }
        /**
         * Serialized with field set to the TargetField name, e.g. "NAME" or "ALL".
         */
        override fun toJson() = JSONObject().put("type", type.id).put("args", JSONObject().apply {
            put("pattern", this@RegexFilterOp.pattern)
            put("field", this@RegexFilterOp.field.name)
            put("caseInsensitive", this@RegexFilterOp.caseInsensitive)
        })
    }

    /** Discard proxies matching a field + regex — the symmetric counterpart of
     *  [RegexFilterOp] (which only keeps). */
    data class DiscardRegexFilterOp(
        val pattern: String,
        val field: TargetField,
        val caseInsensitive: Boolean,
    ) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.DISCARD_REGEX_FILTER
        /**
         * Same compile and fallback rules as RegexFilterOp, but filterNot drops matches, so an
         * invalid pattern here keeps every proxy, never discards them all.
         */
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            if (pattern.isBlank()) return proxies
            val regex = try {
                if (caseInsensitive) Regex(pattern, RegexOption.IGNORE_CASE) else Regex(pattern)
            } catch (e: Exception) {
                Log.w("ProxyOperator", "DiscardRegexFilter invalid pattern: $pattern", e)
                return proxies
            }
            // This operator only DISCARDS matching proxies.
            return proxies.filterNot { p -> regex.containsMatchIn(field.extract(p)) }
        }
        /**
         * The "field" value is the TargetField constant name, so the same enum name has to be used
         * when reading it back.
         */
        override fun toJson() = JSONObject().put("type", "DiscardRegexFilter").put("args", JSONObject().apply {
            put("pattern", this@DiscardRegexFilterOp.pattern)
            put("field", this@DiscardRegexFilterOp.field.name)
            put("caseInsensitive", this@DiscardRegexFilterOp.caseInsensitive)
        })
    }

    /** Built-in useless node filter (traffic info, expiry, reset, website and notice nodes). */
    data class UselessFilterOp(val extraKeywords: List<String> = emptyList()) : ProxyOperator() {
        override val type = OperatorType.USELESS_FILTER
        /**
         * A proxy survives only when its lowercased name contains no built-in keyword and no extra
         * keyword; an empty extraKeywords list means only the built-in list applies.
         */
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            return proxies.filter { p ->
                val lower = p.name.lowercase()
                // Plain substring test: "expire" also removes a name such as "Expires soon", and
                // the built-in entries are already lowercase so they can be compared directly.
                val builtIn = BUILTIN_KEYWORDS.none { lower.contains(it) }
                // Extra keywords are lowercased on every comparison, so they can be stored with
                // any capitalization.
                val extra = extraKeywords.none { lower.contains(it.lowercase()) }
                builtIn && extra
            }
        }
        override fun toJson() = JSONObject().put("type", type.id).put("args", JSONObject().apply {
            put("extraKeywords", JSONArray(this@UselessFilterOp.extraKeywords))
        })
        companion object {
            /** Built-in useless keywords. */
            val BUILTIN_KEYWORDS = listOf(
                "剩余流量", "到期时间", "套餐到期", "距离下次重置", "下次重置", "官网", "网站", "邀请", "群组", "客服",
                "公告", "expire", "traffic", "reset", "website", "official", "更新订阅", "更新节点", "节点订阅",
            )
        }
    }

    /** Keep/discard proxies whose name or server mentions one of the given regions. */
    data class RegionFilterOp(val regions: List<String>, val mode: FilterMode) : ProxyOperator() {
        /**
         * Keys are lowercase region codes; each list holds keywords checked against the
         * lowercased name and server, including the flag emoji; short a to z keywords must
         * stand as whole words.
         */
        companion object {
            /** Keywords per region code. */
            val REGION_KEYWORDS = mapOf(
                "cn" to listOf("cn", "china", "中国", "大陆", "🇨🇳"),
                "hk" to listOf("hk", "hong kong", "香港", "🇭🇰"),
                "mo" to listOf("mo", "macau", "澳门", "🇲🇴"),
                "tw" to listOf("tw", "taiwan", "台湾", "台北", "🇹🇼"),
                "sg" to listOf("sg", "singapore", "新加坡", "🇸🇬"),
                "jp" to listOf("jp", "japan", "日本", "东京", "大阪", "🇯🇵"),
                "kr" to listOf("kr", "korea", "韩国", "首尔", "🇰🇷"),
                "us" to listOf("us", "usa", "america", "美国", "洛杉矶", "硅谷", "🇺🇸"),
                "uk" to listOf("uk", "britain", "england", "英国", "伦敦", "🇬🇧"),
                "de" to listOf("de", "germany", "德国", "法兰克福", "🇩🇪"),
                "fr" to listOf("fr", "france", "法国", "巴黎", "🇫🇷"),
                "au" to listOf("au", "australia", "澳大利亚", "悉尼", "墨尔本", "🇦🇺"),
                "ca" to listOf("ca", "canada", "加拿大", "多伦多", "温哥华", "🇨🇦"),
                "ru" to listOf("ru", "russia", "俄罗斯", "莫斯科", "🇷🇺"),
                "in" to listOf("in", "india", "印度", "🇮🇳"),
                "tr" to listOf("tr", "turkey", "土耳其", "🇹🇷"),
                "br" to listOf("br", "brazil", "巴西", "🇧🇷"),
                "vn" to listOf("vn", "vietnam", "越南", "🇻🇳"),
                "th" to listOf("th", "thailand", "泰国", "🇹🇭"),
                "ph" to listOf("ph", "philippines", "菲律宾", "🇵🇭"),
                "id" to listOf("id", "indonesia", "印尼", "🇮🇩"),
                "my" to listOf("my", "malaysia", "马来西亚", "🇲🇾"),
                "nl" to listOf("nl", "netherlands", "荷兰", "🇳🇱"),
                "it" to listOf("it", "italy", "意大利", "🇮🇹"),
                "es" to listOf("es", "spain", "西班牙", "🇪🇸"),
                "ch" to listOf("ch", "switzerland", "瑞士", "🇨🇭"),
            )
        }
        override val type: OperatorType get() = OperatorType.REGION_FILTER
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            // An empty region list returns the input for both modes, so EXCLUDE with no regions
            // removes nothing.
            if (regions.isEmpty()) return proxies
            val matched = proxies.filter { p ->
                val haystack = "${p.name} ${p.server}".lowercase()
                // A region code missing from REGION_KEYWORDS is not rejected: its lowercased text
                // is used as the only keyword, so "Osaka" searches for "osaka".
                regions.any { region ->
                    val keywords = REGION_KEYWORDS[region.lowercase()] ?: listOf(region.lowercase())
                    // Matching searches "name server", so "hk" matches a name such as "HK-01"
                    // after lowercasing; short keywords get a word-border check like FlagOp's.
                    keywords.any { FlagOp.matchesKeyword(haystack, it) }
                }
            }
            return when (mode) {
                FilterMode.INCLUDE -> matched
                // List minus set removes every proxy equal to one that matched, keeping the order
                // of the rest.
                FilterMode.EXCLUDE -> proxies - matched.toSet()
            }
        }
        override fun toJson() = JSONObject().put("type", "RegionFilter").put("args", JSONObject().apply {
            put("regions", JSONArray(this@RegionFilterOp.regions))
            put("mode", this@RegionFilterOp.mode.name)
        })
    }

    /** Property replacement: set raw property keys on every proxy by field path. */
    data class SetPropertyOp(val properties: Map<String, Any?>) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.SET_PROPERTY
        @Throws(JSONException::class)
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            // An empty map returns the input list itself without converting any proxy.
            if (properties.isEmpty()) return proxies
            return proxies.map { p ->
                var modified: Proxy = p
                for ((path, value) in properties) {
                    // The path is split on dots and empty segments are dropped, so " a..b "
                    // becomes ["a","b"], and a path that is blank or made only of dots is skipped
                    // by the continue below.
                    val rawKeys = path.trim().split('.').map { it.trim() }.filter { it.isNotEmpty() }
                    val pathKeys = if (rawKeys.isEmpty()) continue else buildList<String> {
                        // Only the first segment is normalized: "skip_certificate_verify" becomes
                        // "skip-certificate-verify" and then "skip-cert-verify", and
                        // "tlsFingerprint" becomes "tls-Fingerprint", lowercased to
                        // "tls-fingerprint", then "client-fingerprint". Only the three alias
                        // groups rewrite; the other listed names map to themselves.
                        add(rawKeys.first().replace("_", "-").let {
                            // snake_case / camelCase to kebab-case
                            val kebab = it.replace("([a-z])([A-Z])".toRegex()) { mr ->
                                "${mr.groupValues[1]}-${mr.groupValues[2]}"
                            }.lowercase()
                            // Common Clash alias normalization
                            when (kebab) {
                                "skip-certificate-verify", "skip-cert-verify" -> "skip-cert-verify"
                                "tcp-fast-open", "fast-open" -> "tfo"
                                "tls-fingerprint", "client-fingerprint" -> "client-fingerprint"
                                "udp-relay-mode" -> "udp-relay-mode"
                                "congestion-controller" -> "congestion-controller"
                                "persistent-keepalive" -> "persistent-keepalive"
                                "remote-dns-resolve" -> "remote-dns-resolve"
                                "dns-prefer-h3" -> "dns-prefer-h3"
                                "refresh-server-ip-interval" -> "refresh-server-ip-interval"
                                "packet-encoding" -> "packet-encoding"
                                "packet-addr" -> "packet-addr"
                                "udp-over-tcp" -> "udp-over-tcp"
                                else -> kebab
                            }
                        })
                        // Nested segments are kept exactly as written, so in
                        // "ws-opts.headers.Host" the "Host" header keeps its capital letter.
                        addAll(rawKeys.drop(1))
                    }

                    // Each property starts from the proxy as left by the previous one
                    val jo = PathMotionMerged.toJsonObject(NavUtilsMerged.convertProxyMap(modified))
                    // Navigate/ensure intermediate objects exist, mutating `jo` in place
                    var target = jo
                    // Walks every segment but the last; a missing key, or one holding a
                    // non-object, gets a fresh empty object put in its place, so the value can
                    // always be assigned.
                    for (i in 0 until pathKeys.size - 1) {
                        val key = pathKeys[i]
                        // optJSONObject returns a view of the nested object inside jo, so writes
                        // through target change jo, which is the object re-parsed below.
                        target = target.optJSONObject(key) ?: JSONObject().also { target.put(key, it) }
                    }
                    // For a single-segment path target is still jo itself, so the key is set at
                    // the top level of the proxy.
                    val lastKey = pathKeys.last()
                    // Assign the value; coerce via org.json semantics
                    if (value == null || value == JSONObject.NULL) {
                        // A null value, or JSONObject.NULL as stored by toJson, deletes the key
                        // instead of writing a JSON null.
                        target.remove(lastKey)
                    } else {
                        // PathMotion.toJsonValue receives any other value before it is stored; a put
                        // that org.json rejects throws the JSONException declared on apply.
                        target.put(lastKey, PathMotionMerged.toJsonValue(value))
                    }
                    // Re-parse the mutated JSON back into a Proxy to validate.
                    // If re-parsing fails (e.g. a required field like port was corrupted),
                    // skip this property and keep the proxy as it was.
                    modified = ProxyParsers.parseLine(jo.toString()) ?: continue
                }
                // Holds the proxy after the last property that parsed successfully, or the
                // original proxy if none did.
                modified
            }
        }
        /**
         * Null values are written as JSONObject.NULL so that the key stays in the JSON instead of
         * disappearing.
         */
        override fun toJson() = JSONObject().put("type", "SetProperty").put("args", JSONObject().apply {
            put("properties", JSONObject().apply {
                // Keys are written as given, before any normalization, so the original path text
                // is what gets stored.
                for ((k, v) in properties) put(k, v ?: JSONObject.NULL)
            })
        })
    }

    /** User script operator. */
    data class ScriptOp(val code: String, val timeoutMs: Int) : ProxyOperator() {
        override val type: OperatorType get() = OperatorType.SCRIPT
        override fun apply(proxies: List<Proxy>): List<Proxy> {
            // A blank script returns the input without starting the JavaScript engine.
            if (code.isBlank()) return proxies
            // Serialize proxies to JSON for the JS context
            val jsonProxies = JSONArray().also { arr ->
                for (p in proxies) arr.put(PathMotionMerged.toJsonObject(NavUtilsMerged.convertProxyMap(p)))
            }.toString()
            // The wrapper reads the proxy array from config and writes the final list back to
            // config. The user script is embedded with JSONObject.quote, so quotes and line breaks
            // in it cannot break the wrapper. It is first evaluated once; if that fails with an
            // error whose text mentions "$server" it is treated as a per-proxy snippet, and any
            // other error is thrown again. A defined main, operator or filter function, checked in
            // that order, is called with (proxies, targetPlatform, context), and __asProxyList
            // turns an array of booleans into a mask over the input and any non-array result into
            // the input itself. Otherwise, and also when the script loaded but defined none of
            // these functions, it is evaluated again for each proxy with that proxy bound to
            // $server, so it can change the proxy in place.
            val wrappedCode = """
                var proxies = config;
                var console = console || { log: function() {}, warn: function() {}, error: function() {} };
                var targetPlatform = 'mihomo';
                var context = {};
                var ${"$"}arguments = {};
                var arguments = ${"$"}arguments;
                var ProxyUtils = {
                    removeFlag: function(name) {
                        return String(name || '').replace(/[\uD83C][\uDDE6-\uDDFF][\uD83C][\uDDE6-\uDDFF]/g, '').trim();
                    },
                    getFlag: function(text) {
                        text = String(text || '').toLowerCase();
                        var map = [
                            ['🇭🇰', ['hong kong', 'hk', '香港']],
                            ['🇲🇴', ['macau', 'mo', '澳门']],
                            ['🇹🇼', ['taiwan', 'tw', '台湾', '台北']],
                            ['🇸🇬', ['singapore', 'sg', '新加坡']],
                            ['🇯🇵', ['japan', 'jp', '日本', '东京', '大阪']],
                            ['🇰🇷', ['korea', 'kr', '韩国', '首尔']],
                            ['🇺🇸', ['usa', 'us', 'america', '美国', '洛杉矶', '硅谷']],
                            ['🇬🇧', ['uk', 'britain', 'england', '英国', '伦敦']],
                            ['🇩🇪', ['de', 'germany', '德国', '法兰克福']],
                            ['🇫🇷', ['fr', 'france', '法国', '巴黎']],
                            ['🇦🇺', ['au', 'australia', '澳大利亚', '悉尼', '墨尔本']],
                            ['🇨🇦', ['ca', 'canada', '加拿大', '多伦多', '温哥华']],
                            ['🇷🇺', ['ru', 'russia', '俄罗斯', '莫斯科']],
                            ['🇨🇳', ['china', 'cn', '中国', '大陆']],
                            ['🇮🇳', ['in', 'india', '印度']],
                            ['🇹🇷', ['tr', 'turkey', '土耳其']],
                            ['🇧🇷', ['br', 'brazil', '巴西']],
                            ['🇻🇳', ['vn', 'vietnam', '越南']],
                            ['🇹🇭', ['th', 'thailand', '泰国']],
                            ['🇵🇭', ['ph', 'philippines', '菲律宾']],
                            ['🇮🇩', ['id', 'indonesia', '印尼']],
                            ['🇲🇾', ['my', 'malaysia', '马来西亚']],
                            ['🇳🇱', ['nl', 'netherlands', '荷兰']],
                            ['🇮🇹', ['it', 'italy', '意大利']],
                            ['🇪🇸', ['es', 'spain', '西班牙']],
                            ['🇨🇭', ['ch', 'switzerland', '瑞士']]
                        ];
                        for (var i = 0; i < map.length; i++) {
                            for (var j = 0; j < map[i][1].length; j++) {
                                if (text.indexOf(map[i][1][j]) !== -1) return map[i][0];
                            }
                        }
                        return '';
                    },
                    isIP: function(value) {
                        value = String(value || '');
                        return /^(?:\d{1,3}\.){3}\d{1,3}$/.test(value) || value.indexOf(':') !== -1;
                    }
                };
                function __asProxyList(value, fallback) {
                    if (Array.isArray(value)) {
                        if (value.length === 0) return value;
                        if (typeof value[0] === 'boolean') {
                            var filtered = [];
                            for (var i = 0; i < fallback.length; i++) {
                                if (value[i]) filtered.push(fallback[i]);
                            }
                            return filtered;
                        }
                        return value;
                    }
                    return fallback;
                }
                var __userScript = ${JSONObject.quote(code)};
                (function() {
                    try {
                        var __loadedAsFunction = false;
                        try {
                            eval(__userScript);
                            __loadedAsFunction = true;
                        } catch (__loadError) {
                            if (String(__loadError).indexOf('${"\$"}server') === -1) throw __loadError;
                        }
                        if (__loadedAsFunction && typeof main === 'function') {
                            proxies = __asProxyList(main(proxies, targetPlatform, context), proxies);
                        } else if (__loadedAsFunction && typeof operator === 'function') {
                            proxies = __asProxyList(operator(proxies, targetPlatform, context), proxies);
                        } else if (__loadedAsFunction && typeof filter === 'function') {
                            proxies = __asProxyList(filter(proxies, targetPlatform, context), proxies);
                        } else {
                            var __next = [];
                            for (var __i = 0; __i < proxies.length; __i++) {
                                var __current = proxies[__i];
                                var __keep = (function(${"$"}server) {
                                    eval(__userScript);
                                    return true;
                                })(__current);
                                if (__keep !== false && __current != null) __next.push(__current);
                            }
                            proxies = __next;
                        }
                    } catch (e) {
                        throw e;
                    }
                })();
                config = proxies;
            """.trimIndent() + "\n"
            val resultJson: String? = try {
                // The timeout is rounded up from milliseconds to whole seconds and kept between 1
                // and 60: 1500 gives 2, 0 gives 1, and 90000 gives 60; any exception from the
                // engine is logged and the input list is returned.
                JavaScriptEngine.runOnCoreBlocking(
                    Global.application,
                    wrappedCode,
                    jsonProxies,
                    ((timeoutMs + 999) / 1000).coerceIn(1, 60),
                )
            } catch (e: Exception) {
                Log.w("ProxyOperator", "ScriptOp execution failed", e)
                return proxies
            }
            // A null or blank result counts as a no-op and the input is returned.
            if (resultJson.isNullOrBlank()) return proxies
            // Parse result JSON array back into Proxy list; an unparsable array counts as empty
            val newProxies = mutableListOf<Proxy>()
            // Text that is not a JSON array leaves resultArray null, so newProxies stays empty and
            // the fallback below returns the input.
            val resultArray = try { JSONArray(resultJson) } catch (e: Exception) { null }
            if (resultArray != null) {
                for (i in 0 until resultArray.length()) {
                    // Array entries that are not JSON objects, such as strings or numbers a script
                    // returned, are skipped without a warning.
                    val obj = resultArray.optJSONObject(i) ?: continue
                    // Objects ProxyParsers.parseLine rejects are dropped one by one, so a result
                    // can be shorter than what the script returned.
                    ProxyParsers.parseLine(obj.toString())?.let { newProxies.add(it) }
                }
            }
            // If the resulting list came back non-empty, use it; otherwise fall
            // back to originals (scripts that return empty are treated as no-ops
            // rather than wiping the pool).
            return newProxies.ifEmpty {
                // Because an empty result falls back to the input, a script that deliberately
                // removes every proxy leaves the list unchanged; the warning is only logged when
                // there was input to restore.
                if (proxies.isNotEmpty()) Log.w("ProxyOperator", "ScriptOp returned an array that could not be decoded back into proxies")
                proxies
            }
        }
        override fun toJson() = JSONObject().put("type", "Script").put("args", JSONObject().apply {
            put("code", this@ScriptOp.code)
            put("timeoutMs", this@ScriptOp.timeoutMs)
        })
    }

    /**
     * Used by RegexFilterOp and DiscardRegexFilterOp to choose which text their pattern is tested
     * against.
     */
    companion object {
        /** A new operator of the given type with empty arguments, as the chain editor adds it. */
        fun createDefault(type: OperatorType): ProxyOperator = when (type) {
            OperatorType.REGEX_FILTER -> RegexFilterOp("")
            OperatorType.DISCARD_REGEX_FILTER -> DiscardRegexFilterOp("", TargetField.NAME, false)
            OperatorType.REGION_FILTER -> RegionFilterOp(emptyList(), FilterMode.INCLUDE)
            OperatorType.TYPE_FILTER -> TypeFilterOp(emptyList(), FilterMode.INCLUDE)
            OperatorType.USELESS_FILTER -> UselessFilterOp()
            OperatorType.REGEX_RENAME -> RegexRenameOp("", "", false)
            OperatorType.REGEX_DELETE -> RegexDeleteOp("", false)
            OperatorType.FLAG -> FlagOp(FlagAction.ADD)
            OperatorType.SORT -> SortOp(SortOp.SortField.NAME, SortDirection.ASC)
            OperatorType.REGEX_SORT -> RegexSortOp("", SortDirection.ASC)
            OperatorType.SET_PROPERTY -> SetPropertyOp(emptyMap())
            OperatorType.DEDUP -> DedupOp(DedupOp.KeyMode.SERVER_PORT_TYPE)
            OperatorType.SCRIPT -> ScriptOp("", 5000)
        }

        /**
         * Reads one operator written by toJson. An unknown type gives null; a missing argument
         * takes the value the editor starts with.
         */
        fun fromJson(obj: JSONObject): ProxyOperator? {
            val args = obj.optJSONObject("args") ?: JSONObject()
            fun strings(key: String): List<String> {
                val arr = args.optJSONArray(key) ?: return emptyList()
                return (0 until arr.length()).map { arr.optString(it) }
            }
            return when (obj.optString("type")) {
                "Flag" -> FlagOp(FlagAction.valueOf(args.optString("action", FlagAction.ADD.name)))
                "RegexDelete" -> RegexDeleteOp(args.optString("pattern"), args.optBoolean("caseInsensitive"))
                "RegexRename" -> RegexRenameOp(args.optString("pattern"), args.optString("replacement"), args.optBoolean("caseInsensitive"))
                "Sort" -> SortOp(
                    SortOp.SortField.valueOf(args.optString("field", SortOp.SortField.NAME.name)),
                    SortDirection.valueOf(args.optString("direction", SortDirection.ASC.name)),
                )
                "RegexSort" -> RegexSortOp(args.optString("pattern"), SortDirection.valueOf(args.optString("direction", SortDirection.ASC.name)))
                "Dedup" -> DedupOp(DedupOp.KeyMode.valueOf(args.optString("keyMode", DedupOp.KeyMode.SERVER_PORT_TYPE.name)))
                "TypeFilter" -> TypeFilterOp(strings("types"), FilterMode.valueOf(args.optString("mode", FilterMode.INCLUDE.name)))
                "RegexFilter" -> RegexFilterOp(
                    args.optString("pattern"),
                    TargetField.valueOf(args.optString("field", TargetField.NAME.name)),
                    args.optBoolean("caseInsensitive"),
                )
                "DiscardRegexFilter" -> DiscardRegexFilterOp(
                    args.optString("pattern"),
                    TargetField.valueOf(args.optString("field", TargetField.NAME.name)),
                    args.optBoolean("caseInsensitive"),
                )
                "UselessFilter" -> UselessFilterOp(strings("extraKeywords"))
                "RegionFilter" -> RegionFilterOp(strings("regions"), FilterMode.valueOf(args.optString("mode", FilterMode.INCLUDE.name)))
                "SetProperty" -> SetPropertyOp(
                    args.optJSONObject("properties")?.let { props ->
                        props.keys().asSequence().associateWith { key ->
                            props.opt(key).takeIf { it != JSONObject.NULL }
                        }
                    } ?: emptyMap()
                )
                "Script" -> ScriptOp(args.optString("code"), args.optInt("timeoutMs", 5000))
                else -> null
            }
        }
    }

    enum class TargetField {
        NAME, SERVER, TYPE, ALL;
        /**
         * Returns the raw text without changing its case; RegexFilterOp and DiscardRegexFilterOp
         * handle case only through their caseInsensitive flag.
         */
        fun extract(p: Proxy): String = when (this) {
            NAME -> p.name
            SERVER -> p.server
            TYPE -> p.type
            // ALL joins the three values with single spaces, so a pattern anchored with ^ or $
            // sees the name at the start and the type at the end.
            ALL -> "${p.name} ${p.server} ${p.type}"
        }
    }
}

/** FlagOp: add the region flag emoji in front of each name, or strip flags. */
enum class FlagAction { ADD, REMOVE }

/** Type and region filters: keep the matching nodes, or drop them. */
enum class FilterMode { INCLUDE, EXCLUDE }

/** Sort order of SortOp and RegexSortOp. */
enum class SortDirection { ASC, DESC }
