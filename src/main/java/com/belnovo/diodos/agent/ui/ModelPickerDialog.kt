/*
 * Fetches the model ids offered by an API endpoint, shows them as grouped checkboxes in a custom
 * dialog, and hands back the ids the user picks. The suspend entry point show fetches the list on
 * the IO dispatcher, then builds the whole view tree in code on the calling thread. All checkbox
 * state goes through one shared set, selectedModels. Per-model listeners, the select-all listener
 * and updateSelectAllState keep that set and the boxes in step. The set is returned only when the
 * confirm button is tapped.
 */
package com.belnovo.diodos.agent.ui

import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.tracing.TraceMerged

import com.belnovo.diodos.agent.AiAgentSettingsActivity
import com.belnovo.diodos.meta.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import kotlin.applyToDialog

import okhttp3.OkHttpClient
import okhttp3.Request

class ModelPickerDialog(
    private val context: AiAgentSettingsActivity,
    private val baseUrl: String,
    private val apiKey: String,
    initialSelection: Set<String>,
    private val onModelsSelected: (List<String>) -> Unit
) {
    /**
     * The single source of truth for the picked ids, copied out on confirm. mutableSetOf keeps
     * insertion order, so the callback gets ids in the order they were checked.
     */
    private val selectedModels = initialSelection.toMutableSet()
    /**
     * Pairs each box with its id so select-all can flip boxes and set membership together, and
     * updateSelectAllState can test whether every id is picked.
     */
    private val modelCheckBoxes = mutableListOf<Pair<CheckBox, String>>()
    /**
     * Null until show builds the view; until then updateSelectAllState returns at once.
     */
    private var selectAllCheckBox: CheckBox? = null

    /**
     * Setting cb.isChecked also fires that model's own listener, which updates the set and calls
     * updateSelectAllState. That call detaches this listener before writing, so there is no
     * recursion. Mid-loop the select-all box may flip to unchecked, but the last model brings it
     * back in line.
     */
    private val selectAllListener = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        modelCheckBoxes.forEach { (cb, modelId) ->
            cb.isChecked = isChecked
            if (isChecked) selectedModels.add(modelId) else selectedModels.remove(modelId)
        }
    }

    /**
     * Must run in a coroutine on the main thread, since everything after the withContext call
     * creates views. A null result means the fetch already showed an error toast, so it returns
     * silently.
     */
    suspend fun show() {
        val modelIds = withContext(Dispatchers.IO) {
            fetchModelsFromApi()
        } ?: return

        // Empty differs from null: the call succeeded but gave no ids.
        if (modelIds.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.ai_model_picker_empty), Toast.LENGTH_SHORT).show()
            return
        }

        val density = context.resources.displayMetrics.density
        // For example, with density 2.75, dp(24) is 66 pixels, truncated toward zero.
        fun dp(value: Int): Int = (value * density).toInt()

        val categories = ModelUtils.categorizeModels(modelIds)

        val dialogLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            background = androidx.core.content.ContextCompat.getDrawable(context, R.drawable.bg_dialog_rounded)
            setPadding(dp(24), dp(24), dp(24), dp(24))
            layoutParams = ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginStart = dp(16)
                marginEnd = dp(16)
            }
        }

        dialogLayout.addView(TextView(context).apply {
            text = context.getString(R.string.ai_model_picker_title)
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_primary))
            textSize = 18f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                bottomMargin = dp(16)
            }
        })

        val selectAllCheckBox = CheckBox(context).apply {
            text = context.getString(R.string.ai_model_picker_select_all)
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.fly_text_primary))
            textSize = 14f
            buttonTintList = androidx.core.content.ContextCompat.getColorStateList(context, R.color.fly_primary)
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            // Attached while modelCheckBoxes is still empty; it reads the list only when toggled,
            // so it sees every model added below.
            setOnCheckedChangeListener(selectAllListener)
        }
        this.selectAllCheckBox = selectAllCheckBox
        dialogLayout.addView(selectAllCheckBox)

        dialogLayout.addView(View(context).apply {
            setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.settings_divider))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dp(1)
            ).apply {
                topMargin = dp(4)
                bottomMargin = dp(4)
            }
        })

        val innerLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }

        categories.forEach { category ->
            innerLayout.addView(TextView(context).apply {
                text = "${category.name} (${category.models.size})"
                setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.fly_text_secondary))
                textSize = 12f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = dp(10)
                    bottomMargin = dp(2)
                    marginStart = dp(4)
                }
            })

            category.models.forEach { modelId ->
                val cb = CheckBox(context).apply {
                    text = modelId
                    setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.fly_text_primary))
                    textSize = 13f
                    buttonTintList = androidx.core.content.ContextCompat.getColorStateList(context, R.color.fly_primary)
                    // A box starts checked only if its id is already in the shared set.
                    isChecked = modelId in selectedModels
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        marginStart = dp(4)
                    }
                    // Each toggle updates the set first, so the select-all check that follows sees
                    // the new state.
                    setOnCheckedChangeListener { _, checked ->
                        if (checked) selectedModels.add(modelId) else selectedModels.remove(modelId)
                        updateSelectAllState()
                    }
                }
                innerLayout.addView(cb)
                modelCheckBoxes.add(cb to modelId)
            }
        }
        // Runs once after all boxes exist, so select-all reflects the initial selection.
        updateSelectAllState()

        // On a 2000-pixel-tall screen, the list is capped at 900 pixels.
        val maxListHeight = (context.resources.displayMetrics.heightPixels * 0.45).toInt()
        val scrollView = ScrollView(context).apply {
            addView(innerLayout)
        }
        // Measures the list's natural height against a width of at most 85% of the screen, with no
        // height limit. A fixed height is used only if that height exceeds the cap, so short lists
        // wrap without empty space.
        innerLayout.measure(
            View.MeasureSpec.makeMeasureSpec(
                (context.resources.displayMetrics.widthPixels * 0.85).toInt(),
                View.MeasureSpec.AT_MOST
            ),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
        )
        scrollView.layoutParams = if (innerLayout.measuredHeight > maxListHeight) {
            LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, maxListHeight)
        } else {
            LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        dialogLayout.addView(scrollView)

        val buttonLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.END
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(20)
            }
        }

        // Created before the buttons so their click listeners can capture it.
        val dialog = Dialog(context)

        buttonLayout.addView(TextView(context).apply {
            text = context.getString(android.R.string.cancel)
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.text_secondary))
            textSize = 16f
            setPadding(dp(8), dp(8), dp(8), dp(8))
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                marginEnd = dp(16)
            }
            // Resolves the theme's borderless ripple to a resource id, falling back to 0. The
            // TypedArray is then recycled.
            context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless)).also {
                setBackgroundResource(it.getResourceId(0, 0))
                it.recycle()
            }
            setOnClickListener { dialog.dismiss() }
        })

        buttonLayout.addView(TextView(context).apply {
            text = context.getString(R.string.ai_model_picker_confirm)
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.fly_primary))
            textSize = 16f
            setTypeface(typeface, android.graphics.Typeface.BOLD)
            setPadding(dp(8), dp(8), dp(8), dp(8))
            context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackgroundBorderless)).also {
                setBackgroundResource(it.getResourceId(0, 0))
                it.recycle()
            }
            // Dismisses first, then passes a snapshot list, so later changes to the set don't
            // reach the caller.
            setOnClickListener {
                dialog.dismiss()
                onModelsSelected(selectedModels.toList())
            }
        })

        dialogLayout.addView(buttonLayout)

        // Android requires window features to be requested before setContentView.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setContentView(dialogLayout)
        // A transparent window background lets the rounded drawable's corners show through.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.window?.setLayout(
            (context.resources.displayMetrics.widthPixels * 0.9).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        TraceMerged.apply(dialog)
        try {
            applyToDialog(dialog)
        } catch (e: Throwable) {
        }
        dialog.show()
    }

    /**
     * Returns null after showing a toast on any failure, an empty list when the JSON has no data
     * array, and otherwise the ids sorted in natural string order.
     */
    private suspend fun fetchModelsFromApi(): List<String>? {
        return try {
            // For example, both "api/v1/" and "api/v1" become "api/v1/models".
            val url = baseUrl.trimEnd('/') + "/models"

            val client = OkHttpClient.Builder()
                .connectTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .readTimeout(15, java.util.concurrent.TimeUnit.SECONDS)
                .build()

            val request = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $apiKey")
                .get()
                .build()

            // A blocking call, acceptable only because show runs this on Dispatchers.IO.
            val response = client.newCall(request).execute()
            // use closes the response on every path. Because use is inline, return null here
            // leaves fetchModelsFromApi itself.
            response.use { resp ->
                if (!resp.isSuccessful) {
                    // Toasts need the main thread, so it switches there from IO.
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, context.getString(R.string.ai_model_picker_error, "HTTP ${resp.code}"), Toast.LENGTH_SHORT).show()
                    }
                    return null
                }

                val body = resp.body?.string() ?: ""
                // A body that is not a JSON object throws here and ends in the catch below.
                val json = Json { ignoreUnknownKeys = true }.parseToJsonElement(body).jsonObject
                val data = json["data"]?.jsonArray ?: return emptyList()
                // Entries whose id is missing or JSON null are skipped. An array element that is
                // not an object throws, which fails the whole fetch.
                data.mapNotNull { it.jsonObject["id"]?.jsonPrimitive?.contentOrNull }.sorted()
            }
        } catch (e: Exception) {
            // Covers network, timeout and parse errors. A null exception message is shown as
            // "Unknown".
            withContext(Dispatchers.Main) {
                Toast.makeText(context, context.getString(R.string.ai_model_picker_error, e.message ?: "Unknown"), Toast.LENGTH_SHORT).show()
            }
            null
        }
    }

    private fun updateSelectAllState() {
        val selectAll = selectAllCheckBox ?: return
        // Detach the listener so syncing the box doesn't toggle every model
        selectAll.setOnCheckedChangeListener(null)
        // With no models the box stays unchecked rather than being vacuously all-selected.
        selectAll.isChecked = modelCheckBoxes.isNotEmpty() && modelCheckBoxes.all { it.second in selectedModels }
        selectAll.setOnCheckedChangeListener(selectAllListener)
    }
}
