/*
 * Stand-in for the native proxy core behind Bridge.java (libbridge.so, a Go proxy engine that
 * can't be had here). ShadowBridge hands every native call to this object. It answers from what
 * the app handed it: the YAML profile it was told to load or validate (proxies, groups, rules,
 * providers), the selections patched, the overrides written and the tunnel mode set. Providers
 * and profiles are downloaded for real with HttpURLConnection; a delay test times a real request
 * (directly, or through an HTTP or SOCKS5 proxy) or, for other protocols, a TCP connect to the
 * proxy's server. No traffic is routed, so traffic, connections and rule hits stay empty. Every
 * CompletableDeferred and FetchCallback is completed, with a ClashException on failure. Of the
 * extension calls (nativeExtCall), override.run, the only one the app makes, runs the script for
 * real in Mozilla Rhino; any other method answers an error, as the hop probe does.
 */
package com.belnovo.diodos.core.bridge

import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.concurrent.Executors
import kotlinx.coroutines.CompletableDeferred
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.ContextFactory
import org.mozilla.javascript.Function
import org.mozilla.javascript.NativeJSON
import org.mozilla.javascript.Scriptable
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.json.JsonParser
import org.yaml.snakeyaml.Yaml

object CoreStandIn {
    private const val TIMEOUT = 65535
    private const val DEFAULT_TEST_URL = "https://www.gstatic.com/generate_204"

    private class ProviderState(
        val name: String,
        val type: String,
        val vehicle: String,
        val url: String?,
        val file: File?,
        val spec: Map<*, *>,
    ) {
        var updatedAt = 0L
        var subscription: LongArray? = null
        var proxies: List<Map<*, *>> = emptyList()
    }

    private class Rule(val type: String, val payload: String, val target: String) {
        var disabled = false
    }

    private val lock = Any()
    private val worker = Executors.newCachedThreadPool { Thread(it, "core-stand-in").apply { isDaemon = true } }

    private var home = File(".")
    private var versionName = "unknown"
    private var userAgent = "meta"

    private var loaded: Map<*, *>? = null
    private val proxies = LinkedHashMap<String, Map<*, *>>()
    private val groups = LinkedHashMap<String, Map<*, *>>()
    private val providers = LinkedHashMap<String, ProviderState>()
    private val rules = ArrayList<Rule>()
    private val selections = HashMap<String, String>()
    private val pins = HashMap<String, String>()
    private val delays = HashMap<String, Int>()
    private val overrides = arrayOfNulls<String>(2)
    private var tunnelMode: String? = null

    private var logcat: LogcatInterface? = null
    private var proxyUpdates: LogcatInterface? = null
    private var extEvents: LogcatInterface? = null
    private var tailscaleAuth: LogcatInterface? = null

    private var loadTotal = 0
    private var loadDone = 0
    private var loadActive = false
    private var loadFinished = false
    private val loadPending = ArrayList<String>()

    private var usageRecording = false
    private var tunFd = -1

    // ---- setup -------------------------------------------------------------------------------

    fun init(baseDir: String, version: String) = synchronized(lock) {
        home = File(baseDir).apply { mkdirs() }
        versionName = version
        overrides[1] = persistFile().takeIf { it.exists() }?.readText()
    }

    fun setUserAgent(ua: String) {
        userAgent = ua
    }

    fun coreVersion(): String = "stand-in/$versionName"

    // Only the Persist slot (1) outlives the process, as a file in the core's home.
    private fun persistFile() = File(home, "override.persist.json")

    // ---- loading -----------------------------------------------------------------------------

    fun load(done: CompletableDeferred<Unit>, path: String, extraRules: Array<String>?, replaceRules: Boolean) {
        worker.execute {
            try {
                val config = parseProfile(configFile(path))
                val state = buildState(config, extraRules, replaceRules)
                // Like the core, an HTTP provider with a file from an earlier fetch is read from it;
                // only the missing ones are downloaded, and those make up the load progress.
                val missing = state.providers.values.filter { it.vehicle == "HTTP" && it.file?.exists() != true }
                synchronized(lock) {
                    loadTotal = missing.size
                    loadDone = 0
                    loadPending.clear()
                    loadActive = true
                    loadFinished = false
                }
                for (provider in state.providers.values) {
                    val download = provider in missing
                    val error = refreshProvider(provider, allowDownload = download)
                    synchronized(lock) {
                        if (download) {
                            if (error == null) loadDone++ else loadPending.add(provider.url.orEmpty())
                        }
                    }
                    if (error != null) log("warning", "provider ${provider.name}: $error")
                }
                val summary = synchronized(lock) {
                    install(state)
                    loadActive = false
                    loadFinished = true
                    "${proxies.size} proxies, ${groups.size} groups, ${rules.size} rules"
                }
                log("info", "loaded $summary from $path")
                done.complete(Unit)
            } catch (e: Exception) {
                synchronized(lock) {
                    loadActive = false
                }
                log("error", "load failed: ${e.message}")
                done.completeExceptionally(ClashException(e.message ?: e.toString()))
            }
        }
    }

    fun reset() = synchronized(lock) {
        loaded = null
        proxies.clear()
        groups.clear()
        providers.clear()
        rules.clear()
        selections.clear()
        pins.clear()
        delays.clear()
        tunnelMode = null
        // Both override slots too: init reads the persisted one back from its file.
        overrides.fill(null)
        loadTotal = 0
        loadDone = 0
        loadPending.clear()
        loadActive = false
        loadFinished = false
    }

    fun queryLoadProgress(): String = synchronized(lock) {
        buildJsonObject {
            put("active", loadActive)
            put("total", loadTotal)
            put("done", loadDone)
            put("pending", JsonArray(loadPending.map { JsonPrimitive(it) }))
            put("finished", loadFinished)
        }.toString()
    }

    /** Downloads the providers the last load could not fetch, directly. */
    fun retryFailedProviders(): String {
        if (synchronized(lock) { loaded } == null) {
            return buildJsonObject { put("error", "no profile loaded") }.toString()
        }
        val failed = synchronized(lock) { providers.values.filter { it.url in loadPending } }
        val succeeded = ArrayList<String>()
        val stillFailed = ArrayList<String>()
        for (provider in failed) {
            if (refreshProvider(provider, allowDownload = true) == null) {
                succeeded.add(provider.name)
                synchronized(lock) {
                    loadPending.remove(provider.url)
                    loadDone++
                    registerProviderProxies(provider)
                }
            } else {
                stillFailed.add(provider.name)
            }
        }
        return buildJsonObject {
            put("proxy", "DIRECT")
            put("succeeded", JsonArray(succeeded.map { JsonPrimitive(it) }))
            put("failed", JsonArray(stillFailed.map { JsonPrimitive(it) }))
        }.toString()
    }

    // ---- fetching ----------------------------------------------------------------------------

    /** stages: download the profile, fetch its providers, verify it. */
    fun fetch(callback: FetchCallback, url: String?, path: String, download: Boolean, fetchProviders: Boolean, verify: Boolean) {
        worker.execute {
            try {
                val target = configFile(path)
                if (download && url != null) {
                    report(callback, "FetchConfiguration", listOf(url), -1, 0)
                    target.parentFile?.mkdirs()
                    target.writeBytes(httpGet(url).second)
                    report(callback, "FetchConfiguration", listOf("Complete"), 100, 100)
                }
                if (fetchProviders || verify) {
                    val config = parseProfile(target)
                    val state = buildState(config, null, false)
                    if (fetchProviders) {
                        val http = state.providers.values.filter { it.vehicle == "HTTP" }
                        http.forEachIndexed { index, provider ->
                            report(callback, "FetchProviders", listOf(provider.name), index, http.size)
                            refreshProvider(provider, allowDownload = true)?.let { error ->
                                if (verify) throw IllegalStateException("provider ${provider.name}: $error")
                            }
                        }
                    }
                    if (verify) {
                        report(callback, "Verifying", emptyList(), -1, 0)
                    }
                }
                callback.complete(null)
            } catch (e: Exception) {
                callback.complete(e.message ?: e.toString())
            }
        }
    }

    /** Downloads a rule-set bundle into the core's home, named after the URL's last segment. */
    fun syncBundle(callback: FetchCallback, url: String) {
        worker.execute {
            try {
                report(callback, "FetchProviders", listOf(url), 0, 1)
                val name = URL(url).path.substringAfterLast('/').ifEmpty { "bundle" }
                File(home, name).writeBytes(httpGet(url).second)
                report(callback, "FetchProviders", listOf(url), 1, 1)
                callback.complete(null)
            } catch (e: Exception) {
                callback.complete(e.message ?: e.toString())
            }
        }
    }

    private fun report(callback: FetchCallback, action: String, args: List<String>, progress: Int, max: Int) {
        callback.report(
            buildJsonObject {
                put("action", action)
                put("args", JsonArray(args.map { JsonPrimitive(it) }))
                put("progress", progress)
                put("max", max)
            }.toString(),
        )
    }

    // ---- groups and proxies ------------------------------------------------------------------

    fun queryGroupNames(excludeNotSelectable: Boolean): String = synchronized(lock) {
        // A group marked hidden is left out of the list.
        val names = groups.keys.filter { groups[it]!!["hidden"] != true }
            .filter { !excludeNotSelectable || groupType(it) in setOf("Selector", "URLTest", "Fallback") }
        JsonArray(names.map { JsonPrimitive(it) }).toString()
    }

    fun queryGroup(name: String, sortBy: String, summary: Boolean): String = synchronized(lock) {
        if (name !in groups) return "{}"
        val members = members(name)
        val sorted = when (sortBy) {
            "Title" -> members.sorted()
            // Untested (0) and timed-out members go last.
            "Delay" -> members.sortedBy { (delays[it] ?: 0).let { d -> if (d in 1 until TIMEOUT) d else Int.MAX_VALUE } }
            else -> members
        }
        val entries = if (summary) emptyList() else sorted.map { member ->
            buildJsonObject {
                put("name", member)
                put("subtitle", subtitle(member))
                put("type", typeOf(member))
                put("delay", delays[member] ?: 0)
            }
        }
        buildJsonObject {
            put("type", groupType(name))
            put("proxies", JsonArray(entries))
            put("now", now(name))
            (groups[name]!!["icon"] as? String)?.let { put("icon", it) }
            pins[name]?.let { put("pinned", it) }
        }.toString()
    }

    /**
     * A Selector takes the member as its choice; a URLTest or Fallback group is pinned to it. Any
     * other group, or a name that is not a member, is refused.
     */
    fun patchSelector(group: String, name: String): Boolean {
        synchronized(lock) {
            if (group !in groups || name !in members(group)) return false
            when (groupType(group)) {
                "Selector" -> selections[group] = name
                "URLTest", "Fallback" -> pins[group] = name
                else -> return false
            }
        }
        proxyUpdate("groups", group, name, "", false, 0)
        return true
    }

    fun resetSelector(group: String): Boolean {
        synchronized(lock) {
            if (group !in groups) return false
            selections.remove(group)
            pins.remove(group)
        }
        proxyUpdate("groups", group, "", "", false, 0)
        return true
    }

    fun queryProxyDelay(name: String, url: String): Int = testDelay(null, name, testUrl(url))

    fun healthCheck(done: CompletableDeferred<Unit>, group: String) {
        worker.execute {
            val members = synchronized(lock) { if (group in groups) members(group) else emptyList() }
            val url = testUrl(synchronized(lock) { groups[group]?.get("url") as? String })
            members.map { member -> worker.submit { testDelay(group, member, url) } }.forEach { it.get() }
            done.complete(Unit)
        }
    }

    fun healthCheckProxy(done: CompletableDeferred<Unit>, proxy: String, url: String) {
        worker.execute {
            testDelay(null, proxy, testUrl(url))
            done.complete(Unit)
        }
    }

    fun healthCheckAll() {
        val names = synchronized(lock) { groups.keys.toList() }
        for (group in names) healthCheck(CompletableDeferred(), group)
    }

    /**
     * The test URL set by an override (Session before Persist) with override-test-url on, else the
     * given one, else the default.
     */
    private fun testUrl(given: String?): String = synchronized(lock) {
        overrides.firstNotNullOfOrNull { json ->
            json?.let { Json.parseToJsonElement(it).jsonObject }
                ?.takeIf { (it["override-test-url"] as? JsonPrimitive)?.content == "true" }
                ?.let { (it["test-url"] as? JsonPrimitive)?.content }
        } ?: given?.takeIf { it.isNotBlank() } ?: DEFAULT_TEST_URL
    }

    /** Follows the choice of nested groups down to a proxy and resolves its server. */
    fun resolveProxyServer(name: String): String {
        val leaf = synchronized(lock) { leafOf(name) }
        val spec = synchronized(lock) { proxies[leaf] }
        val server = spec?.get("server") as? String
            ?: return buildJsonObject { put("error", "no server behind $name") }.toString()
        val address = runCatching { InetAddress.getByName(server) }.getOrNull()
        return buildJsonObject {
            put("host", server)
            put("entry", leaf)
            address?.let {
                put("ip", it.hostAddress)
                put("ipv6", it is java.net.Inet6Address)
            }
            put("privateDns", false)
        }.toString()
    }

    // ---- providers ---------------------------------------------------------------------------

    fun queryProviders(): String = synchronized(lock) {
        JsonArray(providers.values.map { providerJson(it) }).toString()
    }

    fun queryProviderDetail(name: String): String = synchronized(lock) {
        providers[name]?.let { providerJson(it).toString() } ?: ""
    }

    fun updateProvider(done: CompletableDeferred<Unit>, type: String, name: String) {
        worker.execute {
            val provider = synchronized(lock) { providers[name]?.takeIf { it.type.equals(type, true) } }
            val error = if (provider == null) "no $type provider $name" else refreshProvider(provider, allowDownload = true)
            if (error == null) {
                synchronized(lock) { registerProviderProxies(provider!!) }
                done.complete(Unit)
            } else {
                done.completeExceptionally(ClashException(error))
            }
        }
    }

    /** Takes the provider's content from the app instead of downloading it. */
    fun sideUpdateProvider(done: CompletableDeferred<Unit>, name: String, body: ByteArray) {
        worker.execute {
            val provider = synchronized(lock) { providers[name] }
            val file = provider?.file
            if (provider == null || file == null) {
                done.completeExceptionally(ClashException("no provider $name with a file"))
                return@execute
            }
            file.parentFile?.mkdirs()
            file.writeBytes(body)
            val error = refreshProvider(provider, allowDownload = false)
            if (error == null) {
                synchronized(lock) { registerProviderProxies(provider) }
                done.complete(Unit)
            } else {
                done.completeExceptionally(ClashException(error))
            }
        }
    }

    private fun providerJson(provider: ProviderState): JsonObject = buildJsonObject {
        put("name", provider.name)
        put("type", provider.type)
        put("vehicleType", provider.vehicle)
        put("updatedAt", provider.updatedAt)
        provider.subscription?.let { (upload, download, total, expire) ->
            put("subscriptionInfo", buildJsonObject {
                put("upload", upload)
                put("download", download)
                put("total", total)
                put("expire", expire)
            })
        }
    }

    /** Returns null on success, else the error. */
    private fun refreshProvider(provider: ProviderState, allowDownload: Boolean): String? = try {
        val file = provider.file
        if (provider.vehicle == "HTTP" && allowDownload && provider.url != null) {
            val (headers, body) = httpGet(provider.url)
            file?.parentFile?.mkdirs()
            file?.writeBytes(body)
            headers["subscription-userinfo"]?.let { provider.subscription = parseUserInfo(it) }
            if (provider.type == "Proxy") provider.proxies = parseProviderProxies(String(body), provider.spec)
        } else if (provider.vehicle == "Inline") {
            if (provider.type == "Proxy") provider.proxies = listOfMaps(provider.spec["payload"])
        } else if (file != null && file.exists()) {
            if (provider.type == "Proxy") provider.proxies = parseProviderProxies(file.readText(), provider.spec)
        } else {
            throw IllegalStateException("${file ?: provider.name} not found")
        }
        provider.updatedAt = System.currentTimeMillis()
        null
    } catch (e: Exception) {
        e.message ?: e.toString()
    }

    private fun parseProviderProxies(text: String, spec: Map<*, *>): List<Map<*, *>> {
        val list = listOfMaps((Yaml().load<Any?>(text) as? Map<*, *>)?.get("proxies"))
        val filter = (spec["filter"] as? String)?.let { Regex(it) }
        return list.filter { filter == null || filter.containsMatchIn(it["name"].toString()) }
    }

    private fun parseUserInfo(info: String): LongArray {
        val values = info.split(';').mapNotNull { part ->
            part.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim().toDoubleOrNull() }
        }.toMap()
        return longArrayOf(
            values["upload"]?.toLong() ?: 0,
            values["download"]?.toLong() ?: 0,
            values["total"]?.toLong() ?: 0,
            values["expire"]?.let { (it * 1000).toLong() } ?: 0,
        )
    }

    // ---- rules -------------------------------------------------------------------------------

    /** Like Bridge.nativeQueryRules, takes a page number and a page size. */
    fun queryRules(pageIndex: Int, count: Int): String = synchronized(lock) {
        val size = count.coerceAtLeast(0)
        val page = rules.withIndex().drop(pageIndex.coerceAtLeast(0) * size).take(size)
        buildJsonObject {
            put("total", rules.size)
            put("rules", JsonArray(page.map { (index, rule) ->
                buildJsonObject {
                    put("index", index)
                    put("type", rule.type)
                    put("payload", rule.payload)
                    put("proxy", rule.target)
                    put("proxyChain", chainOf(rule.target).joinToString(" -> "))
                    put("size", -1)
                    put("disabled", rule.disabled)
                    put("hitCount", 0)
                }
            }))
        }.toString()
    }

    fun setRuleDisabled(index: Int, disabled: Boolean): Boolean = synchronized(lock) {
        val rule = rules.getOrNull(index) ?: return false
        rule.disabled = disabled
        true
    }

    // ---- tunnel, configuration and overrides -------------------------------------------------

    fun setTunnelMode(mode: String): Boolean {
        val value = mode.lowercase()
        if (value !in setOf("direct", "global", "rule")) return false
        synchronized(lock) { tunnelMode = value }
        return true
    }

    fun queryTunnelState(): String = buildJsonObject { put("mode", effectiveMode()) }.toString()

    /** The profile's general settings with the Persist override, then the Session one, applied. */
    fun queryConfiguration(): String = synchronized(lock) {
        val result = LinkedHashMap<String, JsonElement>()
        for (key in listOf("port", "socks-port", "mixed-port", "allow-lan", "ipv6", "log-level")) {
            when (val value = loaded?.get(key)) {
                is Number -> result[key] = JsonPrimitive(value)
                is Boolean -> result[key] = JsonPrimitive(value)
                is String -> result[key] = JsonPrimitive(value)
            }
        }
        for (slot in listOf(1, 0)) {
            overrides[slot]?.let { Json.parseToJsonElement(it).jsonObject }?.forEach { (key, value) ->
                if (value !is JsonObject && value != JsonNull) result[key] = value
            }
        }
        result["mode"] = JsonPrimitive(effectiveMode())
        JsonObject(result).toString()
    }

    fun readOverride(slot: Int): String = synchronized(lock) { overrides[slot] ?: "{}" }

    fun writeOverride(slot: Int, json: String) = synchronized(lock) {
        overrides[slot] = json
        if (slot == 1) persistFile().apply { parentFile?.mkdirs() }.writeText(json)
    }

    fun clearOverride(slot: Int) = synchronized(lock) {
        overrides[slot] = null
        if (slot == 1) persistFile().delete()
    }

    private fun effectiveMode(): String = synchronized(lock) {
        tunnelMode
            ?: overrides[0]?.let { modeIn(it) }
            ?: overrides[1]?.let { modeIn(it) }
            ?: (loaded?.get("mode") as? String)?.lowercase()
            ?: "rule"
    }

    private fun modeIn(json: String): String? =
        (Json.parseToJsonElement(json).jsonObject["mode"] as? JsonPrimitive)?.content

    // ---- listeners, traffic and the rest -----------------------------------------------------

    fun subscribeLogcat(listener: LogcatInterface) {
        logcat = listener
    }

    fun subscribeProxyUpdates(listener: LogcatInterface) {
        proxyUpdates = listener
    }

    fun subscribeExtEvents(listener: LogcatInterface) {
        extEvents = listener
    }

    fun subscribeTailscaleAuth(listener: LogcatInterface) {
        tailscaleAuth = listener
    }

    fun setUsageRecording(track: Boolean) {
        usageRecording = track
    }

    /** No traffic passes through the stand-in, so there is never usage to hand out. */
    fun drainUsage(): String = "[]"

    fun queryConnections(): String = buildJsonObject {
        put("downloadTotal", 0)
        put("uploadTotal", 0)
        put("connections", JsonArray(emptyList()))
        // This is the JVM heap in use, not the memory of a native core.
        put("memory", Runtime.getRuntime().let { it.totalMemory() - it.freeMemory() })
        put("total", 0)
    }.toString()

    fun startTun(fd: Int) {
        tunFd = fd
        log("info", "tun started on fd $fd (no packets are routed by the stand-in)")
    }

    fun stopTun() {
        tunFd = -1
    }

    /** Tells the app the problem instead of a hop, so it falls back to its own ping. */
    fun probeHop(): String = buildJsonObject { put("error", "hop probing needs the native core") }.toString()

    /** Reads the colo code from the Cloudflare trace page of dst. */
    fun cloudflareColo(dst: String, timeoutMs: Int): String = runCatching {
        val text = String(httpGet("http://$dst/cdn-cgi/trace", timeoutMs).second)
        text.lineSequence().firstOrNull { it.startsWith("colo=") }?.substringAfter('=').orEmpty()
    }.getOrDefault("")

    // ---- extension calls ---------------------------------------------------------------------

    /**
     * override.run: the config JSON at configPath goes to the script as `config`; the script's
     * main(config) gives the result, or, without a main, what `config` holds after the script ran
     * (the converter's script operator sets it). The result is written as JSON to outPath; a
     * failure, a timeout included, writes nothing and answers the error.
     */
    fun extCall(method: String, params: String): String {
        if (method != "override.run") return buildJsonObject { put("error", "$method needs the native core") }.toString()
        val cmd = Json.parseToJsonElement(params).jsonObject
        fun arg(key: String) = (cmd[key] as JsonPrimitive).content
        return try {
            val out = runScript(arg("code"), File(arg("configPath")).readText(), arg("timeout").toInt())
            File(arg("outPath")).writeText(out)
            buildJsonObject { put("ok", true) }.toString()
        } catch (e: Throwable) {
            log("error", "override script: ${e.message}")
            buildJsonObject { put("error", e.message ?: e.toString()) }.toString()
        }
    }

    /** Interpreted, so Rhino counts instructions: past the deadline the script is stopped. */
    private val scripts = object : ContextFactory() {
        override fun observeInstructionCount(cx: Context, instructionCount: Int) {
            if (System.nanoTime() > cx.getThreadLocal("deadline") as Long) throw Error("script timed out")
        }
    }

    private fun runScript(code: String, configJson: String, timeoutSec: Int): String = scripts.enterContext().use { cx ->
        cx.isInterpretedMode = true
        cx.languageVersion = Context.VERSION_ES6
        cx.instructionObserverThreshold = 10_000
        cx.putThreadLocal("deadline", System.nanoTime() + timeoutSec * 1_000_000_000L)
        val scope = cx.initSafeStandardObjects()
        // console.log/info/warn/error go to the core's log, as the app's example scripts expect.
        val console = cx.newObject(scope)
        for ((name, level) in mapOf("log" to "info", "info" to "info", "warn" to "warning", "error" to "error")) {
            ScriptableObject.putProperty(console, name, object : BaseFunction() {
                override fun call(cx: Context, scope: Scriptable, thisObj: Scriptable?, args: Array<Any?>): Any {
                    log(level, args.joinToString(" ") { Context.toString(it) })
                    return Context.getUndefinedValue()
                }
            })
        }
        ScriptableObject.putProperty(scope, "console", console)
        val config = JsonParser(cx, scope).parseValue(configJson)
        ScriptableObject.putProperty(scope, "config", config)
        cx.evaluateString(scope, code, "override", 1, null)
        val main = ScriptableObject.getProperty(scope, "main")
        val result = if (main is Function) main.call(cx, scope, scope, arrayOf(config)) else ScriptableObject.getProperty(scope, "config")
        NativeJSON.stringify(cx, scope, result, null, null) as? String ?: throw IllegalStateException("the script returned no config")
    }

    // ---- profile parsing ---------------------------------------------------------------------

    private class State(
        val config: Map<*, *>,
        val proxies: LinkedHashMap<String, Map<*, *>>,
        val groups: LinkedHashMap<String, Map<*, *>>,
        val providers: LinkedHashMap<String, ProviderState>,
        val rules: List<Rule>,
    )

    /** A directory holds its profile as config.yaml. */
    private fun configFile(path: String): File = File(path).let { if (it.isDirectory || !it.name.contains('.')) File(it, "config.yaml") else it }

    private fun parseProfile(file: File): Map<*, *> {
        if (!file.exists()) throw IllegalStateException("${file.path} not found")
        // An empty profile is the core's defaults: no proxies, groups or rules.
        return when (val document = Yaml().load<Any?>(file.readText())) {
            null -> emptyMap<Any, Any>()
            is Map<*, *> -> document
            else -> throw IllegalStateException("${file.name} is not a YAML mapping")
        }
    }

    /**
     * Checks the profile the way a load would: proxies need a name and type, names are unique,
     * and every group member, provider use and rule target must exist.
     */
    private fun buildState(config: Map<*, *>, extraRules: Array<String>?, replaceRules: Boolean): State {
        val proxies = LinkedHashMap<String, Map<*, *>>()
        for (proxy in listOfMaps(config["proxies"])) {
            val name = proxy["name"] as? String ?: throw IllegalStateException("proxy without name")
            // Only a missing type is refused here; an unknown proxy type is kept and typeOf calls
            // it Unknown, where a Clash core refuses to load a proxy type it does not support.
            if (proxy["type"] == null) throw IllegalStateException("proxy $name: missing type")
            if (proxies.put(name, proxy) != null) throw IllegalStateException("duplicate proxy name $name")
        }
        val providers = LinkedHashMap<String, ProviderState>()
        for ((key, type) in listOf("proxy-providers" to "Proxy", "rule-providers" to "Rule")) {
            (config[key] as? Map<*, *>)?.forEach { (name, spec) ->
                spec as? Map<*, *> ?: throw IllegalStateException("$key $name: not a mapping")
                val vehicle = when ((spec["type"] as? String)?.lowercase()) {
                    "http" -> "HTTP"
                    "file" -> "File"
                    "inline" -> "Inline"
                    else -> throw IllegalStateException("$key $name: unknown type ${spec["type"]}")
                }
                val path = (spec["path"] as? String)
                    ?: (spec["url"] as? String)?.let { "./${key.substringBefore('-')}s/${Integer.toHexString(it.hashCode())}.yaml" }
                providers[name.toString()] = ProviderState(
                    name.toString(), type, vehicle, spec["url"] as? String,
                    path?.let { File(home, it).normalize() }, spec,
                )
            }
        }
        val groups = LinkedHashMap<String, Map<*, *>>()
        for (group in listOfMaps(config["proxy-groups"])) {
            // A group's type is not checked here, so an unknown one loads and groupType reports
            // Unknown, where a Clash core refuses a group type it does not know.
            val name = group["name"] as? String ?: throw IllegalStateException("proxy group without name")
            if (name in proxies || groups.put(name, group) != null) throw IllegalStateException("duplicate proxy name $name")
        }
        val known = proxies.keys + groups.keys + builtIn.keys
        for ((name, group) in groups) {
            (group["proxies"] as? List<*>)?.forEach { member ->
                if (member.toString() !in known) throw IllegalStateException("proxy group $name: proxy $member not found")
            }
            (group["use"] as? List<*>)?.forEach { use ->
                if (providers[use.toString()]?.type != "Proxy") throw IllegalStateException("proxy group $name: provider $use not found")
            }
        }
        val lines = (config["rules"] as? List<*>).orEmpty().map { it.toString() }
        val all = when {
            extraRules == null -> lines
            replaceRules -> extraRules.toList()
            else -> extraRules.toList() + lines
        }
        val rules = all.map { line ->
            val parts = line.split(',').map { it.trim() }
            val rule = if (parts[0].equals("MATCH", true) && parts.size >= 2) {
                Rule("Match", "", parts[1])
            } else if (parts.size >= 3) {
                // Any rule type is taken as given, e.g. FOO,bar,DIRECT becomes a rule of type FOO
                // with payload bar; only the target is checked, where a Clash core refuses a rule
                // type it does not know.
                Rule(parts[0], parts[1], parts[2])
            } else {
                throw IllegalStateException("rule $line: missing target")
            }
            if (rule.target !in known) throw IllegalStateException("rule $line: proxy ${rule.target} not found")
            rule
        }
        return State(config, proxies, groups, providers, rules)
    }

    private fun install(state: State) {
        loaded = state.config
        proxies.clear()
        proxies.putAll(state.proxies)
        groups.clear()
        groups.putAll(state.groups)
        providers.clear()
        providers.putAll(state.providers)
        providers.values.forEach { registerProviderProxies(it) }
        rules.clear()
        rules.addAll(state.rules)
        selections.keys.retainAll(groups.keys)
        pins.keys.retainAll(groups.keys)
    }

    private fun registerProviderProxies(provider: ProviderState) {
        for (proxy in provider.proxies) {
            val name = proxy["name"]?.toString() ?: continue
            proxies.putIfAbsent(name, proxy)
        }
    }

    // ---- group resolution --------------------------------------------------------------------

    private fun members(group: String): List<String> {
        val spec = groups[group] ?: return emptyList()
        val result = LinkedHashSet<String>()
        (spec["proxies"] as? List<*>)?.forEach { result.add(it.toString()) }
        val filter = (spec["filter"] as? String)?.let { Regex(it) }
        (spec["use"] as? List<*>)?.forEach { use ->
            providers[use.toString()]?.proxies?.forEach { proxy ->
                val name = proxy["name"].toString()
                if (filter == null || filter.containsMatchIn(name)) result.add(name)
            }
        }
        if (spec["include-all"] == true || spec["include-all-proxies"] == true) {
            proxies.keys.filter { filter == null || filter.containsMatchIn(it) }.forEach { result.add(it) }
        }
        return result.toList()
    }

    /**
     * A Selector shows its choice; a pinned group its pin; a URLTest group its fastest tested
     * member; a Fallback group its first member that answered; otherwise the first member.
     */
    private fun now(group: String): String {
        val members = members(group)
        selections[group]?.takeIf { it in members }?.let { return it }
        pins[group]?.takeIf { it in members }?.let { return it }
        val alive = members.filter { (delays[it] ?: 0) in 1 until TIMEOUT }
        // URLTest takes the lowest delay outright, e.g. members at 120 and 110 ms give the 110 ms
        // one, and any tolerance setting is ignored; a Clash core keeps the current member while
        // it is within the group's tolerance of the fastest.
        return when (groupType(group)) {
            "URLTest" -> alive.minByOrNull { delays[it]!! } ?: members.firstOrNull()
            "Fallback" -> alive.firstOrNull() ?: members.firstOrNull()
            "Relay", "LoadBalance" -> ""
            else -> members.firstOrNull()
        } ?: ""
    }

    private fun leafOf(name: String, seen: Set<String> = emptySet()): String =
        if (name in groups && name !in seen) leafOf(now(name), seen + name) else name

    private fun chainOf(target: String): List<String> {
        val chain = arrayListOf(target)
        while (chain.last() in groups && chain.size <= groups.size) {
            chain.add(now(chain.last()).ifEmpty { return chain })
        }
        return chain
    }

    private fun groupType(group: String): String = when ((groups[group]?.get("type") as? String)?.lowercase()) {
        "select" -> "Selector"
        "url-test" -> "URLTest"
        "fallback" -> "Fallback"
        "load-balance" -> "LoadBalance"
        "relay" -> "Relay"
        "smart" -> "Smart"
        else -> "Unknown"
    }

    private fun typeOf(name: String): String {
        if (name in groups) return groupType(name)
        builtIn[name]?.let { return it }
        val spec = proxies[name] ?: return "Unknown"
        return when ((spec["type"] as? String)?.lowercase()) {
            "ss" -> "Shadowsocks"
            "ssr" -> "ShadowsocksR"
            "snell" -> "Snell"
            "socks5" -> "Socks5"
            "http" -> if (spec["tls"] == true) "Https" else "Http"
            "vmess" -> "Vmess"
            "vless" -> "Vless"
            "trojan" -> "Trojan"
            "hysteria" -> "Hysteria"
            "hysteria2" -> "Hysteria2"
            "tuic" -> "Tuic"
            "wireguard" -> "WireGuard"
            "ssh" -> "Ssh"
            "mieru" -> "Mieru"
            "anytls" -> "AnyTLS"
            "direct" -> "Direct"
            "reject" -> "Reject"
            "dns" -> "Dns"
            "sudoku" -> "Sudoku"
            "tailscale" -> "Tailscale"
            "openvpn" -> "OpenVPN"
            "easytier" -> "EasyTier"
            else -> "Unknown"
        }
    }

    private fun subtitle(name: String): String =
        if (name in groups) "${groupType(name)}(${now(name)})" else typeOf(name)

    /**
     * Clash cores also keep a built-in GLOBAL selector that global mode routes through; here no
     * GLOBAL group exists unless the profile defines one.
     */
    private val builtIn = mapOf(
        "DIRECT" to "Direct",
        "REJECT" to "Reject",
        "REJECT-DROP" to "RejectDrop",
        "PASS" to "Pass",
        "COMPATIBLE" to "Compatible",
    )

    // ---- measuring ---------------------------------------------------------------------------

    /**
     * Times a request to url made directly, or through the proxy when it is an HTTP or SOCKS5
     * one; any other protocol can only be reached with a TCP connect to its server. A group is
     * tested through the member it uses. Failure records the timeout value.
     */
    private fun testDelay(group: String?, name: String, url: String): Int {
        // A Relay or LoadBalance group has no current member here: now gives an empty name, leafOf
        // ends at it, no spec or server is found, and the test records the timeout, 65535, for the
        // group and for the empty name. A Clash core measures through the group itself.
        val (leaf, spec, type) = synchronized(lock) { leafOf(name).let { Triple(it, proxies[it], typeOf(it)) } }
        val started = System.nanoTime()
        val ok = runCatching {
            val server = spec?.get("server")?.toString()
            val port = spec?.get("port")?.toString()?.toIntOrNull()
            when {
                type == "Reject" || type == "RejectDrop" -> false
                type == "Direct" || type == "Pass" || type == "Compatible" -> httpStatus(url, java.net.Proxy.NO_PROXY)
                server == null || port == null -> false
                type == "Http" -> httpStatus(url, java.net.Proxy(java.net.Proxy.Type.HTTP, InetSocketAddress(server, port)))
                type == "Socks5" -> httpStatus(url, java.net.Proxy(java.net.Proxy.Type.SOCKS, InetSocketAddress(server, port)))
                else -> Socket().use { it.connect(InetSocketAddress(server, port), 5000); true }
            }
        }.getOrDefault(false)
        val delay = if (ok) ((System.nanoTime() - started) / 1_000_000).toInt().coerceIn(1, TIMEOUT - 1) else TIMEOUT
        synchronized(lock) {
            delays[name] = delay
            if (leaf != name) delays[leaf] = delay
        }
        proxyUpdate("delay", group.orEmpty(), name, url, ok, delay)
        return delay
    }

    private fun httpStatus(url: String, proxy: java.net.Proxy): Boolean {
        val connection = URL(url).openConnection(proxy) as HttpURLConnection
        connection.connectTimeout = 5000
        connection.readTimeout = 5000
        connection.setRequestProperty("User-Agent", userAgent)
        return try {
            connection.responseCode in 200..399
        } finally {
            connection.disconnect()
        }
    }

    /** Also reads file: URLs, which have no headers. */
    private fun httpGet(url: String, timeoutMs: Int = 30000): Pair<Map<String, String>, ByteArray> {
        val connection = URL(url).openConnection()
        connection.connectTimeout = timeoutMs
        connection.readTimeout = timeoutMs
        connection.setRequestProperty("User-Agent", userAgent)
        try {
            if (connection is HttpURLConnection && connection.responseCode !in 200..299) {
                throw IllegalStateException("$url: HTTP ${connection.responseCode}")
            }
            val headers = connection.headerFields.filterKeys { it != null }
                .map { (key, values) -> key.lowercase() to values.joinToString(",") }.toMap()
            return headers to connection.getInputStream().use { it.readBytes() }
        } finally {
            (connection as? HttpURLConnection)?.disconnect()
        }
    }

    // ---- events ------------------------------------------------------------------------------

    private fun log(level: String, message: String) {
        logcat?.received(
            buildJsonObject {
                put("level", level)
                put("message", message)
                put("time", System.currentTimeMillis())
            }.toString(),
        )
    }

    private fun proxyUpdate(type: String, group: String, proxy: String, url: String, alive: Boolean, delay: Int) {
        proxyUpdates?.received(
            buildJsonObject {
                put("type", type)
                put("group", group)
                put("proxy", proxy)
                put("url", url)
                put("alive", alive)
                put("delay", delay)
                put("time", System.currentTimeMillis())
            }.toString(),
        )
    }

    private fun listOfMaps(value: Any?): List<Map<*, *>> = (value as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()
}
