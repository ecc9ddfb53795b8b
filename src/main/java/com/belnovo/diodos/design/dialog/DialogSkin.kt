/*
 * Restyles an already-shown Android dialog into one visual skin: rounded card, window animation,
 * title and message text, text fields, radio rows and action buttons, tinted with one accent
 * colour. apply runs in two steps. It first finds the card and swaps its background right away. It
 * then registers a one-shot pre-draw listener that does the rest of the restyling once the view
 * tree is in place. The card found in the first step is handed to the second through a view tag,
 * and a second tag marks a dialog as already skinned. Button rows are rebuilt from their existing
 * buttons, each classified by its resource entry name and text colour, then laid out side by side
 * or stacked.
 */
package com.belnovo.diodos.design.dialog

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.StateListAnimator
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.Space
import android.widget.TextView

import androidx.transition.PathMotionMerged

import com.belnovo.diodos.design.util.getPrimaryColor
import com.belnovo.diodos.meta.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout

import java.util.Locale

/**
 * Applies the unified dialog skin to an already-shown [Dialog]: rounded surface card, window
 * animation, title/message typography, text fields, radio rows and action-button rows, all
 * tinted with [accent].
 */
object DialogSkin {

    // Resource-name words that mark an action as cancel / destructive / primary.
    val CANCEL_WORDS = listOf(
        "cancel", "negative", "close", "dismiss", "later", "skip", "secondary", "back", "no",
    )
    /**
     * Checked before both the red-colour test and CANCEL_WORDS, so an id containing one of these
     * words is destructive even if it also holds a cancel word.
     */
    val DESTRUCTIVE_WORDS = listOf(
        "delete", "remove", "clear", "reset", "exit", "uninstall", "discard", "destructive",
    )
    /**
     * Consulted only after the destructive and cancel checks have failed.
     */
    val PRIMARY_WORDS = listOf(
        "positive", "confirm", "ok", "agree", "save", "done", "apply", "download", "import",
        "add", "submit", "start", "install", "update", "yes", "continue", "retry", "open",
        "copy", "export", "primary",
    )

    /**
     * Chooses the fill and text colour in styleButton: PRIMARY gets the accent fill and white
     * text, the others get the raised fill.
     */
    enum class Role { PRIMARY, NORMAL, DESTRUCTIVE }

    /**
     * cancel is kept apart from role because a cancel button is NORMAL unless it is destructive,
     * yet still needs to be known when a stacked row is reordered.
     */
    data class Action(val button: TextView, val role: Role, val cancel: Boolean)

    /**
     * Returns silently when the dialog has no window or content frame. Calling it again on the
     * same root view does nothing, thanks to the dialog_skin_applied tag.
     */
    fun apply(dialog: Dialog, accent: Int = dialog.context.getPrimaryColor()) {
        val window = dialog.window ?: return
        val content = window.decorView.findViewById<ViewGroup>(android.R.id.content) ?: return
        /**
         * The first child of android.R.id.content is the dialog's own inflated layout. All lookups
         * below start from it.
         */
        val rootView = content.getChildAt(0)
        if (rootView == null) {
            // The layout may only be set after show(): retry once the content child exists.
            content.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // The listener removes itself on its first callback, so it fires at most once.
                    if (content.viewTreeObserver.isAlive) content.viewTreeObserver.removeOnPreDrawListener(this)
                    // Returning true lets this frame draw unchanged when there is still no layout
                    // to skin.
                    if (content.getChildAt(0) == null) return true
                    // Restarts apply from the top now that the root child exists. Returning false
                    // then cancels this drawing pass, so the unskinned layout is not drawn.
                    apply(dialog, accent)
                    return false
                }
            })
            return
        }
        // Idempotent: a dialog is skinned only once.
        if (rootView.getTag(R.id.dialog_skin_applied) == true) return
        /**
         * The tag is set before any restyling, so a re-entrant call made while the listeners below
         * are pending also returns early.
         */
        rootView.setTag(R.id.dialog_skin_applied, true)
        val ctx = dialog.context
        /**
         * A window gravity whose vertical part is BOTTOM marks a bottom sheet. A sheet gets a 24dp
         * corner and the sheet animation, everything else gets 34dp and the alert animation.
         */
        val isSheet = (window.attributes.gravity and Gravity.VERTICAL_GRAVITY_MASK) ==
            Gravity.BOTTOM

        // Breadth-first search (at most 5 levels) for the view carrying the dialog's card background.
        var level: List<View> = listOf(rootView)
        var card: View? = null
        /**
         * Depths 0 to 4 are searched, with the root itself at depth 0. The first view at the
         * shallowest depth whose background is a GradientDrawable becomes the card. If none is
         * found, card stays null and the card-related steps are skipped.
         */
        for (depth in 0 until 5) {
            card = level.firstOrNull { it.background is GradientDrawable }
            if (card != null) break
            level = level.flatMap { v ->
                if (v is ViewGroup) (0 until v.childCount).map { v.getChildAt(it) } else emptyList()
            }
        }
        if (card != null) {
            // The card is stored on the root view so the pre-draw pass below can read it back
            // without searching again.
            rootView.setTag(R.id.dialog_skin_card, card)
            card.background = DialogSurfaceDrawable(ctx, dp(ctx, if (isSheet) 24f else 34f))
        }
        /**
         * Window animations are applied even when no card was found.
         */
        window.setWindowAnimations(
            if (isSheet) R.style.DiodosDialogSheetAnimation else R.style.DiodosDialogAlertAnimation,
        )

        /**
         * A root that is not a ViewGroup has no children to restyle, so apply stops after the card
         * and animation steps.
         */
        val scene = rootView as? ViewGroup ?: return
        // The heavy restyling runs once, right before the next frame, when the views are in place.
        scene.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                // The listener removes itself first so the restyle runs once, even though it adds,
                // removes and resizes views that trigger further layout passes.
                if (scene.viewTreeObserver.isAlive) scene.viewTreeObserver.removeOnPreDrawListener(this)

                val context = scene.context
                // The fields and button rows are collected before any view is changed, because the
                // row step below removes and re-adds children.
                val fields = findFields(scene)
                val buttonRows = findButtonRows(scene)
                val dialogWindow = dialog.window
                // Sheet state is re-read from the window at draw time rather than reusing isSheet.
                val bottomSheet = dialogWindow != null &&
                    (dialogWindow.attributes.gravity and Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM
                val cardView = scene.getTag(R.id.dialog_skin_card) as? View
                // The compact layout applies only to non-sheet dialogs that have at least one
                // action row and a skinned card.
                val designCompactDialog = !bottomSheet && buttonRows.isNotEmpty() && cardView != null

                if (designCompactDialog && cardView != null) {
                    val metrics = context.resources.displayMetrics
                    if (dialogWindow != null) {
                        val attrs = dialogWindow.attributes
                        if (attrs != null) {
                            val width = attrs.width
                            // Narrow explicitly sized dialogs that are not (nearly) full width.
                            if (width > 0 && width <= metrics.widthPixels * 0.92f) {
                                // Example at 1080px width and density 2.75: 1080 - 220 = 860,
                                // which lies inside the range 770 to 957, so the width becomes
                                // 860px. The height is kept as it was.
                                dialogWindow.setLayout(
                                    (metrics.widthPixels - dp(context, 80f))
                                        .coerceIn(dp(context, 280f), dp(context, 348f)),
                                    attrs.height,
                                )
                            }
                        }
                    }
                    // The card's own padding and zero margins replace whatever the layout set. The
                    // 14dp contentPad below then indents the title and message further.
                    cardView.setPadding(
                        dp(context, 16f), dp(context, 21f), dp(context, 16f), dp(context, 16f),
                    )
                    (cardView.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.setMargins(0, 0, 0, 0)
                        cardView.layoutParams = it
                    }
                }

                // fe is true when the dialog has no TextInputLayout. Title alignment and message
                // margins depend on it.
                val fe = fields.isEmpty()
                // Non-compact dialogs keep their existing horizontal text padding.
                val contentPad = if (designCompactDialog) dp(context, 14f) else 0

                // Title: the binder's dialog_title, else the first bold non-button TextView child.
                val titleId = scene.resources.getIdentifier("dialog_title", "id", scene.context.packageName)
                // getIdentifier returns 0 when the id is not defined in this package, and that
                // case skips straight to the child scan.
                var titleHost: TextView? =
                    (if (titleId != 0) scene.findViewById<View>(titleId) else null) as? TextView
                if (titleHost == null) {
                    for (i in 0 until scene.childCount) {
                        val v = scene.getChildAt(i)
                        // Only direct children of the scene are scanned, and clickable TextViews
                        // are excluded so a button label is never taken as the title.
                        if (v is TextView && !isActionView(v) && v.typeface?.isBold == true) {
                            titleHost = v
                            break
                        }
                    }
                }
                // With input fields present, the title is centred in the default weight. Without
                // them, it is start-aligned and semibold.
                titleHost?.let { tv ->
                    if (!fe) {
                        tv.gravity = Gravity.CENTER
                        tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
                        tv.typeface = Typeface.DEFAULT
                    } else {
                        tv.gravity = Gravity.START or Gravity.CENTER_VERTICAL
                        tv.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                        tv.typeface = semibold()
                    }
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                    // Only the horizontal padding is replaced. The vertical padding is kept.
                    tv.setPadding(contentPad, tv.paddingTop, contentPad, tv.paddingBottom)
                    (tv.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.bottomMargin = 0
                        tv.layoutParams = it
                    }
                }

                // The message is restyled only when a dialog_message id exists and resolves to a
                // TextView. No fallback search is done.
                val messageId = scene.resources.getIdentifier("dialog_message", "id", scene.context.packageName)
                val messageHost = (if (messageId != 0) scene.findViewById<View>(messageId) else null) as? TextView
                messageHost?.let { tv ->
                    tv.gravity = Gravity.START or Gravity.TOP
                    tv.textAlignment = View.TEXT_ALIGNMENT_VIEW_START
                    // The extra line spacing is given in pixels, so 2dp adds 2 × density px
                    // between lines on top of the normal height.
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                    tv.setLineSpacing(dp(context, 2f).toFloat(), 1f)
                    tv.setPadding(contentPad, tv.paddingTop, contentPad, tv.paddingBottom)
                    (tv.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        // With fields present the message gets 8dp above and 4dp below to separate
                        // it from them. Without fields it gets 6dp above and 0 below.
                        it.topMargin = dp(context, if (!fe) 8f else 6f)
                        it.bottomMargin = if (!fe) dp(context, 4f) else 0
                        tv.layoutParams = it
                    }
                }

                // Each field loses its box and floating label, and its EditText gets its own
                // rounded background that carries the focus stroke.
                fields.forEach { til ->
                    val c2 = til.context
                    // A field counts as multiline if either maxLines or minLines is above 1, and
                    // such a field gets the smaller 18dp corner. A missing EditText counts as
                    // single-line.
                    val multiline = (til.editText?.maxLines ?: 1) > 1 || (til.editText?.minLines ?: 1) > 1
                    val fieldCorner = dp(c2, if (multiline) 18f else 24f).toFloat()
                    // The box background is turned off so the EditText's own drawable is the only
                    // visible surface.
                    til.boxBackgroundMode = TextInputLayout.BOX_BACKGROUND_NONE
                    val hint = til.hint
                    if (!hint.isNullOrEmpty()) {
                        // Move the floating label into the field as a plain placeholder.
                        til.hint = null
                        // The label is disabled as well as cleared, and the text is copied into
                        // the EditText only when it has no hint of its own. An existing
                        // placeholder is therefore never overwritten.
                        til.isHintEnabled = false
                        if (til.editText?.hint.isNullOrEmpty()) {
                            til.editText?.hint = hint
                        }
                    }
                    (til.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        // Fields get a uniform 8dp top spacing and no bottom margin.
                        it.topMargin = dp(c2, 8f)
                        it.bottomMargin = 0
                        til.layoutParams = it
                    }
                    til.editText?.let { et ->
                        val fill = raisedFill(c2)
                        // Both states share the fill and corner radius. Only the focused state
                        // adds a 2dp accent stroke.
                        val focused = GradientDrawable().apply {
                            cornerRadius = fieldCorner
                            setColor(fill)
                            setStroke(dp(c2, 2f), accent)
                        }
                        val unfocused = GradientDrawable().apply {
                            cornerRadius = fieldCorner
                            setColor(fill)
                        }
                        et.background = StateListDrawable().apply {
                            // Order matters: a StateListDrawable picks the first matching entry,
                            // and the empty state set matches everything. Listing it first would
                            // hide the focused stroke.
                            addState(intArrayOf(android.R.attr.state_focused), focused)
                            addState(intArrayOf(), unfocused)
                        }
                        val horizontal = dp(c2, 16f)
                        et.setPadding(horizontal, dp(c2, 12f), horizontal, dp(c2, 12f))
                        et.minHeight = dp(c2, 48f)
                        et.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                        // The alpha is (255 × 0.3).toInt() = 76, so selected text is highlighted
                        // with the accent at about 30% opacity.
                        et.highlightColor = Color.argb(
                            (255 * 0.3f).toInt().coerceIn(0, 255),
                            Color.red(accent), Color.green(accent), Color.blue(accent),
                        )
                    }
                }

                findRadios(scene).forEach { rb ->
                    val c2 = rb.context
                    val darkMode = (c2.resources.configuration.uiMode and
                        Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
                    // A checked radio takes the accent. Other states take a translucent white in
                    // night mode or a translucent black otherwise.
                    rb.buttonTintList = ColorStateList(
                        arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
                        intArrayOf(accent, if (darkMode) 0x99FFFFFF.toInt() else 0x66000000),
                    )
                    rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                    // setMinHeight is a TextView property and setMinimumHeight a View property, so
                    // both are set to make each row at least 48dp tall.
                    rb.minHeight = dp(c2, 48f)
                    rb.minimumHeight = dp(c2, 48f)
                    rb.setPadding(dp(c2, 12f), 0, dp(c2, 12f), 0)
                    rb.gravity = Gravity.CENTER_VERTICAL
                    // The white fill is used only as a ripple mask, so it limits the ripple to a
                    // rounded 14dp shape and is never drawn itself.
                    val rowMask = GradientDrawable().apply {
                        cornerRadius = dp(c2, 14f).toFloat()
                        setColor(Color.WHITE)
                    }
                    // The null content layer leaves the row transparent at rest, so only the press
                    // ripple is visible.
                    rb.background = RippleDrawable(
                        ColorStateList.valueOf(if (darkMode) 0x26FFFFFF else 0x14000000),
                        null,
                        rowMask,
                    )
                    (rb.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.topMargin = 0
                        it.bottomMargin = 0
                        rb.layoutParams = it
                    }
                }

                // Width available to a button row, used to decide between side-by-side and stacked.
                val metrics = dialog.context.resources.displayMetrics
                // The available width is estimated from window attributes, not from a measured
                // view.
                val attrs = dialog.window?.attributes
                // A non-positive width, such as MATCH_PARENT (-1) or WRAP_CONTENT (-2), falls back
                // to 85% of the screen: 1080px × 0.85 = 918px.
                val dialogWidth = attrs?.width?.takeIf { it > 0 } ?: (metrics.widthPixels * 0.85f).toInt()
                val sceneMargins = scene.layoutParams as? ViewGroup.MarginLayoutParams
                // Example: a width of 918 with 24px margins on each side and no padding leaves
                // 870px for a row.
                val available = dialogWidth -
                    (if (sceneMargins != null) sceneMargins.leftMargin + sceneMargins.rightMargin else 0) -
                    scene.paddingLeft - scene.paddingRight

                // This is the largest count of visible buttons in any row. It decides whether an
                // outside tap may still cancel the dialog.
                var maxVisibleButtons = 0
                buttonRows.forEach { row ->
                    val c2 = row.context
                    val actions = ArrayList<Action>()
                    // Only action views are kept as buttons. Spacers and other non-action children
                    // are left out and are dropped when the row is rebuilt.
                    val texts = (0 until row.childCount)
                        .map { row.getChildAt(it) }
                        .filter { isActionView(it) }
                        .map { it as TextView }
                    texts.forEachIndexed { i, b ->
                        val key = runCatching { b.resources.getResourceEntryName(b.id) }.getOrDefault("")
                        // Matching works on whole underscore-separated words. "button_no" matches
                        // "no", but "button_now" does not.
                        val words = key.lowercase(Locale.ROOT).split('_')
                        // Example: an id of "btn_cancel" splits into [btn, cancel] and matches
                        // CANCEL_WORDS.
                        val isCancel = CANCEL_WORDS.any { it in words }
                        val curColor = b.currentTextColor
                        // The order of the branches decides the role. Example: text colour
                        // 0xFFE53935 has red 229, green 57 and blue 53, so it passes the red test
                        // and becomes DESTRUCTIVE, unless a destructive word has already matched.
                        val role = when {
                            DESTRUCTIVE_WORDS.any { it in words } -> Role.DESTRUCTIVE
                            // A clearly red text color marks a destructive action.
                            Color.red(curColor) > 180 && Color.green(curColor) < 120 &&
                                Color.blue(curColor) < 120 -> Role.DESTRUCTIVE
                            // A cancel word wins over any primary word. An id like "no_save" is
                            // NORMAL.
                            isCancel -> Role.NORMAL
                            PRIMARY_WORDS.any { it in words } -> Role.PRIMARY
                            // Without a hint, only the last button of the row is primary.
                            i != texts.lastIndex -> Role.NORMAL
                            else -> Role.PRIMARY
                        }
                        // Actions keep the row's original child order. That order is used as-is
                        // when the buttons sit side by side.
                        actions.add(Action(b, role, isCancel))
                    }
                    // Each button is styled before its label is measured below, so the measurement
                    // uses the final text size, typeface and padding.
                    actions.forEach { styleButton(it.button, it.role, accent) }

                    // Buttons with visibility GONE are left out of the layout decision but are
                    // still re-added to the row.
                    val visible = actions.filter { it.button.visibility != View.GONE }
                    val gap = dp(c2, 8f)
                    // Side by side for a single button, or for two whose labels fit in half the width.
                    val sideBySide = when {
                        // Zero or one visible button is always laid out horizontally.
                        visible.size <= 1 -> true
                        // Example: with 870px available and 8dp = 22px gap, each half is 424px.
                        // Minus 44px padding on each side, every label must measure at most 336px.
                        visible.size == 2 -> visible.all { action ->
                            val b = action.button
                            // The width is measured from the button's current Paint, without
                            // wrapping or any icon width.
                            b.paint.measureText(b.text.toString()) <=
                                (available - gap) / 2 - b.paddingLeft - b.paddingRight
                        }
                        else -> false
                    }
                    val buttonHeight = dp(c2, 48f)
                    // sortedWith is stable, so a stacked row keeps non-cancel buttons in their
                    // original order and moves cancel buttons to the bottom.
                    val ordered: List<Action> =
                        if (sideBySide) actions else actions.sortedWith(compareBy { it.cancel })
                    // The same button views are re-added after this call, so their ids and click
                    // listeners stay attached.
                    row.removeAllViews()
                    // Side-by-side buttons each get weight 1 with zero width and share the row
                    // evenly. Stacked buttons fill the width. Both are 48dp tall.
                    row.orientation = if (sideBySide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
                    row.gravity = Gravity.CENTER
                    (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                        it.width = ViewGroup.LayoutParams.MATCH_PARENT
                        row.layoutParams = it
                    }
                    var firstAdded = true
                    ordered.forEach { action ->
                        val lp = if (sideBySide) LinearLayout.LayoutParams(0, buttonHeight, 1f)
                                 else LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonHeight)
                        // A gap goes only before the second and later visible buttons. A leading
                        // GONE button does not push a margin onto the first visible one.
                        if (!firstAdded && action.button.visibility != View.GONE) {
                            if (sideBySide) lp.marginStart = gap else lp.topMargin = gap
                        }
                        // firstAdded stays true across GONE buttons for the same reason.
                        if (action.button.visibility != View.GONE) firstAdded = false
                        row.addView(action.button, lp)
                    }
                    // Only visible buttons count toward this maximum.
                    maxVisibleButtons = maxOf(maxVisibleButtons, visible.size)
                    // In compact dialogs the row sits 20dp below the content with no side margins,
                    // so it spans the card's padded width.
                    if (designCompactDialog) {
                        (row.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                            it.topMargin = dp(context, 20f)
                            it.bottomMargin = 0
                            it.leftMargin = 0
                            it.rightMargin = 0
                            row.layoutParams = it
                        }
                    }
                }

                // Dim the window behind compact dialogs.
                if (designCompactDialog && dialogWindow != null && PathMotionMerged.resolveMode(context) != 3) {
                    // The dim is applied only when PathMotion.resolveMode(context) does not return
                    // 3. It is 0.48 in night mode and 0.2 otherwise.
                    val wa = dialogWindow.attributes
                    wa.dimAmount = if ((context.resources.configuration.uiMode and
                            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES) 0.48f else 0.2f
                    // The attributes object is assigned back because editing the fetched copy
                    // alone does not update the window.
                    dialogWindow.attributes = wa
                }
                // Dialogs offering a real choice must not be dismissed by an outside tap.
                if (maxVisibleButtons >= 2) {
                    // Dialogs whose rows have only one visible button keep the default outside-tap
                    // behaviour.
                    dialog.setCanceledOnTouchOutside(false)
                }
                // Returning false cancels this drawing pass, so the pre-restyle layout is never
                // drawn.
                return false
            }
        })
    }

    /**
     * The + 0.5 rounds to the nearest pixel. Example: 21dp at density 2.75 gives 57.75 + 0.5 =
     * 58.25, which truncates to 58px.
     */
    fun dp(ctx: Context, v: Float): Int = (v * ctx.resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Any Button counts except check boxes, switches and radio buttons. A plain TextView counts
     * only if it is clickable or already has a click listener.
     */
    fun isActionView(view: View): Boolean =
        view !is CompoundButton &&
            (view is Button || (view is TextView && (view.isClickable || view.hasOnClickListeners())))

    /**
     * Returns TextInputLayouts in depth-first child order.
     */
    private fun findFields(root: View): ArrayList<TextInputLayout> {
        val result = ArrayList<TextInputLayout>()
        fun walk(v: View) {
            if (v is TextInputLayout) {
                result.add(v)
                // The walk does not go into a TextInputLayout, so its inner EditText and nested
                // views are never visited.
                return
            }
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(root)
        return result
    }

    /** Horizontal LinearLayouts whose only visible content are action views. */
    private fun findButtonRows(root: View): ArrayList<LinearLayout> {
        // Rows are returned in depth-first order, and a matched row is not searched further.
        val result = ArrayList<LinearLayout>()
        fun walk(v: View) {
            if (v !is ViewGroup) return
            // Only horizontal LinearLayouts are tested. Vertical ones and other containers are
            // walked into.
            if (v is LinearLayout && v.orientation == LinearLayout.HORIZONTAL) {
                var actionCount = 0
                var onlyActions = true
                for (i in 0 until v.childCount) {
                    val child = v.getChildAt(i)
                    // Space widgets, views whose exact class is View, and GONE children do not
                    // disqualify a row. Any other visible non-action child does.
                    if (isActionView(child)) {
                        actionCount++
                    } else if (child !is Space && child.javaClass != View::class.java &&
                        child.visibility != View.GONE
                    ) {
                        // One disqualifying child ends the scan. The walk then continues into this
                        // layout's children, so a nested row can still be found.
                        onlyActions = false
                        break
                    }
                }
                // A row made only of Spacers and dividers has no actions and is not collected.
                if (onlyActions && actionCount > 0) {
                    result.add(v)
                    // Matched rows are not searched further, so nested LinearLayouts inside them
                    // are never treated as separate rows.
                    return
                }
            }
            // Every non-matching ViewGroup is searched fully, one child at a time.
            for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return result
    }

    /**
     * Collects RadioButtons depth-first. The walk stops at each match, so nested views inside a
     * RadioButton are never visited.
     */
    private fun findRadios(root: View): ArrayList<RadioButton> {
        val result = ArrayList<RadioButton>()
        fun walk(v: View) {
            if (v is RadioButton) {
                result.add(v)
                // A RadioButton is a leaf for this walk.
                return
            }
            if (v is ViewGroup) {
                for (i in 0 until v.childCount) walk(v.getChildAt(i))
            }
        }
        walk(root)
        return result
    }

    /**
     * Gives the neutral fill used for input fields and non-primary buttons, chosen by night mode.
     */
    fun raisedFill(ctx: Context): Int {
        val dark = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // When PathMotion.resolveMode returns 1 the fill is opaque. Otherwise it is a translucent
        // colour laid over whatever is behind the view.
        return if (PathMotionMerged.resolveMode(ctx) == 1) {
            if (dark) 0xFF3A3A3C.toInt() else 0xFFEFEFF2.toInt()
        } else if (dark) 0x21FFFFFF else 0x24787880
    }

    /**
     * Explicit weight 600 needs Typeface.create(Typeface, int, boolean), added in API 28. Older
     * releases fall back to bold.
     */
    fun semibold(): Typeface =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            Typeface.create(Typeface.DEFAULT, 600, false)
        else Typeface.DEFAULT_BOLD

    /**
     * Called once per action from the row step in apply, before the label is measured. It replaces
     * the button's background, text colours, typeface, size, padding and press animation.
     */
    fun styleButton(view: TextView, role: Role, accent: Int) {
        val ctx = view.context
        val dark = (ctx.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val raised = raisedFill(ctx)
        // PRIMARY buttons are filled with the accent. NORMAL and DESTRUCTIVE buttons share the
        // raised fill and differ only in text colour.
        val fill = when (role) {
            Role.PRIMARY -> accent
            else -> raised
        }
        val textColor = when (role) {
            Role.PRIMARY -> Color.WHITE
            Role.NORMAL -> if (dark) Color.WHITE else Color.BLACK
            Role.DESTRUCTIVE -> if (dark) 0xFFFF4245.toInt() else 0xFFFF383C.toInt()
        }
        // The MaterialButton's own shape settings are aligned with the custom background so they
        // do not disagree with the 24dp drawable set below.
        if (view is MaterialButton) {
            // The tint is cleared so the custom background is not recoloured by the
            // MaterialButton's tint.
            view.backgroundTintList = null
            view.strokeWidth = 0
            // With the insets at zero, the drawn background fills the full 48dp row height set in
            // apply.
            view.insetTop = 0
            view.insetBottom = 0
            view.iconPadding = dp(ctx, 6f)
            view.cornerRadius = dp(ctx, 24f)
        }
        // A 24dp radius on a 48dp-tall button gives fully rounded ends.
        val radius = dp(ctx, 24f).toFloat()
        val shape = GradientDrawable().apply {
            cornerRadius = radius
            setColor(fill)
        }
        // The mask keeps the press ripple inside the rounded shape. Its colour itself is never
        // drawn.
        val mask = GradientDrawable().apply {
            cornerRadius = radius
            setColor(Color.WHITE)
        }
        // The ripple colour is translucent white in night mode and translucent black otherwise.
        view.background = RippleDrawable(
            ColorStateList.valueOf(if (dark) 0x26FFFFFF else 0x1A000000),
            shape,
            mask,
        )
        // Disabled text keeps the role colour at alpha (255 × 0.35).toInt() = 89. The disabled
        // entry comes first because the empty state set matches every state.
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(-android.R.attr.state_enabled), intArrayOf()),
                intArrayOf(
                    Color.argb(
                        (255 * 0.35f).toInt().coerceIn(0, 255),
                        Color.red(textColor), Color.green(textColor), Color.blue(textColor),
                    ),
                    textColor,
                ),
            ),
        )
        // Theme defaults such as all-caps and letter spacing are overridden so every skinned
        // button looks the same.
        view.isAllCaps = false
        view.letterSpacing = 0f
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
        view.typeface = if (role == Role.PRIMARY) semibold()
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) Typeface.create(Typeface.DEFAULT, 500, false)
            else Typeface.DEFAULT
        // Minimums are cleared so the 48dp layout height assigned by the row step sets the size,
        // not the theme's minimums.
        view.minHeight = 0
        view.minimumHeight = 0
        view.minWidth = 0
        view.minimumWidth = 0
        view.gravity = Gravity.CENTER
        val horizontal = dp(ctx, 16f)
        view.setPadding(horizontal, 0, horizontal, 0)
        view.elevation = 0f
        // elevation is zeroed above and the state-list animator is replaced by a scale animator,
        // so the pressed state never raises a shadow.
        view.stateListAnimator = pressAnimator(view)
    }

    /** Shrinks the button while pressed and springs it back on release. */
    private fun pressAnimator(view: TextView): StateListAnimator = StateListAnimator().apply {
        // Animates both axes to the same target at once, so the button shrinks or grows evenly
        // about its pivot.
        fun scale(to: Float, duration: Long, overshoot: Boolean): AnimatorSet = AnimatorSet().apply {
            playTogether(
                ObjectAnimator.ofFloat(view, View.SCALE_X, to),
                ObjectAnimator.ofFloat(view, View.SCALE_Y, to),
            )
            // Pressing uses a short 110ms decelerating shrink. Releasing uses a longer 260ms
            // overshoot, which briefly goes past 1.0 before settling.
            this.duration = duration
            interpolator = if (overshoot) OvershootInterpolator(2f) else DecelerateInterpolator()
        }
        // The press animation runs only while the button is both pressed and enabled.
        addState(
            intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled),
            scale(0.96f, 110L, false),
        )
        // The empty state set matches every other state, so this entry must come last. Any
        // release, or a disable while pressed, returns the scale to 1.
        addState(intArrayOf(), scale(1f, 260L, true))
    }
}
