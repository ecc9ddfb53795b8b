/*
 * Handles taps on the connections screen's top-bar controls, and `kind` picks the action: 0
 * finishes the host activity, 1 opens a search dialog, 2 opens a blurred popup menu of display and
 * sort options, and any other value clears the proxy-chain filters. The search dialog sends every
 * keyword edit to the fragment's searchConnections with a dialog-only adapter. That adapter's row
 * callbacks close a connection or toggle a filter, then dismiss the dialog. The popup menu reads
 * and writes the fragment's app-icon flag and currentSortMode, hands sort choices to
 * SortModeClickListener, and can close all connections.
 */
package com.belnovo.diodos.fragment

import android.app.AlertDialog
import android.content.Context
import android.content.res.ColorStateList
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.adapter.ConnectionsAdapter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager.ThemeColor
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.BlurEngineLayout
import com.belnovo.diodos.view.BlurredFrameLayout
import com.belnovo.diodos.view.LiquidPopupWindow
import kotlin.applyToDialog
import kotlinx.coroutines.launch

internal class ConnectionsFragmentClickListener(
    private val fragment: ConnectionsFragment,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // The activity is null while the fragment is detached, and in that case the tap
                // does nothing.
                fragment.activity?.finish()
                return
            }

            1 -> {
                val dialogView = fragment.layoutInflater.inflate(R.layout.dialog_search, null)

                val dialog = AlertDialog.Builder(fragment.requireContext())
                    .setView(dialogView)
                    .create()

                // A transparent window background leaves only the inflated layout's own drawing
                // visible, and MATCH_PARENT makes the dialog span the screen width instead of the
                // default dialog width.
                dialog.window?.let { window ->
                    window.setBackgroundDrawableResource(android.R.color.transparent)
                    window.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.WRAP_CONTENT
                    )
                    window.setGravity(android.view.Gravity.CENTER)
                }

                val closeView = dialogView.findViewById<View>(R.id.close_view)
                val keywordEditText = dialogView.findViewById<EditText>(R.id.keyword_view)
                val clearButton = dialogView.findViewById<View>(R.id.clear_search_button)
                val searchRecyclerView = dialogView.findViewById<RecyclerView>(R.id.main_list)
                val emptyView = dialogView.findViewById<View>(R.id.empty_view)

                // This adapter is a new instance just for this dialog. Its kind 0 callback closes
                // the tapped connection and its kind 1 callback toggles that id as a proxy-chain
                // filter, and both dismiss the dialog afterwards.
                val searchAdapter = ConnectionsAdapter(
                    fragment.viewLifecycleOwner,
                    fragment::isAppIconEnabled,
                    ConnectionsFragmentDialogStringAction(fragment, dialog, 0),
                    ConnectionsFragmentDialogStringAction(fragment, dialog, 1)
                )

                searchRecyclerView.layoutManager = LinearLayoutManager(
                    fragment.requireContext()
                )
                searchRecyclerView.adapter = searchAdapter

                closeView.setOnClickListener { dialog.dismiss() }

                clearButton.setOnClickListener { keywordEditText.setText("") }

                keywordEditText.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    // This runs on every edit, including setText from the clear button and the
                    // keyword restore below. An empty keyword hides the clear button but still
                    // calls searchConnections.
                    override fun afterTextChanged(s: Editable?) {
                        val keyword = s?.toString() ?: ""
                        clearButton.visibility = if (keyword.isNotEmpty()) View.VISIBLE else View.GONE
                        fragment.searchConnections(keyword, searchAdapter, searchRecyclerView, emptyView)
                    }
                })

                // The watcher is already attached at this point, so restoring the saved keyword
                // runs a search straight away. The cursor goes to the end, for example index 3
                // after "dns".
                if ((fragment.currentSearchKeyword.length > 0)) {
                    keywordEditText.setText(fragment.currentSearchKeyword)
                    keywordEditText.setSelection(fragment.currentSearchKeyword.length)
                }
                // 应用主题色
                try {
                    // If theming fails, the error is only logged and the dialog still opens.
                    applyToDialog(dialog)
                } catch (e: Exception) {
                    Log.w("ConnectionsFragment", "Failed to apply theme color to search dialog", e)
                }

                // 显示对话框
                dialog.show()

                // 自动显示输入法
                keywordEditText.requestFocus()
                // This runs after show(), so the field sits in a visible window when focus is
                // requested and the keyboard is asked for. SHOW_IMPLICIT marks the request as not
                // made explicitly by the user.
                fragment.requireContext().getSystemService(Context.INPUT_METHOD_SERVICE).let {
                    (it as android.view.inputmethod.InputMethodManager).showSoftInput(keywordEditText, android.view.inputmethod.InputMethodManager.SHOW_IMPLICIT)
                }

                return
            }

            2 -> {
                val inflater = LayoutInflater.from(fragment.requireContext())
                val popupView = inflater.inflate(R.layout.popup_menu_connections, null)
                // The menu's own background is cleared so the blurred container below supplies the
                // panel's look.
                popupView.setBackground(null)

                val rootView = fragment.view
                val mainContainer = rootView?.findViewById<View?>(R.id.main) as? BlurEngineLayout

                // mainContainer, the external blur host, is null when the fragment has no view or
                // its main view is not a BlurEngineLayout. The corner radius is 18dp, so at
                // density 3 it is 54px. Child clipping is off, so children may draw outside the
                // container's bounds.
                val blurredPopupContainer = BlurredFrameLayout(fragment.requireContext()).apply {
                    setExternalBlurHost(mainContainer)
                    setTag(R.id.tag_top_bar_blur_container, true)
                    setMenuPanel(true)
                    setBlurCornerRadius(resources.displayMetrics.density * 18f)
                    clipChildren = false
                    clipToPadding = false
                    addView(popupView, FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ))
                }

                val popupWindow = LiquidPopupWindow(blurredPopupContainer)

                val appIconsCheckbox = popupView.findViewById<CheckBox>(R.id.checkbox_app_icons)
                appIconsCheckbox.isChecked = fragment.isAppIconEnabled()

                val defaultCheckbox = popupView.findViewById<CheckBox>(R.id.radio_sort_default)
                val trafficCheckbox = popupView.findViewById<CheckBox>(R.id.radio_sort_traffic)
                // 应用主题色到 checkbox
                try {
                    val context = fragment.requireContext()
                    try {
                        ThemeManager.getCurrentIsDarkMode(context)
                    } catch (e: Exception) {
                    }
                    // The theme colour comes straight from preferences. A missing or unknown id
                    // falls back to BLUE, and CUSTOM uses the stored custom light colour, which
                    // defaults to CUSTOM's own lightColor.
                    val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                    val themeColorId = prefs.getString("theme_color_id", null)
                    val selectedThemeColor = themeColorId?.let { id ->
                        ThemeColor.values().find { it.id == id }
                    } ?: ThemeColor.BLUE
                    val themeColor = if (selectedThemeColor == ThemeColor.CUSTOM) {
                        prefs.getInt("theme_color_custom_light", selectedThemeColor.lightColor)
                    } else {
                        selectedThemeColor.lightColor
                    }

                    // An empty state set matches any state, so a box that is not checked falls
                    // through to it. Both entries hold themeColor, so every box gets the same tint
                    // whether checked or not.
                    val uncheckedState = intArrayOf()
                    val states = arrayOf(
                        intArrayOf(android.R.attr.state_checked),
                        uncheckedState
                    )
                    val colors = intArrayOf(
                        themeColor,
                        themeColor
                    )
                    val colorStateList = ColorStateList(states, colors)

                    appIconsCheckbox.buttonTintList = colorStateList
                    defaultCheckbox.buttonTintList = colorStateList
                    trafficCheckbox.buttonTintList = colorStateList
                } catch (e: Exception) {
                    Log.w("ConnectionsFragment", "Failed to apply theme color to popup menu checkboxes", e)
                }
                // Both sort boxes are cleared and then exactly one is checked again.
                // Exactly one of the two sort modes is current, so exactly one box ends up checked.
                defaultCheckbox.isChecked = false
                trafficCheckbox.isChecked = false

                when (fragment.currentSortMode) {
                    ConnectionsFragment.SortMode.DEFAULT -> {
                        defaultCheckbox.isChecked = true
                    }
                    ConnectionsFragment.SortMode.TRAFFIC -> {
                        trafficCheckbox.isChecked = true
                    }
                }

                // The new value is the inverse of the box's current state, so the box and the
                // fragment's flag change together. The menu then closes.
                popupView.findViewById<View>(R.id.menu_app_icons).setOnClickListener {
                    val enabled = !appIconsCheckbox.isChecked
                    appIconsCheckbox.isChecked = enabled
                    fragment.setAppIconEnabled(enabled)
                    popupWindow.dismiss()
                }

                // kind 0 makes the default row select sort mode 1, and kind 1 on the traffic row
                // below selects sort mode 2.
                popupView.findViewById<View>(R.id.menu_sort_default).setOnClickListener(SortModeClickListener(
                    fragment,
                    defaultCheckbox,
                    trafficCheckbox,
                    popupWindow,
                    0
                ))

                popupView.findViewById<View>(R.id.menu_sort_traffic).setOnClickListener(SortModeClickListener(
                    fragment,
                    defaultCheckbox,
                    trafficCheckbox,
                    popupWindow,
                    1
                ))

                val closeAllMenuItem = popupView.findViewById<View>(R.id.menu_clear_all)
                val closeAllMenuText = popupView.findViewById<TextView>(R.id.menu_clear_all_text)

                closeAllMenuText.setText(R.string.close_all_connections)

                // The popup closes first. The close-all call then runs in the view's lifecycle
                // scope, so it is cancelled if the view is destroyed.
                closeAllMenuItem.setOnClickListener {
                    popupWindow.dismiss()
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        fragment.closeAllConnections()
                    }
                }

                // UNSPECIFIED specs let the container take its natural size. This matters because
                // popupWidth is read before the popup is shown.
                blurredPopupContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))

                val location = IntArray(2)
                v.getLocationOnScreen(location)
                val popupWidth = blurredPopupContainer.getMeasuredWidth()

                // Align the popup's right edge with the top bar action container, if there is one
                var currentView: View? = v
                var anchorView: View? = null
                // This walks up the parents of the tapped view to the first one with id
                // top_bar_action_blur_container. If none is found, v itself becomes the anchor.
                while (currentView != null) {
                    if (currentView.getId() == R.id.top_bar_action_blur_container) {
                        anchorView = currentView
                        break
                    }
                    val parent = currentView.getParent()
                    currentView = if (parent is View) parent else null
                }
                if (anchorView == null) anchorView = v

                val topBarLocation = IntArray(2)
                anchorView!!.getLocationOnScreen(topBarLocation)
                // The popup's right edge lines up with the anchor's right edge, and its top sits
                // just below the tapped view. For example, an anchor at x=800 with width 200 and a
                // 300-wide popup give targetX=700, and a view at y=100 with height 48 gives
                // targetY=148.
                val targetX = topBarLocation[0] + anchorView.width - popupWidth
                val targetY = location[1] + v.height

                popupWindow.showFrom(v, targetX, targetY)

                return
            }

            else -> {
                // This clears every proxy-chain filter, then updates the indicator and the list so
                // both show the unfiltered state.
                fragment.selectedProxyChainFilters.clear()
                fragment.updateFilterIndicator()
                fragment.refreshConnections()
                return
            }
        }
    }
}
