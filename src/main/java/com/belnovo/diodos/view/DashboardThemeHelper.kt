/*
 * Themes dashboard cards in one of two looks: a flat "Simple" mode, tinted with an accent color,
 * and a gradient mode that paints a theme or drawable gradient onto the card. applyCardTheme finds
 * the card's content surface and works out the accent color. It then either walks the subtree to
 * re-tint it or paints the gradient back and restores the saved colors. Original text colors and
 * image, progress and background tints are stored in view tags on the first Simple pass. Later
 * passes therefore derive from those originals, and gradient mode can put them back. The
 * Simple-mode walk is repeated in applySimpleThemeToSubtreeIfNeeded for subtrees outside a card,
 * with a fixed blue accent, and the helpers at the end supply contrast, neutral-gray and progress
 * colors.
 */
package com.belnovo.diodos.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.DashboardCard.CardType
import com.belnovo.diodos.view.cards.UsageCard
import com.belnovo.diodos.view.cards.base.CardTheme

/**
 * Holds no state of its own: everything that has to survive between theming passes lives in tags
 * on the views themselves, so calls can come in any order and repeat freely.
 */
object DashboardThemeHelper {

    /** Fallback gradient drawable names for card types that carry no gradient of their own. */
    val fallbackGradientByType = mapOf(
        CardType.OUTBOUND_MODE to "bg_gradient_blue",
        CardType.ROUTE_TRACE to "bg_gradient_ocean",
    )

    // region Card appearance

    /**
     * Paints one dashboard card for the current mode/theme. The content surface is
     * `R.id.card_content`, else the card's first child (or its single nested layout), else the card
     * or the root view itself.
     *  - Simple (`flyMode` true): the surface and card are flattened to the plain card background
     *    and the subtree is re-tinted with [accent].
     *  - Gradient (`flyMode` false): the custom [theme] or the mapped gradient drawable is painted
     *    into the surface, unless the card owns its surface (`R.id.dashboard_owns_surface`).
     */
    fun applyCardTheme(view: View, card: DashboardCard, flyMode: Boolean, theme: CardTheme?) {
        val context = view.context
        // Depth-first search that may return the root itself; null when the layout has no
        // CardView, in which case every cardView step below is skipped.
        val cardView = findCardView(view)
        // Lookup order: an explicit card_content id in the root, then in the card, then the card's
        // first child, unwrapped one level when it holds only a single layout. A childless card is
        // used as its own surface, and the root is the last resort.
        val contentSurface: View = view.findViewById<View>(R.id.card_content)
            ?: cardView?.findViewById<View>(R.id.card_content)
            ?: cardView?.let { outer ->
                if (outer.childCount > 0) {
                    var content: View = outer.getChildAt(0)
                    // Content whose only child is a layout: use that inner layout as the surface.
                    if (content is ViewGroup && content.childCount == 1 && content.getChildAt(0) is ViewGroup) {
                        content = content.getChildAt(0)
                    }
                    content
                } else outer
            }
            ?: view
        // Only a Boolean true tag counts; an absent tag or any other value leaves the surface to
        // this helper.
        val surfaceHolderOwnsBackground = view.getTag(R.id.dashboard_owns_surface) == true
        // getIdentifier returns 0 for an unknown name, which takeIf turns into null, so a missing
        // drawable simply skips the resource gradient.
        val gradientRes: Int? = if (surfaceHolderOwnsBackground) null
        else gradientNameOf(context, card)?.let { name ->
            context.resources.getIdentifier(name, "drawable", context.packageName).takeIf { it != 0 }
        }
        val isDark = ThemeManager.getCurrentIsDarkMode(context)
        // A custom theme picks its own accent by contrast. Otherwise the accent comes from the
        // card's gradient name, and any name not listed here, or no name at all, falls to the
        // default blue accent.
        val accent = if (theme != null) {
            simpleAccentOf(context, theme, isDark)
        } else {
            val fallbackRes = when (gradientNameOf(context, card).orEmpty()) {
                "bg_gradient_blue_purple" -> R.color.dashboard_accent_blue_purple
                "bg_gradient_pink" -> R.color.dashboard_accent_pink
                "bg_gradient_ocean" -> R.color.dashboard_accent_ocean
                "bg_gradient_deep_blue" -> R.color.dashboard_accent_deep_blue
                "bg_gradient_orange" -> R.color.dashboard_accent_orange
                "bg_gradient_green" -> R.color.dashboard_accent_green
                "bg_gradient_cyan_teal" -> R.color.dashboard_accent_cyan_teal
                else -> R.color.dashboard_accent_blue
            }
            ContextCompat.getColor(context, fallbackRes)
        }

        if (flyMode) {
            // Gradient mode installs this edge highlight (see below), so Simple mode removes it;
            // any other foreground is left alone.
            if (cardView != null && cardView.foreground is GradientCardEdgeHighlightDrawable) cardView.foreground = null
            val baseColor = ContextCompat.getColor(
                context,
                if (isDark) R.color.fly_card_background_dark else R.color.fly_card_background,
            )
            // Flatten the surface and the card to the plain base color.
            contentSurface.setBackgroundColor(baseColor)
            cardView?.setCardBackgroundColor(baseColor)
            // Re-tint text, icons, progress bars and background tints, deriving each color from the
            // original saved in a view tag so repeated passes don't compound.
            traverse(contentSurface) { v ->
                when (v) {
                    is TextView -> {
                        // The first pass records the live color. Later passes read the tag, so a
                        // color already re-tinted is never treated as the original.
                        val originalColor = v.getTag(R.id.dashboard_original_text_color) as? Int
                            ?: v.currentTextColor
                        // Writes the tag only when it differs, which in practice means only on the
                        // first pass.
                        if (originalColor != v.getTag(R.id.dashboard_original_text_color)) {
                            v.setTag(R.id.dashboard_original_text_color, originalColor)
                        }

                        // A card can pin a Simple-mode color through this tag, and that color wins
                        // over every rule below.
                        val fixedSimpleColor = v.getTag(R.id.dashboard_simple_fixed_text_color) as? Int
                        if (fixedSimpleColor != null) {
                            v.setTextColor(fixedSimpleColor)
                        } else {
                            val adjustedColor = when {
                                // Order matters: the title ids and the proxy label are matched
                                // before the neutral-gray test, so they never fall into the gray
                                // tiers.
                                v.id == R.id.card_title || v.id == R.id.fixed_card_title -> accent
                                v.id == R.id.connection_proxy -> {
                                    val a = if (isDark) 210 else 180
                                    ColorUtils.setAlphaComponent(if (isDark) Color.WHITE else Color.BLACK, a)
                                }
                                // Light grays map to the Simple text colors by their original
                                // alpha. For example, alpha 255 gives primary, 200 gives secondary
                                // and 128 gives tertiary; colors that are not gray keep their
                                // original value.
                                shouldAdjustNeutralColor(originalColor) -> {
                                    val alpha = Color.alpha(originalColor)
                                    when {
                                        alpha >= 230 -> ContextCompat.getColor(context, R.color.fly_text_primary)
                                        alpha >= 180 -> ContextCompat.getColor(context, R.color.fly_text_secondary)
                                        else -> ContextCompat.getColor(context, R.color.fly_text_tertiary)
                                    }
                                }
                                else -> originalColor
                            }
                            v.setTextColor(adjustedColor)
                        }
                    }

                    is ImageView -> {
                        val originalTint = v.getTag(R.id.dashboard_original_image_tint) as? android.content.res.ColorStateList
                            ?: v.imageTintList
                        // Both sides can be null when the image has no tint; they then compare
                        // equal and nothing is stored.
                        if (originalTint != v.getTag(R.id.dashboard_original_image_tint)) {
                            v.setTag(R.id.dashboard_original_image_tint, originalTint)
                        }
                        val originalColor = originalTint?.defaultColor

                        if (v.id == R.id.resize_handle) {
                            // The resize grip always gets a solid black or white filter, whatever
                            // its tint.
                            v.setColorFilter(if (isDark) Color.WHITE else Color.BLACK)
                        } else if (originalColor != null && shouldAdjustNeutralColor(originalColor)) {
                            // Keeps the original alpha on the accent. An original tint of
                            // 0x80DDDDDD, for example, becomes the accent at alpha 0x80, so faded
                            // icons stay faded.
                            v.imageTintList = android.content.res.ColorStateList.valueOf(
                                ColorUtils.setAlphaComponent(accent, Color.alpha(originalColor)),
                            )
                        }
                    }

                    is ProgressBar -> {
                        val originalTint = v.getTag(R.id.dashboard_original_progress_tint)
                        // The pair of original indeterminate and progress tints is saved once and
                        // never overwritten.
                        if (originalTint !is Pair<*, *>) {
                            v.setTag(R.id.dashboard_original_progress_tint, Pair(v.indeterminateTintList, v.progressTintList))
                        }
                        val colorStateList = android.content.res.ColorStateList.valueOf(accent)

                        val currentIsDark = ThemeManager.getCurrentIsDarkMode(v.context)
                        val (progressColor, trackColor) = getSimpleProgressColors(currentIsDark)

                        val currentIndeterminateTint = v.indeterminateTintList
                        // A null tint is tested as TRANSPARENT, which shouldAdjustNeutralColor
                        // rejects, so untinted bars keep their indeterminate look.
                        if (shouldAdjustNeutralColor(currentIndeterminateTint?.defaultColor ?: Color.TRANSPARENT)) {
                            v.indeterminateTintList = colorStateList
                        }

                        // Bars with a progress drawable take the fixed black or white Simple
                        // colors rather than the accent; only bars without one fall back to the
                        // accent tint.
                        if (v.progressDrawable != null) {
                            val fgTint = android.content.res.ColorStateList.valueOf(progressColor)
                            val bgTint = android.content.res.ColorStateList.valueOf(trackColor)

                            // mutate() gives this bar its own drawable state, so the tint does not
                            // spread to other bars sharing the same drawable resource.
                            val progressDrawable = v.progressDrawable.mutate()
                            progressDrawable.setTintList(fgTint)
                            v.progressDrawable = progressDrawable
                            v.progressBackgroundTintList = bgTint
                        } else {
                            val currentProgressTint = v.progressTintList
                            if (shouldAdjustNeutralColor(currentProgressTint?.defaultColor ?: Color.TRANSPARENT)) {
                                v.progressTintList = colorStateList
                            }
                        }
                    }

                    else -> {
                        // Catches every other view, layouts included, but only those with a
                        // background tint list; gray tints become the accent at the same alpha.
                        val originalBg = v.getTag(R.id.dashboard_original_background_tint) as? android.content.res.ColorStateList
                            ?: v.backgroundTintList
                        if (originalBg != null) {
                            v.setTag(R.id.dashboard_original_background_tint, originalBg)
                            val originalBgColor = originalBg.defaultColor
                            if (shouldAdjustNeutralColor(originalBgColor)) {
                                v.backgroundTintList = android.content.res.ColorStateList.valueOf(
                                    ColorUtils.setAlphaComponent(accent, Color.alpha(originalBgColor)),
                                )
                            }
                        }
                    }
                }
            }
            // Cards with a custom theme: tint the compact/route title, icon and test button by id.
            if (theme != null) {
                // These lookups search the whole root view, not just contentSurface, so they also
                // reach compact and route headers outside it.
                listOf(R.id.compact_title, R.id.route_title).forEach {
                    view.findViewById<TextView>(it)?.setTextColor(accent)
                }
                listOf(R.id.compact_icon, R.id.route_icon).forEach { id ->
                    view.findViewById<View>(id)?.background?.mutate()?.setTint(accent)
                }
                // The test button is tinted only on route-style cards, those with a route_title.
                view.findViewById<ImageView>(R.id.test_button)
                    ?.takeIf { view.findViewById<View>(R.id.route_title) != null }
                    ?.imageTintList = android.content.res.ColorStateList.valueOf(accent)
            }
            // Runs after the walk, so its rounded fills replace whatever the generic pass did to
            // the ranking bars.
            if (card.type == CardType.ACTIVITY_RANKING) {
                applyActivityRankingProgressStyle(contentSurface, isDark)
            }
            val simpleBw = if (isDark) Color.WHITE else Color.BLACK
            // view.findViewById searches the whole card, so a grip outside contentSurface is
            // handled too. Its tint is saved before filtering, for gradient mode to restore.
            view.findViewById<ImageView>(R.id.resize_handle)?.let { img ->
                val saved = img.getTag(R.id.dashboard_original_image_tint)
                if (saved !is android.content.res.ColorStateList) {
                    img.setTag(R.id.dashboard_original_image_tint, img.imageTintList)
                }
                img.setColorFilter(simpleBw)
            }
            // The delete button goes black or white here. Its pre-filter tint is saved for
            // restoring later.
            applyDeleteButtonTint(view, isDark)
        } else {
            // When the card owns its surface, gradientRes is null as well (see above), so neither
            // gradient is painted and the card's own background stays.
            if (theme != null && !surfaceHolderOwnsBackground) {
                // Custom theme gradient
                contentSurface.background = theme.toDrawable(
                    context.resources.getDimension(R.dimen.dashboard_card_corner_radius),
                )
                // The compact surface, if present, gets the same theme gradient as the content
                // surface.
                view.findViewById<View>(R.id.compact_surface)?.background = theme.toDrawable(
                    context.resources.getDimension(R.dimen.dashboard_card_corner_radius),
                )
                val gradientFrom = theme.start
                // The mode wheel's thumb icon takes the theme's start color.
                view.findViewById<ModeSwitchView>(R.id.mode_wheel)
                    ?.setThumbIconColor(gradientFrom)
                val gradientTo = theme.end
                // blendARGB at 0.3 keeps 70% of the first color. The title scrim therefore leans
                // toward the end color and the bottom scrim toward the start color, each fading
                // from alpha 220 to 0.
                val titleScrimColor = ColorUtils.blendARGB(gradientTo, gradientFrom, 0.3f)
                val bottomScrimColor = ColorUtils.blendARGB(gradientFrom, gradientTo, 0.3f)
                // Scrims fade from the blended theme color to transparent.
                view.findViewById<View>(R.id.title_scrim)?.background = GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    intArrayOf(
                        ColorUtils.setAlphaComponent(titleScrimColor, 220),
                        ColorUtils.setAlphaComponent(titleScrimColor, 0),
                    ),
                )
                view.findViewById<View>(R.id.bottom_scrim)?.background = GradientDrawable(
                    GradientDrawable.Orientation.BOTTOM_TOP,
                    intArrayOf(
                        ColorUtils.setAlphaComponent(bottomScrimColor, 220),
                        ColorUtils.setAlphaComponent(bottomScrimColor, 0),
                    ),
                )
            } else if (gradientRes != null) {
                // Drawable-based gradient, used when there is no custom theme and the name
                // resolved to a resource.
                contentSurface.setBackgroundResource(gradientRes)
            }
            // Put back each view's saved original text color and tints.
            traverse(contentSurface) { v ->
                if (v is TextView) {
                    val orig = v.getTag(R.id.dashboard_original_text_color)
                    if (orig is Int) {
                        v.setTextColor(orig)
                    }
                }
                if (v is ImageView) {
                    val origTint = v.getTag(R.id.dashboard_original_image_tint)
                    if (origTint is ColorStateList) v.imageTintList = origTint
                }
                if (v is ProgressBar) {
                    val origTints = v.getTag(R.id.dashboard_original_progress_tint)
                    if (origTints is Pair<*, *>) {
                        v.indeterminateTintList = origTints.first as? ColorStateList
                        v.progressTintList = origTints.second as? ColorStateList
                    }
                }
                val origBg = v.getTag(R.id.dashboard_original_background_tint)
                if (origBg is ColorStateList) v.backgroundTintList = origBg
            }
            // Gradient mode swaps the Simple rounded fills for the drawable resources used on
            // gradient cards.
            if (card.type == CardType.ACTIVITY_RANKING) {
                val bars = ArrayList<View>()
                traverse(contentSurface) { v ->
                    if (v.id == R.id.progress_bar) bars.add(v)
                }
                bars.forEach { bar ->
                    bar.setBackgroundResource(R.drawable.bg_progress_bar_foreground)
                    val parent = bar.parent as? ViewGroup
                    // The bar's track is the first sibling in the same parent.
                    val track = parent?.let { p ->
                        (0 until p.childCount).firstNotNullOfOrNull { index ->
                            p.getChildAt(index).takeIf { it !== bar }
                        }
                    }
                    // The track is the first child that is not the bar itself; a bar with no
                    // parent or no sibling gets no track.
                    track?.setBackgroundResource(R.drawable.bg_progress_bar_background)
                }
            }
            // Transparent, so the gradient painted on the content surface is what shows through.
            cardView?.setCardBackgroundColor(Color.TRANSPARENT)
            // Gradient cards carry the edge highlight foreground.
            if (cardView != null && cardView.foreground !is GradientCardEdgeHighlightDrawable) {
                // Added only once, so repeated passes do not stack new drawables.
                cardView.foreground = GradientCardEdgeHighlightDrawable(context)
            }
            // Restore the resize grip's saved tint and drop the simple-mode filter.
            view.findViewById<ImageView>(R.id.resize_handle)?.let { img ->
                img.imageTintList =
                    img.getTag(R.id.dashboard_original_image_tint) as? ColorStateList
                // Clearing the filter matters: Simple mode drove the grip's color through
                // setColorFilter, which would otherwise still cover the restored tint.
                img.colorFilter = null
            }
            // With a painted gradient the delete button gets its saved tint back. On a card
            // without one it keeps the black or white filter, as in Simple mode.
            if (gradientRes != null || theme != null) {
                view.findViewById<ImageView>(R.id.delete_button)?.let { img ->
                    img.imageTintList = img.getTag(
                        R.id.dashboard_original_image_tint,
                    ) as? android.content.res.ColorStateList
                    img.colorFilter = null
                }
            } else {
                applyDeleteButtonTint(view, isDark)
            }
        }

        // Run the card's post-theme hook, if it set one.
        (view.getTag(R.id.dashboard_post_theme_sync) as? Function0<*>)?.invoke()
    }

    /**
     * Theme taken from the first and last colors of the card's gradient drawable, or null when
     * there is none (or on API levels below 24).
     */
    fun defaultThemeOf(context: Context, card: DashboardCard): CardTheme? {
        // GradientDrawable.getColors needs API 24, hence the early null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return null
        val gradientRes = gradientNameOf(context, card)?.let { name ->
            context.resources.getIdentifier(name, "drawable", context.packageName).takeIf { it != 0 }
        } ?: return null
        // Only a plain GradientDrawable has colors to read; layer lists or other drawables give
        // null.
        val gradient = ContextCompat.getDrawable(context, gradientRes) as? GradientDrawable ?: return null
        val colors = gradient.colors ?: return null
        if (colors.size < 2) return null
        // Only the two end stops are used, so a three-stop gradient loses its middle color.
        return CardTheme(colors.first(), colors.last())
    }

    // endregion

    // region Simple-theme accent matte
    /**
     * Applies the Simple-theme re-tint with the default blue accent to a subtree, when the Simple
     * dashboard theme is enabled. Colors are derived from the originals saved in view tags so the
     * tint never compounds across repeated passes.
     */
    fun applySimpleThemeToSubtreeIfNeeded(root: View) {
        val context = root.context
        // The setting is read from the store on every call. When Simple is off the subtree is left
        // exactly as it is.
        if (!UiStore(context).dashboardSimpleThemeEnabled) {
            return
        }

        val isDark = ThemeManager.getCurrentIsDarkMode(context)
        // The accent is always the default blue here, unlike applyCardTheme, which derives it from
        // the card.
        val accent = ContextCompat.getColor(context, R.color.dashboard_accent_blue)

        traverse(root) { v ->
            when (v) {
                is TextView -> {
                    // Same tag-based original tracking as in applyCardTheme, so both functions can
                    // run on the same views without compounding.
                    val originalColor = v.getTag(R.id.dashboard_original_text_color) as? Int
                        ?: v.currentTextColor
                    if (originalColor != v.getTag(R.id.dashboard_original_text_color)) {
                        v.setTag(R.id.dashboard_original_text_color, originalColor)
                    }

                    val fixedSimpleColor = v.getTag(R.id.dashboard_simple_fixed_text_color) as? Int
                    if (fixedSimpleColor != null) {
                        v.setTextColor(fixedSimpleColor)
                    } else {
                        val adjustedColor = when {
                            v.id == R.id.card_title || v.id == R.id.fixed_card_title -> accent
                            v.id == R.id.connection_proxy -> {
                                val a = if (isDark) 210 else 180
                                ColorUtils.setAlphaComponent(if (isDark) Color.WHITE else Color.BLACK, a)
                            }
                            shouldAdjustNeutralColor(originalColor) -> {
                                val alpha = Color.alpha(originalColor)
                                when {
                                    alpha >= 230 -> ContextCompat.getColor(context, R.color.fly_text_primary)
                                    alpha >= 180 -> ContextCompat.getColor(context, R.color.fly_text_secondary)
                                    else -> ContextCompat.getColor(context, R.color.fly_text_tertiary)
                                }
                            }
                            else -> originalColor
                        }
                        v.setTextColor(adjustedColor)
                    }
                }

                is ImageView -> {
                    val originalTint = v.getTag(R.id.dashboard_original_image_tint) as? android.content.res.ColorStateList
                        ?: v.imageTintList
                    if (originalTint != v.getTag(R.id.dashboard_original_image_tint)) {
                        v.setTag(R.id.dashboard_original_image_tint, originalTint)
                    }
                    val originalColor = originalTint?.defaultColor

                    if (v.id == R.id.resize_handle) {
                        v.setColorFilter(if (isDark) Color.WHITE else Color.BLACK)
                    } else if (originalColor != null && shouldAdjustNeutralColor(originalColor)) {
                        v.imageTintList = android.content.res.ColorStateList.valueOf(
                            ColorUtils.setAlphaComponent(accent, Color.alpha(originalColor)),
                        )
                    }
                }

                is ProgressBar -> {
                    val originalTint = v.getTag(R.id.dashboard_original_progress_tint)
                    if (originalTint !is Pair<*, *>) {
                        v.setTag(R.id.dashboard_original_progress_tint, Pair(v.indeterminateTintList, v.progressTintList))
                    }
                    val colorStateList = android.content.res.ColorStateList.valueOf(accent)

                    // Reads dark mode from the bar's own context; the track and fill colors below
                    // depend only on that flag.
                    val currentIsDark = ThemeManager.getCurrentIsDarkMode(v.context)
                    val (progressColor, trackColor) = getSimpleProgressColors(currentIsDark)

                    val currentIndeterminateTint = v.indeterminateTintList
                    if (shouldAdjustNeutralColor(currentIndeterminateTint?.defaultColor ?: Color.TRANSPARENT)) {
                        v.indeterminateTintList = colorStateList
                    }

                    if (v.progressDrawable != null) {
                        val fgTint = android.content.res.ColorStateList.valueOf(progressColor)
                        val bgTint = android.content.res.ColorStateList.valueOf(trackColor)

                        val progressDrawable = v.progressDrawable.mutate()
                        progressDrawable.setTintList(fgTint)
                        v.progressDrawable = progressDrawable
                        v.progressBackgroundTintList = bgTint
                    } else {
                        val currentProgressTint = v.progressTintList
                        if (shouldAdjustNeutralColor(currentProgressTint?.defaultColor ?: Color.TRANSPARENT)) {
                            v.progressTintList = colorStateList
                        }
                    }
                }

                else -> {
                    val originalBg = v.getTag(R.id.dashboard_original_background_tint) as? android.content.res.ColorStateList
                        ?: v.backgroundTintList
                    if (originalBg != null) {
                        v.setTag(R.id.dashboard_original_background_tint, originalBg)
                        val originalBgColor = originalBg.defaultColor
                        if (shouldAdjustNeutralColor(originalBgColor)) {
                            v.backgroundTintList = android.content.res.ColorStateList.valueOf(
                                ColorUtils.setAlphaComponent(accent, Color.alpha(originalBgColor)),
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Simple-mode style for Activity Ranking progress bars: each `R.id.progress_bar` gets a rounded
     * fill, and its first sibling (the track) a fainter rounded fill.
     */
    fun applyActivityRankingProgressStyle(root: View?, isDark: Boolean) {
        if (root == null) return
        val (foregroundColor, trackColor) = getSimpleProgressColors(isDark)
        // Scales the track alpha by 64/255 in integer math. The light track's alpha of 35 gives
        // 35*64/255 = 8, and the dark track's 40 gives 10.
        val glowColor = ColorUtils.setAlphaComponent(trackColor, Color.alpha(trackColor) * 64 / 255)
        val bars = ArrayList<View>()
        traverse(root) { view ->
            if (view.id == R.id.progress_bar) bars.add(view)
        }
        bars.forEach { bar ->
            val radius = 3f * bar.context.resources.displayMetrics.density
            // A fresh drawable for each bar, so no two bars share one drawable.
            bar.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(foregroundColor)
                cornerRadius = radius
            }
            // A bar with no parent layout still gets its fill but no track.
            val parent = bar.parent as? ViewGroup ?: return@forEach
            val track = (0 until parent.childCount).firstNotNullOfOrNull { index ->
                parent.getChildAt(index).takeIf { it !== bar }
            }
            track?.background = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(glowColor)
                cornerRadius = radius
            }
        }
    }
    // endregion

    // region Network delay color
    /**
     * Colors the network delay text: in the Simple theme translucent black (light) or white (dark),
     * otherwise translucent white.
     */
    @JvmStatic fun applyNetworkStatsDelayTextColor(delayText: TextView?) {
        if (delayText == null) return
        val context = delayText.context

        // The Simple setting and dark mode are read fresh on each call. Callers should re-run this
        // after either one changes.
        val simple = UiStore(context).dashboardSimpleThemeEnabled
        val isDark = ThemeManager.getCurrentIsDarkMode(context)
        delayText.setTextColor(
            if (simple) {
                ColorUtils.setAlphaComponent(
                    if (isDark) Color.WHITE else Color.BLACK,
                    if (isDark) 230 else 190,
                )
            } else {
                // Gradient mode ignores dark mode, since the text always sits on the colored
                // gradient.
                ColorUtils.setAlphaComponent(Color.WHITE, 230)
            },
        )
    }
    // endregion

    // region Helpers
    /** Whichever theme color contrasts more with the card background, or the primary text color if neither is legible. */
    fun simpleAccentOf(context: Context, theme: CardTheme, isDark: Boolean): Int {
        // ColorUtils.calculateContrast rejects a translucent background, so the card color is
        // forced opaque before comparing.
        val cardBg = ContextCompat.getColor(
            context,
            if (isDark) R.color.fly_card_background_dark else R.color.fly_card_background,
        ).let { ColorUtils.setAlphaComponent(it, 255) }
        val start = theme.start
        val end = theme.end
        // A tie keeps the start color. For example, if the end color reaches a ratio of 4.1
        // against the card and the start only 1.5, end is picked.
        val picked = if (ColorUtils.calculateContrast(start, cardBg) <
            ColorUtils.calculateContrast(end, cardBg)
        ) end else start
        // Below a 2.0 contrast ratio even the better color is unreadable, so the primary text
        // color is used instead.
        val legible = ColorUtils.calculateContrast(picked, cardBg) >= 2.0
        return if (legible) picked else ContextCompat.getColor(context, R.color.fly_text_primary)
    }

    /** Gradient drawable resource name for a card, or null if it has none. */
    fun gradientNameOf(context: Context, card: DashboardCard): String? =
        card.gradientBackground
            ?: if (card.type == CardType.USAGE) {
                // An explicit gradientBackground on the card wins. Otherwise usage cards pick from
                // the UsageCard gradients by variant, clamped into range: with four gradients,
                // variant 7 becomes index 3 and -1 becomes 0.
                UsageCard.GRADIENTS[UsageCard.variantOf(context, card.id).coerceIn(0, UsageCard.GRADIENTS.size - 1)]
            } else {
                // Any other type not in the fallback map gives null, and with it no gradient and
                // the default accent.
                fallbackGradientByType[card.type]
            }

    /**
     * Pre-order, depth-first walk that visits the root first, then each descendant; recursion
     * depth follows the view tree's depth.
     */
    fun traverse(view: View?, action: (View) -> Unit) {
        if (view == null) return
        action(view)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                traverse(view.getChildAt(i), action)
            }
        }
    }

    /** True for light, non-transparent grays (equal RGB channels above 160). */
    fun shouldAdjustNeutralColor(color: Int): Boolean {
        // Only a color that is exactly 0 is excluded. A transparent white such as 0x00FFFFFF still
        // counts as a neutral gray, and alpha is ignored otherwise.
        if (color == Color.TRANSPARENT) return false
        val red = Color.red(color)
        val green = Color.green(color)
        val blue = Color.blue(color)
        // 0xFFCCCCCC (204, 204, 204) qualifies; 0xFF888888 (136) is too dark; 0xFFCCCCCD fails
        // because its channels differ.
        return red == green && green == blue && red > 160
    }

    /** Progress and track colors for the Simple theme. */
    fun getSimpleProgressColors(isDark: Boolean): Pair<Int, Int> {
        // Dark mode uses translucent white on the dark card, light mode translucent black; the
        // track is far fainter than the fill.
        val progressColor = if (isDark) {
            ColorUtils.setAlphaComponent(Color.WHITE, 220)
        } else {
            ColorUtils.setAlphaComponent(Color.BLACK, 200)
        }
        val trackColor = if (isDark) {
            ColorUtils.setAlphaComponent(Color.WHITE, 40)
        } else {
            ColorUtils.setAlphaComponent(Color.BLACK, 35)
        }

        return Pair(progressColor, trackColor)
    }

    /**
     * Returns the view itself if it is a CardView, else the first one found depth-first among its
     * children, else null.
     */
    fun findCardView(view: View): CardView? {
        if (view is CardView) return view
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findCardView(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
    // endregion

    // region Delete button tint
    fun applyDeleteButtonTint(view: View, isDark: Boolean) {
        // Cards without a delete button are skipped.
        val deleteButton = view.findViewById<ImageView>(R.id.delete_button) ?: return
        val saved = deleteButton.getTag(R.id.dashboard_original_image_tint)
        // The tint is saved only when no ColorStateList is stored yet, so the value gradient mode
        // restores is the one before any filter. The filter then overrides that tint while it is
        // set.
        if (saved !is android.content.res.ColorStateList) {
            deleteButton.setTag(R.id.dashboard_original_image_tint, deleteButton.imageTintList)
        }
        deleteButton.setColorFilter(if (isDark) Color.WHITE else Color.BLACK)
    }
    // endregion
}
