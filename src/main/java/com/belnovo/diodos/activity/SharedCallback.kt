/*
 * Turns one function object into any of eleven unrelated callbacks, chosen by classId, with up to
 * three captured values whose meaning depends on the branch. The branches cover several tasks:
 * building labels for usage chart points, applying a dropdown pick to a form field, removing a
 * provider entry from a parsed config and counting the references it cleared, adding input rows
 * and detail cards to sheets, rewriting custom routing rules, building parameter controls for
 * proxy operators, adding a delete item and starting a proxy speed test. Most branches return Unit
 * and hand results back through the Ref holders they were given. The caller must supply the
 * argument and value types the branch expects, because every cast is unchecked.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.text.format.DateFormat
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.SharedAction
import com.belnovo.diodos.SharedEditorCallback
import com.belnovo.diodos.adapter.ProxyAdapter
import com.belnovo.diodos.converter.CustomRule
import com.belnovo.diodos.converter.FilterMode
import com.belnovo.diodos.converter.FlagAction
import com.belnovo.diodos.converter.SortDirection
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.converter.ProxyOperator.DedupOp
import com.belnovo.diodos.converter.ProxyOperator.DedupOp.KeyMode
import com.belnovo.diodos.converter.ProxyOperator.DiscardRegexFilterOp
import com.belnovo.diodos.converter.ProxyOperator.FlagOp
import com.belnovo.diodos.converter.ProxyOperator.RegexDeleteOp
import com.belnovo.diodos.converter.ProxyOperator.RegexFilterOp
import com.belnovo.diodos.converter.ProxyOperator.RegexRenameOp
import com.belnovo.diodos.converter.ProxyOperator.RegexSortOp
import com.belnovo.diodos.converter.ProxyOperator.RegionFilterOp
import com.belnovo.diodos.converter.ProxyOperator.ScriptOp
import com.belnovo.diodos.converter.ProxyOperator.SetPropertyOp
import com.belnovo.diodos.converter.ProxyOperator.SortOp
import com.belnovo.diodos.converter.ProxyOperator.SortOp.SortField
import com.belnovo.diodos.converter.ProxyOperator.TypeFilterOp
import com.belnovo.diodos.converter.ProxyOperator.UselessFilterOp
import com.belnovo.diodos.core.ClashLambda1
import com.belnovo.diodos.dialog.ConnectionDetailDialog
import com.belnovo.diodos.dialog.OperatorParamEditor
import com.belnovo.diodos.dialog.OperatorOpFactory
import com.belnovo.diodos.dialog.RegexFilterFactory
import com.belnovo.diodos.dialog.OperatorChoiceFactory
import com.belnovo.diodos.dialog.OperatorFilterFactory
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.fragment.ConfigProfileAction
import com.belnovo.diodos.fragment.ProxyFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.ConnectionMetadata
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.Proxy
import com.belnovo.diodos.model.ProxyGroup
import com.belnovo.diodos.util.ConfigAst
import com.belnovo.diodos.util.RuleTransform
import com.belnovo.diodos.util.FormLabelColor
import com.belnovo.diodos.view.sheet.GroupedSheet
import com.belnovo.diodos.view.usage.UsageFormat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import kotlin.jvm.internal.Ref
import com.belnovo.diodos.dialog.GroupedSheetDialog
import com.belnovo.diodos.dialog.NewProfileOptions

/**
 * arg0, arg1 and arg2 have no fixed type; each branch of invoke casts them to what it needs.
 * classId only selects the branch and is never checked against a range, so any value above 10
 * falls through to the last branch.
 */
class SharedCallback(
    val arg0: Any?,
    val arg1: Any?,
    val arg2: Any?,
    val classId: Int,
) : (Any?) -> Any? {

    /**
     * A wrong argument or value type for the chosen classId fails with ClassCastException at the
     * first cast. No branch catches it.
     */
    override fun invoke(value: Any?): Any? = when (classId) {
        // value is an index into the snapshot's series, and the label is built from the activity's
        // current range. For example, with range ordinal 0 and index 7 the result is "07:00", two
        // spaces, then the formatted total of series[7].
        0 -> {
            val i = value as Int
            val activity = arg0 as UsageActivity
            // Ordinal 0 labels hours of a day and 1 labels weekdays, taken from a string array by
            // the same index, so the array must hold an entry for every index. Ordinal 2 labels
            // days and 3 labels months, both counted from period.start.
            val label = when (activity.range.ordinal) {
                0 -> String.format(Locale.US, "%02d:00", i)
                1 -> {
                    activity.resources.getStringArray(R.array.usage_weekdays)[i]
                }
                2 -> {
                    val period = arg1 as UsageActivity.Period
                    // Uses the configuration's first locale and falls back to the default locale
                    // when it yields null, so the date pattern and month names follow the app's
                    // language.
                    val locale = PathMotionMerged
                        .getLocales(activity.resources.configuration)
                        .get(0)
                        ?: Locale.getDefault()
                    // getBestDateTimePattern puts month and day in the locale's usual order, so
                    // the same skeleton gives month-first or day-first text depending on the
                    // locale.
                    val pattern = DateFormat.getBestDateTimePattern(locale, "MMMd")
                    SimpleDateFormat(pattern, locale).format(
                        Calendar.getInstance(TimeZone.getDefault())
                            .apply {
                                timeInMillis = period.start
                                // Adding days through Calendar carries over month and year ends.
                                // If the start is Jan 30 and the index is 3, the label is for Feb
                                // 2, or Feb 1 in a leap year.
                                add(Calendar.DATE, i)
                            }
                            .timeInMillis
                    )
                }
                3 -> {
                    val period = arg1 as UsageActivity.Period
                    val locale = PathMotionMerged
                        .getLocales(activity.resources.configuration)
                        .get(0)
                        ?: Locale.getDefault()
                    val pattern = DateFormat.getBestDateTimePattern(locale, "yMMM")
                    SimpleDateFormat(pattern, locale).format(
                        Calendar.getInstance(TimeZone.getDefault())
                            .apply {
                                timeInMillis = period.start
                                // Months are added the same way. An index of 13 from a January
                                // start gives February of the next year.
                                add(Calendar.MONTH, i)
                            }
                            .timeInMillis
                    )
                }
                else -> throw NoWhenBranchMatchedException()
            }
            // The series must hold at least i + 1 entries, or this throws
            // IndexOutOfBoundsException.
            label + "  " + UsageFormat.bytes((arg2 as UsageActivity.Snapshot).series[i].total, false)
        }
        // value is the position picked in the option list arg0. getOrNull makes an out-of-range
        // position a no-op. The field changes only when the picked text differs from the current
        // value, so picking the same option again marks nothing touched and skips the re-render.
        1 -> {
            val position = value as Int
            val picked = (arg0 as List<*>).getOrNull(position) as String?
            if (picked != null) {
                val state = arg1 as ConfigGroupEditActivity.FieldState
                if (picked != state.value) {
                    state.value = picked
                    state.touched = true
                    (arg2 as ConfigGroupEditActivity).renderFields()
                }
            }
            Unit
        }
        // Works the same as branch 1 but for the provider form, which re-renders through
        // renderFields.
        2 -> {
            val position = value as Int
            val picked = (arg0 as List<*>).getOrNull(position) as String?
            if (picked != null) {
                val state = arg1 as ConfigProviderEditActivity.FieldState
                if (picked != state.value) {
                    state.value = picked
                    state.touched = true
                    (arg2 as ConfigProviderEditActivity).renderFields()
                }
            }
            Unit
        }
        // Deletes the provider named entry.name from the section that arg0 names, then strips
        // references to that name elsewhere in the config. The number of places changed goes into
        // the IntRef held by arg2.
        3 -> {
            val ast = value as ConfigAst
            val entry = arg1 as ConfigProvidersEditorActivity.ProviderEntry
            val key = arg0 as String
            // The section can be null. In that case there is nothing to remove, but the reference
            // cleanup below still runs.
            val section = ast.providerSection(key, false)
            val entryName = entry.name
            if (section != null) {
                // Keys are matched by their toString form, so a non-string key still matches a
                // name with the same text. Only the first matching key is removed.
                val existingKey = section.keys.find { it?.toString() == entryName }
                if (existingKey != null) {
                    section.remove(existingKey)
                }
            }
            var changedCount = 0
            // An empty entry name skips all reference cleanup, so the count written back is 0.
            if (entryName.isNotEmpty()) {
                if (key == "proxy-providers") {
                    // Every group whose use list contains the name gets a filtered copy. The count
                    // rises once per group, not once per occurrence: use [a, b, a] with name a
                    // becomes [b] and adds 1.
                    for (group in ast.groupMaps()) {
                        val use = ConfigAst.asStringList(group["use"])
                        if (use.contains(entryName)) {
                            val remaining = ArrayList<Any?>()
                            for (item in use) {
                                if (item != entryName) {
                                    remaining.add(item)
                                }
                            }
                            // A list that becomes empty removes the use key entirely instead of
                            // leaving an empty list. ensureGroupNotEmpty then runs on every group
                            // that was edited.
                            if (remaining.isEmpty()) {
                                group.remove("use")
                            } else {
                                group["use"] = remaining
                            }
                            ConfigAst.ensureGroupNotEmpty(group)
                            changedCount++
                        }
                    }
                } else if (key == "rule-providers") {
                    // For rule providers the count is whatever editRules returns. Section keys
                    // other than the two handled here leave the count at 0.
                    changedCount = ast.editRules(RuleTransform(entryName, 5))
                }
            }
            (arg2 as Ref.IntRef).element = changedCount
            Unit
        }
        // Adds a single-line text field, prefilled with arg2, to the given layout. The field is
        // stored in arg1's ObjectRef so the caller can read the typed URL after this callback has
        // run.
        4 -> {
            val linearLayout = value as LinearLayout
            val edit = EditText(arg0 as ConverterSubscriptionEditActivity)
            edit.setText(arg2 as String)
            edit.hint = (arg0 as ConverterSubscriptionEditActivity).getString(R.string.converter_source_url_input_hint)
            edit.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            edit.setSingleLine(true)
            linearLayout.addView(edit)
            (arg1 as Ref.ObjectRef<Any?>).element = edit
            Unit
        }
        // value is the new target name, and arg1 holds the rules being moved to it.
        5 -> {
            val target = value as String
            val customRoutingActivity = arg0 as CustomRoutingActivity
            val spec = customRoutingActivity.spec
            val keptRules = ArrayList<CustomRule>()
            // Keeps only the existing rules that no moved rule matches by type and value; target
            // plays no part in the match. For example, existing [(DOMAIN,a,X), (DOMAIN,b,Y)]
            // moving [(DOMAIN,a,Z)] to T gives [(DOMAIN,b,Y), (DOMAIN,a,T)]. Moved rules therefore
            // always end up at the end of the list.
            for (rule in spec.customRules) {
                var found = false
                for (moved in arg1 as List<CustomRule>) {
                    if (moved.type == rule.type && moved.value == rule.value) {
                        found = true
                        break
                    }
                }
                if (!found) {
                    keptRules.add(rule)
                }
            }
            // The spec is replaced as a whole copy, and only customRules differs from the current
            // spec.
            customRoutingActivity.updateSpec(
                customRoutingActivity.spec.copy(
                    customRules = keptRules + (arg1 as List<CustomRule>).map { it.copy(exit = target) }
                ),
                true
            )
            // arg2 lists the entries that were rejected. They are joined with "、" in a long toast
            // shown after the update, so valid rules are saved even when some input was invalid.
            if ((arg2 as List<*>).isNotEmpty()) {
                Toast.makeText(
                    customRoutingActivity,
                    customRoutingActivity.getString(R.string.custom_routing_rules_invalid, (arg2 as List<*>).joinToString("、")),
                    Toast.LENGTH_LONG
                ).show()
            }
            Unit
        }
        // Fills a card with one row of three centered columns: upload, download and connection
        // duration.
        6 -> {
            val card = value as GroupedSheet.Card
            val ctx = arg0 as Context
            val uploadStat = Pair<String?, String?>(ctx.getString(R.string.upload_traffic), ConnectionDetailDialog.formatTraffic((arg1 as ConnectionInfo).upload))
            val downloadStat = Pair<String?, String?>(ctx.getString(R.string.download_traffic), ConnectionDetailDialog.formatTraffic((arg1 as ConnectionInfo).download))
            // The duration comes from options.durationMs when it is present, truncated to whole
            // seconds (65 500 ms becomes 65 s). Otherwise it is the time elapsed since the parsed
            // start, clamped at zero so a start time in the future never gives a negative value.
            // When neither is available, a dash is shown.
            val durationStat = Pair<String?, String?>(
                ctx.getString(R.string.connection_duration),
                (arg2 as ConnectionDetailDialog.Options).durationMs?.let { duration ->
                    ConnectionDetailDialog.formatDuration(ctx, duration / 1000)
                } ?: ConnectionDetailDialog.timeOf((arg1 as ConnectionInfo).start)?.let { startDate ->
                    val diffSeconds = ((System.currentTimeMillis() - startDate.getTime()) / 1000).coerceAtLeast(0L)
                    ConnectionDetailDialog.formatDuration(ctx, diffSeconds)
                } ?: "—"
            )
            val statsRow = LinearLayout(ctx)
            statsRow.orientation = LinearLayout.HORIZONTAL
            statsRow.setPadding(0, ConnectionDetailDialog.dp(ctx, 12.0f), 0, ConnectionDetailDialog.dp(ctx, 12.0f))
            // A divider goes before every column except the first, so the three columns get two
            // dividers between them.
            for (entry in listOf(uploadStat, downloadStat, durationStat).withIndex()) {
                val index = entry.index
                val stat = entry.value
                if (index > 0) {
                    val view = View(ctx)
                    view.setBackgroundColor(ContextCompat.getColor(ctx, R.color.fly_divider))
                    // The divider width is at least one pixel, so half a dp cannot round down to
                    // an invisible zero-width line on low-density screens.
                    val layoutParams = LinearLayout.LayoutParams(maxOf(1, ConnectionDetailDialog.dp(ctx, 0.5f)), ConnectionDetailDialog.dp(ctx, 34.0f))
                    layoutParams.gravity = android.view.Gravity.CENTER_VERTICAL
                    statsRow.addView(view, layoutParams)
                }
                val statColumn = LinearLayout(ctx)
                statColumn.orientation = LinearLayout.VERTICAL
                statColumn.gravity = android.view.Gravity.CENTER
                statColumn.addView(TextView(ctx).apply {
                    gravity = android.view.Gravity.CENTER
                    text = stat.first
                    setTextColor(ContextCompat.getColor(ctx, R.color.fly_text_secondary))
                    textSize = 12f
                })
                statColumn.addView(TextView(ctx).apply {
                    gravity = android.view.Gravity.CENTER
                    text = stat.second
                    setTextColor(ContextCompat.getColor(ctx, R.color.fly_text_primary))
                    textSize = 17f
                    typeface = Typeface.DEFAULT_BOLD
                    setPadding(0, ConnectionDetailDialog.dp(ctx, 2.0f), 0, 0)
                })
                // Width 0 with weight 1 gives each of the three columns an equal share of the row,
                // whatever its text length.
                statsRow.addView(statColumn, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f))
            }
            // The card's divider is added before the row, so it sits above the stats.
            card.divider(16.0f)
            // All four margins are set to zero explicitly, so the row spans the card's full width.
            card.view.addView(statsRow, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                setMarginStart(0)
                setMarginEnd(0)
                topMargin = 0
                bottomMargin = 0
            })
            Unit
        }
        // Fills a card with connection details. Destination and source are passed as null when
        // their IP is empty, and otherwise as ip:port. The network row joins the upper-cased
        // network and the type, skipping empty parts: "tcp" and "HTTP" become "TCP · HTTP".
        7 -> {
            val card = value as GroupedSheet.Card
            val ctx = arg0 as Context
            val metadata = arg1 as ConnectionMetadata
            card.row(ctx.getString(R.string.host_name), metadata.host)
            card.row(ctx.getString(R.string.destination_address), metadata.destinationIP.takeIf { it.isNotEmpty() }?.let { "$it:${metadata.destinationPort}" })
            card.row(ctx.getString(R.string.source_address), metadata.sourceIP.takeIf { it.isNotEmpty() }?.let { "$it:${metadata.sourcePort}" })
            card.row(ctx.getString(R.string.connection_network), listOf(metadata.network.uppercase(Locale.ROOT), metadata.type).filter { it.isNotEmpty() }.joinToString(" · "))
            card.row(ctx.getString(R.string.dns_mode), metadata.dnsMode)
            val connectionInfo = arg2 as ConnectionInfo
            card.row(ctx.getString(R.string.start_time), run {
                // Tries each start-time format in list order and keeps the first one that parses.
                // runCatching turns a parse failure into null, so a format that does not fit just
                // moves on to the next.
                val parsed = listOf(
                    "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
                    "yyyy-MM-dd'T'HH:mm:ssXXX",
                    "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                    "yyyy-MM-dd'T'HH:mm:ss'Z'",
                    "yyyy-MM-dd HH:mm:ss"
                ).firstNotNullOfOrNull { fmt ->
                    runCatching { SimpleDateFormat(fmt, Locale.US).parse(connectionInfo.start.replace(Regex("(\\.\\d{3})\\d+"), "\$1")) }.getOrNull()
                }
                // When no format parses, the raw start string is shown unchanged. Otherwise the
                // time is re-rendered in the device's default locale.
                if (parsed == null) connectionInfo.start else SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(parsed) ?: connectionInfo.start
            })
            card.row(ctx.getString(R.string.process_path), metadata.processPath)
            card.row(ctx.getString(R.string.connection_id), connectionInfo.id)
            Unit
        }
        // Adds a name field, prefilled with a default config name, and a URL field to the card.
        // The two fields are stored in the ObjectRefs of arg0 and arg2 for the caller to read.
        8 -> {
            val context = (arg1 as NewProfileOptions).context as Context
            (arg0 as Ref.ObjectRef<Any?>).element = (value as GroupedSheet.Card).field(context.getString(R.string.config_name), context.getString(R.string.subscription_config))
            (arg2 as Ref.ObjectRef<Any?>).element = (value as GroupedSheet.Card).field(context.getString(R.string.subscription_url), hint = "https://", inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
            Unit
        }
        // Builds the controls for the concrete operator type inside the layout. It then stores in
        // arg0's ObjectRef an object holding those controls, so the caller can get the edited
        // parameters back. An operator type not listed here throws NoWhenBranchMatchedException.
        9 -> {
            val layout = value as LinearLayout
            val operator = arg1 as ProxyOperator
            val editor = arg2 as OperatorParamEditor
            (arg0 as Ref.ObjectRef<Any?>).element = when (operator) {
                is RegexFilterOp -> {
                    val text = editor.addInput(layout, R.string.operator_arg_pattern, operator.pattern, false)
                    val fieldRadio = editor.addFieldRadio(layout, operator.field)
                    val box = editor.addCheckbox(layout, operator.caseInsensitive)
                    // The regex filter and the discard filter build identical controls. They
                    // differ only in the final selector passed to RegexFilterFactory.
                    RegexFilterFactory(text, fieldRadio, box, 0)
                }
                is DiscardRegexFilterOp -> {
                    val text = editor.addInput(layout, R.string.operator_arg_pattern, operator.pattern, false)
                    val fieldRadio = editor.addFieldRadio(layout, operator.field)
                    val box = editor.addCheckbox(layout, operator.caseInsensitive)
                    RegexFilterFactory(text, fieldRadio, box, 1)
                }
                is RegionFilterOp -> {
                    val context = editor.context
                    val title = TextView(context)
                    title.text = title.context.getString(R.string.operator_arg_regions)
                    title.setTextColor(FormLabelColor.textColor(title.context.resources))
                    layout.addView(title)
                    val group = ChipGroup(context, null)
                    group.setSingleSelection(false)
                    group.setSelectionRequired(false)
                    val regions = operator.regions
                    // The comparison is case-insensitive on the operator's side. A chip is checked
                    // only when its key equals the lower-case form of one of the stored regions.
                    val selected = regions.map { region -> region.lowercase(Locale.ROOT) }.toSet()
                    val commonRegions = OperatorParamEditor.COMMON_REGIONS
                    // Regions that are not among the common ones go into the keyword input
                    val extraKeywords = regions.filter { region -> !commonRegions.keys.contains(region.lowercase(Locale.ROOT)) }
                    // One checkable chip is created per common region, in the map's iteration
                    // order. Any number of chips may be checked, including none.
                    for ((regionKey, regionName) in commonRegions) {
                        val chip = Chip(context, null)
                        chip.text = regionName
                        chip.setCheckable(true)
                        chip.setCheckedIconVisible(true)
                        chip.setChecked(selected.contains(regionKey))
                        group.addView(chip)
                    }
                    layout.addView(group)
                    editor.addSpacing(layout)
                    val text = editor.addInput(layout, R.string.operator_arg_extra_keywords, extraKeywords.joinToString(","), false)
                    // Only mode 1 is passed as true, so every other mode value starts in the same
                    // state as 0.
                    val modeRadio = editor.addBinaryRadio(layout, R.string.operator_arg_mode, R.string.operator_arg_mode_include, R.string.operator_arg_mode_exclude, operator.mode == FilterMode.INCLUDE)
                    SharedAction(text, modeRadio, group, 10)
                }
                is TypeFilterOp -> {
                    val text = editor.addInput(layout, R.string.operator_arg_types, operator.types.joinToString(","), false)
                    val modeRadio = editor.addBinaryRadio(layout, R.string.operator_arg_mode, R.string.operator_arg_mode_include, R.string.operator_arg_mode_exclude, operator.mode == FilterMode.INCLUDE)
                    OperatorOpFactory(text, modeRadio, 1)
                }
                is UselessFilterOp -> {
                    val text = editor.addInput(layout, R.string.operator_arg_extra_keywords, operator.extraKeywords.joinToString(","), false)
                    OperatorFilterFactory(text, 0)
                }
                is RegexRenameOp -> {
                    val text = editor.addInput(layout, R.string.operator_arg_pattern, operator.pattern, false)
                    val replacement = editor.addInput(layout, R.string.operator_arg_replacement, operator.replacement, false)
                    val box = editor.addCheckbox(layout, operator.caseInsensitive)
                    SharedAction(text, replacement, box, 11)
                }
                is RegexDeleteOp -> {
                    val text = editor.addInput(layout, R.string.operator_arg_pattern, operator.pattern, false)
                    val box = editor.addCheckbox(layout, operator.caseInsensitive)
                    val build: () -> ProxyOperator = { RegexDeleteOp(text.text.toString(), box.isChecked) }
                    build
                }
                is FlagOp -> {
                    val actionRadio = editor.addBinaryRadio(layout, R.string.operator_arg_flag_action, R.string.operator_arg_flag_add, R.string.operator_arg_flag_remove, operator.action == FlagAction.ADD)
                    SharedEditorCallback(22, actionRadio)
                }
                is SortOp -> {
                    val fields = listOf(
                        Pair("name", SortField.NAME),
                        Pair("type", SortField.TYPE),
                        Pair("server", SortField.SERVER)
                    )
                    // A sort field not in this list falls back to index 0, the name option,
                    // instead of failing.
                    val index = fields.indexOfFirst { it.second == operator.field }.let { if (it < 0) 0 else it }
                    val fieldRadios = editor.addSingleChoiceRadios(layout, R.string.operator_arg_sort_field, fields.map { it.first }, index, false)
                    val directionRadio = editor.addBinaryRadio(layout, R.string.operator_arg_sort_direction, R.string.operator_arg_direction_asc, R.string.operator_arg_direction_desc, operator.direction == SortDirection.ASC)
                    SharedAction(fields, fieldRadios, directionRadio, 12)
                }
                is RegexSortOp -> {
                    val text = editor.addInput(layout, R.string.operator_arg_pattern, operator.pattern, false)
                    val directionRadio = editor.addBinaryRadio(layout, R.string.operator_arg_sort_direction, R.string.operator_arg_direction_asc, R.string.operator_arg_direction_desc, operator.direction == SortDirection.ASC)
                    OperatorOpFactory(text, directionRadio, 0)
                }
                is SetPropertyOp -> {
                    // Properties are shown one entry per line, each formatted by ClashLambda1(11),
                    // in a multi-line input.
                    val text = editor.addInput(layout, R.string.operator_arg_properties, operator.properties.entries.joinToString("\n") { ClashLambda1(11).invoke(it) as CharSequence }, true)
                    OperatorFilterFactory(text, 1)
                }
                is DedupOp -> {
                    val modes = listOf(
                        Pair(R.string.operator_arg_dedup_key_basic, KeyMode.SERVER_PORT_TYPE),
                        Pair(R.string.operator_arg_dedup_key_full, KeyMode.SERVER_PORT_TYPE_CRED),
                        Pair(R.string.operator_arg_dedup_key_name, KeyMode.NAME)
                    )
                    // An unknown key mode also falls back to the first option. The labels are
                    // resolved from string resources, unlike the sort fields, which use fixed
                    // names.
                    val index = modes.indexOfFirst { it.second == operator.keyMode }.let { if (it < 0) 0 else it }
                    val labels = modes.map { editor.context.getString(it.first) }
                    val modeRadios = editor.addSingleChoiceRadios(layout, R.string.operator_arg_dedup_key, labels, index, true)
                    OperatorChoiceFactory(modes, modeRadios, 0)
                }
                is ScriptOp -> {
                    val context = editor.context
                    val hint = TextView(context)
                    hint.text = hint.context.getString(R.string.operator_arg_script_hint)
                    hint.setTextColor(FormLabelColor.textColor(hint.context.resources))
                    hint.textSize = 12.0f
                    layout.addView(hint)
                    val code = operator.code
                    val script = EditText(context)
                    // A blank script is replaced by the default template, so editing an empty
                    // script operator starts from that template.
                    script.setText(if (code.isBlank()) OperatorParamEditor.DEFAULT_SCRIPT_TEMPLATE else code)
                    script.setSingleLine(false)
                    script.minLines = 8
                    script.maxLines = 18
                    script.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                    script.typeface = Typeface.MONOSPACE
                    script.textSize = 13.0f
                    script.setHorizontallyScrolling(true)
                    layout.addView(script)
                    editor.addSpacing(layout)
                    // The timeout is shown in whole seconds with a minimum of 1. For example, 2500
                    // ms shows as 2, and 400 ms truncates to 0 and is shown as 1.
                    val timeoutSeconds = operator.timeoutMs / 1000
                    val timeout = editor.addInput(layout, R.string.operator_arg_script_timeout, (if (timeoutSeconds >= 1) timeoutSeconds else 1).toString(), false)
                    // Setting the number input type after creation limits the keyboard to digits
                    // for this field only.
                    timeout.inputType = InputType.TYPE_CLASS_NUMBER
                    // The timeout field holds seconds; an empty or invalid entry keeps the
                    // operator's timeout.
                    val build: () -> ProxyOperator = { ScriptOp(script.text.toString(), timeout.text.toString().trim().toIntOrNull()?.let { it.coerceAtLeast(1) * 1000 } ?: operator.timeoutMs) }
                    build
                }
                else -> throw NoWhenBranchMatchedException()
            }
            Unit
        }
        // Adds a delete item to the card for the given profile. Its click handler combines arg2's
        // grouped sheet dialog with the delete action built just above.
        10 -> {
            val deleteAction = ConfigProfileAction(arg0 as ConfigFragment, arg1 as Profile, 10)
            (value as GroupedSheet.Card).item(
                (arg0 as ConfigFragment).getString(R.string.delete),
                null,
                R.drawable.ic_baseline_delete,
                -50384,
                titleColor = -50384,
                onClick = { (arg2 as GroupedSheetDialog).dismiss(); deleteAction.invoke() }
            )
            Unit
        }
        else -> {
            (arg0 as ProxyFragment).onProxySpeedTest((arg1 as ProxyGroup).name, (value as Proxy).name, (arg2 as ProxyAdapter), false)
            // Any classId outside 0–10 lands in the else branch. It asks the fragment to
            // speed-test the proxy named by value within the group from arg1, updating the adapter
            // from arg2 and passing false as the last flag.
            Unit
        }
    }
}
