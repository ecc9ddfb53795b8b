/*
 * Serves three unrelated jobs from one object, with classId deciding how its untyped fields are
 * read. As an OkHttp Callback it streams an AI chat response: body lines go through an
 * OpenAiStreamParser, each resulting event is sent into a ProducerScope, and the channel is always
 * closed at the end, while a 400 answer may trigger one rebuilt retry. With classId 2, show()
 * builds a bottom sheet for creating or editing a subscription collection; any other id shows a
 * report image preview with save, share and close buttons. The companion saves that bitmap to the
 * gallery, labels output formats and builds the check mark used by option lists.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.WindowInsetsCompat
import androidx.core.app.NavUtilsMerged
import androidx.fragment.app.FragmentActivity
import com.belnovo.diodos.activity.SharedClickListener
import com.belnovo.diodos.agent.api.AiApiException
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.AiStreamEvent.ContentDelta
import com.belnovo.diodos.agent.api.AiStreamEvent.Done
import com.belnovo.diodos.agent.api.AiStreamEvent.Error
import com.belnovo.diodos.agent.api.AiStreamEvent.ThinkingDelta
import com.belnovo.diodos.agent.api.OpenAiConfig
import com.belnovo.diodos.agent.api.openai.OpenAiClient
import com.belnovo.diodos.agent.api.openai.OpenAiStreamParser
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.OutputFormat
import com.belnovo.diodos.converter.SubscriptionServer
import com.belnovo.diodos.converter.SubscriptionServer.EntityType
import com.belnovo.diodos.converter.SubscriptionServer.SubscriptionConfig
import com.belnovo.diodos.fragment.SharedThreeValueClickListener
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import java.io.BufferedReader
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef
import kotlin.text.Charsets
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * Every field is Any? because its meaning depends on the role. For the stream callback, context is
 * a BooleanRef retry flag, mode the client (cast to SVG), sort and displayMode the lists the
 * request body is rebuilt from, onMode the original Request, onSort the ProducerScope,
 * onDisplayMode the parser and onProxyIcons an ObjectRef holding the current Call.
 */
class ProxySettingsSheet : Callback {

    // Selects which behaviour show() and the other members use.
    val classId: Int
    val context: Any?
    val mode: Any?
    val sort: Any?
    var displayMode: Any? = null
    var onMode: Any? = null
    var onSort: Any? = null
    var onDisplayMode: Any? = null
    /**
     * With classId 2 this is the mutable set of selected source config ids; show() clears and
     * refills it from the config each time.
     */
    var onProxyIcons: Any? = null

    /**
     * General constructor that stores every value exactly as given; the caller picks classId and
     * decides what each slot holds.
     */
    constructor(
        context: Any?,
        mode: Any?,
        sort: Any?,
        displayMode: Any?,
        onMode: Any?,
        onSort: Any?,
        onDisplayMode: Any?,
        onProxyIcons: Any?,
        classId: Int = 0,
    ) {
        this.classId = classId
        this.context = context
        this.mode = mode
        this.sort = sort
        this.displayMode = displayMode
        this.onMode = onMode
        this.onSort = onSort
        this.onDisplayMode = onDisplayMode
        this.onProxyIcons = onProxyIcons
    }

    /**
     * Collection editor constructor: fixes classId at 2, keeps the server whose subscriptions are
     * offered as sources and the config being edited (null for a new collection), and parks the
     * two callbacks in displayMode and onMode.
     */
    constructor(
        context: Context,
        server: SubscriptionServer,
        subscriptionConfig: SubscriptionConfig?,
        onSaved: () -> Unit,
        onChangeOperatorChain: (OperatorChain, (OperatorChain?) -> Unit) -> Unit,
    ) {
        this.classId = 2
        this.context = context
        this.mode = server
        this.sort = subscriptionConfig
        this.displayMode = onSaved
        this.onMode = onChangeOperatorChain
        // Placeholders until show() reads the real values from the config: an empty operator
        // chain, Clash Meta output and no selected sources.
        this.onSort = OperatorChain.EMPTY
        this.onDisplayMode = OutputFormat.CLASH_META
        this.onProxyIcons = LinkedHashSet<String>()
    }

    /**
     * Report preview constructor: the bitmap is what the gallery helpers compress, the file is
     * kept in sort, and the remaining var fields stay null until show() fills them with the dialog
     * and its views.
     */
    constructor(fragmentActivity: FragmentActivity, bitmap: Bitmap, file: File) {
        this.classId = 3
        this.context = fragmentActivity
        this.mode = bitmap
        this.sort = file
    }

    /**
     * Transport failure: logs it, sends an Error event and then closes the channel with the same
     * exception as its cause.
     */
    override fun onFailure(call: Call, e: IOException) {
        Log.e("OpenAiClient", "Request failed: " + e.message, e)
        @Suppress("UNCHECKED_CAST")
        val producerCoroutine = this.onSort as ProducerScope<AiStreamEvent>
        producerCoroutine.trySend(Error(e))
        producerCoroutine.close(e)
    }

    /**
     * A non-2xx code reads the whole error body; only a 400 on the first attempt whose body
     * NavUtils.learn accepts is retried, and every other error becomes a single Error event
     * followed by a normal close. A 2xx body is read line by line through the parser, compat-mode
     * leftovers are flushed, and Done is sent.
     */
    override fun onResponse(call: Call, response: Response) {
        val successful = response.isSuccessful
        var lineCount = 0
        // The client's config holds the OpenAiConfig and its httpClient the OkHttpClient used
        // for the retry.
        val openAiClient = this.mode as OpenAiClient
        @Suppress("UNCHECKED_CAST")
        val producerCoroutine = this.onSort as ProducerScope<AiStreamEvent>
        val body = response.body
        if (!successful) {
            // A missing or unreadable body gives an empty error text, so the log line and the
            // exception message still carry the status code.
            val errorBody = try {
                if (body != null) body.string() else ""
            } catch (e: IOException) {
                ""
            }
            val code = response.code
            Log.e("OpenAiClient", "API error: $code - $errorBody")
            if (code == 400) {
                // The BooleanRef is shared by every attempt made with this callback, so once it is
                // set a second 400 falls through to the error path; this caps retries at one.
                val booleanRef = this.context as BooleanRef
                if (!booleanRef.element) {
                    // Retry once when the error teaches a different parameter style.
                    if (NavUtilsMerged.learn(openAiClient.config as OpenAiConfig, errorBody)) {
                        booleanRef.element = true
                        // The body is rebuilt after learn() has run, so it reflects whatever the
                        // config now holds; the URL and headers are carried over from the original
                        // Request by newBuilder().
                        val messagesPayload = openAiClient.buildRequestBody(
                            this.sort as List<*>,
                            this.displayMode as List<*>
                        )
                        val build = (this.onMode as Request).newBuilder()
                            .method("POST", messagesPayload.toRequestBody("application/json".toMediaType()))
                            .build()
                        // The new Call goes into the shared ObjectRef so code holding that ref
                        // reaches the retry rather than the finished first call. This same
                        // callback is enqueued again, so the retry reuses the flag, channel and
                        // parser.
                        val newCall = (openAiClient.httpClient as OkHttpClient).newCall(build)
                        @Suppress("UNCHECKED_CAST")
                        (this.onProxyIcons as ObjectRef<Any?>).element = newCall
                        newCall.enqueue(this)
                        // Returning here leaves the channel open; the retry's callback is the one
                        // that closes it.
                        return
                    }
                }
            }
            // close(null) ends the channel normally; the failure reaches the consumer only as the
            // Error event sent just before.
            val error = Error(AiApiException("OpenAI API error: $code - $errorBody", null))
            producerCoroutine.trySend(error)
            producerCoroutine.close(null)
            return
        }
        try {
            // UTF-8 reader with an 8192-char buffer; with no body the read loop is skipped, but
            // the compat flush and Done still run.
            val bufferedReader = if (body != null) {
                BufferedReader(InputStreamReader(body.byteStream(), Charsets.UTF_8), 8192)
            } else {
                null
            }
            val oass = this.onDisplayMode as OpenAiStreamParser
            if (bufferedReader != null) {
                while (true) {
                    val line = bufferedReader.readLine() ?: break
                    ++lineCount
                    if (line.length > 0 && lineCount <= 10) {
                        line.take(200)
                    }
                    // One line can yield zero or more events, forwarded in order. trySendBlocking
                    // holds the OkHttp thread while the channel is full, so none is dropped.
                    for (event in oass.parseLine(line)) {
                        event::class.simpleName
                        producerCoroutine.trySendBlocking(event)
                    }
                }
            }
            // In tool-call compat mode the parser can still hold buffered thinking text, content
            // and tool calls when the stream ends. They are flushed in that order before Done, so
            // the consumer sees them as the last events.
            if ((openAiClient.config as OpenAiConfig).toolCallCompatMode) {
                val output = oass.flushRemainingThinking()
                if (output != null) {
                    producerCoroutine.trySendBlocking(ThinkingDelta(output))
                }

                val output2 = oass.flushRemainingContent()
                if (output2 != null) {
                    producerCoroutine.trySendBlocking(ContentDelta(output2))
                }
                val pendingResults = oass.checkPendingToolCalls()
                pendingResults.size

                for (event in pendingResults) {
                    event::class.simpleName
                    producerCoroutine.trySendBlocking(event as AiStreamEvent)
                }
            }

            // Done is sent only when reading finished without an exception; otherwise an Error is
            // sent instead, and finally closes the channel normally in both cases.
            producerCoroutine.trySendBlocking(Done)
        } catch (exception: Exception) {
            Log.e("OpenAiClient", "Stream error: " + exception.message, exception)
            producerCoroutine.trySend(Error(exception))
        } finally {
            response.close()
            producerCoroutine.close(null)
        }
    }

    /**
     * Builds and shows the dialog for this object's role, rereading the fields on every call. Only
     * classId 2 has its own branch; every other value builds the report preview.
     */
    fun show() {
        val mode = this.mode
        val context = this.context
        when (classId) {
            2 -> {
                // Rebuilds the editor state from the config, or from defaults for a new one. For
                // example, a config listing sources a and b leaves exactly {a, b} selected,
                // whatever was selected before.
                val sort = this.sort as SubscriptionConfig?
                this.onSort = if (sort != null) sort.effectiveOperatorChain() else OperatorChain.EMPTY
                this.onDisplayMode = sort?.targetFormat ?: OutputFormat.CLASH_META
                @Suppress("UNCHECKED_CAST")
                val selectedSources = this.onProxyIcons as MutableSet<String>
                selectedSources.clear()
                selectedSources.addAll(sort?.subscriptionRefs ?: emptyList())
                val baseContext = context as Context
                UiStore(baseContext)
                val isDarkMode = ThemeManager.getCurrentIsDarkMode(baseContext)
                // The app's dark or light theme is chosen from the saved setting, and every view
                // below is inflated through this themed context.
                val themeRes = if (isDarkMode) R.style.DiodosTheme_Dark else R.style.DiodosTheme
                val themedContext = ContextThemeWrapper(baseContext, themeRes)
                val dlg = BottomSheetDialog(themedContext, R.style.BottomSheetDialogTheme)
                val view = LayoutInflater.from(themedContext).inflate(R.layout.dialog_collection_create, null)
                dlg.setOnShowListener(WindowStyleOnShowListener(dlg, themedContext, 2))
                view.setOnApplyWindowInsetsListener { v, insets ->
                    // Keeps the sheet's content above the navigation bar and the keyboard.
                    val bottom = WindowInsetsCompat.toWindowInsetsCompat(insets, v)
                        .getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime()).bottom
                    v.setPadding(v.paddingLeft, v.paddingTop, v.paddingRight, bottom)
                    insets
                }
                val etName = view.findViewById<TextInputEditText>(R.id.edit_collection_name)
                val dialogTitle = view.findViewById<TextView>(R.id.text_collection_dialog_title)
                val textFormatValue = view.findViewById<TextView>(R.id.text_format_value)
                val listSources = view.findViewById<LinearLayout>(R.id.list_sources)
                val textNoSourcesHint = view.findViewById<TextView>(R.id.text_no_sources_hint)
                val operatorChainEntry = view.findViewById<View>(R.id.operator_chain_entry)
                val operatorChainEntrySummary = view.findViewById<TextView>(R.id.operator_chain_entry_summary)
                val btnSave = view.findViewById<MaterialButton>(R.id.btn_save_collection)
                // The title reads create when no config was passed and edit otherwise; a new
                // collection's name field is prefilled with the create-title text.
                dialogTitle.text = baseContext.getString(
                    if (sort == null) R.string.collection_create_title else R.string.collection_edit_title
                )
                etName.setText(sort?.name ?: baseContext.getString(R.string.collection_create_title))
                textFormatValue.text = label(this.onDisplayMode as OutputFormat)
                // The summary shows the empty-chain text, or the count string formatted with the
                // operator count, for example 3 for three operators.
                val operatorChain = this.onSort as OperatorChain
                if (operatorChain.operators.isEmpty()) {
                    operatorChainEntrySummary.text =
                        baseContext.getString(R.string.operator_chain_entry_summary_empty)
                } else {
                    operatorChainEntrySummary.text = baseContext.getString(
                        R.string.operator_chain_entry_summary,
                        Integer.valueOf(operatorChain.operators.size)
                    )
                }
                try {
                    ThemeManager.getCurrentIsDarkMode(themedContext)
                } catch (e: Exception) {
                }
                // The save button tint follows the saved theme color. A missing or unknown id
                // falls back to BLUE, and CUSTOM uses the stored custom light color, defaulting to
                // CUSTOM's own light color. Any failure only logs and keeps the default tint.
                try {
                    val uiThemePrefs = themedContext.getSharedPreferences("ui_theme_preferences", 0)
                    val savedColorId = uiThemePrefs.getString("theme_color_id", null)
                    var themeColor = ThemeColor.BLUE
                    if (savedColorId != null) {
                        var matchedColor: ThemeColor? = null
                        for (candidate in ThemeColor.values()) {
                            if (candidate.id == savedColorId) {
                                matchedColor = candidate
                                break
                            }
                        }
                        if (matchedColor != null) {
                            themeColor = matchedColor
                        }
                    }
                    val lightColor = themeColor.lightColor
                    btnSave.backgroundTintList = ColorStateList.valueOf(
                        if (themeColor == ThemeColor.CUSTOM) {
                            uiThemePrefs.getInt("theme_color_custom_light", lightColor)
                        } else {
                            lightColor
                        }
                    )
                } catch (e: Exception) {
                    Log.w("CollectionEditDialog", "Failed to apply theme color to save button", e)
                }
                // Subscriptions are listed sorted by name, and only those of type SINGLE are
                // offered, so a collection can never be picked as a source of another collection.
                val configNames = (mode as SubscriptionServer).subscriptions.values.sortedWith { first, second ->
                    compareValues(first.name, second.name)
                }

                val nonCollections = ArrayList<SubscriptionConfig>()
                for (cfg in configNames) {
                    if (cfg.entityType == EntityType.SINGLE) {
                        nonCollections.add(cfg)
                    }
                }
                // With no single subscriptions, the hint is shown in place of the source rows.
                if (nonCollections.isEmpty()) {
                    textNoSourcesHint.visibility = View.VISIBLE
                } else {
                    textNoSourcesHint.visibility = View.GONE
                    for (src in nonCollections) {
                        val rowView = LayoutInflater.from(themedContext)
                            .inflate(R.layout.item_collection_source, listSources, false)
                        val cb = rowView.findViewById<CheckBox>(R.id.checkbox_source)
                        val tvSourceName = rowView.findViewById<TextView>(R.id.text_source_name)
                        val tvSourceMeta = rowView.findViewById<TextView>(R.id.text_source_meta)
                        tvSourceName.text = src.name
                        val formatName = src.targetFormat.name
                        val idSuffix = src.id
                        // The meta line is the format enum name plus the first eight characters of
                        // the id, for example CLASH_META  ·  followed by those eight characters.
                        tvSourceMeta.text = formatName + "  ·  " + idSuffix.take(8)
                        // The checkbox is seeded by id, not by name, because selectedSources holds
                        // config ids.
                        cb.isChecked = selectedSources.contains(idSuffix)
                        rowView.setOnClickListener(DiodosErrorDialogClickListener(20, cb))
                        cb.setOnCheckedChangeListener { _, checked ->
                            if (checked) selectedSources.add(src.id) else selectedSources.remove(src.id)
                        }
                        listSources.addView(rowView)
                    }
                }

                view.findViewById<View>(R.id.format_picker)
                    .setOnClickListener(SharedThreeValueClickListener(this, themedContext, textFormatValue, 12))
                operatorChainEntry.setOnClickListener(SharedClickListener(this, 25, operatorChainEntrySummary))
                btnSave.setOnClickListener(CollectionEditClickListener(this, dlg, sort, etName))

                // The content view is set only after every row and listener is in place, and then
                // the sheet is shown.
                dlg.setContentView(view)
                dlg.show()
            }
            else -> {
                // Stores the preview image and the three buttons in the var fields, replacing
                // whatever the constructor left there, so the click handlers built with this
                // object can reach them.
                val activity = context as FragmentActivity

                val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_report_preview, null)
                this.onMode = dialogView.findViewById<ImageView>(R.id.report_preview_image)
                this.onSort = dialogView.findViewById<LinearLayout>(R.id.btn_save_to_gallery)
                this.onDisplayMode = dialogView.findViewById<LinearLayout>(R.id.btn_share_report)
                this.onProxyIcons = dialogView.findViewById<TextView>(R.id.btn_close)

                (this.onMode as ImageView).setImageBitmap(mode as Bitmap?)
                (this.onSort as LinearLayout).setOnClickListener(ReportPreviewClickListener(this, 0))
                (this.onDisplayMode as LinearLayout).setOnClickListener(ReportPreviewClickListener(this, 1))
                (this.onProxyIcons as TextView).setOnClickListener(ReportPreviewClickListener(this, 2))

                val dialog = Dialog(activity)

                dialog.setContentView(dialogView)
                val window = dialog.window
                if (window != null) {
                    // Clears the default window background so that only the inflated layout is
                    // drawn.
                    window.setBackgroundDrawableResource(android.R.color.transparent)

                    val lp = window.attributes
                    if (lp != null) {
                        // The width is 90% of the screen width, truncated: 1080 px gives 972 px. A
                        // height of -2 is WRAP_CONTENT.
                        lp.width = (dialog.context.resources.displayMetrics.widthPixels * 0.9).toInt()
                        lp.height = -2
                        window.attributes = lp
                    }
                }
                dialog.setCancelable(true)
                // The dialog is kept in displayMode so it stays reachable after show() returns; a
                // theming error is only logged, and the dialog is still shown.
                this.displayMode = dialog

                try {
                    applyToDialog(dialog)
                } catch (e: Exception) {
                    Log.w("ReportPreviewDialog", "Failed to apply theme color", e)
                }
                (this.displayMode as Dialog).show()
            }
        }
    }

    companion object {

        @JvmStatic
        fun saveToGalleryLegacy(sheet: ProxySettingsSheet): Boolean {
            return try {
                val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                val reportDir = File(picturesDir, "Diodos")
                if (!reportDir.exists()) {
                    reportDir.mkdirs()
                }
                val file = File(reportDir, "diodos_report_" + System.currentTimeMillis() + ".png")
                FileOutputStream(file).use { stream ->
                    (sheet.mode as Bitmap).compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                val intent = Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE")
                intent.data = Uri.fromFile(file)
                (sheet.context as FragmentActivity).sendBroadcast(intent)
                true
            } catch (e: Exception) {
                false
            }
        }

        @JvmStatic
        fun saveToGalleryQ(sheet: ProxySettingsSheet): Boolean {
            return try {
                val contentResolver = (sheet.context as FragmentActivity).contentResolver
                val values = ContentValues()
                values.put("_display_name", "diodos_report_" + System.currentTimeMillis() + ".png")
                values.put("mime_type", "image/png")
                values.put("relative_path", Environment.DIRECTORY_PICTURES + "/Diodos")
                val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    ?: return false
                contentResolver.openOutputStream(uri)?.use { stream ->
                    (sheet.mode as Bitmap).compress(Bitmap.CompressFormat.PNG, 100, stream)
                }
                true
            } catch (e: Exception) {
                false
            }
        }

        @JvmStatic
        fun label(fmt: OutputFormat): String {
            return when (fmt.ordinal) {
                0 -> "Clash"
                1 -> "Clash Meta"
                2 -> "Sing-box"
                3 -> "Surge"
                4 -> "QuantumultX"
                5 -> "Shadowrocket"
                6 -> "V2Ray"
                7 -> "URI"
                8 -> "Base64"
                else -> throw NoWhenBranchMatchedException()
            }
        }

        @JvmStatic
        fun showCheck(dlg: GroupedSheetDialog, accent: Int, selected: Boolean): ImageView? {
            var iv: ImageView? = null
            if (selected) {
                val v = ImageView(dlg.themedContext)
                v.setImageResource(R.drawable.ic_baseline_check)
                v.imageTintList = ColorStateList.valueOf(accent)
                val params = LinearLayout.LayoutParams(dlg.dp(22.0f), dlg.dp(22.0f))
                params.marginStart = dlg.dp(8.0f)
                v.layoutParams = params
                iv = v
            }
            return iv
        }
    }
}
