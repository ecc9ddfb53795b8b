/*
 * Builds one assistant chat row for a RecyclerView: the message bubble, a thinking section with a
 * live elapsed-seconds label, three bouncing loading dots, and tool execution rows whose previews
 * are diff-highlighted and expand or collapse on tap. Expansion state lives in companion sets
 * keyed by id, shared by every holder, so a recycled holder that binds the same id shows the same
 * state again. renderDiffPreview turns preview text into a spannable whose "+", "-" and "@@" lines
 * get full-width bands drawn by SolidLineBackgroundSpan. The dots animator and thinking timer are
 * per-holder state, and stopDotsAnimation and stopThinkingTimer release them.
 */
package com.belnovo.diodos.agent.ui

import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.LineBackgroundSpan
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R
import com.google.android.material.card.MaterialCardView
import java.text.SimpleDateFormat
import java.util.Locale

class AssistantMessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Both sets are static, so an id added here stays expanded for every holder that later binds
     * it, until a toggle removes it.
     */
    companion object {
        // 保持 tool preview 展开状态，避免 RecyclerView ViewHolder 复用导致状态丢失
        @JvmField
        val expandedToolPreviewIds = mutableSetOf<String>()
        // 保持思考内容展开状态
        @JvmField
        val expandedThinkingIds = mutableSetOf<String>()

        /**
         * Strips fence lines, drops empty lines and marks each remaining line by its first
         * characters. For example, "```diff\n+a\n\n-b\n```" becomes "+a\n-b", with the add color
         * on 0..2 and the remove color on 3..5.
         */
        @JvmStatic
        fun renderDiffPreview(anchor: View, rawText: String): CharSequence {
            // Colors are resolved from the anchor's context on every call, so they follow that
            // context's theme.
            val addBg = ContextCompat.getColor(anchor.context, R.color.diff_add_bg)
            val removeBg = ContextCompat.getColor(anchor.context, R.color.diff_remove_bg)
            val hunkBg = ContextCompat.getColor(anchor.context, R.color.diff_hunk_bg)

            // Fences are compared after trimming, so indented ``` lines are removed too, wherever
            // they appear.
            val lines = rawText.trim().lines().filter { line ->
                line.trim() != "```diff" && line.trim() != "```"
            }

            // 超长时直接降级为纯文本，不做高亮
            if (lines.size > 2000) {
                // This path keeps empty lines, unlike the highlighted path below, and returns a
                // plain String.
                return lines.joinToString("\n")
            }

            val out = SpannableStringBuilder()
            lines.forEach { line ->
                if (line.isEmpty()) return@forEach
                // The span covers only the line's text and not its newline. EXCLUSIVE_EXCLUSIVE
                // keeps later appended lines from inheriting it.
                val start = out.length
                out.append(line)
                val end = out.length
                out.append('\n')

                // "+" and "-" are tested before "@@", so header lines such as "+++" or "---" get
                // the add or remove color. Lines with other prefixes get no span.
                when {
                    line.startsWith("+") -> out.setSpan(
                        SolidLineBackgroundSpan(addBg),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    line.startsWith("-") -> out.setSpan(
                        SolidLineBackgroundSpan(removeBg),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                    line.startsWith("@@") -> out.setSpan(
                        SolidLineBackgroundSpan(hunkBg),
                        start,
                        end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            // Every line appended a newline, so the last one is trimmed to avoid a blank trailing
            // line.
            if (out.isNotEmpty() && out.last() == '\n') {
                out.delete(out.length - 1, out.length)
            }
            return out
        }

        /**
         * A blank preview is never wide, even for edit_config. Otherwise any line starting with
         * "+", "-" or "@@" is enough, so a "- item" list also counts as wide.
         */
        @JvmStatic
        fun shouldRenderWideTool(execution: ToolExecution): Boolean {
            val fullText = execution.preview.orEmpty()
            if (fullText.isBlank()) return false
            // edit_config 或包含 diff 语法的预览使用宽布局
            if (execution.name == "edit_config") return true
            val lines = fullText.lines()
            return lines.any { it.startsWith("+") || it.startsWith("-") || it.startsWith("@@") }
        }
    }

    /**
     * Fills from the canvas clip bounds rather than the layout's left and right. The band
     * therefore spans the whole visible clip width, for instance inside a horizontal scroller,
     * while top and bottom come from the line.
     */
    class SolidLineBackgroundSpan(
        val color: Int
    ) : LineBackgroundSpan {
        /**
         * Reused across draw calls so drawing allocates nothing.
         */
        val tmpRect = Rect()

        override fun drawBackground(
            canvas: Canvas,
            paint: Paint,
            left: Int,
            right: Int,
            top: Int,
            baseLine: Int,
            bottom: Int,
            text: CharSequence,
            start: Int,
            end: Int,
            lineNumber: Int
        ) {
            // The paint is shared with text drawing. Its color is saved here and restored below so
            // the glyphs keep their own color.
            val originalColor = paint.color
            canvas.getClipBounds(tmpRect)
            paint.color = color
            canvas.drawRect(
                tmpRect.left.toFloat(),
                top.toFloat(),
                tmpRect.right.toFloat(),
                bottom.toFloat(),
                paint
            )
            paint.color = originalColor
        }
    }

    @JvmField val messageBubble: MaterialCardView = view.findViewById(R.id.message_bubble)
    @JvmField val messageText: TextView = view.findViewById(R.id.message_text)
    @JvmField val timeText: TextView = view.findViewById(R.id.time_text)
    @JvmField val toolCallsContainer: LinearLayout = view.findViewById(R.id.tool_calls_container)
    @JvmField val toolCallsWideContainer: LinearLayout = view.findViewById(R.id.tool_calls_wide_container)
    @JvmField val thinkingContainer: LinearLayout = view.findViewById(R.id.thinking_container)
    @JvmField val thinkingHeader: LinearLayout = view.findViewById(R.id.thinking_header)
    @JvmField val thinkingArrow: TextView = view.findViewById(R.id.thinking_arrow)
    val thinkingLabel: TextView = view.findViewById(R.id.thinking_label)
    @JvmField val thinkingText: TextView = view.findViewById(R.id.thinking_text)
    @JvmField val loadingDotsContainer: LinearLayout = view.findViewById(R.id.loading_dots_container)
    val dot1: View = view.findViewById(R.id.dot1)
    val dot2: View = view.findViewById(R.id.dot2)
    val dot3: View = view.findViewById(R.id.dot3)

    /**
     * Per-holder 24-hour hour:minute formatter in the device locale.
     */
    @JvmField val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
    /**
     * Null when no animation is built. startDotsAnimation uses isRunning to avoid stacking a
     * second set.
     */
    var dotsAnimatorSet: AnimatorSet? = null
    
    // 思考计时相关
    @JvmField val timerHandler = Handler(Looper.getMainLooper())
    /**
     * Set outside these methods; stopThinkingTimer removes any pending post of it from
     * timerHandler.
     */
    @JvmField var timerRunnable: Runnable? = null
    /**
     * Zero means no start time is known, and the label methods then show text without seconds.
     */
    @JvmField var currentThinkingStartTime: Long = 0L
    @JvmField var currentMessageId: String? = null
    @JvmField var isThinkingInProgress = false

    fun startDotsAnimation() {
        // Repeated calls while the set is running return here, so the dots are not restarted
        // mid-bounce.
        if (dotsAnimatorSet?.isRunning == true) return

        // All three use a 700 ms cycle: a rise over the first 40% and a fall over the rest. With
        // maxDistance -4dp, progress 0.2 gives 0.5 × -4 = -2dp, and progress 0.7 gives (0.3/0.6) =
        // 0.5 fall, also -2dp.
        fun createDotAnimator(maxDistance: Float, delay: Long, dot: View): ValueAnimator {
            return ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 700
                repeatCount = ValueAnimator.INFINITE
                // startDelay applies only before the first cycle. Because all cycles last 700 ms,
                // the 0/150/300 ms offsets persist across repeats.
                startDelay = delay
                addUpdateListener { animator ->
                    val progress = animator.animatedValue as Float
                    when {
                        // 上升阶段 (0 -> 0.4): 从 0 上升到 maxDistance
                        progress < 0.4f -> {
                            val riseProgress = progress / 0.4f
                            dot.translationY = maxDistance * riseProgress
                        }
                        // 下降阶段 (0.4 -> 1): 从 maxDistance 下降到 0
                        else -> {
                            val fallProgress = (progress - 0.4f) / 0.6f
                            dot.translationY = maxDistance * (1f - fallProgress)
                        }
                    }
                }
            }
        }

        // 使用 dp 转换为 px 来适配不同屏幕密度，负值表示向上偏移
        val density = itemView.context.resources.displayMetrics.density
        // Negative translationY moves up. At density 2.75 this is -11px.
        val maxDistance = density * -4f

        dotsAnimatorSet = AnimatorSet().apply {
            playTogether(
                createDotAnimator(maxDistance, 0, dot1),
                createDotAnimator(maxDistance, 150, dot2),
                createDotAnimator(maxDistance, 300, dot3)
            )
            start()
        }
    }

    /**
     * cancel leaves each dot at its current offset, so they are reset to 0. Nulling lets the next
     * start build a fresh set.
     */
    fun stopDotsAnimation() {
        dotsAnimatorSet?.cancel()
        dotsAnimatorSet = null
        // 重置点位置
        dot1.translationY = 0f
        dot2.translationY = 0f
        dot3.translationY = 0f
    }
    
    /**
     * Safe to call when nothing is scheduled; both steps then do nothing.
     */
    fun stopThinkingTimer() {
        timerRunnable?.let { timerHandler.removeCallbacks(it) }
        timerRunnable = null
    }
    
    /**
     * Example: a start 12,345 ms ago gives 12.345 s, formatted as "12.3" between the in-progress
     * text and the seconds suffix, with no space before the suffix. String.format uses the default
     * locale, so the decimal separator can be a comma.
     */
    fun updateThinkingTimer() {
        if (currentThinkingStartTime > 0) {
            val elapsed = System.currentTimeMillis() - currentThinkingStartTime
            val seconds = elapsed / 1000.0
            thinkingLabel.text = String.format("%s %.1f%s",
                itemView.context.getString(R.string.ai_thinking_in_progress),
                seconds,
                itemView.context.getString(R.string.ai_thinking_seconds)
            )
        } else {
            thinkingLabel.text = itemView.context.getString(R.string.ai_thinking_in_progress)
        }
    }
    
    /**
     * Elapsed time is measured at call time, so calling this again later shows a larger duration
     * rather than a frozen one.
     */
    fun updateThinkingCompleteLabel() {
        if (currentThinkingStartTime > 0) {
            val elapsed = System.currentTimeMillis() - currentThinkingStartTime
            val seconds = elapsed / 1000.0
            thinkingLabel.text = String.format("%s %.1f%s",
                itemView.context.getString(R.string.ai_thinking_complete),
                seconds,
                itemView.context.getString(R.string.ai_thinking_seconds)
            )
        } else {
            thinkingLabel.text = itemView.context.getString(R.string.ai_thinking_complete)
        }
    }

    /**
     * Subviews are looked up in the given row view, not in itemView. Click and long-click
     * listeners are only set when there is a preview.
     */
    fun bindToolExecution(
        view: View,
        execution: ToolExecution
    ) {
        val progressIndicator = view.findViewById<ProgressBar>(R.id.progress_indicator)
        val statusIcon = view.findViewById<ImageView>(R.id.status_icon)
        val toolName = view.findViewById<TextView>(R.id.tool_name)
        val toolStatus = view.findViewById<TextView>(R.id.tool_status)
        val toolPreview = view.findViewById<TextView>(R.id.tool_preview)

        // 国际化工具名称
        val translatedName = when (execution.name) {
            "modify_settings" -> itemView.context.getString(R.string.ai_tool_modify_settings)
            "switch_proxy" -> itemView.context.getString(R.string.ai_tool_switch_proxy)
            "edit_dns" -> itemView.context.getString(R.string.ai_tool_edit_dns)
            "query_proxies" -> itemView.context.getString(R.string.ai_tool_query_proxies)
            "switch_mode" -> itemView.context.getString(R.string.ai_tool_switch_mode)
            "edit_general" -> itemView.context.getString(R.string.ai_tool_edit_general)
            "edit_rules" -> itemView.context.getString(R.string.ai_tool_edit_rules)
            "edit_proxies" -> itemView.context.getString(R.string.ai_tool_edit_proxies)
            "edit_proxy_groups" -> itemView.context.getString(R.string.ai_tool_edit_groups)
            "write_config" -> itemView.context.getString(R.string.ai_tool_write_config)
            "read_config" -> itemView.context.getString(R.string.ai_tool_read_config)
            "health_check" -> itemView.context.getString(R.string.ai_tool_health_check)
            "validate_config" -> itemView.context.getString(R.string.ai_tool_validate_config)
            "query_traffic" -> itemView.context.getString(R.string.ai_tool_query_traffic)
            "query_connections" -> itemView.context.getString(R.string.ai_tool_query_connections)
            "query_settings" -> itemView.context.getString(R.string.ai_tool_query_settings)
            "manage_profiles" -> itemView.context.getString(R.string.ai_tool_manage_profiles)
            "manage_js_scripts" -> itemView.context.getString(R.string.ai_tool_manage_js_scripts)
            "edit_js_script" -> itemView.context.getString(R.string.ai_tool_edit_js_script)
            "read_js_script" -> itemView.context.getString(R.string.ai_tool_read_js_script)
            "control_service" -> itemView.context.getString(R.string.ai_tool_control_service)
            else -> execution.name
        }

        toolName.text = translatedName
        // Computed once per bind and captured by the toggle to choose the collapsed line limit.
        val isWideTool = shouldRenderWideTool(execution)

        // PENDING and EXECUTING share the executing text and differ only in icon versus spinner.
        // COMPLETED and FAILED show execution.result when it is non-null.
        when (execution.status) {
            ToolExecutionStatus.PENDING -> {
                progressIndicator.visibility = View.GONE
                statusIcon.visibility = View.VISIBLE
                statusIcon.setImageResource(R.drawable.ic_baseline_build)
                toolStatus.text = itemView.context.getString(R.string.ai_tool_executing)
            }
            ToolExecutionStatus.EXECUTING -> {
                progressIndicator.visibility = View.VISIBLE
                statusIcon.visibility = View.GONE
                toolStatus.text = itemView.context.getString(R.string.ai_tool_executing)
            }
            ToolExecutionStatus.COMPLETED -> {
                progressIndicator.visibility = View.GONE
                statusIcon.visibility = View.VISIBLE
                statusIcon.setImageResource(R.drawable.ic_baseline_check_circle)
                toolStatus.text = execution.result ?: itemView.context.getString(R.string.ai_tool_completed)
            }
            ToolExecutionStatus.FAILED -> {
                progressIndicator.visibility = View.GONE
                statusIcon.visibility = View.VISIBLE
                statusIcon.setImageResource(R.drawable.ic_baseline_error)
                toolStatus.text = execution.result ?: itemView.context.getString(R.string.ai_tool_failed)
            }
        }

        val preview = execution.preview
        if (!preview.isNullOrBlank()) {
            toolPreview.visibility = View.VISIBLE
            // The preview may sit inside a HorizontalScrollView. The safe cast skips the
            // visibility change for any other parent.
            val previewScroll = toolPreview.parent as? android.widget.HorizontalScrollView
            previewScroll?.visibility = View.VISIBLE

            // 恢复展开状态
            val isExpanded = expandedToolPreviewIds.contains(execution.id)
            // An expanded row shows fullPreview when it has content, otherwise it falls back to
            // the short preview.
            val textToShow = if (isExpanded &&
                execution.fullPreview != null &&
                execution.fullPreview.isNotBlank()
            ) {
                execution.fullPreview
            } else {
                preview
            }

            toolPreview.text = renderDiffPreview(view, textToShow)
            // Collapsed rows show 24 lines when wide and 6 otherwise, ending in an ellipsis.
            // Expanded rows are unlimited.
            toolPreview.maxLines = if (isExpanded) Int.MAX_VALUE else if (isWideTool) 24 else 6
            toolPreview.ellipsize = if (isExpanded) null else android.text.TextUtils.TruncateAt.END

            // Reads the set at click time instead of the captured isExpanded, so repeated taps on
            // the same binding alternate correctly.
            val togglePreview = {
                val wasExpanded = expandedToolPreviewIds.contains(execution.id)
                if (wasExpanded) {
                    expandedToolPreviewIds.remove(execution.id)
                } else {
                    expandedToolPreviewIds.add(execution.id)
                }

                // 添加过渡动画
                val transitionParent = view as? android.view.ViewGroup ?: (view.parent as? android.view.ViewGroup)
                if (transitionParent != null) {
                    val transition = androidx.transition.AutoTransition().apply {
                        duration = 180
                    }
                    androidx.transition.TransitionManager.beginDelayedTransition(transitionParent, transition)
                }

                // 切换显示内容
                val displayText = if (wasExpanded) {
                    execution.preview
                } else {
                    // 根据当前展开状态确定要显示的内容
                    if (execution.fullPreview != null && execution.fullPreview.isNotBlank()) {
                        execution.fullPreview
                    } else {
                        execution.preview
                    }
                } ?: ""

                // 更新文本视图属性
                toolPreview.text = renderDiffPreview(view, displayText)
                toolPreview.maxLines = if (wasExpanded) {
                    if (isWideTool) 24 else 6
                } else {
                    Int.MAX_VALUE
                }
                toolPreview.ellipsize = if (wasExpanded) {
                    android.text.TextUtils.TruncateAt.END
                } else {
                    null
                }

                // 触发布局更新
                toolPreview.requestLayout()
            }

            // The preview and the whole row both toggle the same state.
            toolPreview.setOnClickListener { togglePreview() }
            // 点击整行也可以展开
            view.setOnClickListener { togglePreview() }
            // Copies the full preview when it has content, else the short one, labelled with the
            // tool name. Returning true consumes the long press.
            toolPreview.setOnLongClickListener {
                // 长按复制预览内容
                val clipboard = ContextCompat.getSystemService(itemView.context, ClipboardManager::class.java)
                clipboard?.setPrimaryClip(
                    ClipData.newPlainText(execution.name, execution.fullPreview?.takeIf { it.isNotBlank() } ?: execution.preview)
                )
                true
            }
        } else {
            // Hides the scroll parent as well, so no empty scroll area keeps its space.
            toolPreview.visibility = View.GONE
            val previewScroll = toolPreview.parent as? android.widget.HorizontalScrollView
            previewScroll?.visibility = View.GONE
        }
    }

}
