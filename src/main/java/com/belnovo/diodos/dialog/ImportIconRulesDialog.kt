/*
 * Builds one of five dialogs, chosen by id in onCreate: 0 takes pasted JSON icon rules, 1 lists
 * batch update successes and failures, 2 offers import and export options, 3 picks an icon type,
 * and any other id shows a permission request layout. The fields onImportSuccess and editJsonInput
 * carry a different payload in each variant. The matching constructor supplies them, and onCreate
 * and the per-variant click listeners cast them back; each listener receives this dialog and a
 * button id. addSectionHeader, addResultItem and dpToPx build the result rows of variant 1 at
 * runtime.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.widget.NestedScrollView
import androidx.tracing.TraceMerged
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyIconRule
import com.belnovo.diodos.model.ProxyIconRule.IconType
import com.belnovo.diodos.util.MemoryUtilColors
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton
import kotlin.applyToDialog

public class ImportIconRulesDialog : Dialog {
    // Selects which dialog variant onCreate builds.
    public val id: Int

    /**
     * Holds a different payload per variant: the import callback for id 0, the
     * List<String> of successful names for id 1, and the currently selected IconType for id 3.
     * Readers cast it to the type their variant expects.
     */
    public val onImportSuccess: Any?

    public var editJsonInput: Any? = null

    /**
     * The only way to build id 1, id 2 or any other id; it uses the default dialog theme.
     */
    public constructor(context: Context, onImportSuccess: Any?, editJsonInput: Any?, id: Int) : super(context) {
        this.id = id
        this.onImportSuccess = onImportSuccess
        this.editJsonInput = editJsonInput
    }

    /**
     * Builds the JSON import variant (id 0); editJsonInput stays null until onCreate fills it.
     */
    public constructor(context: Context, onImportConfirm: (List<ProxyIconRule>) -> Unit) : super(context) {
        this.id = 0
        this.onImportSuccess = onImportConfirm
    }

    /**
     * Builds the batch update result (id 1): the names that updated and the failed names with
     * their reasons.
     */
    public constructor(context: Context, successList: List<String>, failedList: List<Pair<String, String?>>) : super(context) {
        this.id = 1
        this.onImportSuccess = successList
        this.editJsonInput = failedList
    }

    /**
     * Builds the import/export choice (id 2): each option runs its callback and closes.
     */
    public constructor(context: Context, onExport: () -> Unit, onImport: () -> Unit) : super(context) {
        this.id = 2
        this.onImportSuccess = onExport
        this.editJsonInput = onImport
    }

    /**
     * Builds the icon type picker (id 3) with the DiodosDialogTheme style.
     */
    public constructor(context: Context, onImportSuccess: IconType, editJsonInput: (IconType) -> Unit) : super(context, R.style.DiodosDialogTheme) {
        this.id = 3
        this.onImportSuccess = onImportSuccess
        this.editJsonInput = editJsonInput
    }

    /**
     * Every branch calls super.onCreate first, then inflates its own layout and sets the window
     * width to a fraction of the screen width. An id outside 0 to 3 builds the permission request
     * layout.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        when (this.id) {
            0 -> {
                super<Dialog>.onCreate(savedInstanceState)
                var view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_import_icon_rules, null as ViewGroup?)
                setContentView(view)
                var window_then_let_0 = getWindow()
                if (window_then_let_0 != null) {
                    window_then_let_0.setBackgroundDrawableResource(android.R.color.transparent)
                }

                var getResources = getContext().getResources()
                var screenWidth = getResources.getDisplayMetrics().widthPixels
                // Width is 90% of the screen, truncated: a 1080 px wide screen gives 972 px.
                var dialogWidth = (screenWidth * 0.9).toInt()
                var window_then_let_2 = getWindow()
                if (window_then_let_2 != null) {
                    window_then_let_2.setLayout(dialogWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                }

                // Replaces the constructor's editJsonInput with the EditText, so
                // ImportIconRulesDialogClickListener can read the typed JSON from this field; the
                // listener casts it to EditText.
                this.editJsonInput = view.findViewById<EditText>(R.id.edit_json_input)
                // Listener id 0 only dismisses; id 1 parses the input and imports.
                view.findViewById<View>(R.id.btn_cancel).setOnClickListener(ImportIconRulesDialogClickListener(this, 0))
                view.findViewById<View>(R.id.btn_import).setOnClickListener(ImportIconRulesDialogClickListener(this, 1))
                setCanceledOnTouchOutside(true)
                try {
                    // A theme failure is logged and ignored, so the dialog still opens.
                    applyToDialog(this)
                } catch (e: Exception) {
                    Log.w("ImportIconRulesDialog", "Failed to apply theme color", e)
                }

                // Prefill the input when the clipboard holds something that looks like JSON.
                try {
                    var clipboard = getContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    var clipData = clipboard.getPrimaryClip()
                    // Only the first clip item is read. Any clipboard error is swallowed, leaving
                    // the input empty.
                    if (clipData != null && clipData.getItemCount() > 0) {
                        var clipText = clipData.getItemAt(0).getText()?.toString()
                        // The check is done on trimmed text, but the untrimmed text is what gets
                        // inserted.
                        if (clipText != null && clipText.isNotBlank() && clipText.trim().startsWith("{")) {
                            var jsonInput = this.editJsonInput as EditText
                            jsonInput.setText(clipText)
                        }
                    }
                } catch (e: Exception) {
                }

            }
            1 -> {
                super<Dialog>.onCreate(savedInstanceState)
                var view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_batch_update_result, null as ViewGroup?)
                setContentView(view)
                var window_then_let_3 = getWindow()
                if (window_then_let_3 != null) {
                    window_then_let_3.setBackgroundDrawableResource(android.R.color.transparent)
                }

                var getResources2 = getContext().getResources()
                var screenWidth2 = getResources2.getDisplayMetrics().widthPixels
                var screenHeight = getResources2.getDisplayMetrics().heightPixels
                // Width is 85% of the screen width and the height budget 75% of the screen height:
                // on a 1080 x 2400 screen that gives 918 and 1800.
                var maxWidth = (screenWidth2 * 0.85).toInt()
                var maxHeight = (screenHeight * 0.75).toInt()
                var window_then_let_5 = getWindow()
                if (window_then_let_5 != null) {
                    window_then_let_5.setLayout(maxWidth, ViewGroup.LayoutParams.WRAP_CONTENT)
                }

                TraceMerged.apply(this)
                // Unlike the other variants, a theme failure here is dropped without a log.
                runCatching {
                    applyToDialog(this)
                }
                var tvSummary = view.findViewById<TextView>(R.id.tv_summary)
                var scrollView = view.findViewById<NestedScrollView>(R.id.scroll_view)
                var llResults = view.findViewById<LinearLayout>(R.id.ll_results)
                var btnConfirm = view.findViewById<MaterialButton>(R.id.btn_confirm)
                // Because of type erasure these casts only check that both payloads are lists;
                // element types are checked when items are read below.
                var successList = this.onImportSuccess as List<String>
                var failedList = this.editJsonInput as List<Pair<String, String?>>
                var successCount = successList.size
                var failCount = failedList.size
                // For example, 3 successes and 1 failure give "成功 3 个，失败 1 个".
                tvSummary.setText("成功 " + successCount + " 个，失败 " + failCount + " 个")
                // Passes the remaining height: at density 2.75, 150 dp is 412 px, so 1800 − 412 =
                // 1388 px. It is posted, so it runs later on the UI thread rather than during
                // onCreate.
                scrollView.post(DiodosListPickerHeightClamp(scrollView, maxHeight - this.dpToPx(150)))
                // Each section appears only when its list is non-empty; if both lists are empty,
                // only the summary is shown.
                if (successList.isNotEmpty()) {
                    this.addSectionHeader(llResults, "更新成功", R.drawable.ic_baseline_check_circle, R.color.fly_success)
                    for (name in successList) {
                        this.addResultItem(llResults, name, null, true)
                    }
                }

                if (failedList.isNotEmpty()) {
                    // The divider is added only when both sections exist, so a single section has
                    // no stray line above it.
                    if (successList.isNotEmpty()) {
                        var divider = View(getContext())
                        // A 1 px tall line spanning the container, with 12 dp above it and 8 dp
                        // below.
                        var params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
                        params.topMargin = this.dpToPx(12)
                        params.bottomMargin = this.dpToPx(8)
                        divider.setLayoutParams(params)
                        divider.setBackgroundColor(MemoryUtilColors.dividerColor(divider.getContext()))
                        llResults.addView(divider)
                    }

                    this.addSectionHeader(llResults, "更新失败", R.drawable.ic_baseline_cancel, R.color.fly_error)
                    for (failedPair in failedList) {
                        // The failure reason goes under the name when present; addResultItem drops
                        // null or empty reasons.
                        this.addResultItem(llResults, failedPair.first, failedPair.second, false)
                    }
                }

                try {
                    var context = getContext()
                    try {
                        ThemeManager.getCurrentIsDarkMode(context)
                    } catch (e: Exception) {
                    }

                    // Reads the saved theme color id straight from preferences; a missing or
                    // unmatched id keeps ThemeColor.BLUE.
                    var themePrefs = context.getSharedPreferences("ui_theme_preferences", 0)
                    var themeColorId = themePrefs.getString("theme_color_id", null)
                    var themeColor = ThemeColor.BLUE
                    if (themeColorId != null) {
                        var matchedColor: ThemeColor? = null
                        for (candidate in ThemeColor.values()) {
                            if (candidate.id == themeColorId) {
                                matchedColor = candidate
                                break
                            }
                        }
                        if (matchedColor != null) {
                            themeColor = matchedColor
                        }
                    }

                    var lightColor = themeColor.lightColor
                    // For CUSTOM, the stored custom light color wins, with the enum's lightColor
                    // as the default. Any exception in this block leaves the confirm button's text
                    // color unchanged.
                    btnConfirm.setTextColor(
                        if (themeColor == ThemeColor.CUSTOM) themePrefs.getInt("theme_color_custom_light", lightColor) else lightColor
                    )
                } catch (e: Exception) {
                }

                view.findViewById<MaterialButton>(R.id.btn_confirm).setOnClickListener(DiodosErrorDialogClickListener(18, this))
                setCanceledOnTouchOutside(true)
            }
            2 -> {
                super<Dialog>.onCreate(savedInstanceState)
                var view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_icon_rules_import_export, null as ViewGroup?)
                setContentView(view)
                var window_then_let_4 = getWindow()
                if (window_then_let_4 != null) {
                    window_then_let_4.setBackgroundDrawableResource(android.R.color.transparent)
                }

                var getResources3 = getContext().getResources()
                var dialogWidth2 = (getResources3.getDisplayMetrics().widthPixels * 0.85).toInt()
                var window_then_let_6 = getWindow()
                if (window_then_let_6 != null) {
                    window_then_let_6.setLayout(dialogWidth2, ViewGroup.LayoutParams.WRAP_CONTENT)
                }

                // Each option passes its own id to IconRulesImportExportDialogClickListener: 0 for
                // export, 1 for import and 2 for cancel.
                view.findViewById<View>(R.id.option_export).setOnClickListener(IconRulesImportExportClick(this, 0))
                view.findViewById<View>(R.id.option_import).setOnClickListener(IconRulesImportExportClick(this, 1))
                view.findViewById<View>(R.id.btn_cancel).setOnClickListener(IconRulesImportExportClick(this, 2))
                setCanceledOnTouchOutside(true)
                try {
                    applyToDialog(this)
                } catch (e: Exception) {
                    Log.w("IconRulesImportExportDialog", "Failed to apply theme color", e)
                }

            }
            3 -> {
                super<Dialog>.onCreate(savedInstanceState)
                var view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_icon_type_selection, null as ViewGroup?)
                setContentView(view)
                var window_then_let_5 = getWindow()
                if (window_then_let_5 != null) {
                    window_then_let_5.setBackgroundDrawableResource(android.R.color.transparent)
                }

                var getResources4 = getContext().getResources()
                var dialogWidth3 = (getResources4.getDisplayMetrics().widthPixels * 0.85).toInt()
                var window_then_let_7 = getWindow()
                if (window_then_let_7 != null) {
                    window_then_let_7.setLayout(dialogWidth3, ViewGroup.LayoutParams.WRAP_CONTENT)
                }

                view.findViewById<TextView>(R.id.dialog_title).setText("选择图标类型")
                var layoutUrl = view.findViewById<View>(R.id.option_url)
                var ivCheckUrl = view.findViewById<ImageView>(R.id.url_check_icon)
                var titleUrl = view.findViewById<TextView>(R.id.url_title)
                var descUrl = view.findViewById<TextView>(R.id.url_description)
                titleUrl.setText("URL链接")
                descUrl.setText("通过网络链接加载图标")
                var layoutBase64 = view.findViewById<View>(R.id.option_base64)
                var ivCheckBase64 = view.findViewById<ImageView>(R.id.base64_check_icon)
                var titleBase64 = view.findViewById<TextView>(R.id.base64_title)
                var descBase64 = view.findViewById<TextView>(R.id.base64_description)
                titleBase64.setText("Base64编码")
                descBase64.setText("使用Base64编码的图标数据")
                // Marks the current selection: ordinal 1 shows the URL checkmark and hides the
                // Base64 one, ordinal 0 does the reverse, and any other ordinal throws
                // NoWhenBranchMatchedException out of onCreate.
                when ((this.onImportSuccess as IconType).ordinal) {
                    1 -> {
                        ivCheckUrl.setVisibility(View.VISIBLE)
                        ivCheckBase64.setVisibility(View.GONE)
                    }
                    0 -> {
                        ivCheckUrl.setVisibility(View.GONE)
                        ivCheckBase64.setVisibility(View.VISIBLE)
                    }
                    else -> {
                        throw NoWhenBranchMatchedException()
                    }
                }

                // Listener ids: 0 for the URL option, 1 for Base64, 2 for cancel.
                layoutUrl.setOnClickListener(IconTypeSelectionClick(this, 0))
                layoutBase64.setOnClickListener(IconTypeSelectionClick(this, 1))
                view.findViewById<View>(R.id.btn_cancel).setOnClickListener(IconTypeSelectionClick(this, 2))
                try {
                    applyToDialog(this)
                } catch (e: Exception) {
                    Log.w("IconTypeSelectionDialog", "Failed to apply theme color", e)
                }

            }
            else -> {
                super<Dialog>.onCreate(savedInstanceState)
                setContentView(LayoutInflater.from(getContext()).inflate(R.layout.dialog_permission_request, null as ViewGroup?))
                var window_then_let_1 = getWindow()
                if (window_then_let_1 != null) {
                    window_then_let_1.setBackgroundDrawableResource(android.R.color.transparent)
                }

                var getResources5 = getContext().getResources()
                var dialogWidth4 = (getResources5.getDisplayMetrics().widthPixels * 0.85).toInt()
                var window_then_let_8 = getWindow()
                if (window_then_let_8 != null) {
                    window_then_let_8.setLayout(dialogWidth4, ViewGroup.LayoutParams.WRAP_CONTENT)
                }

                // Buttons are looked up on the dialog, not the inflated view, and any missing one
                // is skipped, so a layout without them still opens.
                var btnCancelOrNull = findViewById<View>(R.id.btn_cancel)
                if (btnCancelOrNull != null) {
                    btnCancelOrNull.setOnClickListener(ImportIconRulesClickListener(this, 0))
                }

                var btnGrantOrNull = findViewById<View>(R.id.btn_grant)
                if (btnGrantOrNull != null) {
                    btnGrantOrNull.setOnClickListener(ImportIconRulesClickListener(this, 1))
                }

                // Unlike every other variant, a tap outside does not cancel this one.
                setCanceledOnTouchOutside(false)
                try {
                    applyToDialog(this)
                } catch (e: Exception) {
                    Log.w("PermissionRequestDialog", "Failed to apply theme color", e)
                }

            }
        }
    }

    /**
     * Appends a horizontal row holding an 18 dp icon, with 6 dp spacing after it, and a 14 sp
     * title. Both are tinted with colorResId, which is resolved through the context, so it must be
     * a color resource id.
     */
    public fun addSectionHeader(container: LinearLayout, title: String, iconResId: Int, colorResId: Int) {
        var header = LinearLayout(getContext())
        header.setOrientation(LinearLayout.HORIZONTAL)
        header.setGravity(Gravity.CENTER_VERTICAL)
        header.setPadding(0, this.dpToPx(8), 0, this.dpToPx(8))
        var iconView = ImageView(getContext())
        iconView.setImageResource(iconResId)
        iconView.setColorFilter(iconView.getContext().getColor(colorResId))
        var iconLayoutParams = LinearLayout.LayoutParams(this.dpToPx(18), this.dpToPx(18))
        iconLayoutParams.setMarginEnd(this.dpToPx(6))
        iconView.setLayoutParams(iconLayoutParams)
        header.addView(iconView)
        var titleView = TextView(getContext())
        titleView.setText(title)
        titleView.setTextSize(14.0f)
        titleView.setTextColor(titleView.getContext().getColor(colorResId))
        header.addView(titleView)
        container.addView(header)
    }

    /**
     * Appends a vertical item indented 24 dp on the left, whose main line is the text after a
     * bullet. A smaller second line in the secondary text color is added only for failures with a
     * non-empty subText, so success rows may pass null.
     */
    public fun addResultItem(container: LinearLayout, mainText: String, subText: String?, isSuccess: Boolean) {
        var item = LinearLayout(getContext())
        item.setOrientation(LinearLayout.VERTICAL)
        item.setPadding(this.dpToPx(24), this.dpToPx(4), this.dpToPx(16), this.dpToPx(4))
        var mainView = TextView(getContext())
        mainView.setText("• " + mainText)
        mainView.setTextSize(14.0f)
        mainView.setTextColor(MemoryUtilColors.primaryTextColor(mainView.getContext()))
        item.addView(mainView)
        if (!isSuccess && subText != null && subText.isNotEmpty()) {
            var subView = TextView(getContext())
            subView.setText("  " + subText)
            subView.setTextSize(12.0f)
            subView.setTextColor(MemoryUtilColors.secondaryTextColor(subView.getContext()))
            item.addView(subView)
        }

        container.addView(item)
    }

    /**
     * Scales by display density and truncates toward zero: 12 dp at density 2.625 is 31.5, which
     * gives 31 px.
     */
    public fun dpToPx(dp: Int): Int {
        var getResources = getContext().getResources()
        return (dp * getResources.getDisplayMetrics().density).toInt()
    }
}
