/*
 * Shows one usage page in a dashboard card view holder and keeps it filled with live data. bind
 * reads the page variant and the saved time range for the card id. showVariant builds that page
 * into the body frame and sizes the card around it. A coroutine loop reloads the page every 30
 * seconds while the card is active. Tapping the range chip advances the range, saves it, animates
 * the chip and restarts the loop. The fields content, variant, job and preview are shared by these
 * paths, and preview mode switches off all live refreshing.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Rect
import android.view.HapticFeedbackConstants
import android.view.TouchDelegate
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.PathInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.usage.UsageRepository
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.cards.base.CardViewHolder
import com.belnovo.diodos.view.cards.base.ViewActiveTracker

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class UsageCardHolder(view: View) : CardViewHolder(view), UsageHost {

    val context: Context = view.context
    private val title: TextView = view.findViewById(R.id.card_title)
    private val meta: TextView = view.findViewById(R.id.usage_card_meta)
    private val icon: ImageView = view.findViewById(R.id.usage_card_icon)
    private val switchIcon: ImageView = view.findViewById(R.id.usage_card_switch)
    private val cardContent: View = view.findViewById(R.id.card_content)
    private val body: FrameLayout = view.findViewById(R.id.usage_body)
    /**
     * This hidden white-text view is attached next to the body in init. The ink lambda reports the
     * title's current text color paired with this view's current text color.
     */
    private val inkRef = TextView(context).apply {
        visibility = View.GONE
        setTextColor(Color.WHITE)
    }
    override val ink: () -> Pair<Int, Int> = { title.currentTextColor to inkRef.currentTextColor }

    var content: UsageCardContent? = null
    /**
     * The -1 starting value matches no page index, so the first showVariant call always builds a
     * page.
     */
    private var variant = -1
    var job: Job? = null
    private var cardId: String? = null
    var preview = false
    private val repo: UsageRepository by lazy { UsageRepository(context) }
    /**
     * A loop starts on activation only when none is running and the holder is not a preview, so
     * reactivation never stacks a second loop.
     */
    private val activeTracker = ViewActiveTracker(itemView) {
        if (it && !preview && job == null) job = startRefresh(false)
        else if (!it) { job?.cancel(); job = null }
    }

    init {
        (body.parent as ViewGroup).addView(inkRef)
        // After a theme change, re-tint the switch icon to the chip's text color.
        itemView.setTag(R.id.dashboard_post_theme_sync, {
            val c = meta.currentTextColor
            // The tint is compared first so an unchanged color is not reassigned on every theme
            // sync.
            if (switchIcon.imageTintList?.defaultColor != c)
                switchIcon.imageTintList = ColorStateList.valueOf(c)
        })
        // The chip and the icon share one handler, so tapping either one cycles the range.
        val tapSwitch = { _: View -> cycleRange() }
        meta.setOnClickListener(tapSwitch)
        switchIcon.setOnClickListener(tapSwitch)
    }

    /** Shows the given variant with its sample data, without live refreshing. */
    override fun applyPreviewSize(variant: Int) {
        // The flag is set before cancelling, so later bind calls return early and the active
        // tracker never starts a new loop.
        preview = true
        job?.cancel()
        // Out-of-range indexes are clamped, so with four pages a variant of 9 shows page 3 and -1
        // shows page 0.
        showVariant(variant.coerceIn(0, UsageCard.PAGES.size - 1))
        content?.render(content!!.sample())
    }

    override fun bind(card: DashboardCard, isEditMode: Boolean) {
        itemView.findViewById<View>(R.id.delete_button).let { btn ->
            if (isEditMode) {
                btn.visibility = View.VISIBLE
                btn.setOnClickListener { deleteListener?.invoke(card, bindingAdapterPosition) }
            } else {
                btn.visibility = View.GONE
            }
        }
        // Preview holders keep their sample render, so only the delete button is updated.
        if (preview) return
        cardId = card.id
        val newVariant = UsageCard.variantOf(context, card.id)
        // This comparison has to run before showVariant, because showVariant overwrites
        // this.variant.
        val rebuilt = newVariant != variant
        showVariant(newVariant)
        // Placements with an instance suffix ('#') keep their own range key; the base card
        // uses the shared one.
        val perCard = context.getSharedPreferences("usage_card_prefs", Context.MODE_PRIVATE)
            .getString(if ('#' in card.id) "range@${card.id}" else "range", null)
        // A missing key, or a stored name that no longer matches any UsageRange, falls back to
        // DAY.
        val range = perCard?.let { runCatching { UsageRange.valueOf(it) }.getOrDefault(UsageRange.DAY) }
            ?: UsageRange.DAY
        // When the range changes, the running loop is dropped so the restart below loads the new
        // range.
        if (content?.range != range) {
            content?.range = range
            job?.cancel(); job = null
        }
        if (rebuilt) { job?.cancel(); job = null }
        // An inactive card gets no loop here; the active tracker starts one once the card becomes
        // active.
        if (activeTracker.active && job == null) job = startRefresh(enter = false)
    }

    private fun cycleRange() {
        val page = content ?: return
        if (!page.switchableRange || preview) return
        val entries = UsageRange.entries
        // The index wraps around, so the last range is followed by the first (ordinal 0).
        val next = entries[(page.range.ordinal + 1) % entries.size]
        page.range = next
        // Before the first bind cardId is null, and then the new range is kept only in memory.
        val id = cardId
        if (id != null) {
            context.getSharedPreferences("usage_card_prefs", Context.MODE_PRIVATE)
                .edit().putString(if ('#' in id) "range@$id" else "range", next.name).apply()
        }
        meta.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK)
        // The chip's text slides up and fades out, then the new range rises in from below.
        val newLabel = context.getString(next.label)
        val dp = context.resources.displayMetrics.density
        val travel = 7f * dp
        // Cancelling first stops a half-finished fade from an earlier rapid tap from finishing
        // over the new animation.
        meta.animate().cancel()
        meta.animate().translationY(-travel).alpha(0f).setDuration(110)
            .setInterpolator(AccelerateInterpolator()).withEndAction {
                meta.text = newLabel
                meta.translationY = travel
                meta.animate().translationY(0f).alpha(1f).setDuration(260)
                    .setInterpolator(PathInterpolator(0.2f, 0.9f, 0.25f, 1f)).start()
            }.start()
        // Half a 3D turn of the switch icon per tap; rotationX keeps accumulating.
        switchIcon.animate().cancel()
        switchIcon.animate()
            .rotationX(switchIcon.rotationX + 180f)
            .setDuration(380)
            .setInterpolator(PathInterpolator(0.3f, 0f, 0.2f, 1f))
            .start()
        job?.cancel()
        // The replacement loop loads at once and plays the page's enter animation on its first
        // render.
        job = startRefresh(enter = true)
    }

    /** One refresh loop per placed card; a timeframe switch replaces it instantly. */
    private fun startRefresh(enter: Boolean) = CoroutineScope(Dispatchers.Main).launch { runRefresh(enter) }

    internal suspend fun runRefresh(enter: Boolean) = coroutineScope {
        var animateEnter = enter
        while (isActive) {
            // The loop ends once there is no page to load.
            @Suppress("DEPRECATION") val page = content ?: break
            val data = try {
                withContext(Dispatchers.IO) { page.load(repo, System.currentTimeMillis()) }
            } catch (_: Throwable) {
                null // fail soft: keep the previous render, retry next tick
            }
            // showVariant can replace content during the IO load, and this identity check drops
            // data meant for a page that is no longer shown.
            if (data != null && page === content) { // still current after the suspension
                page.render(data)
                if (animateEnter) page.playEnter() // range switch only: never per tick
            }
            // The flag is cleared even when the first load failed, so a failed first tick skips
            // the enter animation for good.
            animateEnter = false
            delay(30_000)
        }
    }

    override fun showMeta(text: String?) {
        val label = text.orEmpty()
        meta.text = label
        meta.visibility = if (label.isNotEmpty()) View.VISIBLE else View.GONE
        switchIcon.visibility =
            if (content?.switchableRange == true && meta.visibility == View.VISIBLE)
                View.VISIBLE else View.GONE
    }

    fun showVariant(variant: Int) {
        // The same variant with a page already built is left as it is, keeping its views and its
        // current range.
        if (variant == this.variant && content != null) return
        this.variant = variant
        @Suppress("DEPRECATION") val page = UsageCard.PAGES[variant]()
        page.host = this
        content = page
        title.setText(page.title)
        icon.setImageResource(page.icon)
        // The chip stays hidden until the new page reports its meta text through the host.
        showMeta(null)
        if (page.switchableRange) {
            switchIcon.visibility = View.VISIBLE
            val c = meta.currentTextColor
            if (switchIcon.imageTintList?.defaultColor != c)
                switchIcon.imageTintList = ColorStateList.valueOf(c)
            // Enlarge the chip's touch area once it has been laid out.
            meta.isClickable = true
            // This is posted because the hit rect is empty until the chip has been laid out.
            meta.post {
                // The hit rect grows by three touch slops on every side, for example 8 px of slop
                // adds 24 px to each edge.
                val slop = ViewConfiguration.get(context).scaledTouchSlop * 3
                (meta.parent as? View)?.let { row ->
                    val bounds = Rect()
                    meta.getHitRect(bounds)
                    bounds.inset(-slop, -slop)
                    row.touchDelegate = TouchDelegate(bounds, meta)
                }
            }
        } else {
            switchIcon.visibility = View.GONE
            meta.isClickable = false
            (meta.parent as? View)?.touchDelegate = null
        }
        body.removeAllViews()
        val expands = page.half || page.standardFull
        // Half pages take the expanded half-card height and standardFull pages take the full-card
        // height; other pages wrap their content.
        val height = when {
            expands -> if (page.half)
                context.resources.getDimensionPixelSize(R.dimen.dashboard_half_card_expanded_height)
            else if (page.standardFull) context.resources.getDimensionPixelSize(R.dimen.dashboard_full_card_height)
            else ViewGroup.LayoutParams.WRAP_CONTENT
            else -> ViewGroup.LayoutParams.WRAP_CONTENT
        }
        cardContent.layoutParams = cardContent.layoutParams.apply { this.height = height }
        // Expanding pages fill the remaining height; the others wrap their content.
        (body.layoutParams as LinearLayout.LayoutParams).apply {
            // A height of 0 with weight 1 makes the LinearLayout give the body all the space left
            // below the header.
            this.height = if (expands) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
            weight = if (expands) 1f else 0f
            body.layoutParams = this
        }
        // The page builds its views only after the card and the body have been sized.
        page.build(body)
    }
}
