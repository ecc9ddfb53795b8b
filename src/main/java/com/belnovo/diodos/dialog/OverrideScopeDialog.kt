/*
 * Lets the user choose where a script override applies: only the current profile, every profile,
 * or a chosen set of profiles. onCreate decodes the starting scope and the edited script's id from
 * the fragment arguments. onCreateDialog builds the view and tints it from the saved theme color,
 * then loads on a background dispatcher the profiles, the active profile and the profiles already
 * claimed by other scripts, and fills the list with them. Pressing the positive button builds a
 * new OverrideScope from the checked radio and the adapter's selection and hands it to the
 * listener; both buttons close the dialog. onCreate must run first, because onCreateDialog reads
 * currentScope and editingScriptId.
 */
package com.belnovo.diodos.dialog

import android.app.Dialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.tracing.TraceMerged

import com.belnovo.diodos.adapter.ProvidersAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.util.JsScriptManager
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.google.android.material.button.MaterialButton

import java.util.UUID

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 脚本覆盖范围选择对话框
 */
class OverrideScopeDialog : DialogFragment() {

    /**
     * Result callback; it receives a scope only when the positive button is pressed while one of
     * the radios is checked.
     */
    interface OverrideScopeDialogListener {
        fun onScopeSelected(scope: JsScript.OverrideScope)
    }

    lateinit var radioCurrentOnly: RadioButton
    lateinit var radioGlobal: RadioButton
    lateinit var radioSelected: RadioButton
    lateinit var cardProfileList: View
    private lateinit var profileRecyclerView: RecyclerView
    lateinit var profileAdapter: ProvidersAdapter
    
    /**
     * Set by the host before showing; when it is null, the chosen scope is dropped on confirm.
     */
    var listener: OverrideScopeDialogListener? = null
    private lateinit var profileManager: ProfileManager
    private lateinit var profileOrderManager: ProfileOrderManager
    /**
     * Starts as a default scope and is replaced in onCreate when arguments exist; onCreateDialog
     * reads it to pick the initial radio and the initial profile selection.
     */
    private var currentScope: JsScript.OverrideScope = JsScript.OverrideScope()
    private var editingScriptId: UUID? = null  // ✅ 正在编辑的脚本UUID，统计占用档案时排除自身
    private var allProfiles: List<Profile> = emptyList()  // ✅ 全部档案列表

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        profileManager = ProfileManager.getInstance(requireContext())
        profileOrderManager = ProfileOrderManager(requireContext())
        
        // Without arguments, currentScope and editingScriptId keep their defaults.
        arguments?.let { args: Bundle ->
            val scopeTypeStr = args.getString("scope_type", JsScript.OverrideScope.ScopeType.CURRENT_ONLY.name)
            val selectedProfilesStrArray = args.getStringArray("selected_profiles") ?: emptyArray()
            // A scope_type name that matches no enum constant falls back to CURRENT_ONLY instead
            // of throwing.
            val scopeType: JsScript.OverrideScope.ScopeType = try {
                JsScript.OverrideScope.ScopeType.valueOf(scopeTypeStr)
            } catch (e: IllegalArgumentException) {
                JsScript.OverrideScope.ScopeType.CURRENT_ONLY
            }

            // Strings that are not valid UUIDs are dropped one by one, so an array holding one
            // malformed entry and one valid entry yields a set with only the valid id; a missing
            // array yields an empty set.
            val selectedProfiles: Set<UUID> = selectedProfilesStrArray.mapNotNull { uuidStr: String ->
                try {
                    UUID.fromString(uuidStr)
                } catch (e: IllegalArgumentException) {
                    null
                }
            }.toSet()
            currentScope = JsScript.OverrideScope(scopeType, selectedProfiles)
            // An absent or malformed id leaves editingScriptId null, so no script is excluded when
            // occupied profiles are counted.
            editingScriptId = args.getString("editing_script_id")?.let { idStr: String ->
                try { UUID.fromString(idStr) } catch (e: IllegalArgumentException) { null }
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val view: View = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_override_scope, null)
        radioCurrentOnly = view.findViewById(R.id.radioCurrentOnly)
        radioGlobal = view.findViewById(R.id.radioGlobal)
        radioSelected = view.findViewById(R.id.radioSelected)
        cardProfileList = view.findViewById(R.id.cardProfileList)
        profileRecyclerView = view.findViewById(R.id.recyclerViewProfiles)

        // Apply the saved theme's light color to the radios (falls back to BLUE)
        try {
            val context = requireContext()
            // Dark mode is looked up, but the light color is always used
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (ignored: Exception) {
            }
            val prefs = context.getSharedPreferences("ui_theme_preferences", android.content.Context.MODE_PRIVATE)
            // The stored id is matched against the ThemeColor ids; a missing id, or one with no
            // match, uses BLUE.
            val id = prefs.getString("theme_color_id", null)
            val theme = if (id != null) ThemeColorManager.ThemeColor.values().find { it.id == id } ?: ThemeColorManager.ThemeColor.BLUE else ThemeColorManager.ThemeColor.BLUE
            var colorInt = theme.lightColor
            // For CUSTOM, the saved custom light color wins, and the preset's lightColor is the
            // default when none is saved.
            if (theme == ThemeColorManager.ThemeColor.CUSTOM) {
                colorInt = prefs.getInt("theme_color_custom_light", colorInt)
            }
            // Both the checked state and the catch-all empty state map to the same color, so the
            // radio tint does not change when a radio is checked.
            val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
            val colors = intArrayOf(colorInt, colorInt)
            val csl = ColorStateList(states, colors)
            radioCurrentOnly.buttonTintList = csl
            radioGlobal.buttonTintList = csl
            radioSelected.buttonTintList = csl
        } catch (e: Exception) {
            // Any failure leaves the radios with their layout tint, and the dialog still opens.
            Log.w("OverrideScopeDialog", "Failed to apply theme colors", e)
        }

        // Set the selected radio button
        when (currentScope.type) {
            JsScript.OverrideScope.ScopeType.CURRENT_ONLY -> radioCurrentOnly.isChecked = true
            JsScript.OverrideScope.ScopeType.GLOBAL -> radioGlobal.isChecked = true
            JsScript.OverrideScope.ScopeType.SELECTED -> radioSelected.isChecked = true
        }

        // Set up radio button listeners; a click on a radio's row acts like a click on the radio
        val radioClickListener = View.OnClickListener { clicked ->
            radioCurrentOnly.isChecked = clicked === radioCurrentOnly
            radioGlobal.isChecked = clicked === radioGlobal
            radioSelected.isChecked = clicked === radioSelected
            // The profile card is shown only while SELECTED is checked; otherwise it is GONE and
            // takes no space.
            cardProfileList.visibility = if (radioSelected.isChecked) View.VISIBLE else View.GONE
        }
        // Each radio's direct parent is treated as its row, and the cast fails if that parent is
        // not a View. Row clicks and radio clicks go through the same listener, which compares the
        // passed view by identity, so exactly one radio ends up checked.
        val currentOnlyRow = radioCurrentOnly.parent as View
        val globalRow = radioGlobal.parent as View
        val selectedRow = radioSelected.parent as View
        currentOnlyRow.setOnClickListener { radioClickListener.onClick(radioCurrentOnly) }
        globalRow.setOnClickListener { radioClickListener.onClick(radioGlobal) }
        selectedRow.setOnClickListener { radioClickListener.onClick(radioSelected) }
        radioCurrentOnly.setOnClickListener(radioClickListener)
        radioGlobal.setOnClickListener(radioClickListener)
        radioSelected.setOnClickListener(radioClickListener)

        // Initialize visibility
        cardProfileList.visibility = if (radioSelected.isChecked) View.VISIBLE else View.GONE

        // Set up profile selection RecyclerView
        val selectedProfiles: MutableSet<UUID> = currentScope.selectedProfiles.toMutableSet()
        // The adapter gets its own mutable copy of the starting selection, so toggling checkboxes
        // never changes currentScope; the result is read back through getSelectedProfileIds on
        // confirm.
        profileAdapter = ProvidersAdapter(selectedProfiles)
        profileRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        profileRecyclerView.adapter = profileAdapter

        // 加载所有配置档案
        lifecycleScope.launch {
            // Runs in the fragment's lifecycleScope, so the load is cancelled with the fragment;
            // the list stays empty until the load finishes.
            try {
                // 在 IO 线程读取档案和脚本
                this@OverrideScopeDialog.allProfiles = withContext(Dispatchers.IO) {
                    profileManager.getAllProfiles()
                }
                // Null when there is no active profile, in which case the adapter's onAction is
                // set to null.
                val activeProfile: Profile? = withContext(Dispatchers.IO) {
                    profileManager.getActiveProfile()
                }

                // ✅ One-profile-one-script：预计算已被其他脚本占用的档案
                val occupiedProfileNameMap: Map<UUID, String> = withContext(Dispatchers.IO) {
                    try {
                        val result = mutableMapOf<UUID, String>()
                        val allScripts: List<JsScript> = JsScriptManager.getInstance(requireContext().applicationContext).getAllScripts()
                        // Only non-linked scripts with a SELECTED scope count, and the script
                        // being edited is skipped so that its own profiles are not reported as
                        // taken. If scripts A and B both list profile P and A comes first,
                        // putIfAbsent keeps A's name for P.
                        allScripts.filter { s ->
                            !s.isLinkedOverride &&
                            s.id != editingScriptId &&
                            s.overrideScope.type == JsScript.OverrideScope.ScopeType.SELECTED
                        }.forEach { s: JsScript ->
                            for (profileId in s.overrideScope.selectedProfiles) {
                                result.putIfAbsent(profileId, s.name)
                            }
                        }
                        result
                    } catch (e: Exception) {
                        // A failure here loses only the occupied markers; the list still loads,
                        // with an empty map.
                        Log.w("OverrideScopeDialog", "Failed to collect occupied profiles", e)
                        emptyMap()
                    }
                }

                // 应用保存的顺序
                val orderedProfiles = profileOrderManager.getSavedProfileOrder(this@OverrideScopeDialog.allProfiles)

                // The ordered list, the active id and the occupied map are assigned together, then
                // notifyDataSetChanged redraws every row, since the whole list is replaced at
                // once.
                profileAdapter.profileUuid = orderedProfiles
                profileAdapter.onAction = activeProfile?.uuid
                profileAdapter.trafficManager = occupiedProfileNameMap
                profileAdapter.notifyDataSetChanged()

                // 自适应高度：每行约56dp，总高度超过200dp时固定为200dp
                val itemCount = orderedProfiles.size
                // At density 2.75 the cap is 550 px. Three rows need 3 × 56 × 2.75 = 462 px, under
                // the cap, so the list wraps its content; five rows need 770 px, so the list is
                // fixed at 550 px.
                val density = resources.displayMetrics.density
                val maxHeightPx = (200 * density).toInt()
                val totalHeightPx = (itemCount * 56 * density).toInt()
                // Without layout params, the height step is skipped.
                val params = profileRecyclerView.layoutParams ?: return@launch
                val targetHeight = if (totalHeightPx <= maxHeightPx) ViewGroup.LayoutParams.WRAP_CONTENT else maxHeightPx
                // The params are reassigned only when the height actually changes.
                if (params.height != targetHeight) {
                    params.height = targetHeight
                    profileRecyclerView.layoutParams = params
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any failure while reading or applying the profiles shows the exception message
                // in a short toast.
                Toast.makeText(requireContext(), getString(R.string.load_config_files_failed, e.message), Toast.LENGTH_SHORT).show()
            }
        }

        val dialog: Dialog = Dialog(requireContext())
        dialog.setContentView(view)
        // The inflated layout supplies its own look and buttons; the transparent window background
        // keeps the default frame from showing around it.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)

        // The width is 85% of the screen width, for example 918 px on a 1080 px screen; the height
        // follows the content.
        val width: Int = (requireContext().resources.displayMetrics.widthPixels * 0.85).toInt()
        dialog.window?.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT)

        TraceMerged.apply(dialog)

        // Apply current theme to this dialog
        runCatching { applyToDialog(dialog) }

        // Tint the positive button text with the theme color
        val _posBtn = view.findViewById<MaterialButton>(R.id.btn_positive)
        val _negBtn = view.findViewById<MaterialButton>(R.id.btn_negative)
        // Same theme lookup as for the radios; here only the positive button's text is tinted,
        // while the negative button keeps its layout color.
        try {
            val context = requireContext()
            // Dark mode is looked up, but the light color is always used
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (ignored: Exception) {
            }
            val prefs = context.getSharedPreferences("ui_theme_preferences", android.content.Context.MODE_PRIVATE)
            val id = prefs.getString("theme_color_id", null)
            val theme = if (id != null) ThemeColorManager.ThemeColor.values().find { it.id == id } ?: ThemeColorManager.ThemeColor.BLUE else ThemeColorManager.ThemeColor.BLUE
            var colorInt = theme.lightColor
            if (theme == ThemeColorManager.ThemeColor.CUSTOM) {
                colorInt = prefs.getInt("theme_color_custom_light", colorInt)
            }
            _posBtn.setTextColor(colorInt)
        } catch (e: Exception) {
            Log.w("OverrideScopeDialog", "Failed to tint buttons", e)
        }

        // ✅ Set button listeners
        _posBtn.setOnClickListener {
            // The checked radio decides the scope; with SELECTED, the adapter's currently checked
            // ids become the set, which may be empty.
            val selectedScope: JsScript.OverrideScope? = when {
                radioCurrentOnly.isChecked -> JsScript.OverrideScope(
                    JsScript.OverrideScope.ScopeType.CURRENT_ONLY
                )
                radioGlobal.isChecked -> JsScript.OverrideScope(
                    JsScript.OverrideScope.ScopeType.GLOBAL
                )
                radioSelected.isChecked -> {
                    val selectedIds: List<UUID> = profileAdapter.getSelectedProfileIds()
                    JsScript.OverrideScope(
                        JsScript.OverrideScope.ScopeType.SELECTED,
                        selectedIds.toSet()
                    )
                }
                else -> null
            }
            // Null only when no radio is checked; the dialog then closes without notifying the
            // listener.
            if (selectedScope != null) {
                listener?.onScopeSelected(selectedScope)
            }
            // Dismissed whether or not a listener received the scope.
            dialog.dismiss()
        }

        _negBtn.setOnClickListener {
            dialog.dismiss()
        }

        // Tapping outside closes the dialog the same way as the negative button, without calling
        // the listener.
        dialog.setCanceledOnTouchOutside(true)
        return dialog
    }
}
