/*
 * Serves several focus-change callbacks through one class, choosing the behavior by classId and
 * casting owner to match, and every branch acts only on gaining focus. Branch 0 adjusts the
 * MTRActivity sheet, and branch 1 posts a scroll runnable on the settings activity's scroll view.
 * Branches 2 and 3 clear the search field error, and any other id checks the url_custom radio
 * button.
 */
package com.belnovo.diodos.activity

import android.view.View
import android.widget.RadioGroup

import com.belnovo.diodos.SharedPostedRunnable
import com.belnovo.diodos.agent.AiAgentSettingsActivity
import com.belnovo.diodos.dialog.FindReplaceBottomSheet
import com.belnovo.diodos.dialog.SearchBottomSheet
import com.belnovo.diodos.meta.R

public final class SharedFocusChangeListener(
    private val classId: Int,
    private val owner: Any
) : View.OnFocusChangeListener {
    public override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (classId) {
            0 -> {
                if (hasFocus) {
                    val bottomSheet = (owner as MTRActivity).bottomSheet
                    // Posted so the heights are read after any pending layout; because the outer
                    // check needs the current height below max, the inner test reduces to current
                    // below default.
                    bottomSheet.post {
                        val currentHeight = bottomSheet.currentHeight
                        val maxHeight = bottomSheet.maxHeight
                        if (currentHeight < maxHeight) {
                            val defaultHeight = bottomSheet.defaultHeight
                            if (currentHeight < defaultHeight || currentHeight >= maxHeight) {
                                bottomSheet.animateToHeight(defaultHeight)
                            }
                        }
                    }
                }
            }
            1 -> {
                if (hasFocus) {
                    val activity = owner as AiAgentSettingsActivity
                    activity.scrollView.post(SharedPostedRunnable(v, 9, activity))
                }
            }
            2 -> {
                if (hasFocus) {
                    (owner as FindReplaceBottomSheet).searchInputLayout.error = null
                }
            }
            3 -> {
                if (hasFocus) {
                    (owner as SearchBottomSheet).searchInputLayout.error = null
                }
            }
            else -> {
                if (hasFocus) {
                    (owner as RadioGroup).check(R.id.url_custom)
                }
            }
        }
    }
}
