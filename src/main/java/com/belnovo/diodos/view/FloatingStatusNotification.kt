/*
 * Shows a blurred pill at the top centre of the activity's content view that reports the progress
 * of background operations and then their success or failure. Callers get a token from
 * showProgress, change its text with updateProgress and end it with finish; each call is moved
 * onto the main thread through one handler. In-progress entries live in ops, results of entries
 * not currently in the pill wait in pendingResults, and displayedToken marks which entry the pill
 * is showing. A finished displayed entry swaps its spinner for an animated icon, holds, then
 * slides out and is removed.
 */
package com.belnovo.diodos.view

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.FragmentActivity

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager

import java.util.concurrent.atomic.AtomicLong

import kotlin.math.max

/**
 * 悬浮状态气泡控制器。
 *
 * 形态：一个附着在 app 根布局顶部居中的横向毛玻璃 pill（进度圆 / 结果图标 + 文案）。
 *
 * 过渡：
 *  · 进度 → 结果 / 下一个进度：不销毁气泡，切换图标并交叉淡化文案。
 *  · 下沉：向上收回 + fade 消失。
 */
class FloatingStatusNotification(private val activity: FragmentActivity) {

	/**
	 * springIn's second control point has y 1.56, so values overshoot past the target before
	 * settling; accelOut starts slowly and ends fast.
	 */
	companion object {
		// 弹性进场 / 加速出场曲线。
		@JvmField
		val springIn: PathInterpolator = PathInterpolator(0.34f, 1.56f, 0.64f, 1f)
		@JvmField
		val accelOut: PathInterpolator = PathInterpolator(0.4f, 0f, 0.9f, 0.6f)

		/** 沿子树找一个[BlurEngineLayout]（即 blur engine），找不到则返回 null。 **/
		@JvmStatic
		fun findBlurEngine(view: View): BlurEngineLayout? {
			// Depth-first search that checks the view itself before its children and returns the
			// first match in child order.
			if (view is BlurEngineLayout) return view
			if (view is ViewGroup) {
				for (i in 0 until view.childCount) {
					val found = findBlurEngine(view.getChildAt(i))
					if (found != null) return found
				}
			}
			return null
		}
	}

	/**
	 * title is mutable so updateProgress can change an entry in place.
	 */
	private data class Op(var title: String, val anchor: View?)
	private data class Result(val success: Boolean, val message: String, val anchor: View?)

	// 状态变更可从任意线程发起，[showProgress] / [finish] / [updateProgress] 会切到主线程处理。
	private val mainHandler = Handler(Looper.getMainLooper())

	/**
	 * Atomic because showProgress hands out tokens on the calling thread, before the main-thread
	 * work runs; tokens start at 1 and are never reused.
	 */
	private val nextToken = AtomicLong(1L)
	/**
	 * Main-thread only; insertion order lets drainPending treat the last key as the most recently
	 * started entry still running.
	 */
	private val ops = LinkedHashMap<Long, Op>()
	/**
	 * FIFO of results for entries that were finished while another entry held the pill.
	 */
	private val pendingResults = ArrayDeque<Result>()

	/**
	 * Null while the pill shows a result or no pill exists, except that a progress pill the user
	 * tapped away keeps its token until that entry finishes.
	 */
	private var displayedToken: Long? = null

	// 气泡视图状态（全部在主线程）。
	private var banner: BlurredFrameLayout? = null
	private var textView: TextView? = null
	private var progressView: ProgressBar? = null
	private var iconView: ImageView? = null
	private var bannerRoot: ViewGroup? = null

	// 定位气泡用的锚点；根布局尺寸变化时据此重新定位。
	var bannerAnchor: View? = null
	/**
	 * Kept so the listener can be removed from the old root when the banner is replaced or
	 * removed.
	 */
	private var rootLayoutListener: View.OnLayoutChangeListener? = null

	private var dismissRunnable: Runnable? = null
	/**
	 * Blocks a second exit animation; cleared when a progress entry reuses the banner or a banner
	 * is created or removed.
	 */
	private var exiting = false

	/** 登记一个进度条目并显示，返回其 token。可从任意线程调用。 **/
	fun showProgress(anchor: View?, title: String): Long {
		// The token is taken before posting, so updateProgress or finish posted later from the
		// same thread run after the entry is registered, since the handler runs posts in order.
		val token = nextToken.getAndIncrement()
		if (Looper.myLooper() == Looper.getMainLooper()) {
			ops[token] = Op(title, anchor)
			displayProgress(token)
		} else {
			mainHandler.post {
				ops[token] = Op(title, anchor)
				displayProgress(token)
			}
		}
		return token
	}

	/** 更新进度条目的文案；条目正在显示时交叉淡化文案。可从任意线程调用。 **/
	fun updateProgress(title: String, token: Long) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			// A finished or unknown token has no entry, so the update does nothing.
			ops[token]?.title = title
			if (token == displayedToken) crossfadeText(title)
		} else {
			mainHandler.post {
				ops[token]?.title = title
				if (token == displayedToken) crossfadeText(title)
			}
		}
	}

	/** 结束进度条目并显示成功 / 失败结果。可从任意线程调用。 **/
	fun finish(token: Long, success: Boolean, message: String) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			finishOnMain(token, success, message)
		} else {
			mainHandler.post { finishOnMain(token, success, message) }
		}
	}

	/** 收起气泡并取消自动收起。**/
	private fun dismiss() {
		val current = banner ?: return
		if (exiting) return
		exiting = true
		// 取消待执行的自动收起。
		dismissRunnable?.let { current.removeCallbacks(it) }
		dismissRunnable = null

		val lp = current.layoutParams as FrameLayout.LayoutParams
		// Moves up by height plus top margin so the bottom edge reaches the root's top; e.g.
		// height 88 px and topMargin 232 px give -320 px.
		val exitTranslation = -(current.height + lp.topMargin).toFloat()
		current.animate()
			.translationY(exitTranslation)
			.alpha(0f)
			.setDuration(260)
			.setInterpolator(accelOut)
			.setListener(FadeOutListener(current) {
				removeBannerNow()
				// A progress pill the user tapped away stays away until a result is due.
				if (displayedToken == null || pendingResults.isNotEmpty()) drainPending()
			})
			.start()
	}

	// ---------- 主线程内部 ----------

	private fun finishOnMain(token: Long, success: Boolean, message: String) {
		// Unknown or already finished tokens are ignored, so finishing twice shows one result.
		val op = ops.remove(token) ?: return
		// 该条目当前未在气泡中显示：结果排队等候。
		if (displayedToken == null || token != displayedToken) {
			pendingResults.addLast(Result(success, message, op.anchor))
			if (banner == null) drainPending()
			return
		}
		// Cleared so later updates no longer target this entry's text.
		displayedToken = null
		val icon = iconView
		if (icon == null || exiting) {
			pendingResults.addLast(Result(success, message, op.anchor))
			if (banner == null) drainPending()
			return
		}
		progressView?.visibility = View.GONE
		icon.visibility = View.VISIBLE
		icon.setImageResource(if (success) R.drawable.avd_banner_success else R.drawable.avd_banner_error)
		// 结果图标弹性进场。
		icon.scaleX = 0.6f
		icon.scaleY = 0.6f
		(icon.animate()).scaleX(1f).scaleY(1f)
			.setDuration(320)
			.setInterpolator(springIn)
			.start()
		(icon.drawable as? android.graphics.drawable.Animatable)?.start()
		crossfadeText(message)

		// 成功停留 1.6 秒后收起，失败停留 2.8 秒。
		val holdMs = if (success) 1600L else 2800L
		// Any earlier timer is removed so only one dismiss is ever pending.
		dismissRunnable?.let { banner?.removeCallbacks(it) }
		val runnable = Runnable { dismiss() }
		dismissRunnable = runnable
		banner?.postDelayed(runnable, holdMs)
	}

	/** 在气泡中显示某条目的进度；没有气泡时新建并入场。 **/
	private fun displayProgress(token: Long) {
		// Set before the lookup, so the newest showProgress always takes over the pill.
		displayedToken = token
		val op = ops[token] ?: return
		// 取消待执行的自动收起。
		dismissRunnable?.let { banner?.removeCallbacks(it) }
		dismissRunnable = null

		val current = banner
		if (current == null) {
			createBanner(op.anchor, op.title, withProgress = true)
			banner?.let { b ->
				b.alpha = 0f
				// Posted so the banner has been laid out and its height is known when playEnter
				// computes the start offset.
				b.post { playEnter(b, null) }
			}
		} else {
			// Reuses the banner even mid-exit; only the spinner and text change.
			if (exiting) {
				current.animate().setListener(null).cancel()
				current.translationY = 0f
				current.alpha = 1f
			}
			exiting = false
			bannerAnchor = op.anchor
			bannerRoot?.let { positionBanner(it, current, op.anchor) }
			progressView?.visibility = View.VISIBLE
			iconView?.visibility = View.GONE
			// 气泡不重建，只切回进度圆并交叉淡化文案。
			crossfadeText(op.title)
		}
	}

	/** 取出下一个排队的结果显示；没有结果时回到最近一个仍在进行的条目。**/
	private fun drainPending() {
		val next = pendingResults.removeFirstOrNull()
		if (next != null) {
			// createBanner removes any old banner first, so each result gets a fresh pill.
			createBanner(next.anchor, next.message, withProgress = false)
			iconView?.visibility = View.VISIBLE
			progressView?.visibility = View.GONE
			val success = next.success
			iconView?.setImageResource(
				if (success) R.drawable.avd_banner_success else R.drawable.avd_banner_error
			)
			// 入场动画结束后播放结果图标动画。
			val iconForEntry = iconView
			// Captured now so the icon animation starts on this banner's icon after its entry
			// animation ends.
			val ready = Runnable {
				(iconForEntry?.drawable as? android.graphics.drawable.Animatable)?.start()
			}
			banner?.let { b ->
				b.alpha = 0f
				b.post { playEnter(b, ready) }
			}
			val holdMs = if (success) 1600L else 2800L
			dismissRunnable?.let { banner?.removeCallbacks(it) }
			dismissRunnable = Runnable { dismiss() }
			banner?.postDelayed(dismissRunnable!!, holdMs)
			return
		}
		// 没有排队的结果：显示最近一个仍在进行的条目。
		val stillRunning = ops.keys.lastOrNull()
		if (stillRunning != null) displayProgress(stillRunning)
	}

	/**
	 * 新建气泡：[withProgress] 为 true 时显示进度圆，否则留位给结果图标。必须在主线程调用。**/
	private fun createBanner(anchor: View?, message: String, withProgress: Boolean) {
		// Without a content view no banner is created and the later null checks turn the other
		// steps into no-ops.
		val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
		removeBannerNow()

		val dp = activity.resources.displayMetrics.density

		val blur = BlurredFrameLayout(activity)
		blur.setTag(R.id.tag_top_bar_blur_container, true)
		blur.elevation = 6 * dp

		val pad = (10 * dp).toInt()
		val content = LinearLayout(activity).apply {
			orientation = LinearLayout.HORIZONTAL
			gravity = Gravity.CENTER_VERTICAL
			setPadding((16 * dp).toInt(), pad, (18 * dp).toInt(), pad)
		}
		val box = FrameLayout(activity)
		val iconSize = (20 * dp).toInt()

		val progress = ProgressBar(activity).apply { isIndeterminate = true }
		try {
			ThemeManager.getCurrentIsDarkMode(activity)
		} catch (_: Exception) {}
		// 进度圆按用户选择的主题色着色。
		try {
			// A missing or unknown stored id falls back to BLUE; CUSTOM reads a stored colour with
			// the preset light colour as default; any exception keeps the default tint.
			val scheme = activity.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
			val themeId = scheme.getString("theme_color_id", null)
			val themeColor = ThemeColorManager.ThemeColor.values().find { it.id == themeId }
				?: ThemeColorManager.ThemeColor.BLUE
			val lightColor = themeColor.lightColor
			val progressColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
				scheme.getInt("theme_color_custom_light", lightColor)
			} else {
				lightColor
			}
			progress.indeterminateTintList = android.content.res.ColorStateList.valueOf(progressColor)
		} catch (_: Exception) {}
		progress.visibility = if (withProgress) View.VISIBLE else View.GONE
		box.addView(progress, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))

		val icon = ImageView(activity).apply { visibility = View.GONE }
		box.addView(icon, FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER))
		content.addView(box, LinearLayout.LayoutParams(iconSize, iconSize))

		val text = TextView(activity).apply {
			this.text = message
			textSize = 14f
			maxLines = 1
			ellipsize = TextUtils.TruncateAt.END
			setTextColor(activity.getColor(R.color.text_primary))
			setPadding(pad, 0, 0, 0)
		}
		content.addView(text, LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
		))

		blur.addView(content, FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
		))

		root.addView(blur, FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
			Gravity.TOP or Gravity.CENTER_HORIZONTAL
		))
		bannerAnchor = anchor
		bannerRoot = root
		// 气泡贴在锚点下方；根布局尺寸变化时重新定位。
		positionBanner(root, blur, anchor)

		rootLayoutListener?.let { root.removeOnLayoutChangeListener(it) }
		// Only width or height changes trigger repositioning, posted so it runs after the layout
		// pass and uses the current bannerAnchor.
		val listener = View.OnLayoutChangeListener { _, l, t, r, b, ol, ot, or, ob ->
			if (r - l != or - ol || b - t != ob - ot) {
				banner?.post { positionBanner(root, blur, bannerAnchor) }
			}
		}
		rootLayoutListener = listener
		root.addOnLayoutChangeListener(listener)

		// 让毛玻璃从 blur engine 取背景。
		blur.post {
			// Posted so the search runs once the banner is attached; without an engine the banner
			// keeps no blurEngine.
			val engine = findBlurEngine(root)
			if (engine != null) {
				blur.setExternalBlurHost(engine)
				// The banner samples the whole content area as its backdrop.
				val origin = IntArray(2)
				root.getLocationOnScreen(origin)
				blur.pinBackdropBounds(android.graphics.Rect(origin[0], origin[1], origin[0] + root.width, origin[1] + root.height))
			}
		}

		blur.setOnClickListener { dismiss() }

		banner = blur
		textView = text
		progressView = progress
		iconView = icon
		exiting = false
	}

	/**
	 * 气泡入场：自上方滑入并淡入，使用 [springIn] 弹性曲线。
	 *
	 * [endAction]（如有）在入场动画结束后执行。
	 */
	private fun playEnter(view: View, endAction: Runnable?) {
		// Starts one banner height above its final place; no duration is set, so the animator's
		// default applies.
		view.translationY = -view.height.toFloat()
		view.animate()
			.translationY(0f)
			.alpha(1f)
			.setInterpolator(springIn)
			.withEndAction(endAction)
			.start()
	}

	private fun crossfadeText(newText: String) {
		val tv = textView ?: return
		// Identical text skips the animation.
		if (tv.text == newText) return
		// 110 ms fade out; TextFadeListener then sets the text and fades back in over 160 ms.
		tv.animate().alpha(0f).setDuration(110)
			.setListener(TextFadeListener(tv, newText))
			.start()
	}

	private fun removeBannerNow() {
		(banner?.parent as? ViewGroup)?.removeView(banner)
		// Must run before bannerRoot is cleared, since it needs the old root.
		rootLayoutListener?.let { bannerRoot?.removeOnLayoutChangeListener(it) }
		banner = null
		bannerAnchor = null
		bannerRoot = null
		rootLayoutListener = null
		textView = null
		progressView = null
		iconView = null
		exiting = false
	}

	/**
	 * 把气泡水平居中放在 [anchor] 下方；锚点为空或未附着时放在状态栏下方的默认位置。**/
	fun positionBanner(root: ViewGroup, blur: View, anchor: View?) {
		val dp = activity.resources.displayMetrics.density
		val lp = blur.layoutParams as? FrameLayout.LayoutParams ?: return
		// Falls back to 24 dp when insets are unavailable.
		val topInset = ViewCompat.getRootWindowInsets(root)
			?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: (24 * dp).toInt()
		if (anchor != null && anchor.isAttachedToWindow) {
			val rootLoc = IntArray(2)
			val anchorLoc = IntArray(2)
			root.getLocationInWindow(rootLoc)
			anchor.getLocationInWindow(anchorLoc)
			// Anchor bottom in root coordinates; e.g. density 2, root at y 0, anchor at y 100 with
			// height 112 gives 212, and topMargin max(212+20, inset+16).
			val anchorBottom = (anchorLoc[1] - rootLoc[1]) + anchor.height
			lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
			lp.topMargin = max(anchorBottom + (10 * dp).toInt(), topInset + (8 * dp).toInt())
			lp.marginStart = (24 * dp).toInt()
			lp.marginEnd = (24 * dp).toInt()
		} else {
			lp.gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
			// Example: density 3 and a 72 px inset give max(138, 96) = 138 px.
			lp.topMargin = max((46 * dp).toInt(), topInset + (8 * dp).toInt())
			lp.marginStart = (24 * dp).toInt()
			lp.marginEnd = (24 * dp).toInt()
		}
		blur.layoutParams = lp
	}

	/**
	 * 淡出结束后换上新文案，再淡回不透明。
	 */
	private class TextFadeListener(
		private val tv: TextView,
		private val newText: String,
	) : AnimatorListenerAdapter() {
		override fun onAnimationEnd(animation: Animator) {
			tv.text = newText
			// The listener is cleared because the view's animator keeps it across animations;
			// otherwise the fade-in's end would set the text and start another fade-in again and
			// again.
			tv.animate().alpha(1f).setDuration(160).setListener(null).start()
		}
	}

	/** 出场动画结束后移除气泡。 */
	private class FadeOutListener(
		private val view: View,
		private val onEnd: () -> Unit,
	) : AnimatorListenerAdapter() {
		override fun onAnimationEnd(animation: Animator) {
			// If the animation ends early with alpha still above 0.01, the banner stays in place.
			if (view.alpha <= 0.01f) onEnd()
		}
	}
}
