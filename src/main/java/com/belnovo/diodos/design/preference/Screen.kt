/*
 * Acts as the coroutine scope for building a preference screen in an activity, and takes its
 * coroutine context from the Design it delegates to. It keeps the root LinearLayout along with a
 * current card and card container. Those two start null and can be reassigned.
 */
package com.belnovo.diodos.design.preference

import android.content.Context
import android.widget.LinearLayout
import com.belnovo.diodos.design.Design
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.CoroutineScope

interface PreferenceScreen : CoroutineScope {
    val context: Context
    val root: LinearLayout
    var currentCard: MaterialCardView?
    var currentCardContainer: LinearLayout?
}

class PreferenceScreenImpl(
    design: Design<*>,
    override val context: Context,
    override val root: LinearLayout,
) : PreferenceScreen, CoroutineScope by design {
    override var currentCard: MaterialCardView? = null
    override var currentCardContainer: LinearLayout? = null
}

/**
 * Builds the rows into a vertical LinearLayout; the caller adds screen.root to its layout.
 */
fun Design<*>.preferenceScreen(
    context: Context,
    configure: PreferenceScreen.() -> Unit,
): PreferenceScreen {
    val root = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
    }
    val screen = PreferenceScreenImpl(this, context, root)
    screen.configure()
    return screen
}
