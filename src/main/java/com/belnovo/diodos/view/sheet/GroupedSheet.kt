/*
 * Builds an inset-grouped settings list by appending views, in call order, to one vertical
 * LinearLayout: optional section headers, rounded cards of rows, and footnotes. Callers invoke
 * header, card and footer in the order they should appear, since each call only appends to the
 * end. card checks the tag on the container's last child to decide whether a 22dp gap is needed
 * after an earlier card or footer. Inside a card, the Card builder's item, row and field each
 * insert a hairline divider before themselves unless they are the card's first child. All sizes
 * are dp values multiplied by the screen density and truncated to whole pixels.
 */
package com.belnovo.diodos.view.sheet

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.text.InputType
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.belnovo.diodos.meta.R

/** Builds grouped settings cards inside a vertical container. */
class GroupedSheet(private val container: LinearLayout) {
    private val context: Context = container.context
    /**
     * Pixels per dp. Every dp size below is multiplied by this and truncated, so 16dp at density
     * 2.75 becomes 44px.
     */
    private val density: Float = context.resources.displayMetrics.density
    /**
     * A getter, so the color is looked up from the context on each use instead of being stored.
     */
    val secondary: Int get() = ContextCompat.getColor(context, R.color.fly_text_secondary)

    fun header(
        title: String = "",
        trailing: Pair<String, () -> Unit>? = null
    ) {
        // With neither a title nor a trailing action, only a blank gap is added: 4dp when it is
        // the container's first child, otherwise 22dp to set it apart from what came before.
        if (title.isEmpty() && trailing == null) {
            space(if (container.childCount == 0) 4f else 22f)
            return
        }

        // Uses the same rule as the blank case, with a smaller top gap only for the very first
        // section.
        val topGap = if (container.childCount == 0) 4f else 22f
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            // Bottom gravity keeps the label and the trailing action aligned on the row's lower
            // edge, just above the card that follows.
            gravity = Gravity.BOTTOM
            setPadding(
                (16 * density).toInt(),
                (topGap * density).toInt(),
                (16 * density).toInt(),
                (7 * density).toInt()
            )
        }

        val label = TextView(context).apply {
            text = title
            setTextColor(secondary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
        }
        // Zero width with weight 1 lets the title take all leftover space, which pushes the
        // trailing action to the far end.
        row.addView(label, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

        // trailing pairs the action's label with the callback run when that label is tapped.
        if (trailing != null) {
            row.addView(TextView(context).apply {
                text = trailing.first
                setTextColor(ContextCompat.getColor(context, R.color.fly_primary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f)
                setOnClickListener { trailing.second() }
            })
        }

        container.addView(row)
    }

    fun card(build: Card.() -> Unit) {
        // On an empty container the index is -1 and getChildAt returns null, so the first card
        // gets no leading gap.
        val previous = container.getChildAt(container.childCount - 1)
        // A header already carries its own top padding, so this 22dp spacer is added only when a
        // card or footer directly precedes the new card.
        if (previous != null && (previous.tag == CARD_TAG || previous.tag == FOOTER_TAG)) {
            container.addView(
                View(context),
                LinearLayout.LayoutParams(MATCH_PARENT, (22 * density).toInt())
            )
        }

        val card = LinearLayout(context).apply {
            // The tag lets a later card or header sequence recognize this view through the check
            // above.
            tag = CARD_TAG
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            background = GradientDrawable().apply {
                // The radius is truncated to whole pixels before use.
                cornerRadius = (16 * density).toInt().toFloat()
                setColor(ContextCompat.getColor(context, R.color.settings_card_background))
            }
            // Clipping to the rounded background's outline keeps row backgrounds and press ripples
            // inside the corners.
            clipToOutline = true
        }
        // The builder fills the card before it is attached, and the card starts empty, so the
        // first row added gets no divider.
        Card(card).build()
        container.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Adds small secondary text under a card. Its tag makes the next card start after a 22dp gap.
     */
    fun footer(text: String) {
        val label = TextView(context).apply {
            this.text = text
            setTextColor(secondary)
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            setLineSpacing(0f, 1.15f)
            setPadding(
                (16 * density).toInt(),
                (7 * density).toInt(),
                (16 * density).toInt(),
                0
            )
            tag = FOOTER_TAG
        }
        container.addView(label)
    }

    /**
     * Adds an empty view of the given height in dp, used as vertical spacing.
     */
    private fun space(height: Float) {
        container.addView(
            View(context),
            LinearLayout.LayoutParams(MATCH_PARENT, (height * density).toInt())
        )
    }

    /** Resource id of the theme's selectable item background. */
    private fun selectableBackground(): Int {
        val value = TypedValue()
        // With resolveRefs set to true, the attribute is followed to the drawable it references,
        // and that drawable's id ends up in resourceId.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        return value.resourceId
    }

    /**
     * Builds rows into one card view. Every builder method calls divider first, so each row after
     * the first is separated from the one above by a line.
     */
    inner class Card internal constructor(val view: LinearLayout) {
        fun item(
            title: String,
            subtitle: String? = null,
            icon: Int? = null,
            iconColor: Int = Color.TRANSPARENT,
            chevron: Boolean = false,
            titleColor: Int? = null,
            accessory: ImageView? = null,
            onClick: () -> Unit
        ) {
            // With an icon, the divider starts at 62dp. That is 16dp row padding plus the 30dp
            // icon plus its 16dp margin, so the line begins under the text instead of under the
            // icon.
            divider(if (icon != null) 62f else 16f)
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                // Rows are at least 50dp tall, even with a single short title.
                minimumHeight = (50 * density).toInt()
                setPadding(
                    (16 * density).toInt(),
                    (9 * density).toInt(),
                    (14 * density).toInt(),
                    (9 * density).toInt()
                )
            }

            if (icon != null) {
                row.addView(ImageView(context).apply {
                    setImageResource(icon)
                    // The glyph is tinted white so it stands out on the colored square filled with
                    // iconColor.
                    imageTintList = ColorStateList.valueOf(Color.WHITE)
                    setPadding(
                        (5 * density).toInt(),
                        (5 * density).toInt(),
                        (5 * density).toInt(),
                        (5 * density).toInt()
                    )
                    background = GradientDrawable().apply {
                        cornerRadius = (8 * density).toInt().toFloat()
                        setColor(iconColor)
                    }
                }, LinearLayout.LayoutParams((30 * density).toInt(), (30 * density).toInt()).apply {
                    marginEnd = (16 * density).toInt()
                })
            }

            val texts = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
            }
            texts.addView(TextView(context).apply {
                text = title
                setTextColor(titleColor ?: ContextCompat.getColor(context, R.color.fly_text_primary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            })
            // A null or empty subtitle adds no second line, so the title alone is centered in the
            // row.
            if (!subtitle.isNullOrEmpty()) {
                texts.addView(TextView(context).apply {
                    text = subtitle
                    setTextColor(secondary)
                    setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
                    setPadding(0, (2 * density).toInt(), 0, 0)
                })
            }
            row.addView(texts, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))

            // The accessory is placed after the texts and before any chevron. An Android view can
            // have only one parent, so each item needs its own ImageView.
            if (accessory != null) row.addView(accessory)
            row.setOnClickListener { onClick() }
            // The theme's selectable background gives the whole row a pressed state.
            row.setBackgroundResource(selectableBackground())

            if (chevron) {
                row.addView(ImageView(context).apply {
                    setImageResource(R.drawable.ic_baseline_chevron_right)
                    imageTintList = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.fly_text_tertiary))
                }, LinearLayout.LayoutParams((20 * density).toInt(), (20 * density).toInt()).apply {
                    marginStart = (4 * density).toInt()
                })
            }
            view.addView(row)
        }

        fun row(title: String, value: String?, valueColor: Int? = null) {
            // A null or blank value skips the row entirely, including its divider.
            if (value == null || value.isBlank()) return
            divider(16f)
            // Values longer than 26 characters switch to a stacked layout, with the title above
            // and the value below, wrapping and selectable. For example, a 40-character value is
            // stacked, while a 12-character value sits right-aligned on the title's line.
            val stacked = value.length > 26
            val row = LinearLayout(context).apply {
                orientation = if (stacked) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
                gravity = if (stacked) Gravity.START else Gravity.CENTER_VERTICAL
                minimumHeight = (46 * density).toInt()
                setPadding(
                    (16 * density).toInt(),
                    ((if (stacked) 10f else 11f) * density).toInt(),
                    (16 * density).toInt(),
                    ((if (stacked) 10f else 11f) * density).toInt()
                )
            }
            row.addView(TextView(context).apply {
                text = title
                // When stacked, the title becomes a small secondary label and the value takes the
                // primary color. Side by side, the two roles swap.
                setTextColor(if (stacked) secondary else ContextCompat.getColor(context, R.color.fly_text_primary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, if (stacked) 13f else 15f)
            }, if (stacked) LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT) else LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                marginEnd = (16 * density).toInt()
            })
            row.addView(TextView(context).apply {
                text = value
                // An explicit valueColor takes priority in both layouts.
                setTextColor(valueColor ?: if (stacked) ContextCompat.getColor(context, R.color.fly_text_primary) else secondary)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                gravity = if (stacked) Gravity.START else Gravity.END
                // Side by side, the value is kept to one line and cut with an ellipsis, so it
                // never wraps under the title.
                if (stacked) setTextIsSelectable(true) else {
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                }
                if (stacked) setPadding(0, (3 * density).toInt(), 0, 0)
            }, if (stacked) LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            else LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            view.addView(row)
        }

        /**
         * Returns the EditText so the caller can read or watch its text later. The label sits
         * above the input in a vertical box.
         */
        fun field(
            label: String,
            value: String? = null,
            hint: String? = null,
            inputType: Int = InputType.TYPE_CLASS_TEXT
        ): EditText {
            divider(16f)
            val box = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(
                    (16 * density).toInt(),
                    (10 * density).toInt(),
                    (16 * density).toInt(),
                    (10 * density).toInt()
                )
            }
            box.addView(TextView(context).apply {
                text = label
                setTextColor(secondary)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f)
            })
            val edit = EditText(context).apply {
                setText(value)
                setHint(hint)
                setHintTextColor(ContextCompat.getColor(context, R.color.fly_text_tertiary))
                setTextColor(ContextCompat.getColor(context, R.color.fly_text_primary))
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
                // Dropping the default background removes the underline, so the input blends into
                // the card.
                background = null
                setPadding(0, (4 * density).toInt(), 0, 0)
                // Single-line mode comes first, so a password input type still masks the text.
                setSingleLine(true)
                this.inputType = inputType
            }
            box.addView(edit, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            // Tapping anywhere in the box, including on the label, moves focus to the input.
            box.setOnClickListener { edit.requestFocus() }
            view.addView(box)
            return edit
        }

        fun divider(startPadding: Float) {
            // A child that would be the card's first gets no divider, so the top edge of the card
            // stays clean.
            if (view.childCount == 0) return
            view.addView(View(context).apply {
                setBackgroundColor(ContextCompat.getColor(context, R.color.fly_divider))
            }, LinearLayout.LayoutParams(MATCH_PARENT, maxOf(1, (0.5f * density).toInt())).apply {
                marginStart = (startPadding * density).toInt()
            })
        }
    }

    /**
     * These tags mark cards and footers in the container so that card can tell what precedes it.
     */
    private companion object {
        const val CARD_TAG = "grouped_card"
        const val FOOTER_TAG = "grouped_footer"
    }
}
