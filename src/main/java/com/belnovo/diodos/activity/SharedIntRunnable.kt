/*
 * Runs one of several deferred actions that take a single int, selected by classId, with target
 * cast to the matching type. The int becomes the sheet height for MTRActivity, the argument to
 * onFontRetrievalFailed, a value forwarded to BackupRestoreActivity, or the progress for
 * LanguageDialog. It may also be the value for the card's icon and indicator updates, a horizontal
 * scroll offset, or a ProxyFragment adapter position.
 */
package com.belnovo.diodos.activity

import android.widget.HorizontalScrollView

import androidx.core.content.res.ResourcesCompat

import com.belnovo.diodos.design.SwipeableOutboundCard
import com.belnovo.diodos.dialog.LanguageDialog
import com.belnovo.diodos.fragment.ProxyFragment

public final class SharedIntRunnable(
    private val value: Int,
    private val classId: Int,
    private val target: Any
) : Runnable {
    public override fun run() {
        when (classId) {
            0 -> {
                (target as MTRActivity).bottomSheet.animateToHeight(value)
            }
            1 -> {
                (target as ResourcesCompat.FontCallback).onFontRetrievalFailed(value)
            }
            2 -> {
                BackupRestoreActivity.showReceiveProgress(
                    target as BackupRestoreActivity,
                    value
                )
            }
            3 -> {
                (target as LanguageDialog).updateProgress(value, "正在发送备份…")
            }
            4 -> {
                val card = target as SwipeableOutboundCard
                // The card is updated only while it is attached to a window; a detached card skips
                // the icon, indicator and adapter refresh.
                if (card.isAttachedToWindow) {
                    card.updateCheckIcons(value)
                    card.updateIndicatorsWithOffset(value, 0.0f)
                    card.viewPager.adapter?.notifyDataSetChanged()
                }
            }
            5 -> {
                (target as HorizontalScrollView).scrollTo(value, 0)
            }
            else -> {
                (target as ProxyFragment).proxyGroupAdapter.notifyItemChanged(value)
            }
        }
    }
}
