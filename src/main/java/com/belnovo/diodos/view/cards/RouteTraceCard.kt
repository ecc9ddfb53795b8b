/*
 * Shows a dashboard card where a globe draws a route trace toward the current proxy entry, with a
 * summary of hop count, round-trip time and cities below it. While the view is attached, the view
 * holder collects RouteTraceRunner's shared state flow. It turns each state into globe points, a
 * spinning test button and summary text. Tapping the button resolves the entry address and passes
 * it to RouteTraceRunner.start. The outer class supplies the layout and two size variants, full
 * and half width, which are stored per card id in private shared preferences and read back on
 * every bind.
 */
package com.belnovo.diodos.view.cards

import android.animation.ObjectAnimator
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.isVisible

import com.belnovo.diodos.data.GeoInfo
import com.belnovo.diodos.data.HopStatus
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.remote.StatusClient
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ProxyNodeUtil
import com.belnovo.diodos.util.RealIpResolver
import com.belnovo.diodos.util.RouteTraceRunner
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.GlobeRouteView
import com.belnovo.diodos.view.RoutePoint
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Card definition for the dashboard. It inflates the layout, creates the view holder and maps the
 * two size variants (WIDTH_FULL, WIDTH_HALF) to full-width or half-width card sizes, storing each
 * card's choice in shared preferences.
 */
class RouteTraceCard : BaseCard {

    /**
     * Holds the card's views and the per-view state of one trace display. bind or applyPreviewSize
     * must run before the view shows data, and render is driven both by direct calls and by the
     * state flow.
     */
    class RouteTraceCardViewHolder(view: View) : CardViewHolder(view) {

        private val cardContent: View = view.findViewById(R.id.card_content)
        private val globe: GlobeRouteView = view.findViewById(R.id.globe)
        private val titleScrim: View = view.findViewById(R.id.title_scrim)
        private val bottomScrim: View = view.findViewById(R.id.bottom_scrim)
        private val titleRow: View = view.findViewById(R.id.title_row)
        private val summaryArea: View = view.findViewById(R.id.summary_area)
        private val routeIcon: View = view.findViewById(R.id.route_icon)
        private val title: TextView = view.findViewById(R.id.route_title)
        private val testButton: ImageView = view.findViewById(R.id.test_button)
        private val summaryPrimary: TextView = view.findViewById(R.id.summary_primary)
        private val summarySecondary: TextView = view.findViewById(R.id.summary_secondary)
        private val summaryLines: View = view.findViewById(R.id.summary_lines)
        private val summaryNote: TextView = view.findViewById(R.id.summary_note)
        /**
         * Pixels per dp, used for the globe padding, scrim heights and animation offsets.
         */
        val density = view.resources.displayMetrics.density

        /**
         * Main-thread scope for the flow collection and the test-button click; render touches
         * views, so it must run here.
         */
        private val scope = MainScope()
        /**
         * The running collection of RouteTraceRunner.state. It is null or cancelled while
         * detached, and startObserving checks it to avoid starting a second collector.
         */
        private var observing: Job? = null
        /**
         * Endless rotation of the test button while a trace runs or is being prepared. It is set
         * to null when the button settles or the view is detached.
         */
        private var spinAnimator: ObjectAnimator? = null
        /**
         * The running flag seen by the previous render, null before the first one. A change from
         * true to false can trigger the result animation.
         */
        private var lastRunning: Boolean? = null
        /**
         * True while onTestClicked is resolving the entry address; render then shows the preparing
         * text and spins the button.
         */
        private var preparing = false

        /**
         * Message from the last refused start attempt. It replaces the summary whenever no trace
         * runs and is cleared on the next tap.
         */
        private var notice: String? = null
        /**
         * Current size variant; render hides the secondary summary line when it equals WIDTH_HALF.
         */
        private var variant = 0
        /**
         * Set by applyPreviewSize so render returns early and the sample route is never replaced
         * by live state; bind clears it.
         */
        private var preview = false

        init {
            // Only an empty globe gets the default view center, 25° N and 110° E converted to
            // radians, followed by reprojection and a redraw.
            if (globe.route.isEmpty()) {
                globe.centerLat = Math.toRadians(25.0)
                globe.centerLon = Math.toRadians(110.0)
                globe.reproject()
                globe.invalidate()
            }
            // Collection follows window attachment, so a recycled or scrolled-away card stops
            // collecting and stops its spinner, and a reattached card resumes.
            itemView.addOnAttachStateChangeListener(object :
                View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) = startObserving()
                override fun onViewDetachedFromWindow(v: View) {
                    observing?.cancel()
                    observing = null
                    spinAnimator?.cancel()
                    spinAnimator = null
                }
            })
        }

        /**
         * Applies the card's colors for the current dashboard theme; the
         * text colors and the test button's image tint are also stored as
         * view tags.
         */
        fun applyAppearance() {
            val context = itemView.context
            // When the simple dashboard theme is off, the card uses fixed gradient scrims with
            // white text and returns early. Otherwise the colors follow the app theme color and
            // dark mode.
            val simple = UiStore(context).dashboardSimpleThemeEnabled
            val scrimOpacity = 220
            if (!simple) {
                val white = Color.WHITE
                // White at alpha 200 of 255, used for the secondary and note text.
                val canvas = ColorUtils.setAlphaComponent(Color.WHITE, 200)
                globe.setAppearance(Color.WHITE, true, true)
                val darkScrim = ColorUtils.blendARGB(0xFF3E9D8C.toInt(), 0xFF16525F.toInt(), 0.3f)
                val lightScrim = ColorUtils.blendARGB(0xFF16525F.toInt(), 0xFF3E9D8C.toInt(), 0.3f)
                // The top scrim fades from the blend at alpha 220 to fully transparent; the bottom
                // scrim does the same upward, using the reversed blend.
                titleScrim.background =
                    GradientDrawable(
                        GradientDrawable.Orientation.TOP_BOTTOM,
                        intArrayOf(
                            ColorUtils.setAlphaComponent(darkScrim, scrimOpacity),
                            ColorUtils.setAlphaComponent(darkScrim, 0)
                        )
                    )
                bottomScrim.background =
                    GradientDrawable(
                        GradientDrawable.Orientation.BOTTOM_TOP,
                        intArrayOf(
                            ColorUtils.setAlphaComponent(lightScrim, scrimOpacity),
                            ColorUtils.setAlphaComponent(lightScrim, 0)
                        )
                    )
                // mutate() gives this drawable its own state, so the tint does not change other
                // drawables loaded from the same resource.
                routeIcon.background =
                    ContextCompat.getDrawable(context, R.drawable.ic_route_trace)
                        ?.mutate()?.apply { setTint(white) }
                fix(title, white)
                fix(summaryPrimary, white)
                fix(summarySecondary, canvas)
                fix(summaryNote, canvas)
                testButton.imageTintList = ColorStateList.valueOf(white)
                // The tint is also saved under the dashboard_original_image_tint tag, just as fix
                // stores text colors in tags.
                testButton.setTag(
                    R.id.dashboard_original_image_tint,
                    testButton.imageTintList
                )
                return
            }
            val dark = ThemeManager.getCurrentIsDarkMode(context)
            try {
                ThemeManager.getCurrentIsDarkMode(context)
            } catch (e: Exception) {
            }

            // The emphasis color is the current theme color's light variant.
            val prefs =
                context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
            // An unset or unknown stored id falls back to BLUE.
            val themeColor = prefs.getString("theme_color_id", null)?.let { stored ->
                ThemeColorManager.ThemeColor.values().find { it.id == stored }
            } ?: ThemeColorManager.ThemeColor.BLUE
            val baseColor =
                if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                    // A custom theme reads its own stored light color, falling back to the enum's
                    // light color when none is stored.
                    prefs.getInt("theme_color_custom_light", themeColor.lightColor)
                } else {
                    themeColor.lightColor
                }
            val accent = baseColor
            val cardBg = ContextCompat.getColor(context, R.color.fly_card_background)
            // Text is white in dark mode and near-black in light mode.
            val primary = if (dark) Color.WHITE else Color.rgb(28, 28, 30)
            val secondary = Color.rgb(142, 142, 147)
            // Read for the class's initialization only.
            GlobeRouteView.COUNTRIES
            globe.setAppearance(accent, dark, false)
            // In this theme both scrims fade from the card background at alpha 235 to transparent.
            titleScrim.background =
                GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        ColorUtils.setAlphaComponent(cardBg, 235),
                        ColorUtils.setAlphaComponent(cardBg, 0)
                    )
                )
            bottomScrim.background =
                GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(
                        ColorUtils.setAlphaComponent(cardBg, 235),
                        ColorUtils.setAlphaComponent(cardBg, 0)
                    )
                )
            // The title, route icon and test button share one tint, chosen by dark mode.
            val iconTint = if (dark) Color.rgb(64, 203, 224) else Color.rgb(48, 176, 199)
            routeIcon.background =
                ContextCompat.getDrawable(context, R.drawable.ic_route_trace)
                    ?.mutate()?.apply { setTint(iconTint) }
            fix(title, iconTint)
            fix(summaryPrimary, primary)
            fix(summarySecondary, secondary)
            fix(summaryNote, secondary)
            testButton.imageTintList = ColorStateList.valueOf(iconTint)
            testButton.setTag(
                R.id.dashboard_original_image_tint,
                testButton.imageTintList
            )

        }

        /**
         * Sets up a static sample for the size picker. It stops live collection, disables input
         * and draws a fixed three-city route with a sample summary of 9 hops and 68 ms. Because
         * preview stays true, later state updates are ignored.
         */
        override fun applyPreviewSize(variant: Int) {
            preview = true
            observing?.cancel()
            applyVariant(variant)
            applyAppearance()
            testButton.isClickable = false
            globe.isInteractive = false
            globe.setDestination(null)
            globe.setRoute(
                listOf(
                    RoutePoint(31.23, 121.47, "Shanghai", false),
                    RoutePoint(22.32, 114.17, "Hong Kong", false),
                    RoutePoint(35.68, 139.69, "Tokyo", true)
                ),
                false,
                false
            )
            summaryPrimary.text =
                itemView.context.getString(R.string.route_trace_summary, 9, 68)
            summarySecondary.text = "Shanghai → Tokyo"
        }

        /**
         * Applies the size variant: card height and paddings come from dimension resources, and
         * globe insets and scrim heights are set in dp. Variant 1 (WIDTH_HALF) gets the half-width
         * layout; any other value gets the full-width one.
         */
        private fun applyVariant(variant: Int) {
            this.variant = variant
            val res = itemView.resources
            val wide = variant == 1
            // The half-width variant labels only the route's endpoints.
            globe.setEndpointLabelsOnly(wide)
            val cardHeightRes = if (wide) R.dimen.dashboard_half_card_expanded_height
                else R.dimen.dashboard_full_card_large_height
            val hp = if (wide) R.dimen.dashboard_half_card_padding_horizontal
                else R.dimen.dashboard_card_padding_horizontal
            val vp = if (wide) R.dimen.dashboard_half_card_padding_vertical
                else R.dimen.dashboard_card_padding_vertical
            val cardHeight = res.getDimensionPixelSize(cardHeightRes)
            cardContent.layoutParams =
                cardContent.layoutParams.apply { height = cardHeight }
            val paddingH = res.getDimensionPixelSize(hp)
            val paddingV = res.getDimensionPixelSize(vp)
            titleRow.setPaddingRelative(paddingH, paddingV, paddingH, 0)
            summaryArea.setPaddingRelative(paddingH, 0, paddingH, paddingV)
            // Truncates to whole pixels, e.g. 6 dp at density 2.75 gives 16 px.
            fun dp(value: Int): Int = (value * density).toInt()
            val hInset = if (wide) 6f else 16f
            if (wide) {
                globe.setPaddingRelative(dp(hInset.toInt()), dp(30), dp(hInset.toInt()), dp(22))
            } else {
                globe.setPaddingRelative(dp(hInset.toInt()), dp(42), dp(hInset.toInt()), dp(46))
            }
            // The heights are changed in place on the existing layout params, so requestLayout is
            // needed for them to take effect.
            titleScrim.layoutParams.height = dp(if (wide) 44 else 64)
            bottomScrim.layoutParams.height = dp(if (wide) 36 else 64)
            titleScrim.requestLayout()
            bottomScrim.requestLayout()
        }

        /**
         * Reads the stored variant for this card id (0, full width, when none was saved) and
         * restyles the card. It then wires the edit-mode delete button and the test button, and
         * draws the current state without animation.
         */
        override fun bind(card: DashboardCard, isEditMode: Boolean) {
            preview = false
            val context = itemView.context
            applyVariant(
                context.getSharedPreferences(
                    RouteTraceCard.PREFS,
                    Context.MODE_PRIVATE
                )
                    .getInt(RouteTraceCard.variantKey(card.id), 0)
            )
            applyAppearance()

            val del = itemView.findViewById<View>(R.id.delete_button)
            if (isEditMode) {
                del.visibility = View.VISIBLE
                del.setOnClickListener {
                    deleteListener?.invoke(card, bindingAdapterPosition)
                }
            } else {
                del.visibility = View.GONE
            }

            // In edit mode the globe ignores touches, and the test button is disabled and dimmed
            // to 40% opacity.
            val active = !isEditMode
            globe.isInteractive = active
            testButton.isEnabled = active
            testButton.alpha = if (isEditMode) 0.4f else 1f

            testButton.setOnClickListener {
                scope.launch { onTestClicked(context) }
            }

            // Rendering the current value first makes the card correct before the collector emits.
            // Calling startObserving here covers a holder rebound while already attached, since
            // the attach listener does not fire again.
            render(RouteTraceRunner.state.value, animated = false)
            if (itemView.isAttachedToWindow) startObserving()
        }

        /**
         * A collector that is still active is reused, so repeated binds and attaches never start a
         * second one.
         */
        private fun startObserving() {
            if (observing?.isActive == true) return
            observing = scope.launch {
                RouteTraceRunner.state.collect { render(it, animated = true) }
            }
        }

        /**
         * Puts the summary lines and the result note back to their resting
         * state.
         */
        private fun resetResultNote() {
            // Pending fades are cancelled first so their end actions cannot overwrite the values
            // set below.
            summaryLines.animate().cancel()
            summaryNote.animate().cancel()
            summaryNote.animate().startDelay = 0
            summaryLines.alpha = 1f
            summaryLines.translationY = 0f
            summaryNote.alpha = 0f
            summaryNote.translationY = 0f
        }

        /**
         * Turns one RouteTraceRunner state into the globe route, the destination marker, the
         * spinner and the summary text. Calls with animated false, from bind and the click
         * handler, redraw without transitions and never start the result animation.
         */
        fun render(state: RouteTraceRunner.State, animated: Boolean) {
            if (preview) return
            val context = itemView.context
            // The result animation runs only on the first animated state after a running one, and
            // only when the run ended with hops and no error; a failed or empty run skips it.
            val newlySettled = animated &&
                lastRunning == true && !state.running &&
                state.error == null && state.hops.isNotEmpty()
            // Recorded on every call, animated or not, so the next comparison sees the latest
            // flag.
            lastRunning = state.running
            if (newlySettled) {
                // The summary lines fade out and rise by 3 dp over 180 ms, and only then does the
                // note fade in from 6 dp below over 340 ms. resetResultNote, run when the spinner
                // settles, puts both back.
                val offset = 6f * density
                summaryLines.animate().cancel()
                summaryNote.animate().cancel()
                summaryNote.alpha = 0f
                summaryNote.translationY = offset
                summaryLines.animate()
                    .alpha(0f)
                    .translationY(-offset / 2)
                    .setDuration(180)
                    .setInterpolator(AccelerateInterpolator())
                    .withEndAction {
                        summaryNote.animate().alpha(1f).translationY(0f)
                            .setDuration(340).setInterpolator(DecelerateInterpolator()).start()
                    }
                    .start()
            }

            // The trace target, when it can be placed on the globe.
            val targetGeo = state.targetGeo?.takeIf { isLocatable(it) }
            // The marker is labeled with the city, or with the country when there is no city.
            val target = targetGeo?.let {
                RoutePoint(
                    it.latitude,
                    it.longitude,
                    it.city ?: it.country,
                    viaHidden = true
                )
            }
            // Set on every render, so a missing or unlocatable target clears the marker.
            globe.setDestination(target)
            // Chain the locatable responding hops in order. A point that
            // follows a silent (TIMEOUT) or rejected hop is drawn as a
            // hidden via point.
            val points = mutableListOf<RoutePoint>()
            var previous: GeoInfo? = null
            var dimmed = false
            // Sorting by hop number and then trip number keeps repeated probes of one hop together
            // and in order.
            for (hop in state.hops.sortedWith(compareBy({ it.hopNumber }, { it.tripNumber }))) {
                if (hop.status == HopStatus.TIMEOUT) {
                    dimmed = true
                    continue
                }
                val geo = hop.geoInfo
                // An anycast endpoint adds its point of presence to the
                // last point's label, unless the label already ends with it.
                if (hop.status == HopStatus.ACTIVE && geo?.anycast == true) {
                    val pop = geo.pop
                    if (pop != null && points.isNotEmpty()) {
                        val last = points.last()
                        if (last.label?.endsWith(pop) != true) {
                            points[points.lastIndex] = RoutePoint(
                                last.latitude,
                                last.longitude,
                                listOf(last.label, pop).filterNotNull().joinToString(" · "),
                                last.viaHidden
                            )
                        }
                    }
                    continue
                }
                // Hops without geo data, with any other status, or rejected by isLocatable add no
                // point and leave dimmed unchanged.
                if (geo == null || hop.status != HopStatus.ACTIVE ||
                    !isLocatable(geo)
                ) {
                    continue
                }
                // A hop farther from the first located hop than 100 km per
                // ms of RTT (plus 10 ms) is taken as a bad geolocation and
                // skipped.
                if (previous == null) {
                    previous = geo
                } else if (hop.rttAvg > 0) {
                    // Great-circle distance by the haversine formula with an earth radius of 6371
                    // km. The inner term is clamped to 0..1 so rounding cannot push asin out of
                    // range.
                    val sliceKm = 6371.0 * 2 * asin(
                        sqrt(
                            (sin(Math.toRadians(geo.latitude - previous.latitude) / 2).pow(2) +
                                cos(Math.toRadians(previous.latitude)) *
                                cos(Math.toRadians(geo.latitude)) *
                                sin(Math.toRadians(geo.longitude - previous.longitude) / 2).pow(2)
                                ).coerceIn(0.0, 1.0)
                        )
                    )
                    // For example, an average RTT of 20 ms allows (20 + 10) × 100 = 3000 km. Hops
                    // with an rttAvg of 0 or less skip this check.
                    val maxKm = (hop.rttAvg + 10f) * 100f
                    // Written as a negation so that a NaN distance also counts as too far.
                    if (!(sliceKm <= maxKm)) {
                        dimmed = true
                        continue
                    }
                }
                val label = geo.city ?: geo.country
                points.add(
                    RoutePoint(
                        geo.latitude, geo.longitude, label,
                        viaHidden = dimmed && points.isNotEmpty()
                    )
                )
                // A drawn point ends the skipped run, so only the point right after skipped hops
                // is hidden.
                dimmed = false
            }
            // The target joins the chain when the finished trace has no
            // responding hop at the target address.
            if (!state.running && state.hops.none {
                    it.status == HopStatus.ACTIVE && it.ipAddress == state.target
                }
            ) {
                // For example, when the last hops stay silent, the route still ends at the located
                // target, as long as at least one hop was drawn.
                if (target != null && points.isNotEmpty()) points.add(target)
            }

            globe.setRoute(points, animated, state.running)

            // Preparing also spins the button, so it turns while the entry address is resolved and
            // keeps turning into the trace.
            val spinning = state.running || preparing
            if (spinning) {
                // Spins from the current angle; stopping settles the
                // button at a full turn.
                if (spinAnimator?.isRunning != true) {
                    // Starting from the rotation modulo 360 keeps the button from jumping when a
                    // spin restarts partway through a turn.
                    spinAnimator = ObjectAnimator.ofFloat(
                        testButton, View.ROTATION,
                        testButton.rotation % 360, testButton.rotation % 360 + 360
                    ).apply {
                        duration = 900
                        repeatCount = ObjectAnimator.INFINITE
                        interpolator = LinearInterpolator()
                        start()
                    }
                }
            } else {
                spinAnimator?.let { animator ->
                    spinAnimator = null
                    animator.cancel()
                    // Settling completes the turn. At 270° the button rotates to 360° over 600 ×
                    // 90 / 360 = 150 ms, while at 350° the 16 ms result is raised to the 120 ms
                    // minimum. At exactly 0° it animates to 0° for the full 600 ms before
                    // resetResultNote runs.
                    val settled = testButton.rotation % 360f
                    testButton.rotation = settled
                    testButton.animate()
                        .rotation(if (settled != 0f) 360f else 0f)
                        .setDuration(
                            (600L * ((360f - settled) / 360f)).toLong().coerceAtLeast(120)
                        )
                        .setInterpolator(DecelerateInterpolator())
                        .withEndAction { resetResultNote() }
                        .start()
                }
            }
            val runDescription = if (state.running) {
                context.getString(R.string.route_trace_stop)
            } else {
                context.getString(R.string.route_trace_test)
            }
            testButton.contentDescription = runDescription

            // Located responding hops, ordered by average RTT and then trip number. The summary
            // takes its origin and destination cities from the two ends of this order.
            val located = state.hops.filter { hop ->
                val geo = hop.geoInfo
                geo != null && hop.status == HopStatus.ACTIVE && isLocatable(geo)
            }.sortedWith(compareBy({ it.rttAvg }, { it.tripNumber }))

            // Priority order: preparing text, then the start notice when idle, then running
            // progress, error, result, or blank.
            if (preparing) {
                summaryPrimary.setText(R.string.route_trace_preparing)
                summarySecondary.text = ""
            } else if (notice != null && !state.running) {
                summaryPrimary.text = notice
                summarySecondary.text = ""
            } else when {
                state.running -> {
                    summaryPrimary.text =
                        context.getString(R.string.route_trace_running, state.hops.size)
                    summarySecondary.text = state.target?.let {
                        context.getString(R.string.route_trace_entry, it)
                    } ?: ""
                }
                state.error != null -> {
                    summaryPrimary.setText(R.string.route_trace_failed)
                    summarySecondary.text = state.error.toString()
                }
                state.hops.isNotEmpty() -> {
                    // The hop count is the highest hop number, so several trips for one hop count
                    // once; for example, entries up to hop 9 give 9. The RTT is that of the last
                    // status-2 entry in list order, truncated to whole ms, or 0 when none
                    // responded.
                    val hopCount = state.hops.maxOf { it.hopNumber }
                    val responding = state.hops.lastOrNull {
                        it.status == HopStatus.ACTIVE
                    }
                    summaryPrimary.text = context.getString(
                        R.string.route_trace_summary,
                        hopCount,
                        (responding?.rttAvg ?: 0).toInt()
                    )
                    // Cities of the first and last located hops, e.g. "A → B".
                    val origin = located.firstOrNull()?.geoInfo?.city
                    val destination = located.lastOrNull()?.geoInfo?.city
                    // When both cities are equal only one is shown; with no located city, the
                    // target address is shown.
                    summarySecondary.text = when {
                        origin != null && destination != null && origin != destination ->
                            "$origin → $destination"
                        destination != null -> destination
                        else -> state.target ?: ""
                    }
                }
                else -> {
                    summaryPrimary.text = ""
                    summarySecondary.text = ""
                }
            }
            // Empty lines are hidden, and the secondary line is always hidden in the half-width
            // variant.
            summaryPrimary.isVisible = !summaryPrimary.text.isNullOrEmpty()
            summarySecondary.isVisible =
                variant != WIDTH_HALF && !summarySecondary.text.isNullOrEmpty()
        }

        /**
         * Runs on the main scope from the test button. The preparing flag spins the button and
         * shows the preparing text while the entry address is looked up. If there is any reason to
         * refuse, the notice is set and shown; otherwise the trace starts.
         */
        private suspend fun onTestClicked(context: Context) {
            preparing = true
            notice = null
            render(RouteTraceRunner.state.value, animated = false)
            // The trace needs the proxy entry's address: resolved live while
            // the service runs, otherwise taken from the cached entry.
            val serviceRunning =
                Remote.broadcasts.clashRunning ||
                    withContext(Dispatchers.IO) { runCatching { StatusClient(context).currentProfile() != null }.getOrDefault(false) }
            val ip: String?
            val reason: Int?
            if (!serviceRunning) {
                // The cached entry counts only with both server and IP.
                val cached = context.getSharedPreferences("proxy_entry_cache", Context.MODE_PRIVATE).let { p ->
                    p.getString("server", null)?.let { server ->
                        p.getString("ip", null)?.let { ProxyNodeUtil.EntryAddress(server = server, ip = it) }
                    }
                }
                ip = cached?.ip
                reason = if (ip == null) R.string.route_trace_need_service else null
            } else {
                // A thrown exception is replaced by a default EntryAddress instead of propagating.
                val entry = runCatching { ProxyNodeUtil.resolveCurrentEntry(context) }
                    .getOrDefault(ProxyNodeUtil.EntryAddress(null, null))
                if (entry.server.isNullOrBlank()) {
                    ip = null
                    reason = R.string.route_trace_no_node
                } else {
                    ip = entry.ip
                    // IPv6-only and non-public entries get their own messages. Any other problem,
                    // or no problem but no IP, reports a resolve failure.
                    reason = when (entry.problem) {
                        RealIpResolver.Problem.IPV6_ONLY -> R.string.route_trace_ipv6_only
                        RealIpResolver.Problem.UNROUTABLE -> R.string.route_trace_unroutable
                        null -> if (ip == null) R.string.route_trace_resolve_failed else null
                        else -> R.string.route_trace_resolve_failed
                    }
                }
            }
            // Cleared before either outcome, so the next render shows the notice or the runner's
            // state instead of the preparing text.
            preparing = false
            if (reason != null || ip == null) {
                // The notice stays until the next tap and is shown only while no trace runs.
                notice = context.getString(reason ?: R.string.route_trace_failed)
                render(RouteTraceRunner.state.value, animated = false)
                return
            }
            // Cancels any running trace, resets the state and launches a new one. The trace runs in
            // the runner's process-wide scope, so it outlives this card.
            with(RouteTraceRunner) { traceScope.start(context.applicationContext, ip) }
        }

        companion object {
            /**
             * Sets a text color and stores the same value under both dashboard text-color tags.
             */
            fun fix(t: TextView, c: Int) { t.setTextColor(c); t.setTag(R.id.dashboard_original_text_color, c); t.setTag(R.id.dashboard_simple_fixed_text_color, c) }

            /**
             * Rejects geo data with country code "XX" or with coordinates at exactly 0,0. Such
             * hops are never drawn and never counted as located.
             */
            fun isLocatable(info: GeoInfo): Boolean =
                info.countryCode != "XX" &&
                    !(info.latitude == 0.0 && info.longitude == 0.0)
        }
    }

    /**
     * Inflated without a parent, so the caller attaches the view.
     */
    override fun createView(context: Context): View =
        LayoutInflater.from(context).inflate(R.layout.card_route_trace, null, false)

    override fun createViewHolder(view: View): CardViewHolder = RouteTraceCardViewHolder(view)

    /**
     * Two variants: WIDTH_FULL (0) and WIDTH_HALF (1).
     */
    public override fun sizeVariantCount(): Int = 2
    /**
     * Only the variant decides the size; the passed size is ignored, and any value other than
     * WIDTH_HALF maps to full width.
     */
    override fun cardSizeFor(variant: Int, unused: DashboardCard.CardSize): DashboardCard.CardSize =
        if (variant == WIDTH_HALF) DashboardCard.CardSize.HALF_WIDTH else DashboardCard.CardSize.FULL_WIDTH
    /**
     * Any variant other than WIDTH_FULL gets the half-width name.
     */
    public override fun sizeVariantName(context: Context, variant: Int): String =
        context.getString(
            if (variant == WIDTH_FULL) R.string.widget_size_large
            else R.string.widget_width_half
        )
    public override fun savedCardSize(context: Context, cardId: String, default: DashboardCard.CardSize): DashboardCard.CardSize =
        cardSizeFor(savedTraceVariant(context, cardId), default)

    /**
     * Saved asynchronously with apply(); bind reads the same key, defaulting to full width.
     */
    override fun presetSize(variant: Int, context: Context, cardId: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(variantKey(cardId), variant).apply()
    }

    companion object {
        /** Scope the route traces run in; not tied to any card, so a trace survives recycling. */
        internal val traceScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
        private const val PREFS = "route_trace_card_prefs"
        private const val VARIANT_KEY = "variant"
        const val WIDTH_FULL = 0
        const val WIDTH_HALF = 1

        /**
         * Ids containing '#' get their own key, e.g. "route#2" becomes "variant@route#2". All
         * other ids share the plain "variant" key and therefore one stored variant.
         */
        private fun variantKey(cardId: String): String =
            if (cardId.contains('#')) "$VARIANT_KEY@$cardId" else VARIANT_KEY
    }
}
