/*
 * Handles the AI agent screen's clicks, with classId choosing the action. The actions are a model
 * picker popup, four fixed quick prompts, closing the activity, opening the configs screen, the
 * conversations sheet, toggling auto-scroll, and a combined send and stop button. Every branch
 * reads or changes state held on the owner fragment, such as messages, the processing flag and the
 * current stream job. Several branches call requireContext or getString, so the fragment must be
 * attached when a click arrives.
 */
package com.belnovo.diodos.agent

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup.LayoutParams
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.belnovo.diodos.SharedFunction
import com.belnovo.diodos.activity.SharedClickListener
import com.belnovo.diodos.agent.dialog.ConversationsBottomSheet
import com.belnovo.diodos.agent.ui.ModelUtils
import com.belnovo.diodos.meta.R

class AiAgentClickListener(
    private val owner: AiAgentFragment,
    private val classId: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (classId) {
            0 -> {
                val models = owner.availableModels
                // The first model, or an empty string when the list is empty, is passed to the menu
                // along with the full list.
                val currentModel = models.firstOrNull() ?: ""
                val ctx = owner.requireContext()
                
                val modelMenu = ModelSwitchMenu(ctx, models, currentModel, SharedFunction(18, owner))
                val density = ctx.resources.displayMetrics.density
                
                // Converts dp to pixels by truncation. At density 2.75, dp(12) is 33 px and dp(36)
                // is 99 px.
                fun dp(v: Int): Int = (v * density).toInt()
                
                // Rows are added group by group in the order categorizeModels returns them, each
                // group under its own bold label.
                val groups = ModelUtils.categorizeModels(models)
                
                // The scroll view lets a long model list fit inside the height cap applied further
                // down.
                val scrollView = ScrollView(ctx).apply {
                    layoutParams = LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                    )
                }
                val layout = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    layoutParams = LayoutParams(
                        LayoutParams.MATCH_PARENT,
                        LayoutParams.WRAP_CONTENT
                    )
                    setPadding(dp(12), dp(10), dp(12), dp(10))
                }
                
                groups.forEach { group ->
                    val categoryLabel = TextView(ctx).apply {
                        text = group.name
                        setTextColor(ContextCompat.getColor(context, R.color.fly_text_tertiary))
                        textSize = 11f
                        setTypeface(typeface, Typeface.BOLD)
                        val params = LinearLayout.LayoutParams(
                            LayoutParams.MATCH_PARENT,
                            LayoutParams.WRAP_CONTENT
                        ).apply {
                            topMargin = dp(6)
                            bottomMargin = dp(2)
                            marginStart = dp(4)
                        }
                        layoutParams = params
                    }
                    layout.addView(categoryLabel)
                    
                    // A row is highlighted when its name equals modelMenu.currentModel.
                    group.models.forEach { modelName ->
                        val isSelected = modelName == modelMenu.currentModel
                        
                        val tv = TextView(ctx).apply {
                            text = modelName
                            textSize = 13f
                            maxLines = 1
                            ellipsize = TextUtils.TruncateAt.END
                            gravity = Gravity.CENTER_VERTICAL
                            
                            // Each row has a fixed height of 36 dp and one ellipsized line, so
                            // long model names are cut off rather than wrapped.
                            val minHeight = dp(36)
                            val params = LinearLayout.LayoutParams(
                                LayoutParams.MATCH_PARENT,
                                minHeight
                            ).apply {
                                marginStart = dp(4)
                                marginEnd = dp(4)
                            }
                            layoutParams = params
                            setPadding(dp(10), 0, dp(10), 0)
                            
                            if (isSelected) {
                                setTextColor(ContextCompat.getColor(context, R.color.fly_primary))
                                setTypeface(typeface, Typeface.BOLD)
                                
                                val bg = GradientDrawable().apply {
                                    shape = GradientDrawable.RECTANGLE
                                    cornerRadius = 8f * density
                                    setColor(ContextCompat.getColor(context, R.color.fly_background))
                                    // The stroke is half a dp truncated to whole pixels, with a
                                    // floor of 1 so it never disappears. At density 2.75 this
                                    // gives 1 px.
                                    setStroke((density * 0.5f).toInt().coerceAtLeast(1), ContextCompat.getColor(context, R.color.settings_divider))
                                }
                                background = bg
                                
                                // mutate gives this row its own drawable state, so tinting it
                                // leaves other users of the same resource untouched. A missing
                                // drawable simply shows no icon.
                                val checkIcon = ContextCompat.getDrawable(context, R.drawable.ic_baseline_check)?.mutate()
                                checkIcon?.setTint(ContextCompat.getColor(context, R.color.fly_primary))
                                val iconSize = dp(16)
                                checkIcon?.setBounds(0, 0, iconSize, iconSize)
                                // Relative placement puts the check on the end side, so it follows
                                // the layout direction.
                                setCompoundDrawablesRelative(null, null, checkIcon, null)
                                compoundDrawablePadding = dp(6)
                            } else {
                                setTextColor(ContextCompat.getColor(context, R.color.fly_text_primary))
                            }
                            
                            isClickable = true
                            isFocusable = true
                            // Each row's click handler is built from modelMenu and that row's model
                            // name.
                            setOnClickListener(SharedClickListener(modelMenu, 20, modelName))
                        }
                        layout.addView(tv)
                    }
                }
                
                scrollView.addView(layout)
                
                val menuBg = GradientDrawable().apply {
                    shape = GradientDrawable.RECTANGLE
                    cornerRadius = 16f * density
                    setColor(ContextCompat.getColor(ctx, R.color.settings_card_background))
                    setStroke((density * 0.5f).toInt().coerceAtLeast(1), ContextCompat.getColor(ctx, R.color.settings_divider))
                }
                
                // Wraps the scroll view so the rounded card background frames the whole list.
                val container = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    background = menuBg
                    layoutParams = LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT
                    )
                }
                container.addView(scrollView)
                
                // The popup is capped at 40% of screen height and set to 65% of screen width. On a
                // 1080 by 2000 px screen, that is 702 px wide and at most 800 px tall.
                val maxHeight = (ctx.resources.displayMetrics.heightPixels * 0.4).toInt()
                val popWidth = (ctx.resources.displayMetrics.widthPixels * 0.65).toInt()
                
                val popupWindow = PopupWindow(
                    container,
                    popWidth,
                    LayoutParams.WRAP_CONTENT,
                    true
                )
                // A transparent window background leaves only the container's rounded card
                // visible.
                popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                popupWindow.elevation = density * 4f
                popupWindow.isOutsideTouchable = true
                popupWindow.isFocusable = true
                
                // Measured before showing because the upward offset needs the height. The width is
                // at most popWidth and the height is unbounded, so the full list height is known.
                container.measure(
                    MeasureSpec.makeMeasureSpec(popWidth, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                )
                val heightToUse = container.measuredHeight
                // finalHeight is the measured height clamped to maxHeight. For example, 1200 px
                // measured against an 800 px cap gives 800. The vertical offset is then minus the
                // anchor height minus finalHeight, so with a 150 px anchor the popup is lifted 950
                // px from the anchor's bottom and ends at its top.
                val finalHeight = if (heightToUse > maxHeight) maxHeight else heightToUse
                
                // Only a list taller than the cap gets an explicit height. Otherwise the popup
                // keeps wrap-content, which already matches the measured height.
                if (container.measuredHeight > maxHeight) {
                    popupWindow.height = maxHeight
                }
                
                // Open the popup upwards, above the anchor
                popupWindow.showAsDropDown(view, 0, -view!!.height - finalHeight, Gravity.START)
                // Assigned after showAsDropDown, so modelMenu holds the popup that is now on screen.
                modelMenu.popup = popupWindow
            }
            1 -> {
                // Cases 1 to 4 each send one fixed prompt string from resources through
                // sendQuickMessage.
                owner.sendQuickMessage(owner.getString(R.string.ai_quick_status))
            }
            2 -> {
                owner.sendQuickMessage(owner.getString(R.string.ai_quick_proxies))
            }
            3 -> {
                owner.sendQuickMessage(owner.getString(R.string.ai_quick_traffic))
            }
            4 -> {
                owner.sendQuickMessage(owner.getString(R.string.ai_quick_config))
            }
            5 -> {
                // activity is nullable, so if there is no activity this click does nothing.
                owner.activity?.finish()
            }
            6 -> {
                owner.startActivity(Intent(owner.requireContext(), AiAgentConfigsActivity::class.java))
            }
            7 -> {
                val sheet = ConversationsBottomSheet()
                // The listener is set before show, so the sheet has it from the moment it appears.
                sheet.listener = owner
                sheet.show(owner.childFragmentManager, "conversations")
            }
            8 -> {
                // The new value is the inverse of the current flag. It is stored under
                // auto_scroll_enabled with apply, which writes asynchronously.
                val newValue = !owner.autoScrollEnabled
                owner.agentStore.prefs.edit().putBoolean("auto_scroll_enabled", newValue).apply()
                owner.updateAutoScrollIcon()
                // The toast text is chosen from autoScrollEnabled as read after the preference
                // write and the icon update.
                val msgRes = if (owner.autoScrollEnabled) R.string.ai_auto_scroll_enabled else R.string.ai_auto_scroll_disabled
                Toast.makeText(owner.requireContext(), msgRes, Toast.LENGTH_SHORT).show()
            }
            else -> {
                // The same button stops a reply that is in progress and sends a new message
                // otherwise.
                if (owner.isProcessing) {
                    // The stream job is cancelled and dropped first. Then isProcessing is cleared
                    // and stopRequested is set before updateSendButtonState refreshes the button
                    // from that state.
                    owner.currentStreamJob?.cancel()
                    owner.currentStreamJob = null
                    owner.isProcessing = false
                    owner.stopRequested = true
                    owner.updateSendButtonState()
                    // Finalize the last streaming message
                    val lastIndex = owner.messages.size - 1
                    val lastMsg = owner.messages.lastOrNull()
                    // Only a last message still marked as streaming is replaced. copy keeps its
                    // content and clears the flag.
                    if (lastMsg?.isStreaming == true) {
                        owner.messages[lastIndex] = lastMsg.copy(isStreaming = false)
                        // submitList gets a new copy of messages rather than the mutable list
                        // itself.
                        owner.chatAdapter.submitList(owner.messages.toList())
                    }
                    // Saved after stopping, whether or not a streaming message was finalized.
                    owner.saveCurrentConversation()
                } else {
                    owner.sendMessage()
                }
            }
        }
    }
}
