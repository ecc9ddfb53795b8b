package com.belnovo.diodos.converter

import android.util.Base64
import android.util.Log
import androidx.transition.PathMotionMerged
import org.json.JSONArray
import org.json.JSONObject
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.representer.Representer

object SubscriptionPreprocessor {

    /**
     * Accepts both the standard and the URL-safe Base64 alphabets plus '='. Whitespace is not
     * allowed, so callers strip it before matching.
     */
    val BASE64_TEXT = Regex("^[A-Za-z0-9+/=_-]+$")

    /**
     * depth counts the Base64 layers already decoded by the recursive call at the end; decoding is
     * attempted only while it is below 3.
     */
    @JvmStatic
    fun preprocess(depth: Int, content: String): String {
        // text keeps its original whitespace for the short-id, section and fallback steps, while
        // trimmed feeds the prefix checks.
        val text = content.removePrefix("\uFEFF")
        val trimmed = text.trim()
        // Blank or whitespace-only input yields an empty string rather than the original
        // whitespace.
        if (trimmed.isEmpty()) return ""

        // --- ERROR PAGES / HTML ---
        if (trimmed.startsWith("<!DOCTYPE html", ignoreCase = true) ||
            trimmed.startsWith("<html", ignoreCase = true)
        ) {
            // An HTML error page is never passed on as proxy data.
            return ""
        }

        // --- Sing-box JSON config ---
        val singboxNonProxy = SingBoxConfigParser.NON_PROXY_TYPES
        val singboxTrimmed = trimmed.trimStart()
        // The substring test can match a key nested anywhere, so the parse below still checks that
        // the root has the key.
        val singboxResult: String? = if (singboxTrimmed.startsWith("{") &&
            (singboxTrimmed.contains("\"outbounds\"") || singboxTrimmed.contains("\"outbound\""))
        ) {
            val outboundsArr = try {
                val root = JSONObject(trimmed)
                when {
                    root.has("outbounds") -> root.getJSONArray("outbounds")
                    // A single "outbound" object is wrapped in a one-element array so both shapes
                    // share the loop; any other value type gives null.
                    root.has("outbound") -> {
                        val ob = root.get("outbound")
                        when (ob) {
                            is JSONArray -> ob
                            is JSONObject -> JSONArray().put(ob)
                            else -> null
                        }
                    }
                    else -> null
                }
            } catch (e: Exception) {
                // Malformed JSON is logged and treated as not Sing-box, so the later formats are
                // still tried.
                Log.w("SingBoxConfigParser", "Invalid Sing-box config: ${e.message}")
                null
            }
            if (outboundsArr != null) {
                val results = mutableListOf<String>()
                for (i in 0 until outboundsArr.length()) {
                    val outbound = outboundsArr.optJSONObject(i) ?: continue
                    val type = outbound.optString("type").lowercase()
                    // The type is lowercased before the NON_PROXY_TYPES lookup. Entries with no
                    // type give an empty string and are still converted unless that set holds it.
                    if (type in singboxNonProxy) continue
                    try {
                        // A failed conversion is logged and skipped, so one bad outbound does not
                        // drop the others.
                        val clashProxy = SingBoxConfigParser.convertOutboundToClash(outbound)
                        results.add(clashProxy.toString())
                    } catch (e: Exception) {
                        Log.w("SingBoxConfigParser", "Failed to convert Sing-box outbound: ${e.message}")
                    }
                }
                // Null when nothing converted, so the input falls through to the later formats
                // instead of returning empty.
                if (results.isNotEmpty()) results.joinToString("\n") else null
            } else null
        } else null

        if (singboxResult != null) return singboxResult

        // --- SIP008 JSON ---
        if (Sip008Parser.looksLikeSip008(trimmed)) {
            // SIP008 is returned trimmed but otherwise unchanged.
            return trimmed
        }

        // --- Normalize short-id ---
        val shortIdRegex = Regex("short-id:([ \\t]*[^#\\n,}]*)")
        val config = shortIdRegex.replace(text) { match ->
            // Quote bare short-id values so YAML keeps them as strings
            val value = match.groupValues[1].trim()
            // Empty or already quoted values are left untouched.
            if (value.isEmpty() || value.startsWith("\"") || value.startsWith("'")) match.value
            else "short-id: \"$value\""
        }

        // --- Clash-yaml ---
        if (Regex("(^|\\n)\\s*proxies\\s*:").containsMatchIn(config)) {
            try {
                val loaderOptions = LoaderOptions().apply {
                    // Caps input at 64 * 1024 * 1024 = 67,108,864 code points and alias use at
                    // 1000 per collection.
                    codePointLimit = 64 * 1024 * 1024
                    maxAliasesForCollections = 1000
                }
                val dumperOptions = DumperOptions()
                val yaml = Yaml(
                    SafeConstructor(loaderOptions),
                    Representer(dumperOptions),
                    dumperOptions,
                    loaderOptions,
                    ConverterYaml.ClashResolver()
                )
                // SafeConstructor builds only plain maps, lists and scalars.
                val root = yaml.load<Any?>(config)
                val rootMap = root as? Map<*, *>
                // Proxy entries that are not maps are dropped.
                val proxies = (rootMap?.get("proxies") as? List<*>)
                    ?.mapNotNull { it as? Map<*, *> }
                val globalClientFp = rootMap?.get("global-client-fingerprint") as? String
                // A missing or empty proxies list falls through to the other formats.
                if (!proxies.isNullOrEmpty()) {
                    return proxies.joinToString("\n") { proxy ->
                        // One proxy per line, inheriting the global client fingerprint
                        val line = JSONObject(proxy)
                        // A proxy's own client-fingerprint wins over the global one.
                        if (globalClientFp != null && !line.has("client-fingerprint")) {
                            line.put("client-fingerprint", globalClientFp)
                        }
                        line.toString()
                    }
                }
            } catch (e: Exception) {
                // Not a usable Clash YAML document; the other formats are tried below
            }
        }

        // --- SSD format ---
        if (trimmed.startsWith("ssd://")) {
            val ssdResult = try {
                val b64 = trimmed.substring(6).trim()
                val base64Candidate = b64.trimEnd('=')
                // Any '-' or '_' means the URL-safe alphabet, which DEFAULT decoding would reject.
                val needsUrl = b64.contains('-') || b64.contains('_')
                // Restores padding, e.g. a 10-character body needs (4 - 10 % 4) % 4 = 2 '=' signs;
                // a 12-character body needs none.
                val paddingNeeded = (4 - base64Candidate.length % 4) % 4
                val padded = "$base64Candidate${"=".repeat(paddingNeeded)}"
                val flags = if (needsUrl) Base64.URL_SAFE else Base64.DEFAULT
                val decoded = String(Base64.decode(padded, flags), Charsets.UTF_8)
                val jsonObj = JSONObject(decoded)
                // Top-level values act as defaults for every server: port 8388, aes-256-gcm and an
                // empty password when absent.
                val defaultPort = jsonObj.optInt("port", 8388)
                val defaultEnc = jsonObj.optString("encryption", "aes-256-gcm")
                val defaultPassword = jsonObj.optString("password", "")
                val defaultPlugin = jsonObj.optString("plugin")
                val defaultPluginOpts = jsonObj.optString("plugin_options")
                val serversArr = jsonObj.optJSONArray("servers")
                // Null lets the input fall through to the later formats.
                if (serversArr == null || serversArr.length() == 0) {
                    null
                } else {
                    val links = mutableListOf<String>()
                    for (i in 0 until serversArr.length()) {
                        val server = serversArr.optJSONObject(i) ?: continue
                        val serverHost = server.optString("server")
                        // Servers without a host are skipped.
                        if (serverHost.isBlank()) continue
                        val enc = server.optString("encryption", defaultEnc)
                        val password = server.optString("password", defaultPassword)
                        val port = server.optInt("port", defaultPort)
                        val remarks = server.optString("remarks").ifBlank { "$serverHost:$port" }
                        // "method:password" is Base64-encoded URL-safe with no padding or line
                        // breaks, so it fits in the userinfo part.
                        val userInfo = Base64.encodeToString(
                            "$enc:$password".toByteArray(Charsets.UTF_8),
                            Base64.NO_PADDING or Base64.NO_WRAP or Base64.URL_SAFE
                        )
                        var plugin = server.optString("plugin", defaultPlugin)
                        val pluginOpts = server.optString("plugin_options", defaultPluginOpts)
                        val queryStr = if (plugin.isNotBlank()) {
                            // Options are joined after ';' before encoding, e.g. "obfs-local" and
                            // "obfs=http" give "obfs-local;obfs=http".
                            if (pluginOpts.isNotBlank()) plugin += ";$pluginOpts"
                            "/?plugin=${PathMotionMerged.encodeUriComponent(plugin)}"
                        } else ""
                        links.add("ss://$userInfo@${PathMotionMerged.uriHost(serverHost)}:$port$queryStr#${PathMotionMerged.encodeUriComponent(remarks)}")
                    }
                    // If every server was skipped, the result is null instead of an empty string.
                    links.joinToString("\n").ifEmpty { null }
                }
            } catch (e: Exception) {
                // The error is logged and the input falls through to the later formats.
                Log.e("SubscriptionPreprocessor", "Failed to parse SSD format: ${e.message}", e)
                null
            }
            if (ssdResult != null) return ssdResult
        }

        // --- sectioned-config ---
        if (Regex("^\\s*\\[(Proxy|server_local)]", setOf(RegexOption.MULTILINE, RegexOption.IGNORE_CASE)).containsMatchIn(text)) {
            val result = try {
                val sectionRegex = Regex("^\\s*\\[(.+?)]\\s*$")
                val lines = text.lineSequence()
                val sb = StringBuilder()
                var insideProxy = false
                for (line0 in lines) {
                    val line = line0.trimEnd('\r')
                    val m = sectionRegex.find(line)
                    if (m != null) {
                        val name = m.groupValues[1].trim().lowercase()
                        // Each header switches the state, so lines under other sections are
                        // ignored until the next proxy section.
                        insideProxy = name == "proxy" || name == "server_local"
                        continue
                    }
                    // Blank lines are dropped and kept lines are joined with '\n', with any
                    // trailing '\r' already removed.
                    if (insideProxy && line.isNotBlank()) {
                        if (sb.isNotEmpty()) sb.append('\n')
                        sb.append(line)
                    }
                }
                // Null when the proxy sections held nothing, so Base64 decoding is still tried.
                sb.toString().trim().ifEmpty { null }
            } catch (e: Exception) {
                null
            }
            if (result != null) return result
        }

        // --- Base64 ---
        val looksLikePlainProxyList = Regex("^\\s*[a-zA-Z][\\w+.-]*://", RegexOption.MULTILINE).containsMatchIn(text)
        if (depth < 3 && !looksLikePlainProxyList) {
            // Whitespace is removed so that line-wrapped Base64 still matches.
            val compact = trimmed.replace("\\s".toRegex(), "")
            if (compact.length >= 8 && compact.matches(BASE64_TEXT)) {
                val base64Candidate = compact.trimEnd('=')
                val paddingNeeded = (4 - base64Candidate.length % 4) % 4
                val padded = "$base64Candidate${"=".repeat(paddingNeeded)}"
                // URL-safe decoding is tried first when '-' or '_' appears; otherwise DEFAULT is
                // tried first and URL-safe second.
                val urlSafeFirst = compact.contains('-') || compact.contains('_')
                val modes = if (urlSafeFirst) listOf(Base64.NO_WRAP or Base64.URL_SAFE, Base64.DEFAULT)
                else listOf(Base64.DEFAULT, Base64.NO_WRAP or Base64.URL_SAFE)
                val decoded: String? = modes.firstNotNullOfOrNull { mode ->
                    val decodedValue = try {
                        String(
                            Base64.decode(padded, mode),
                            Charsets.UTF_8
                        )
                    } catch (e: Exception) {
                        null
                    } ?: return@firstNotNullOfOrNull null
                    val decodedTrimmed = decodedValue.trim()
                    // U+FFFD in the output means the bytes were not valid UTF-8, so that mode's
                    // result is rejected.
                    if (decodedTrimmed.isNotEmpty() && !decodedTrimmed.contains('\uFFFD')) {
                        // The decoded text is accepted if it looks like links, name=type lines,
                        // Clash YAML, JSON or a YAML list.
                        if (
                            Regex("^\\s*[a-zA-Z][\\w+.-]*://\\S+", RegexOption.MULTILINE).containsMatchIn(decodedTrimmed) ||
                            Regex("^[^=\\n]+=\\s*[\\w-]+\\s*,", RegexOption.MULTILINE).containsMatchIn(decodedTrimmed) ||
                            Regex("(^|\\n)\\s*proxies\\s*:").containsMatchIn(decodedTrimmed) ||
                            decodedTrimmed.startsWith("{") ||
                            decodedTrimmed.startsWith("[") ||
                            decodedTrimmed.startsWith("- ")
                        ) return@firstNotNullOfOrNull decodedValue
                    }
                    // Nested Base64 is decoded again on the next level
                    val compactDecoded = decodedValue.replace("\\s".toRegex(), "")
                    // Decoded text that is itself Base64-like is kept, so the recursive call can
                    // decode the next layer.
                    if (compactDecoded.length >= 8 && compactDecoded.matches(BASE64_TEXT)) decodedValue else null
                }
                // The recursion runs every check again on the decoded text, so formats wrapped in
                // Base64 are handled too.
                if (decoded != null) return preprocess(depth + 1, decoded)
            }
        }

        // Unrecognised input is returned without trimming and without the short-id quoting, which
        // is applied only to YAML.
        return text
    }
}
