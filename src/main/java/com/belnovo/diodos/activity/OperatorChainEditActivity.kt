/*
 * Edits an ordered chain of proxy operators that arrives as a JSON string in the launching Intent
 * and is returned as JSON when the screen closes. The `chain` field is the only working state:
 * every add, template, import, edit, move or delete builds a new `OperatorChain`, assigns it, and
 * calls `renderList`, which rebuilds every row from scratch. Preview takes its proxies from an
 * in-memory cache, raw source text or downloaded URLs, in that order, then runs the chain off the
 * main thread and shows a before/after summary. Script operators are edited in
 * `OperatorScriptEditActivity`, with `pendingScriptIndex` carrying the row index across to the result
 * callback. Theme changes are listened to only while the activity is resumed.
 */
package com.belnovo.diodos.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.PathMotionMerged.Companion.setAllowForceDarkCompat
import androidx.transition.PathMotionMerged.Companion.setSystemBarsTranslucentCompat
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.converter.FilterMode
import com.belnovo.diodos.converter.FlagAction
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.OperatorChainTemplate
import com.belnovo.diodos.converter.OperatorType
import com.belnovo.diodos.converter.Proxy
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.converter.ProxyParsers
import com.belnovo.diodos.converter.SortDirection
import com.belnovo.diodos.converter.SubscriptionDownloader
import com.belnovo.diodos.dialog.DiodosConfirmDialog
import com.belnovo.diodos.dialog.DiodosListPickerDialog
import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.dialog.OperatorEditDialog
import com.belnovo.diodos.dialog.UpToDateDialog
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 操作符链编辑器。
 *
 * 通过 Intent extra 接收/返回 JSON 字符串。
 */
class OperatorChainEditActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    /**
     * View references bound by `findViewById` in `onCreate`; being lateinit, touching any of them
     * before that point throws.
     */
    private lateinit var backButton: View
    private lateinit var btnSave: View
    private lateinit var textSave: TextView
    private lateinit var btnAddOperator: View
    private lateinit var btnTemplate: View
    private lateinit var btnPreview: View
    private lateinit var btnExportJson: View
    private lateinit var btnImportJson: View
    private lateinit var listOperators: LinearLayout
    private lateinit var emptyHint: TextView
    /**
     * Starts as `EMPTY` and is overwritten from the Intent in `onCreate`; it is replaced, never
     * mutated in place, so each assignment must be followed by `renderList` to keep the rows in
     * step.
     */
    internal var chain: OperatorChain = OperatorChain.EMPTY
    /**
     * Key into `PreviewProxiesStore.data`; a missing key or an empty cached list both count as no
     * cache.
     */
    private var previewKey: String? = null
    /**
     * May hold several URLs, one per line; blank lines and lines starting with `#` are skipped
     * when previewing.
     */
    private var previewSourceUrl: String? = null
    /**
     * Raw subscription text handed to `ProxyParsers.parseLines` when no cache is available.
     */
    private var previewSourceContent: String? = null

    /**
     * A null base context is passed through untouched; otherwise the language and UI-scale
     * adjustments wrap it before `super`, so the activity's resources resolve with them.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        super.attachBaseContext(newBase.applyLanguageCompatible().applyUiScaleCompatible())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is initialised before `setContentView` so the layout inflates with the chosen
        // theme.
        ThemeManager.initializeTheme(this)
        setContentView(R.layout.activity_operator_chain_edit)

        setAllowForceDarkCompat(window)
        setSystemBarsTranslucentCompat(window)
        // Transparent status bar.
        window.statusBarColor = Color.TRANSPARENT
        // Navigation bar color resolved from the active theme.
        window.navigationBarColor = resolveThemedColor(android.R.attr.navigationBarColor)

        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        // The input extra goes straight to `fromJsonString`, including when it is absent and
        // therefore null.
        chain = OperatorChain.fromJsonString(intent.getStringExtra(EXTRA_CHAIN_JSON))
        previewKey = intent.getStringExtra(EXTRA_PREVIEW_KEY)
        previewSourceUrl = intent.getStringExtra(EXTRA_PREVIEW_SOURCE_URL)
        previewSourceContent = intent.getStringExtra(EXTRA_PREVIEW_SOURCE_CONTENT)

        val titleBar = findViewById<LinearLayout>(R.id.title_bar)
        backButton = findViewById(R.id.back_button)
        btnSave = findViewById(R.id.btn_save)
        textSave = findViewById(R.id.text_save)
        btnAddOperator = findViewById(R.id.btn_add_operator)
        btnTemplate = findViewById(R.id.btn_template)
        btnPreview = findViewById(R.id.btn_preview)
        btnExportJson = findViewById(R.id.btn_export_json)
        btnImportJson = findViewById(R.id.btn_import_json)
        listOperators = findViewById(R.id.list_operators)
        emptyHint = findViewById(R.id.text_empty_hint)

        try {
            ThemeManager.getCurrentIsDarkMode(this)
        } catch (_: Exception) {}
        // Apply the user-chosen theme color
        try {
            // An unknown or missing colour id falls back to BLUE, and CUSTOM reads its stored
            // light colour with CUSTOM's own `lightColor` as the default. Any exception here is
            // only logged, and the views keep their layout colours.
            val prefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
            val colorId = prefs.getString("theme_color_id", null)
            val themeColor = colorId?.let { id -> ThemeColorManager.ThemeColor.entries.find { it.id == id } }
                ?: ThemeColorManager.ThemeColor.BLUE
            var sp = themeColor.lightColor
            if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                sp = prefs.getInt("theme_color_custom_light", sp)
            }
            textSave.setTextColor(sp)
            (btnAddOperator as? MaterialButton)?.backgroundTintList =
                ColorStateList.valueOf(sp)
            btnPreview.alpha = 1.0f
        } catch (e: Exception) {
            Log.w("OperatorChainEditAct", "Failed to apply theme color", e)
        }

        // Back, save and the system back callback all go through `finishWithResult`, so every exit
        // returns RESULT_OK with the current chain and there is no cancel path.
        backButton.setOnClickListener { finishWithResult() }
        btnSave.setOnClickListener { finishWithResult() }

        btnAddOperator.setOnClickListener {
            // The picker items are built in `values()` order, which lets the callback map the
            // chosen index back with `types[index]`. Category 1 is labelled as a filter and every
            // other category as a transform.
            val types = OperatorType.values()
            val items = types.map { type ->
                DiodosListPickerDialog.Item(
                    12,
                    type.displayName,
                    if (type.category == 1) "过滤" else "转换",
                    false,
                )
            }
            UpToDateDialog(
                this,
                getString(R.string.operator_pick_type),
                items,
            ) { index ->
                val chosen = types[index]
                val newOp = ProxyOperator.createDefault(chosen)
                // The default operator for the chosen type is appended at the end of a new list.
                chain = OperatorChain(chain.operators + newOp)
                renderList()
            }.show()
        }

        btnTemplate.setOnClickListener {
            // The templates are rebuilt on every click, and choosing one replaces the whole chain
            // rather than appending to it.
            val templates = listOf(
                OperatorChainTemplate(
                    "cleanup",
                    getString(R.string.operator_chain_template_clean),
                    OperatorChain(
                        listOf(
                            ProxyOperator.UselessFilterOp(),
                            ProxyOperator.DedupOp(ProxyOperator.DedupOp.KeyMode.SERVER_PORT_TYPE),
                            ProxyOperator.SortOp(ProxyOperator.SortOp.SortField.NAME, SortDirection.ASC),
                        )
                    )
                ),
                OperatorChainTemplate(
                    "beautify",
                    getString(R.string.operator_chain_template_beautify),
                    OperatorChain(
                        listOf(
                            ProxyOperator.RegexDeleteOp("\\s*[\\[(（]?\\d+(\\.\\d+)?[xX×倍][\\])）]?\\s*", true),
                            ProxyOperator.FlagOp(action = FlagAction.ADD),
                            ProxyOperator.RegexSortOp("(\\d+)", SortDirection.ASC),
                        )
                    )
                ),
                OperatorChainTemplate(
                    "force_udp",
                    getString(R.string.operator_chain_template_force_udp),
                    OperatorChain(
                        listOf(ProxyOperator.SetPropertyOp(mapOf("udp" to true)))
                    )
                ),
            )
            val items = templates.map {
                DiodosListPickerDialog.Item(14, it.title, null, false)
            }
            UpToDateDialog(
                this,
                getString(R.string.operator_chain_template),
                items,
            ) { index ->
                chain = templates[index].chain
                renderList()
            }.show()
        }

        btnExportJson.setOnClickListener {
            // The export is pretty-printed with a 2-space indent for reading on the clipboard,
            // while `finishWithResult` returns compact JSON.
            val jsonStr = chain.toJsonArray().toString(2)
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.setPrimaryClip(ClipData.newPlainText("operator-chain", jsonStr))
            Toast.makeText(this, R.string.operator_chain_exported_to_clipboard, Toast.LENGTH_SHORT).show()
        }

        btnImportJson.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            val clip = clipboard.primaryClip
            // Only the first clip item is read, and a missing clip becomes an empty string. Any
            // parse result with no operators is reported as invalid and leaves the current chain
            // unchanged.
            val jsonStr = clip?.getItemAt(0)?.coerceToText(this)?.toString() ?: ""
            val importedChain = OperatorChain.fromJsonString(jsonStr)
            if (importedChain.operators.isEmpty()) {
                Toast.makeText(this, R.string.operator_chain_import_invalid, Toast.LENGTH_SHORT).show()
            } else {
                chain = importedChain
                renderList()
                Toast.makeText(
                    this,
                    getString(R.string.operator_chain_imported, importedChain.operators.size),
                    Toast.LENGTH_SHORT,
                ).show()
            }
        }

        btnPreview.setOnClickListener {
            // Blank strings are treated the same as absent ones.
            val sourceUrl = previewSourceUrl?.takeIf { it.isNotBlank() }
            val sourceContent = previewSourceContent?.takeIf { it.isNotBlank() }
            // 尝试取内存缓存
            val cached = previewKey?.let { key ->
                PreviewProxiesStore.data[key]
            }

            // Preview is refused only when there is no URL, no content and no non-empty cache at
            // all.
            if (sourceUrl == null && sourceContent == null && (cached == null || cached.isEmpty())) {
                Toast.makeText(this, R.string.operator_chain_preview_no_source, Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }

            val progressDialog = LanguageDialog(
                this,
                getString(R.string.operator_chain_preview_title),
                getString(R.string.operator_chain_preview_loading),
                3,
            )
            progressDialog.show()
            progressDialog.setIndeterminate()

            // The coroutine runs on the main thread inside `lifecycleScope`, so it is cancelled
            // with the activity. Parsing moves to Default and downloading to IO, and the branch
            // order gives cache first, then content, then URL.
            lifecycleScope.launch {
                try {
                    val proxies: List<Proxy> = if (cached != null && cached.isNotEmpty()) {
                        // 优先命中内存缓存
                        cached
                    } else if (sourceContent != null) {
                        // 其次：直接解析源码内容
                        withContext(Dispatchers.Default) { ProxyParsers.parseLines(sourceContent) }
                    } else if (sourceUrl != null) {
                        // 最后：下载解析
                        withContext(Dispatchers.IO) {
                            val results = mutableListOf<Proxy>()
                            // For example "a\n  \n#b\n c " yields ["a", "c"].
                            val urls = sourceUrl.lines()
                                .mapNotNull { it.trim().takeIf { str -> str.isNotEmpty() } }
                                .filterNot { it.startsWith("#") }
                            for (u in urls) {
                                // A failing URL is logged and skipped, so the other URLs still
                                // contribute. If every URL fails, the list is empty and the
                                // no-source toast below is shown.
                                try {
                                    // Download with the user's saved User-Agent.
                                    val dl = SubscriptionDownloader.download(u, UiStore(this@OperatorChainEditActivity).userAgent)
                                    results += ProxyParsers.parseLines(dl.content)
                                } catch (e: Exception) {
                                    Log.w("OperatorChainEditAct", "Failed to fetch preview source: $u", e)
                                }
                            }
                            results
                        }
                    } else {
                        emptyList()
                    }

                    // The dialog is dismissed before the empty check so neither exit path leaves
                    // it showing.
                    progressDialog.dismiss()

                    if (proxies.isEmpty()) {
                        Toast.makeText(
                            this@OperatorChainEditActivity,
                            R.string.operator_chain_preview_no_source,
                            Toast.LENGTH_LONG,
                        ).show()
                        return@launch
                    }

                    // `chain` is read when this block runs, so it uses whatever chain exists at
                    // that moment, and its result is what `showPreviewResult` compares with the
                    // input.
                    val result = withContext(Dispatchers.Default) {
                        chain.apply(proxies)
                    }
                    showPreviewResult(proxies, result)
                } catch (e: Exception) {
                    progressDialog.dismiss()
                    Toast.makeText(
                        this@OperatorChainEditActivity,
                        e.message ?: "preview failed",
                        Toast.LENGTH_LONG,
                    ).show()
                }
            }
        }

        // The callback is always enabled, so system back never skips returning the result.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                finishWithResult()
            }
        })

        // The first render shows either the loaded operators or the empty hint.
        renderList()
    }

    /**
     * Builds a text summary: the before and after counts, then at most the first 20 results, one
     * per line.
     */
    private fun showPreviewResult(before: List<Any>, after: List<Any>) {
        val showLimit = 20
        val displayed = after.take(showLimit)

        // A `Proxy` renders as "name (server:port/type)". Anything else is cut to 80
        // characters.
        fun lineOf(any: Any): String {
            return when (any) {
                is Proxy -> "${any.name} (${any.server}:${any.port}/${any.type})"
                is String -> any.take(80)
                else -> any.toString().take(80)
            }
        }

        val builder = StringBuilder()
        builder.append(getString(R.string.operator_chain_preview_result, before.size, after.size))
        builder.append("\n\n")
        builder.append(displayed.joinToString("\n") { lineOf(it) })
        // For example, 35 results show 20 lines followed by a "…" line, and exactly 20 show no
        // ellipsis.
        if (after.size > showLimit) {
            builder.append("\n…")
        }

        // The dialog gets an OK label, an empty second label and a no-op callback.
        DiodosConfirmDialog(
            this,
            getString(R.string.operator_chain_preview_title),
            builder.toString(),
            getString(android.R.string.ok),
            "",
            {},
        ).show()
    }

    /**
     * Rows are thrown away and re-inflated on every call. Each row's listeners capture `index` and
     * `op` as they were at render time, which stays correct only because every mutation re-renders
     * the list.
     */
    internal fun renderList() {
        listOperators.removeAllViews()
        if (chain.operators.isEmpty()) {
            emptyHint.visibility = View.VISIBLE
            return
        }
        emptyHint.visibility = View.GONE

        chain.operators.forEachIndexed { index, op ->
            val row = LayoutInflater.from(this).inflate(R.layout.item_operator_chain, listOperators, false)
            val title = row.findViewById<TextView>(R.id.text_op_title)
            val summary = row.findViewById<TextView>(R.id.text_op_summary)

            title.text = op.type.displayName
            // The `when` is an expression over the operator subtypes, so it must stay exhaustive
            // when a new `ProxyOperator` subtype is added.
            summary.text = when (op) {
                is ProxyOperator.RegexFilterOp ->
                    "保留: /${op.pattern}/ on ${op.field.name.lowercase()}"
                is ProxyOperator.DiscardRegexFilterOp ->
                    "排除: /${op.pattern}/ on ${op.field.name.lowercase()}"
                is ProxyOperator.RegionFilterOp ->
                    "${if (op.mode == FilterMode.INCLUDE) "保留" else "排除"}: ${op.regions.joinToString(",")}"
                is ProxyOperator.TypeFilterOp ->
                    "${if (op.mode == FilterMode.INCLUDE) "保留" else "排除"}: ${op.types.joinToString(",")}"
                is ProxyOperator.UselessFilterOp ->
                    "剔除无用节点" + (if (op.extraKeywords.isNotEmpty()) " + ${op.extraKeywords.joinToString(",")}" else "")
                is ProxyOperator.RegexRenameOp ->
                    "/${op.pattern}/ → ${op.replacement}"
                is ProxyOperator.RegexDeleteOp ->
                    "删除 /${op.pattern}/"
                is ProxyOperator.FlagOp ->
                    if (op.action == FlagAction.ADD) "添加国旗" else "移除国旗"
                is ProxyOperator.SortOp ->
                    "按 ${op.field.name.lowercase()} ${if (op.direction == SortDirection.ASC) "升序" else "降序"}"
                is ProxyOperator.RegexSortOp ->
                    "正则提取排序: /${op.pattern}/"
                is ProxyOperator.SetPropertyOp ->
                    op.properties.entries.joinToString(", ") { "${it.key}=${it.value}" }
                is ProxyOperator.DedupOp ->
                    "去重: ${when (op.keyMode) {
                        ProxyOperator.DedupOp.KeyMode.SERVER_PORT_TYPE -> "server+port+type"
                        ProxyOperator.DedupOp.KeyMode.SERVER_PORT_TYPE_CRED -> "server+port+type+凭据"
                        ProxyOperator.DedupOp.KeyMode.NAME -> "仅 name"
                    }}"
                is ProxyOperator.ScriptOp -> {
                    // Shows the first non-blank line, trimmed and cut to 60 characters; a
                    // 75-character line shows 60 characters followed by "…". Code with no
                    // non-blank line shows the empty-script placeholder.
                    val firstChunk = op.code.lines().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
                    val preview = firstChunk.take(60)
                    val suffix = if (firstChunk.length > 60) "…" else ""
                    preview.ifBlank { "(空脚本)" } + suffix
                }
            }

            // Move up
            val moveUp = row.findViewById<View>(R.id.btn_move_up)
            // The first row cannot move up and the last cannot move down, so the move calls below
            // always get a neighbouring in-range target; disabled buttons are dimmed to 0.3.
            moveUp.isEnabled = index > 0
            moveUp.alpha = if (moveUp.isEnabled) 1.0f else 0.3f
            moveUp.setOnClickListener {
                chain = chain.move(index, index - 1)
                renderList()
            }

            // Move down
            val moveDown = row.findViewById<View>(R.id.btn_move_down)
            moveDown.isEnabled = index < chain.operators.size - 1
            moveDown.alpha = if (moveDown.isEnabled) 1.0f else 0.3f
            moveDown.setOnClickListener {
                chain = chain.move(index, index + 1)
                renderList()
            }

            // Edit
            val editBtn = row.findViewById<View>(R.id.btn_edit)
            editBtn.setOnClickListener {
                // Script operators open a separate activity. The row index is stored in
                // `pendingScriptIndex` because the result callback has no other way to know which
                // row to replace.
                if (op is ProxyOperator.ScriptOp) {
                    pendingScriptIndex = index
                    scriptEditLauncher.launch(
                        Intent(this, OperatorScriptEditActivity::class.java)
                            .putExtra(OperatorScriptEditActivity.EXTRA_SCRIPT_CODE, op.code)
                            .putExtra(OperatorScriptEditActivity.EXTRA_TIMEOUT_MS, op.timeoutMs)
                    )
                } else {
                    OperatorEditDialog(this, op) { updated: ProxyOperator ->
                        // Replace the operator in place; out-of-range indices keep the chain unchanged
                        val operators = chain.operators
                        if (index >= 0 && index < operators.size) {
                            // The list is copied into a new ArrayList and only the copy is
                            // changed, keeping the previous chain's list intact.
                            chain = OperatorChain(ArrayList(operators).also { it[index] = updated })
                        }
                        renderList()
                    }.show()
                }
            }

            // Delete
            row.findViewById<View>(R.id.btn_delete).setOnClickListener {
                val operators = chain.operators
                if (index >= 0 && index < operators.size) {
                    // Deletion copies the list as well. The bounds check means a stale index
                    // leaves the chain as it is, though the list is still re-rendered.
                    chain = OperatorChain(ArrayList(operators).also { it.removeAt(index) })
                }
                renderList()
            }

            // Long-click → move dialog
            row.setOnLongClickListener {
                // Offered only when there are at least two operators. The labels run from 1 to
                // size, and the value the picker returns is passed to `move` as the target index.
                // Choosing the current index does nothing, and the long click is consumed (returns
                // true) in every case.
                if (chain.operators.size > 1) {
                    val items = (1..chain.operators.size).map {
                        DiodosListPickerDialog.Item(14, it.toString(), null, false)
                    }
                    UpToDateDialog(
                        this,
                        "移动到位置",
                        items,
                    ) { position: Int ->
                        if (position != index) {
                            chain = chain.move(index, position)
                            renderList()
                        }
                    }.show()
                }
                true
            }

            // Rows are added in chain order, so a row's on-screen position matches its captured
            // index.
            listOperators.addView(row)
        }
    }

    /**
     * Launcher for editing a ScriptOp's code.
     */
    internal val scriptEditLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val idx = pendingScriptIndex
        // The pending index is cleared before validation so a cancelled or failed edit cannot
        // apply to a later result.
        pendingScriptIndex = -1
        val code = result.data?.getStringExtra(OperatorScriptEditActivity.EXTRA_SCRIPT_CODE)
        // The code is applied only with RESULT_OK, a returned code extra and an index still inside
        // the chain; the operator is replaced by a fresh `ScriptOp` holding that code.
        if (result.resultCode == RESULT_OK && code != null && idx >= 0 && idx < chain.operators.size) {
            chain = OperatorChain(ArrayList(chain.operators).also { it[idx] = ProxyOperator.ScriptOp(code, result.data!!.getIntExtra(OperatorScriptEditActivity.EXTRA_TIMEOUT_MS, 5000)) })
            renderList()
        }
    }

    /**
     * -1 means no script edit is pending.
     */
    internal var pendingScriptIndex: Int = -1

    private fun finishWithResult() {
        val data = Intent().apply {
            // The chain goes back as compact JSON under the result key, not the input key.
            putExtra(EXTRA_CHAIN_JSON_RESULT, chain.toJsonArray().toString())
        }
        // The result is always RESULT_OK, even when nothing changed.
        setResult(RESULT_OK, data)
        finish()
    }

    override fun onResume() {
        super.onResume()
        // The listener is added here and removed in `onPause`, so theme callbacks arrive only
        // while the activity is in the foreground.
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Configuration changes are handed to `ThemeManager` after the framework's own handling.
        ThemeManager.handleConfigurationChanged(this)
    }

    /**
     * Callers put the input chain and the preview sources under these keys and read the edited
     * chain back from the result key.
     */
    companion object {
        /** Intent extra key for the initial operator chain JSON (input). */
        const val EXTRA_CHAIN_JSON = "chain_json"
        /** Intent extra key for the chain JSON result (output). */
        const val EXTRA_CHAIN_JSON_RESULT = "chain_json_result"
        /** Intent extra key for the preview cache key. */
        const val EXTRA_PREVIEW_KEY = "preview_key"
        /** Intent extra key for the source URL (used for preview download). */
        const val EXTRA_PREVIEW_SOURCE_URL = "preview_source_url"
        /** Intent extra key for the source content (used for preview). */
        const val EXTRA_PREVIEW_SOURCE_CONTENT = "preview_source_content"

        /** Opens the editor on [chain], without preview sources. */
        fun newIntent(context: Context, chain: OperatorChain): Intent =
            Intent(context, OperatorChainEditActivity::class.java)
                .putExtra(EXTRA_CHAIN_JSON, chain.toJsonArray().toString())

        /** The edited chain from a result intent; the empty chain when there is none. */
        fun extractChain(data: Intent?): OperatorChain =
            OperatorChain.fromJsonString(data?.getStringExtra(EXTRA_CHAIN_JSON_RESULT))
    }
}
