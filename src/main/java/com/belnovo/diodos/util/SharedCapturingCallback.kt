/*
 * Implements many single-argument callbacks in one class: the constructor fixes a classId and one
 * captured object, and invoke casts both to the types that id expects and runs that branch.
 * Branches either compute a value (a match, a predicate, a pixel size, a string) or return Unit
 * after side effects; a value of the wrong type for its id throws ClassCastException.
 */
package com.belnovo.diodos.util

import android.graphics.Color
import android.view.View
import android.view.animation.OvershootInterpolator
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.core.model.Connection
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.service.runGroupSpeedTest
import com.belnovo.diodos.view.cards.MemoryUsageCard
import com.belnovo.diodos.view.cards.MonthBase
import com.belnovo.diodos.view.cards.NetworkDetailCard
import com.belnovo.diodos.view.cards.RouteTraceCard
import com.belnovo.diodos.view.cards.UptimeCard
import java.util.zip.ZipEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * 按 classId 分派的通用单参数回调。
 */
class SharedCapturingCallback(
    private val classId: Int,
    private val captured: Any?,
) : (Any?) -> Any? {
    /**
     * Any classId outside 0 to 18 falls to the last branch, which reads a regex match group by
     * index.
     */
    override fun invoke(p1: Any?): Any? = when (classId) {
    // Yields the MatchResult only when the whole entry name matches, otherwise null.
    0 -> (captured as Regex).matchEntire(
      (p1 as ZipEntry).name)
    1 -> { val it = p1 as Boolean
      (captured as com.belnovo.diodos.fragment.DashboardNewFragment).isDragging = it
      com.belnovo.diodos.view.cards.ActivityRankingCard.isDragging = it
      Unit }
    2 -> {
      val fragment = captured as com.belnovo.diodos.fragment.MediaTestFragment
      val service = p1 as com.belnovo.diodos.model.MediaService
      // A second call while the service's status is already 2 does nothing, so only one test per
      // service is started.
      if (service.status != 2) {
          service.status = 2
          service.result = null
          service.region = null

          // indexOf returns -1 when the service is no longer in the list, and then no row is
          // notified.
          val position = fragment.mediaServices.indexOf(service)
          if (position >= 0) {
              fragment.adapter.notifyItemChanged(position)
          }

          fragment.viewLifecycleOwner.lifecycleScope.launch {
          fragment.mediaTestManager.testService(serviceName = service.name) { result ->
              fragment.onServiceTested(service, result)
          }
          }
      }
      Unit
    }
    3 -> (captured as com.belnovo.diodos.fragment.SettingsFragment).onValueChanged(p1 as String)
    4 -> { val progress = p1 as Float
      run {
        val binder = captured as com.belnovo.diodos.navigation.ModernBottomNavigationController
    // The thresholds form hysteresis, because the bound used depends on the current
    // contrastTarget. Example, dark mode with target off: 0.65 leaves it off, 0.75 turns it on,
    // and it then stays on until progress drops to 0.6 or below.
    if (!binder.isLiquidSwitchEnabled()) return@run
    val isDark = ThemeManager.getCurrentIsDarkMode(binder.context)

/*
     使用判断范围:
     dark: ContrastMode-On >0.6f, OFF > 0.72f
     light: ContrastMode-On <0.72f, OFF < 0.62f
     */
    val target = when {
        isDark -> {
            if (binder.contrastTarget) progress > 0.6f
            else progress > 0.72f
        }
        else -> {
            // Light mode: with target off, 0.6 turns it on; it turns off again only at 0.72 or
            // above.
            if (binder.contrastTarget) progress < 0.72f
            else progress < 0.62f
        }
    }
    // Only a change is stored and applied, and applying is posted to the navigation container so
    // it runs later on that view's thread.
    if (target != binder.contrastTarget) {
        binder.contrastTarget = target
        binder.navigationContainer.post { binder.applyContrastTarget(target) }
    }}
      Unit }
    5 -> { val background = p1 as android.graphics.Bitmap?
      run {
        val controller = captured as com.belnovo.diodos.onboarding.OnboardingController
    // Once onboarding has finished the backdrop bitmap will not be shown here, so it is recycled.
    if (controller.finished) {
        background?.recycle()
        return@run
    }

    controller.overlay.setBackdrop(background)
    controller.overlay.animateBackdrop(1f, 700L)
    controller.overlay.animateAura(1f, 1_200L)

    val emblem = controller.welcome.findViewById<View>(R.id.onboarding_welcome_emblem)
    val kicker = controller.welcome.findViewById<View>(R.id.onboarding_welcome_kicker)
    val brandTitle = controller.welcome.findViewById<TextView>(R.id.onboarding_welcome_brand)
    val message = controller.welcome.findViewById<View>(R.id.onboarding_welcome_message)
    val start = controller.welcome.findViewById<View>(R.id.onboarding_welcome_start)
    val skip = controller.welcome.findViewById<View>(R.id.onboarding_welcome_skip)

    // Entrance delays set here: emblem 200 ms, brand reveal 760, start button 1400, skip 1500;
    // riseIn receives 620 and 1250 for kicker and message.
    emblem.scaleX = 0.55f
    emblem.scaleY = 0.55f
    emblem.animate().alpha(1f).scaleX(1f).scaleY(1f)
        .setStartDelay(200L).setDuration(800L)
        .setInterpolator(OvershootInterpolator(1.3f))
        .withEndAction { controller.startEmblemGlow() }
        .start()

    controller.riseIn(kicker, 620L, 16)

    brandTitle.alpha = 1f
    val fullText = brandTitle.text.toString()
    // The gradient spans the measured width of the full title, running white, a 45% blend of
    // accent toward white, then accent.
    val totalWidth = brandTitle.paint.measureText(fullText)
    brandTitle.paint.shader = android.graphics.LinearGradient(
        0f, 0f, totalWidth, 0f,
        intArrayOf(Color.WHITE, androidx.core.graphics.ColorUtils.blendARGB(controller.accentColor, Color.WHITE, 0.45f), controller.accentColor),
        floatArrayOf(0f, 0.5f, 1f),
        android.graphics.Shader.TileMode.CLAMP
    )
    val spannable = android.text.SpannableString(fullText)
    // Called with 0f first so the title already shows its initial reveal state during the
    // animator's 760 ms delay.
    com.belnovo.diodos.onboarding.renderBrandReveal(spannable, fullText, brandTitle, 0f)

    android.animation.ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 700L
        startDelay = 760L
        interpolator = controller.easing
        addUpdateListener { animator ->
            com.belnovo.diodos.onboarding.renderBrandReveal(spannable, fullText, brandTitle, animator.animatedValue as Float)
        }
    }.start()

    controller.riseIn(message, 1_250L, 16)

    start.translationY = controller.dp(48).toFloat()
    start.animate().alpha(1f).translationY(0f)
        .setStartDelay(1_400L).setDuration(560L)
        .setInterpolator(OvershootInterpolator(0.9f)).start()
    skip.animate().alpha(1f).setStartDelay(1_500L).setDuration(400L).start()
      }
      Unit }
    6 -> {
      val groupName = p1 as String
      val service = captured as com.belnovo.diodos.service.SystemProxySwitchService
      // The speed test runs in the service's own scope, so this call returns at once.
      service.scope.launch {
          service.runGroupSpeedTest(service.scope, groupName)
      }
      Unit
    }
    7 -> (captured as com.belnovo.diodos.ui.fragment.ConnectionInfoFragment).onConnectionSelected(p1 as Connection)
    // Predicate: true when the script's id equals the captured UUID.
    8 -> (p1 as JsScript).id == (captured as java.util.UUID)
    10 -> { val network = p1 as com.belnovo.diodos.view.WifiChannelChartView.Network
      val chart = captured as com.belnovo.diodos.view.WifiChannelChartView
    // A network is highlighted if it is the selected one or the connected one.
    network.key == chart.selected || network.connected }
    11 -> { val it = p1 as Boolean
      run {
        val holder = captured as MemoryUsageCard.MemoryUsageCardViewHolder
    
    // The previous job is cancelled first, so at most one auto-refresh loop exists per holder;
    // preview mode never starts one.
    holder.autoRefreshJob?.cancel()
    
    if (it && !holder.previewMode) {
        holder.autoRefreshJob = CoroutineScope(Dispatchers.Main).launch {
            holder.runAutoRefresh()
        }
    } else {
        holder.autoRefreshJob = null
    }}
      Unit }
    12 -> {
      val boxedDay = p1 as Int?
      val holder = captured as MonthBase
      // Nothing happens until the holder has data; the day may be null.
      holder.data?.let { holder.showDay(it, boxedDay) }
      Unit
    }
    13 -> { val shouldRefresh = p1 as Boolean
      run {
        val holder = captured as NetworkDetailCard.NetworkDetailViewHolder
    
    // false cancels and drops the refresh job; true starts refreshing unless the holder is a
    // preview.
    if (!shouldRefresh) {
        holder.refreshing?.cancel()
        holder.refreshing = null
    } else if (!holder.preview) {
        holder.startRefreshing()
    }}
      Unit }
    14 -> { val modeName = p1 as String
      run {
        val holder = captured as com.belnovo.diodos.view.cards.OutboundModeCard.OutboundModeViewHolder
    CoroutineScope(Dispatchers.Main).launch { ModeManager.getInstance(holder.itemView.context).switchMode(modeName) }
    Unit }
      Unit }
    15 -> {
      // Converts dp to pixels with the holder's density, truncating: at density 2.75, 8 dp gives
      // 22 px and 5 dp gives 13 (13.75 truncated).
      val dp = p1 as Int
      val holder = captured as RouteTraceCard.RouteTraceCardViewHolder
      (dp * holder.density).toInt()
    }
    16 -> { val it = p1 as Boolean
      run {
        val holder = captured as UptimeCard.UptimeCardViewHolder
    
    if (it) {
        holder.resumeUpdates()
    } else {
        holder.uptimeJob?.cancel()
        holder.uptimeJob = null
    
        // Removal failures are swallowed by runCatching, and the reference is cleared whether or
        // not removal succeeded.
        val observer = holder.broadcastObserver
        if (observer != null) {
            runCatching { Remote.broadcasts.removeObserver(observer) }
        }
        holder.broadcastObserver = null
    }}
      Unit }
    17 -> { val it = p1 as Boolean
      run {
        val cardHolder = captured as com.belnovo.diodos.view.cards.UsageCardHolder
        cardHolder.job?.cancel()
        // No refresh job when disabled, in preview, or when there is no content yet.
        cardHolder.job = if (!it || cardHolder.preview) null else {
            if (cardHolder.content == null) null else {
                CoroutineScope(Dispatchers.Main).launch {
                    cardHolder.runRefresh(false)
                }
            }
        }}
      Unit }
    18 -> { val it = p1
      run {
        val collection = captured as AbstractCollection<*>
        when {
                // A collection containing itself prints this marker instead of recursing into its
                // own toString.
                it === collection -> "(this Collection)"
                else -> it.toString()
            }
    }
    }
      else -> (captured as MatchGroupCollection)
        .get(p1 as Int)
    }
}
