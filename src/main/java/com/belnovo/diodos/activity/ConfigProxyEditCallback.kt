/*
 * Applies the results of the proxy editor's dialogs by rewriting the activity's proxyBlock and
 * type key, then rebuilding the form. Import first tries a share link through ProxyParsers and
 * ClashMetaProducer. Failing that, it treats the text as a YAML list item. A template switch keeps
 * the user's non-blank values by copying them into the rebuilt form by path key. Both paths set
 * structuralChange and run rebuildFields only after proxyBlock is set.
 */
package com.belnovo.diodos.activity

import android.util.Log
import android.widget.Toast
import com.belnovo.diodos.converter.ClashMetaProducer
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.ProxyParsers
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ProxyTemplateProvider

/**
 * Callback of the proxy editor: kind 0 switches the proxy type to the template at the
 * given index, any other kind imports a proxy from a share link or YAML text.
 */
class ConfigProxyEditCallback(
    val activity: ConfigProxyEditActivity,
    val callbackKind: Int
) : (Any?) -> Unit {
    override fun invoke(argument: Any?): Unit {
        when (callbackKind) {
            // The argument must be an Int template index; any other type throws
            // ClassCastException.
            0 -> selectTemplate(argument as Int)
            else -> {
                // Import-link callback: `argument` is the text the user entered.
                val rawInput = argument as String
                val trimmed = rawInput.trim()
                // Blank input skips parsing, and a parser exception is logged and treated like no
                // match.
                val proxy: Proxy? = if (trimmed.isNotEmpty()) {
                    try {
                        ProxyParsers.parseLine(trimmed)
                    } catch (e: Exception) {
                        Log.e("ConfigProxyEdit", "parseLine failed", e)
                        null
                    }
                } else {
                    null
                }
                val block = when {
                    proxy != null -> {
                        try {
                            // The proxy is rendered as a full config. Only the lines after the
                            // first proxies: header are kept, with leading blank lines and
                            // trailing whitespace removed.
                            val rendered = ClashMetaProducer()
                                .produce(listOf(proxy))
                                .lines()
                            val startIndex = rendered.indexOfFirst { line ->
                                line.trim().startsWith("proxies:")
                            }
                            if (startIndex == -1) {
                                null
                            } else {
                                val candidate = rendered
                                    .drop(startIndex + 1)
                                    .dropWhile { line -> line.trim().isEmpty() }
                                    .joinToString("\n")
                                    .trimEnd()
                                // The extracted text must pass isValidProxyBlock and normalize to
                                // non-empty text, or the import fails. A parsed proxy never falls
                                // through to the YAML branch below.
                                if (ConfigProxyEditActivity.isValidProxyBlock(candidate)) {
                                    ConfigProxyEditActivity.normalizeBlockStyle(candidate)
                                        ?.takeIf { normalized -> normalized.isNotEmpty() }
                                } else {
                                    null
                                }
                            }
                        } catch (e: Exception) {
                            Log.e("ConfigProxyEdit", "buildYamlBlockForProxy failed", e)
                            null
                        }
                    }
                    // Reached only when no proxy was parsed; single-line text must start with - or
                    // proxies: to be tried as YAML.
                    trimmed.startsWith("-") || trimmed.contains("\n") || trimmed.startsWith("proxies:") -> {
                        val lines = trimmed
                            .lines()
                            .dropWhile { line -> line.trim().isEmpty() }
                            .joinToString("\n")
                        // Example: "proxies:\n  - name: a" loses its header line and is trimmed to
                        // "- name: a".
                        val normalized = if (lines.startsWith("proxies:")) {
                            lines.lines()
                                .drop(1)
                                .joinToString("\n")
                                .trim()
                        } else {
                            lines
                        }
                        ConfigProxyEditActivity.normalizeBlockStyle(normalized)
                            ?.takeIf { nb -> nb.isNotEmpty() && ConfigProxyEditActivity.isValidProxyBlock(nb) }
                    }
                    else -> null
                }
                // On success the block is stored before type detection and the rebuild, since both
                // read it. Otherwise a long failure toast is shown and the form stays as it was.
                if (!block.isNullOrBlank()) {
                    activity.proxyBlock = block
                    val detected = activity.detectTemplateFromBlock(block)
                    // The block's own type key wins, then the detected template's key, and
                    // otherwise the current key is kept.
                    activity.currentTypeKey = ConfigProxyEditActivity.blockTypeKey(activity.proxyBlock)
                        ?: detected?.typeKey
                        ?: activity.currentTypeKey
                    activity.selectedTypeText.text = detected?.let { template ->
                        activity.getString(template.displayNameRes)
                    } ?: activity.currentTypeKey
                    activity.structuralChange = true
                    activity.rebuildFields(detected)
                    // Mark every imported field as touched.
                    activity.formState.values.forEach { state -> state.touched = true }
                } else {
                    Toast.makeText(
                        activity,
                        R.string.config_proxy_import_link_failed,
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }
        return Unit
    }

    private fun selectTemplate(which: Int) {
        // An out-of-range index, or picking the type already selected, does nothing.
        val template = activity.templateList.getOrNull(which) ?: return
        if (template.typeKey == activity.currentTypeKey) return
        // Carry over non-blank values that the user edited or that were in the original block.
        val outgoing = activity.formState.values
            .filter { state ->
                state.path != listOf("name")
                    && (state.touched || state.initiallyPresent)
                    && state.value.isNotBlank()
            }
            .associate { state -> state.pathKey to state.value }

        activity.currentTypeKey = template.typeKey
        activity.selectedTypeText.text = activity.getString(template.displayNameRes)
        activity.useTemplateDefaults = true
        activity.structuralChange = true

        // The name survives the switch: a non-blank form name first, else the extra_proxy_name
        // intent extra, else Proxy.
        val nameForTemplate = activity.formState["name"]?.value
            ?.takeIf { it.isNotBlank() }
            ?: activity.intent.getStringExtra("extra_proxy_name").orEmpty()
        val rendered = buildString {
            val displayName = nameForTemplate.ifEmpty { "Proxy" }
            appendLine("- name: $displayName")
            // The new block is a single list item: the name line plus the template's fields
            // rendered one level deeper.
            ProxyTemplateProvider.renderFields(this, template.fields, depth = 1)
        }
        activity.proxyBlock = rendered
        activity.rebuildFields(template)

        // Values are copied only into paths the new template has, and copied ones count as
        // touched; the rest are dropped.
        outgoing.forEach { (pathKey, value) ->
            activity.formState[pathKey]?.let { state ->
                state.value = value
                state.touched = true
            }
        }
        // Sections and the group selector are redrawn only after the carried values are in place,
        // so they show the final form.
        activity.renderSections()
        activity.buildGroupSelector()
    }
}
