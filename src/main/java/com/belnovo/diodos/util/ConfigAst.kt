/*
 * Holds a Clash-style YAML proxy configuration as nested LinkedHashMap and ArrayList values loaded
 * by SnakeYAML. It answers read queries about proxies, groups, providers and rule targets, and
 * rewrites every reference when a policy is renamed, removed or moved between groups. The
 * companion's parse builds an instance, the mutators change root in place, and toYamlString writes
 * the result back out. Every edit reaches root through rawList or providerSection, which put a
 * stored mutable container into root; read accessors hand out deep copies, while groupMaps() hands
 * out the live maps. The companion also recovers a single proxy block through a chain of loaders
 * ending in a line scanner, then normalizes value types and folds duplicated ws-opts and
 * reality-opts keys.
 */
package com.belnovo.diodos.util

import android.util.Log
import com.charleskorn.kaml.YamlList
import com.charleskorn.kaml.YamlMap
import com.charleskorn.kaml.YamlNode
import com.charleskorn.kaml.YamlScalar
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.representer.Representer
import org.yaml.snakeyaml.resolver.Resolver
import java.util.Locale

/**
 * In-memory Clash/Mihomo configuration, edited as decoded YAML structures
 * (`LinkedHashMap`, `ArrayList`, `String`, `Number`, `Boolean`).
 *
 * [Companion.parse] loads the config text, edits mutate the structures in place, and
 * [toYamlString] serializes the result. Comments and the original blank-line layout are
 * not preserved. Missing sections are treated as empty and malformed entries are skipped.
 */
class ConfigAst(
    val dumperOptions: DumperOptions,
    val root: LinkedHashMap<Any?, Any?>
) {

    /** A lightly parsed node of the `proxies` list, enough for read-only introspection. */
    data class ProxySummary(
        val index: Int,
        val name: String,
        val type: String,
        val server: String?,
        val port: Int?
    )

    // region section access

    val proxySummaries: List<ProxySummary>
        get() = rawList("proxies", create = false).mapIndexedNotNull { index, item ->
            val map = item as? Map<*, *> ?: return@mapIndexedNotNull null
            /**
             * Name and type are trimmed, and an entry missing either is skipped. Its index still
             * records its position in the raw list, so if item 0 has no type, the first summary
             * carries index 1.
             */
            val name = map["name"]?.toString()?.trim().orEmpty()
            val type = map["type"]?.toString()?.trim().orEmpty()
            if (name.isEmpty() || type.isEmpty()) return@mapIndexedNotNull null
            /**
             * The port accepts a YAML number or a numeric string: 8080 and "8080" both give 8080,
             * while "abc" gives null.
             */
            ProxySummary(
                index = index,
                name = name,
                type = type,
                server = map["server"]?.toString(),
                port = (map["port"] as? Number)?.toInt() ?: map["port"]?.toString()?.toIntOrNull()
            )
        }

    /** Deep copies of the `proxy-groups` entries, paired with their list index. */
    val groupMaps: List<Pair<Int, LinkedHashMap<Any?, Any?>>>
        get() = rawList("proxy-groups", create = false).mapIndexedNotNull { index, item ->
            val normalized = item.toLinkedMap()
            // The index is the position in the raw proxy-groups list, so skipped non-map entries
            // leave gaps. deepCopyValue turns any map into a fresh LinkedHashMap, which the cast
            // relies on; callers can edit the result without touching root.
            if (normalized != null) index to (normalized.deepCopyValue() as LinkedHashMap<Any?, Any?>)
            else null
        }

    /** The live `proxy-groups` maps; entries that are not string-keyed `LinkedHashMap`s are
     * replaced in the list by a normalized copy first. */
    fun groupMaps(): List<LinkedHashMap<Any?, Any?>> {
        // With create = false, a missing section yields an empty throwaway list, so the result is
        // empty and nothing is added to root.
        val groups = rawList("proxy-groups", create = false)
        val result = ArrayList<LinkedHashMap<Any?, Any?>>()
        groups.forEachIndexed { index, item ->
            val normalized = item.toLinkedMap() ?: return@forEachIndexed
            // toLinkedMap returns the same instance when the entry already has only String keys.
            // Otherwise the stringified copy replaces the entry in the list, so later edits
            // through the returned map reach root instead of a detached copy.
            if (normalized !== item) groups[index] = normalized
            result.add(normalized)
        }
        return result
    }

    /** `name` values of the entries in the [key] list section. */
    fun namesOf(key: String): List<String> =
        rawList(key, create = false).mapNotNull { (it as? Map<*, *>)?.get("name")?.toString() }

    /**
     * Groups and proxies share one namespace, so a name used by both appears once in the set.
     */
    val policyNames: Set<String>
        get() = (namesOf("proxies") + namesOf("proxy-groups").distinct()).toSet()

    /**
     * Keys of the section map are stringified and null keys are dropped. A section that is missing
     * or is not a map gives an empty list.
     */
    fun getProviderNames(section: String): List<String> = (root[section] as? Map<*, *>)
        ?.keys?.mapNotNull { it?.toString() } ?: emptyList()

    /**
     * Each provider key is paired with a deep copy of its value. A value that is not a map is kept
     * as an empty map rather than dropped, so the provider still appears in the list.
     */
    fun getProviderEntries(section: String): List<Pair<String, LinkedHashMap<Any?, Any?>>> =
        providerSection(section, create = false)?.mapNotNull { (key, value) ->
            key ?: return@mapNotNull null
            key.toString() to (value.toLinkedMap()?.deepCopyValue() as? LinkedHashMap<Any?, Any?>
                ?: LinkedHashMap())
        } ?: emptyList()

    /** Distinct rule targets that are neither a proxy/group name nor in [allowed]. */
    fun danglingRuleTargets(allowed: List<String>): List<String> {
        // Targets are checked against proxy and group names plus the caller's allowed built-ins.
        val known = policyNames + allowed
        // Every rules entry is stringified, and entries for which RuleText.target gives null are
        // skipped. For example, with a proxy named A and allowed = [DIRECT], targets A, DIRECT, B
        // and B give [B].
        return rawList("rules", create = false)
            .mapNotNull { it?.toString() }
            .mapNotNull { RuleText.target(it) }
            .filterNot { it in known }
            .distinct()
    }

    /** Serializes [item] as one YAML list entry: `- ` before the first line, the rest
     * indented by two spaces. */
    fun dumpListItem(item: Map<*, *>): String {
        // trimEnd removes the dump's trailing newline, so no empty last line receives an indent.
        val lines = Yaml(dumperOptions).dump(item).trimEnd().lines()
        return buildString {
            lines.forEachIndexed { index, line ->
                if (index > 0) append('\n')
                // Continuation lines get two spaces to line up under the text after "- ". For
                // example, "name: a\ntype: ss" becomes "- name: a\n  type: ss".
                append(if (index == 0) "- " else "  ")
                append(line)
            }
        }
    }

    // endregion

    // region mutations

    /**
     * Reorders [sectionKey]'s list so that new position `[i]` holds the item previously at
     * position `order[i]`. Silently no-ops when [order] is not a valid permutation of the
     * section's current indices.
     */
    fun reorder(sectionKey: String, order: List<Int>) {
        val current = rawList(sectionKey, create = false)
        // A size mismatch means the order cannot describe this list, so nothing changes.
        if (order.size != current.size) return
        // Together with the size check, set equality proves a permutation: for three items, [0, 0,
        // 2] collapses to {0, 2} and is rejected.
        if (order.toSet() != (current.indices).toSet()) return
        // The snapshot is needed because writing into current would overwrite items that have not
        // been read yet. For example, order [2, 0, 1] on [a, b, c] yields [c, a, b].
        val snapshot = current.toList()
        order.forEachIndexed { position, sourceIndex -> current[position] = snapshot[sourceIndex] }
    }

    /** Removes the group at [index]; with [cleanupReferences] every reference to [name] goes too. */
    fun removeGroup(index: Int, name: String, cleanupReferences: Boolean) {
        val groups = rawList("proxy-groups", create = false)
        if (index !in groups.indices) return
        groups.removeAt(index)
        if (cleanupReferences) removeProxyReferences(name, removeRules = true)
    }

    /** Appends [group] to `proxy-groups`, creating the section when missing. */
    fun addGroup(group: Map<*, *>) {
        rawList("proxy-groups", create = true).add(group.toLinkedMap())
    }

    /** Replaces the group at [index]; a changed name is carried into every reference to it. */
    fun updateGroup(index: Int, oldName: String, newName: String, group: Map<*, *>) {
        val groups = rawList("proxy-groups", create = false)
        if (index !in groups.indices) return
        groups[index] = group.toLinkedMap()
        if (oldName != newName) renamePolicyReferences(oldName, newName)
    }

    /** Rewrites every reference to [oldName] (group members, `dialer-proxy`, inbound `proxy`
     * and rule targets) to [newName]. */
    fun renamePolicyReferences(oldName: String, newName: String) {
        // An empty name or an unchanged name leaves the config untouched.
        if (oldName.isEmpty() || newName.isEmpty() || oldName == newName) return
        var changes = 0
        // These are the live group maps, so the assignment below edits root directly.
        groupMaps().forEach { group ->
            val proxies = group["proxies"].asStringList()
            if (oldName in proxies) {
                // distinct merges the renamed entry with an existing one. Renaming old to b in [a,
                // old, b] gives [a, b, b], which becomes [a, b].
                group["proxies"] = proxies.map { if (it == oldName) newName else it }.distinct()
                changes++
            }
        }
        // Covers proxies chained through dialer-proxy; non-map list items are skipped.
        rawList("proxies", create = false).forEach { item ->
            val map = item as? MutableMap<Any?, Any?> ?: return@forEach
            if (map["dialer-proxy"]?.toString() == oldName) {
                map["dialer-proxy"] = newName
                changes++
            }
        }
        // Provider override maps can also chain through dialer-proxy, so they are rewritten in
        // place.
        forEachProviderOverride { override ->
            if (override["dialer-proxy"]?.toString() == oldName) {
                override["dialer-proxy"] = newName
                changes++
            }
        }
        // The proxy key of listeners and tunnels entries names the policy that handles their
        // traffic.
        forEachInbound { inbound ->
            if (inbound["proxy"]?.toString() == oldName) {
                inbound["proxy"] = newName
                changes++
            }
        }
        // Only rules whose parsed target equals oldName are rewritten; all other rule strings are
        // returned unchanged, so editRules counts no change for them.
        changes += editRules { rule ->
            if (RuleText.target(rule) == oldName) RuleText.replaceTarget(rule, newName) else rule
        }
    }

    /**
     * Removes every reference to [name]: it disappears from every group's `proxies`, from
     * `dialer-proxy`, from inbound `proxy`, and — when [removeRules] is true — every rule
     * that targets it. A group left without members falls back to `DIRECT`.
     */
    fun removeProxyReferences(name: String, removeRules: Boolean) {
        // An empty name matches nothing, so the method returns at once.
        if (name.isEmpty()) return
        var changes = 0
        groupMaps().forEach { group ->
            val proxies = group["proxies"].asStringList()
            if (name in proxies) {
                // filterNot drops every occurrence, including duplicates.
                group["proxies"] = proxies.filterNot { it == name }
                // Removing the last member would leave an empty group, so ensureGroupNotEmpty
                // either drops proxies or puts DIRECT in.
                ensureGroupNotEmpty(group)
                changes++
            }
        }
        rawList("proxies", create = false).forEach { item ->
            val map = item as? MutableMap<Any?, Any?> ?: return@forEach
            if (map["dialer-proxy"]?.toString() == name) {
                // The key is removed, not blanked, so the proxy dials directly again.
                map.remove("dialer-proxy")
                changes++
            }
        }
        forEachProviderOverride { override ->
            if (override["dialer-proxy"]?.toString() == name) {
                // Same removal applied to each proxy-provider override map.
                override.remove("dialer-proxy")
                changes++
            }
        }
        forEachInbound { inbound ->
            if (inbound["proxy"]?.toString() == name) {
                // The inbound loses its proxy key rather than keeping a name that no longer
                // exists.
                inbound.remove("proxy")
                changes++
            }
        }
        // When removeRules is false, rules that target the name stay and will show up in
        // danglingRuleTargets.
        if (removeRules) {
            // Returning null tells editRules to delete the rule from its list.
            changes += editRules { rule -> if (RuleText.target(rule) == name) null else rule }
        }
    }

    /**
     * Makes the set of `proxy-groups` containing [ruleName] as a candidate match exactly
     * [desiredGroups] (both directions: adds it where missing, removes it where present).
     * The group named [ruleName] itself is never touched.
     */
    fun updateProxyReferences(ruleName: String, desiredGroups: Set<String>) {
        // An empty name matches nothing, so the method returns at once.
        if (ruleName.isEmpty()) return
        groupMaps().forEach { group ->
            val groupName = group["name"]?.toString() ?: return@forEach
            // Skipping the group that carries ruleName itself keeps a group from listing itself as
            // a member.
            if (groupName == ruleName) return@forEach
            val proxies = group["proxies"].asStringList().toMutableList()
            val has = ruleName in proxies
            // Membership is decided only by the group's name; groups without a name were skipped
            // above.
            val shouldHave = groupName in desiredGroups
            when {
                // Adds the member only when it is missing, so a repeated call does not add a
                // duplicate.
                shouldHave && !has -> {
                    proxies.add(ruleName)
                    group["proxies"] = proxies
                }

                // Example: with ruleName r and desiredGroups {A}, groups A [x] and B [r] become A
                // [x, r] and B []. B then goes through ensureGroupNotEmpty.
                !shouldHave && has -> {
                    // removeAll strips duplicate copies too.
                    proxies.removeAll { it == ruleName }
                    group["proxies"] = proxies
                    // A group emptied here falls back to DIRECT, or loses its proxies key, exactly
                    // as in removeProxyReferences.
                    ensureGroupNotEmpty(group)
                }
            }
        }
    }

    /**
     * Applies [transform] to every rule in both the top-level `rules` list and every
     * `sub-rules` sublist. Returning `null` drops the rule from the list entirely.
     * Returns the number of rules changed or dropped.
     */
    fun editRules(transform: (String) -> String?): Int {
        // One counter is shared by the top-level list and all sub-rules lists.
        var changes = 0

        // A local function so it can update changes and call transform for each list it visits.
        fun editList(list: MutableList<Any?>) {
            // A ListIterator allows remove and set while traversing, without index shifting or
            // concurrent-modification errors.
            val iterator = list.listIterator()
            while (iterator.hasNext()) {
                // Non-string entries are left in place untouched.
                val item = iterator.next() as? String ?: continue
                val edited = transform(item)
                // null means delete; the iterator's remove keeps the traversal position valid.
                if (edited == null) {
                    iterator.remove()
                    changes++
                } else if (edited != item) {
                    iterator.set(edited)
                    changes++
                }
            }
        }
        // Runs only when rules exists as a list. rawList stores a mutable copy in root first if
        // the list is read-only, so removals stick.
        if (root["rules"] is List<*>) editList(rawList("rules", create = false))
        // Without a mutable sub-rules map, only the top-level count is returned.
        val subRules = root["sub-rules"] as? MutableMap<Any?, Any?> ?: return changes
        subRules.entries.forEach { entry ->
            val values = entry.value as? List<*> ?: return@forEach
            // Each sublist is copied into an ArrayList so it can be edited whatever list type the
            // loader produced. The edited copy is always stored back, even when nothing changed.
            val copy = ArrayList<Any?>(values)
            editList(copy)
            entry.setValue(copy)
        }
        return changes
    }

    // endregion

    fun toYamlString(): String = Yaml(dumperOptions).dump(root)

    // region helpers

    /** Returns the section (a `String`-keyed map, e.g. `proxy-providers`/`rule-providers`)
     * creating it first when [create] is true and it is missing/not a map. */
    internal fun providerSection(key: String, create: Boolean): MutableMap<Any?, Any?>? {
        // Returns the live map so that callers' writes change root.
        val existing = root[key]
        if (existing is MutableMap<*, *>) return existing as MutableMap<Any?, Any?>
        // When create is false, a missing section or one that is not a map yields null.
        if (!create) return null
        val created = LinkedHashMap<Any?, Any?>()
        // Replaces a missing or non-map value with an empty map stored in root.
        root[key] = created
        return created
    }

    /** Returns the (mutable) list stored at [key], converting an immutable [List] to a
     * [MutableList] in place so the caller can safely mutate it. A missing section yields a
     * fresh list that is stored only when [create] is true. */
    internal fun rawList(key: String, create: Boolean): MutableList<Any?> {
        // Precondition for every mutator: the returned list is either the one stored in root or a
        // throwaway.
        val existing = root[key]
        if (existing is MutableList<*>) return existing as MutableList<Any?>
        // A read-only list is copied and stored back, so mutations through the returned list reach
        // root.
        if (existing is List<*>) {
            val fresh = ArrayList<Any?>(existing)
            root[key] = fresh
            return fresh
        }
        val fresh = ArrayList<Any?>()
        // When create is false, the fresh list is not stored, and edits to it (for example reorder
        // on a missing section) are discarded.
        if (create) root[key] = fresh
        return fresh
    }

    /**
     * Listeners and tunnels both carry an optional proxy key; items that are not maps are skipped.
     */
    private fun forEachInbound(block: (MutableMap<Any?, Any?>) -> Unit) {
        for (key in listOf("listeners", "tunnels")) {
            (root[key] as? List<*>)?.forEach { item ->
                (item as? MutableMap<Any?, Any?>)?.let(block)
            }
        }
    }

    /**
     * Visits only the override maps of proxy-providers entries; providers without an override are
     * skipped.
     */
    private fun forEachProviderOverride(block: (MutableMap<Any?, Any?>) -> Unit) {
        val providers = root["proxy-providers"] as? Map<*, *> ?: return
        providers.values.forEach { provider ->
            val override = (provider as? Map<*, *>)?.get("override") as? MutableMap<Any?, Any?>
            if (override != null) block(override)
        }
    }

    // endregion

    companion object {

        // Static forms of the extensions below, as the editors call them
        @JvmName("toLinkedMapOf") internal fun toLinkedMap(value: Any?) = value.toLinkedMap()
        @JvmName("deepCopyValueOf") internal fun deepCopyValue(value: Any?) = value.deepCopyValue()
        @JvmName("asStringListOf") fun asStringList(value: Any?) = value.asStringList()

        internal fun ensureGroupNotEmpty(group: MutableMap<Any?, Any?>) {
            // A group that still has members needs no change.
            if (group["proxies"].asStringList().isNotEmpty()) return
            // asBoolean accepts true, yes, on, 1 and nonzero numbers, so include-all: "yes" counts.
            val usesProvidersOrAll = group["use"].asStringList().isNotEmpty() ||
                    group["include-all"].asBoolean() == true ||
                    group["include-all-proxies"].asBoolean() == true ||
                    group["include-all-providers"].asBoolean() == true
            if (usesProvidersOrAll) {
                // A group that draws members from providers or include-all flags can do without
                // proxies, so the empty key is removed.
                group.remove("proxies")
            } else {
                // Otherwise DIRECT becomes the single member, so the group is never left with nothing
                // to select.
                group["proxies"] = mutableListOf("DIRECT")
            }
        }

        /** Parses [content]; returns null when it cannot be loaded as YAML. A document that
         * is not a mapping yields an empty config. */
        fun parse(content: String): ConfigAst? {
            return try {
                val loaderOptions = LoaderOptions().apply { setAllowDuplicateKeys(true) }
                // A document that is not a mapping, such as a bare list or scalar, or an empty
                // document, makes toLinkedMap return null and yields an empty root.
                val root = newLoader().load<Any?>(content).toLinkedMap() ?: LinkedHashMap()
                ConfigAst(defaultDumperOptions(), root)
            } catch (e: Exception) {
                Log.e("ConfigAst", "Failed to parse config as YAML", e)
                null
            }
        }

        /**
         * Shared by serialization and by the loader's Representer, so everything is dumped in
         * block style with two-space indentation.
         */
        private fun defaultDumperOptions() = DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            indent = 2
            // indicatorIndent 1 places a sequence dash one column inside its parent key.
            indicatorIndent = 1
            isPrettyFlow = true
            // Turning off line splitting together with width 160 keeps long scalars such as rule
            // strings on a single line.
            setSplitLines(false)
            width = 160
            isExplicitStart = false
        }

        /** SnakeYAML loader that allows duplicate keys and resolves scalars with
         * [PreservingResolver]. */
        internal fun newLoader(): Yaml {
            // Duplicate keys are allowed here, as in parse.
            val loaderOptions = LoaderOptions().apply { setAllowDuplicateKeys(true) }
            val options = defaultDumperOptions()
            return Yaml(
                SafeConstructor(loaderOptions),
                Representer(options),
                options,
                loaderOptions,
                PreservingResolver()
            )
        }

        /** Returns this map as a string-keyed `LinkedHashMap`, copying it with stringified
         * keys (null keys dropped) unless it already is one. */
        private fun Any?.toLinkedMap(): LinkedHashMap<Any?, Any?>? {
            val source = this as? Map<*, *> ?: return null
            // Returning the same instance is what lets groupMaps() detect, by identity, whether it
            // must write a copy back.
            if (source is LinkedHashMap<*, *> && source.keys.all { it is String }) {
                @Suppress("UNCHECKED_CAST")
                return source as LinkedHashMap<Any?, Any?>
            }
            // Keys are stringified, so {1: a} becomes {"1": a}. Null keys are dropped, and when
            // two keys stringify alike, the later one wins.
            val normalized = LinkedHashMap<Any?, Any?>()
            source.forEach { (key, value) ->
                if (key != null) normalized[key.toString()] = value
            }
            return normalized
        }

        /**
         * Maps and lists are rebuilt at every depth with stringified keys and null keys dropped;
         * other values are returned as is.
         */
        private fun Any?.deepCopyValue(): Any? = when (this) {
            is Map<*, *> -> LinkedHashMap<Any?, Any?>().also { copy ->
                forEach { (key, value) -> if (key != null) copy[key.toString()] = value.deepCopyValue() }
            }

            is List<*> -> ArrayList<Any?>().also { copy -> forEach { copy.add(it.deepCopyValue()) } }
            else -> this
        }

        /**
         * A non-blank string counts as a one-item list, so proxies: foo reads as [foo]; anything
         * else reads as empty.
         */
        fun Any?.asStringList(): List<String> = when (val value = this) {
            is List<*> -> value.mapNotNull { it?.toString() }
            is String -> if (value.isBlank()) emptyList() else listOf(value)
            else -> emptyList()
        }

        /**
         * Unrecognized text gives null, which is why callers compare with == true.
         */
        fun Any?.asBoolean(): Boolean? = when (val value = this) {
            is Boolean -> value
            is Number -> value.toInt() != 0
            is String -> when (value.lowercase()) {
                "true", "yes", "on", "1" -> true
                "false", "no", "off", "0" -> false
                else -> null
            }

            else -> null
        }

        /** Converts a kaml node tree into plain maps, lists and scalar strings. */
        private fun YamlNode?.fromKamlNode(): Any? = when (this) {
            is YamlScalar -> content
            is YamlList -> items.map { it.fromKamlNode() }
            is YamlMap -> LinkedHashMap<Any?, Any?>().also { map ->
                entries.forEach { (key, value) -> map[key.content] = value.fromKamlNode() }
            }

            else -> null
        }

        /** Removes leading whitespace up to [columns] wide, counting a tab as two spaces. */
        private fun dropIndent(line: String, columns: Int): String {
            var width = 0
            var index = 0
            while (index < line.length && width < columns) {
                when (line[index]) {
                    ' ' -> width += 1
                    '\t' -> width += 2
                    else -> break
                }
                index++
            }
            return line.substring(index)
        }

        /** Leading indentation width, counting a tab as two spaces. */
        private fun countIndent(line: String): Int {
            // A tab counts as two columns, so "\t  key" measures 4. A line that is all whitespace
            // measures its full width.
            var indent = 0
            for (ch in line) {
                when (ch) {
                    ' ' -> indent += 1
                    '\t' -> indent += 2
                    else -> return indent
                }
            }
            return indent
        }

        /**
         * Splits a `[a, b]`, `a,b`, `a|b` or `a;b` style value into items, honouring quotes.
         * Returns null when nothing was found, or when an unbracketed value has a single item.
         */
        private fun parseListLike(value: String): ArrayList<String>? {
            var raw = value.trim()
            // Brackets are stripped only when they enclose the whole trimmed value.
            val bracketed = raw.startsWith("[") && raw.endsWith("]")
            if (bracketed && raw.length >= 2) raw = raw.substring(1, raw.length - 1)
            // Commas, pipes and semicolons all separate items.
            val delimiters = setOf(',', '|', ';')
            val parts = ArrayList<String>()
            val sb = StringBuilder()
            var quote = false
            var quoteChar = '\u0000'
            // Quote characters are still appended to the part and trimmed off later, while a
            // delimiter inside quotes does not split. For example, "'a,b', c" gives [a,b, c].
            for (ch in raw) {
                when {
                    !quote && (ch == '"' || ch == '\'') -> {
                        quoteChar = ch
                        quote = true
                    }

                    quote && ch == quoteChar -> quote = false
                    !quote && ch in delimiters -> {
                        // Each part is trimmed, its outer quotes are stripped, and empty parts are
                        // dropped.
                        val part = sb.toString().trim().trim('"', '\'')
                        if (part.isNotEmpty()) parts.add(part)
                        sb.setLength(0)
                        continue
                    }
                }
                sb.append(ch)
            }
            val last = sb.toString().trim().trim('"', '\'')
            if (last.isNotEmpty()) parts.add(last)
            // "[h2]" gives [h2], "h2,http/1.1" gives [h2, http/1.1], and a plain "h2" gives null,
            // so callers keep the original string.
            return if (parts.isEmpty() || (!bracketed && parts.size <= 1)) null else parts
        }

        /** Splits a `key: value, key: value` line at top-level commas (outside quotes and
         * brackets) into key/value pairs. */
        private fun parseInlinePairs(line: String): List<Pair<String, Any?>> {
            val pairs = ArrayList<Pair<String, Any?>>()
            var segmentStart = 0

            // Each comma-delimited segment becomes a pair split at its first colon, so "path:
            // /a:b" gives the value "/a:b".
            fun flushSegment(end: Int) {
                if (end <= segmentStart) return
                val segment = line.substring(segmentStart, end).trim()
                if (segment.isEmpty()) return
                val colon = segment.indexOf(':')
                // A segment with no colon, or one starting with a colon, is dropped.
                if (colon <= 0) return
                val key = segment.substring(0, colon).trim()
                val valueRaw = segment.substring(colon + 1).trim()
                // Only alpn values are split into lists; every other value stays raw text.
                val value: Any? =
                    if (key.equals("alpn", ignoreCase = true)) {
                        parseListLike(valueRaw) ?: valueRaw
                    } else {
                        valueRaw
                    }
                if (key.isNotEmpty()) pairs.add(key to value)
            }

            // The depth counter keeps commas inside brackets, braces or parentheses from
            // splitting. An unmatched closer at depth 0 is ignored.
            var bracketDepth = 0
            var quote = false
            var quoteChar = '\u0000'
            for (i in line.indices) {
                val ch = line[i]
                when {
                    !quote && (ch == '\'' || ch == '"') -> {
                        quoteChar = ch
                        quote = true
                    }

                    quote && ch == quoteChar -> quote = false
                    !quote && (ch == '[' || ch == '{' || ch == '(') -> bracketDepth++
                    !quote && (ch == ']' || ch == '}' || ch == ')') -> if (bracketDepth > 0) bracketDepth--
                    !quote && bracketDepth == 0 && ch == ',' -> {
                        // For example, "name: a, alpn: [h2, http/1.1]" gives (name, "a") and
                        // (alpn, [h2, http/1.1]).
                        flushSegment(i)
                        segmentStart = i + 1
                    }
                }
            }
            // Flushes the last segment, which has no comma after it.
            flushSegment(line.length)
            return pairs
        }

        /**
         * Parses a single proxy definition (a `proxies:` list item, possibly indented or
         * partial) into a normalized map. Tries the SnakeYAML loader, kaml, a plain SnakeYAML
         * loader and, when that last one throws, a line-based scan. Returns null when the
         * block is empty or nothing usable could be recovered.
         */
        fun parseProxyBlock(block: String): LinkedHashMap<Any?, Any?>? {
            val lines = block.lines()
            val contentLines = lines.filter { it.trim().isNotEmpty() }
            // A block with only blank lines gives null.
            if (contentLines.isEmpty()) return null

            // Re-indent the block as an item of a `proxies:` list.
            val minIndent = contentLines.minOf { countIndent(it) }
            // Strips minIndent columns of leading whitespace from every non-blank line; blank lines
            // become empty.
            val dedented = lines.map { if (it.trim().isEmpty()) "" else dropIndent(it, minIndent) }
            // Two spaces place each line under a proxies: key. For example, "- name: a\n  type:
            // ss" becomes "proxies:\n  - name: a\n    type: ss".
            val indented = dedented.map { if (it.isEmpty()) "" else "  $it" }
            val body = indented.joinToString("\n").lines()
                .dropWhile { it.trim().isEmpty() }
                .joinToString("\n")
            // Empty after trimming means null. A body that already starts with proxies: is used as
            // is.
            val text = when {
                body.isEmpty() -> return null
                body.trimStart().startsWith("proxies:") -> body
                else -> "proxies:\n$body"
            }

            // The order matters: types are fixed first, the fallbacks fill empty alpn and option
            // maps from the raw text, and normalizeWsOpts copies top-level path and Host into
            // ws-opts before deduplicateWsOpts removes the now-equal top-level keys.
            fun finish(map: LinkedHashMap<Any?, Any?>): LinkedHashMap<Any?, Any?> {
                normalizeProxyScalarTypes(map)
                applyListFallbacks(map, block)
                applyNestedMapFallbacks(map, block)
                normalizeWsOpts(map)
                deduplicateWsOpts(map)
                deduplicateRealityOpts(map)
                return map
            }

            // The first attempt uses newLoader; any exception yields null and moves on to the next
            // parser.
            val loaded = runCatching {
                ((newLoader().load<Any?>(text) as? Map<*, *>)?.get("proxies") as? List<*>)
                    ?.firstOrNull().toLinkedMap()
            }.getOrNull()
            if (loaded != null) return finish(loaded)

            // The second attempt uses the kaml tree from ConfigParser.parseYaml. fromKamlNode
            // keeps scalars as strings, and finish then restores numbers and booleans for the
            // known keys.
            val kamlRoot = ConfigParser.parseYaml(text)
            if (kamlRoot != null) {
                val proxiesList = kamlRoot.get<YamlList>("proxies")
                val fromKaml = proxiesList?.items?.firstOrNull().fromKamlNode().toLinkedMap()
                if (fromKaml != null) return finish(fromKaml)
            }

            // The third attempt uses the standard Resolver. The cast to Map is not a safe cast, so
            // a non-map document throws. Because finish runs inside runCatching, its own
            // exceptions also count as failure here.
            val plain = runCatching {
                val opts = LoaderOptions().apply { setAllowDuplicateKeys(true) }
                val plainDumper = DumperOptions()
                val document = Yaml(
                    SafeConstructor(opts),
                    Representer(plainDumper),
                    plainDumper,
                    opts,
                    Resolver()
                ).load<Any?>(text) as Map<*, *>?
                (document?.get("proxies") as? List<*>)?.firstOrNull()?.toLinkedMap()?.let { finish(it) }
            }
            // Without an exception, the third attempt's result is returned, even when it is null.
            // Only a thrown error leads to the line scan below.
            val error = plain.exceptionOrNull() ?: return plain.getOrNull()
            Log.w("ConfigAst", "parseProxyBlock fallback failed", error)

            // Line-based scan of the original block.
            val manual = LinkedHashMap<Any?, Any?>()
            var i = 0
            while (i < lines.size) {
                val raw = lines[i]
                // Text from the first '#' on is dropped before the line is scanned.
                val line = raw.substringBefore('#').trimEnd()
                if (line.isEmpty()) {
                    i++
                    continue
                }
                // A leading dash is removed so the first key of a list item parses like any other
                // line.
                val tl = if (line.trimStart().startsWith("-")) {
                    line.trimStart().removePrefix("-").trimStart()
                } else line.trimStart()

                // Any line whose first colon follows a non-empty key yields pairs here, so nested
                // content is flattened. For example, ws-opts: stores "" and its child path: /x
                // lands at top level. finish later rebuilds ws-opts from the block and drops the
                // duplicated path.
                val flat = parseInlinePairs(tl)
                if (flat.isNotEmpty()) {
                    flat.forEach { (k, v) -> if (k.isNotEmpty()) manual[k] = v }
                    i++
                    continue
                }
                val colonIndex = tl.indexOf(':')
                if (colonIndex <= 0) {
                    i++
                    continue
                }
                val rawKey = tl.substring(0, colonIndex).trim()
                val tail = tl.substring(colonIndex + 1).trim()
                // A value made only of quotes, such as '' or "", counts as empty.
                val emptyTail = tail.isEmpty() || tail.trim().trim('\'', '"').isEmpty()
                i++
                if (rawKey.isEmpty()) continue
                var j = i
                // j finds the next line that has content after comment stripping.
                while (j < lines.size && lines[j].substringBefore('#').trimEnd().trim().isEmpty()) {
                    j++
                }
                if (emptyTail && j < lines.size) {
                    val indent = countIndent(raw)
                    val next = lines[j]
                    // An empty value followed by deeper dash lines starts a block list.
                    if (countIndent(next) > indent && next.trimStart().startsWith("-")) {
                        val arr = mutableListOf<String>()
                        var p = j
                        while (p < lines.size) {
                            val l = lines[p]
                            val esc = l.substringBefore('#').trimEnd()
                            if (esc.isEmpty()) {
                                p++
                                continue
                            }
                            // Collection stops at the first line that is not indented deeper, or
                            // at the first line that is not a dash item.
                            if (countIndent(l) <= indent) break
                            val t = esc.trimStart()
                            if (!t.startsWith("-")) break
                            val v = t.removePrefix("-").trim()
                            if (v.isNotEmpty()) arr.add(v)
                            p++
                        }
                        manual[rawKey] = arr
                        i = p
                        continue
                    }
                }
                // A deeper next line starts a nested map of raw string values.
                if (j < lines.size) {
                    val indent = countIndent(raw)
                    if (countIndent(lines[j]) > indent) {
                        val map2 = LinkedHashMap<String, Any?>()
                        var p = j
                        while (p < lines.size) {
                            val l = lines[p]
                            val trimmed = l.substringBefore('#').trimEnd().trimStart()
                            if (trimmed.isEmpty()) {
                                p++
                                continue
                            }
                            if (countIndent(l) <= indent) break
                            val kv = trimmed.indexOf(':')
                            if (kv > 0) {
                                val key = trimmed.substring(0, kv).trim()
                                val rawVal = trimmed.substring(kv + 1).trim()
                                val v =
                                    if (rawVal.isEmpty()) ""
                                    else rawVal
                                map2[key] = v
                            }
                            p++
                        }
                        // An empty map falls through and the key gets its scalar tail instead.
                        if (map2.isNotEmpty()) {
                            manual[rawKey] = map2
                            i = p
                            continue
                        }
                    }
                }
                // Plain scalar: alpn is split when it holds several items; other keys keep the
                // text.
                manual[rawKey] = if (rawKey.equals("alpn", ignoreCase = true)) parseListLike(tail) ?: tail else tail
            }

            // Both name and type must be non-empty, or the block is rejected.
            val keyCount =
                (manual["name"]?.toString()?.trim() ?: "").isNotEmpty() &&
                        (manual["type"]?.toString()?.trim() ?: "").isNotEmpty()

            if (!keyCount) return null
            normalizeProxyScalarTypes(manual)
            return finish(manual)
        }

        /** Fills an empty list attribute from `key:` followed by `- item` lines in [block]. */
        private fun applyListFallbacks(map: LinkedHashMap<Any?, Any?>, block: String) {
            // Only alpn gets this list recovery.
            for (key in setOf("alpn")) {
                val value = map[key]
                // Any value that is neither a string nor a list counts as present and is kept.
                val nonEmpty = when (value) {
                    null -> false
                    is String -> value.isNotBlank()
                    is List<*> -> value.isNotEmpty()
                    else -> true
                }
                if (nonEmpty) continue

                val blockLines = block.lines()
                var keyLine = -1
                var parentIndent = 0
                for (i in blockLines.indices) {
                    val line = blockLines[i]
                    val trimmed = line.substringBefore('#').trimEnd().trimStart()
                    // The match is case-insensitive, and only the first line starting with alpn:
                    // is used.
                    if (trimmed.startsWith("$key:", ignoreCase = true)) {
                        keyLine = i
                        parentIndent = countIndent(line)
                        break
                    }
                }
                if (keyLine < 0) continue

                val items = mutableListOf<String>()
                var i = keyLine + 1
                while (i < blockLines.size) {
                    val line = blockLines[i]
                    val esc = line.substringBefore('#').trimEnd().trim()
                    if (esc.isNotEmpty()) {
                        // Blank lines are skipped. The scan ends at the first line that is not
                        // deeper than the key or is not a dash item.
                        if (countIndent(line) <= parentIndent || !esc.startsWith("-")) break
                        // Quotes are stripped, so "alpn:\n  - h2\n  - 'http/1.1'" gives [h2,
                        // http/1.1].
                        val candidate = esc.removePrefix("-").trim().trim('"', '\'')
                        if (candidate.isNotEmpty()) items.add(candidate)
                    }
                    i += 1
                }
                // A key with no recoverable items keeps its old value.
                if (items.isNotEmpty()) {
                    map[key] = items
                }
            }
        }

        /** Fills an empty nested option map by re-parsing its indented lines from [block]. */
        private fun applyNestedMapFallbacks(map: LinkedHashMap<Any?, Any?>, block: String) {
            val targetKeys = setOf(
                "reality-opts",
                "ws-opts",
                "grpc-opts",
                "http-opts",
                "h2-opts",
                "xhttp-opts",
                "tuic-opts",
                "hy2-opts",
            )
            for (key in targetKeys) {
                val existing = map[key]
                // Any non-string value, even an empty map, counts as present and is left alone.
                val hasNonEmpty = when (existing) {
                    null -> false
                    is String -> existing.isNotBlank()
                    else -> true
                }
                if (hasNonEmpty) continue

                val blockLines = block.lines()
                var keyLine = -1
                var parentIndent = 0
                for (i in blockLines.indices) {
                    val line = blockLines[i]
                    val trimmed = line.substringBefore('#').trimEnd().trimStart()
                    // The first line starting with the key, case-insensitive, marks where the
                    // option block begins.
                    if (trimmed.startsWith("$key:", ignoreCase = true)) {
                        keyLine = i
                        parentIndent = countIndent(line)
                        break
                    }
                }

                val parsed: Map<Any?, Any?> = if (keyLine >= 0) {
                    // The key line's own leading whitespace is removed from every collected line,
                    // so the key starts at column 0 for the loader.
                    val nestedIndent = blockLines[keyLine].takeWhile { it.isWhitespace() }
                    val lines = mutableListOf(blockLines[keyLine])
                    var i = keyLine + 1
                    while (i < blockLines.size) {
                        val line = blockLines[i]
                        val trimmed = line.substringBefore('#').trimEnd().trimStart()
                        // Blank lines are kept so multi-line scalars keep their shape.
                        if (trimmed.isEmpty()) {
                            lines.add(line)
                            i += 1
                            continue
                        }
                        // The block ends at the first content line that is not deeper than the
                        // key.
                        if (countIndent(line) <= parentIndent) break
                        lines.add(line)
                        i += 1
                    }
                    val normalized =
                        lines.joinToString("\n") {
                            if (nestedIndent.isNotEmpty() && it.startsWith(nestedIndent)) {
                                it.removePrefix(nestedIndent)
                            } else {
                                it
                            }
                        }
                    // Parsing failures, a non-map document, or a non-map value under the key all
                    // give an empty map.
                    runCatching {
                        val loaded = newLoader().load<Any?>(normalized) as? Map<*, *>
                        if (loaded != null) {
                            // The key is looked up case-insensitively, so WS-OPTS: still matches
                            // ws-opts.
                            val loadedKey = loaded.keys.firstOrNull {
                                it?.toString().equals(key, ignoreCase = true)
                            } ?: key
                            loaded[loadedKey].toMutableStringKeyMap() ?: LinkedHashMap()
                        } else {
                            LinkedHashMap()
                        }
                    }.getOrElse { LinkedHashMap() }
                } else {
                    LinkedHashMap()
                }
                // The key is written only when something was recovered. For example, "ws-opts:\n
                // path: /x" sets ws-opts to {path: /x}.
                if (parsed.isNotEmpty()) {
                    map[key] = parsed
                }
            }
        }

        /** Moves top-level `path`/`Host` into `ws-opts` (Host into `ws-opts.headers`). */
        private fun normalizeWsOpts(map: LinkedHashMap<Any?, Any?>) {
            // Returns when ws-opts is not a map; otherwise a copy with only String keys replaces
            // it.
            val wsMutable =
                map["ws-opts"].toMutableStringKeyMap()
                    ?: return
            map["ws-opts"] = wsMutable

            // All four values are trimmed, and blank values become null.
            val wsTopLevelHost =
                map["Host"]
                    ?.toString()
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }

            val wsTopLevelPath =
                map["path"]
                    ?.toString()
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }

            val wsHost =
                wsMutable["Host"]
                    ?.toString()
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }

            val wsPath =
                wsMutable["path"]
                    ?.toString()
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }

            // The top-level path is copied into ws-opts only when ws-opts has none.
            if (wsPath.isNullOrEmpty() && !wsTopLevelPath.isNullOrEmpty()) {
                wsMutable["path"] = wsTopLevelPath
            }
            // The Host key inside ws-opts wins over a top-level Host.
            val candidateHost = wsHost ?: wsTopLevelHost
            val headersAny = wsMutable["headers"]
            // Headers that are not a map start from an empty map; the result is written only when
            // a host exists.
            val headersMap =
                when (headersAny) {
                    is Map<*, *> -> headersAny.toMutableStringKeyMap() ?: LinkedHashMap()
                    else -> LinkedHashMap()
                }
            if (!candidateHost.isNullOrEmpty()) {
                val existing =
                    headersMap["Host"]
                        ?.toString()
                        ?.trim()
                        ?.takeIf { it.isNotEmpty() }

                // An existing headers Host is never overwritten.
                if (existing.isNullOrEmpty()) {
                    headersMap["Host"] = candidateHost
                }
                wsMutable["headers"] = headersMap

                // ws-opts.Host now lives under headers, so the separate key is removed.
                wsMutable.remove("Host")
            } else if (headersAny is String && headersAny.trim().trim('"', '\'').isEmpty()) {
                // With no host, a blank string left in headers is removed. For example, a
                // top-level Host of a.com with ws-opts {path: /x} ends as {path: /x, headers:
                // {Host: a.com}}.
                wsMutable.remove("headers")
            }
        }

        /** Drops top-level `path`/`Host`/`headers` that duplicate the values in `ws-opts`. */
        private fun deduplicateWsOpts(map: LinkedHashMap<Any?, Any?>) {
            // Nothing is compared unless ws-opts is a map.
            val wsMap = map["ws-opts"] as? Map<*, *> ?: return
            val wsPath = wsMap["path"]?.toString()?.trim()
            // The Host under ws-opts headers is preferred over a Host key directly in ws-opts.
            val wsHost = (
                    wsMap["headers"]?.let { (it as? Map<*, *>)?.get("Host") } ?: wsMap["Host"]
                    )?.toString()?.trim()
            val topPath = map["path"]?.toString()?.trim()

            // The top-level path is removed only when it matches exactly after trimming.
            if (!wsPath.isNullOrEmpty() && !topPath.isNullOrEmpty() && wsPath == topPath) {
                map.remove("path")
            }
            val topHost = map["Host"]?.toString()?.trim()
            if (!wsHost.isNullOrEmpty() && !topHost.isNullOrEmpty() && wsHost == topHost) {
                map.remove("Host")
            }
            val headers = map["headers"]
            when (headers) {
                is String -> {
                    // A blank top-level headers string is dropped only when ws-opts already has
                    // non-empty headers.
                    if (headers.trim().trim('"', '\'').isEmpty()) {
                        val hasWsHeaders = (wsMap["headers"] as? Map<*, *>)?.isNotEmpty() ?: false
                        if (hasWsHeaders) map.remove("headers")
                    }
                }

                is Map<*, *> -> {
                    val wsHeaders = wsMap["headers"] as? Map<*, *>
                    // Both header maps are compared after being deep-copied with only String keys,
                    // so key types cannot cause a mismatch.
                    val headersNorm = normalizeYamlValue(headers)
                    val wsNorm = wsHeaders?.let { normalizeYamlValue(it) }
                    if (wsNorm != null && headersNorm == wsNorm) {
                        map.remove("headers")
                    }
                }
            }
        }

        /** Drops top-level `public-key`/`short-id` equal to the ones in `reality-opts`. */
        private fun deduplicateRealityOpts(map: LinkedHashMap<Any?, Any?>) {
            // Nothing is compared unless reality-opts is a map.
            val realityMap = map["reality-opts"] as? Map<*, *> ?: return
            val realityPbk = realityMap["public-key"]?.toString()
            val realitySid = realityMap["short-id"]?.toString()
            val topPbk = map["public-key"]?.toString()
            val topSid = map["short-id"]?.toString()
            // Values are compared by toString without trimming, so only exact duplicates are
            // removed.
            if (realityPbk != null && topPbk != null && realityPbk == topPbk) {
                map.remove("public-key")
            }
            if (realitySid != null && topSid != null && realitySid == topSid) {
                map.remove("short-id")
            }
        }

        /** Converts integer, boolean, list and nullable-string attributes to their typed form,
         * recursing into nested maps and lists. */
        private fun normalizeProxyScalarTypes(m: LinkedHashMap<Any?, Any?>) {
            // The typed key sets come from ProxyFieldTypes and apply at every nesting depth.
            val intAttrs = ProxyFieldTypes.intKeys
            val boolAttrs = ProxyFieldTypes.boolKeys

            fun normalizeScalarsInMap(m: MutableMap<Any?, Any?>) {
                // Iterating over a snapshot lets m[key] be replaced during the loop.
                for ((key, value) in m.entries.toList()) {
                    // Keys here must be Strings; the cast throws otherwise.
                    val sk = key as String
                    when (value) {
                        is LinkedHashMap<*, *> -> normalizeScalarsInMap(value as MutableMap<Any?, Any?>)
                        is Map<*, *> -> {
                            // A map that is not a LinkedHashMap is replaced by a string-keyed copy
                            // so the nested edits are kept.
                            val mm = value.toLinkedMap()
                            if (mm != null) {
                                normalizeScalarsInMap(mm)
                                m[key] = mm
                            }
                        }

                        is List<*> -> {
                            // The list is rebuilt so that maps inside it are normalized too; other
                            // items pass through unchanged.
                            val newList = mutableListOf<Any?>()
                            for (item in value) {
                                val normalizedItem =
                                    when (item) {
                                        is LinkedHashMap<*, *> -> (item as MutableMap<Any?, Any?>).also { normalizeScalarsInMap(it) }
                                        is Map<*, *> -> item.toLinkedMap()?.also {
                                            normalizeScalarsInMap(it)
                                        } ?: item

                                        else -> item
                                    }
                                newList.add(normalizedItem)
                            }
                            m[key] = newList
                        }
                    }

                    // Null values are left as they are.
                    val currentValue = m[key] ?: continue
                    when {
                        // For integer keys, "443" and "'443'" both become 443. Non-numeric text
                        // stays unchanged.
                        sk in intAttrs && currentValue !is Number -> {
                            val str = currentValue.toString().trim().trim('"', '\'')
                            val n = str.toIntOrNull() ?: continue
                            m[key] = n
                        }

                        // For boolean keys, yes, on and 1 become true; unrecognized text stays
                        // unchanged.
                        sk in boolAttrs && currentValue !is Boolean -> {
                            val b =
                                when (currentValue.toString().trim().trim('"', '\'').lowercase(Locale.getDefault())) {
                                    "true", "yes", "on", "1" -> true
                                    "false", "no", "off", "0" -> false
                                    else -> continue
                                }
                            m[key] = b
                        }
                    }
                }
            }

            normalizeScalarsInMap(m)
            run {
                // For list keys, a blank string becomes an empty list, "h2,http/1.1" becomes two
                // items, and a lone "h2" becomes [h2].
                for (key in ProxyFieldTypes.listKeys) {
                    val current = m[key] ?: continue
                    when (current) {
                        is String -> {
                            val s = current.trim().trim('"', '\'')
                            if (s.isEmpty()) m[key] = emptyList<Any?>() else {
                                val list = parseListLike(current)
                                m[key] = list ?: listOf(s)
                            }
                        }

                        is List<*> -> {
                            // List items are stringified, trimmed and unquoted, and blank items
                            // are dropped.
                            val clean =
                                current
                                    .mapNotNull { it?.toString()?.trim()?.trim('"', '\'') }
                                    .filter { it.isNotEmpty() }
                            m[key] = clean
                        }

                        else -> {}
                    }
                }
                // For custom-table, blank text or the word null becomes an actual null value.
                val stringScalarKeys =
                    setOf(
                        "custom-table",
                    )
                for (key in stringScalarKeys) {
                    val current = m[key] ?: continue
                    if (current is String) {
                        val s = current.trim().trim('"', '\'')
                        m[key] = if (s.isEmpty() || s.equals("null", ignoreCase = true)) null else s
                    }
                }
            }
        }

        /**
         * Unlike toLinkedMap, non-String keys are dropped rather than stringified, and values are
         * deep-normalized.
         */
        private fun Any?.toMutableStringKeyMap(): LinkedHashMap<Any?, Any?>? {
            val src = this as? Map<*, *> ?: return null
            val dst = LinkedHashMap<Any?, Any?>()
            for ((k, v) in src) {
                val sk = k as? String
                val normalized = normalizeYamlValue(v)
                if (sk != null) dst[sk] = normalized
            }
            return dst
        }

        /** Deep copy keeping only `String` keys in maps. */
        private fun normalizeYamlValue(v: Any?): Any? = when (v) {
            is Map<*, *> -> {
                // Non-String keys are dropped at every depth. Lists are rebuilt, and other values
                // are returned as is.
                val dst = LinkedHashMap<Any?, Any?>()
                for ((k, vv) in v) {
                    if (k is String) dst[k] = normalizeYamlValue(vv)
                }
                dst
            }

            is List<*> -> v.map { normalizeYamlValue(it) }
            else -> v
        }
    }
}
