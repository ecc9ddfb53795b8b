/*
 * Runs one of three actions on the proxy fragment, chosen by classId: 0 finishes an alphabet-index
 * touch gesture, 1 marks an override refresh as pending and asks the fragment to refresh, and any
 * other value opens the proxy icons screen. Case 0 works through several shared fragment fields in
 * a fixed order: the scheduled frame callback, the pending index, the tracking flag, the saved
 * display mode, the index window and finally the gesture-moved flag. Every path returns Unit.
 */
package com.belnovo.diodos.fragment

import android.content.Intent
import android.view.Choreographer
import android.widget.Toast
import com.belnovo.diodos.activity.ProxyIconsActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ProxyDisplayMode

/**
 * 代理页回调：0 字母索引触摸结束，1 覆盖配置变更后刷新，其余打开代理图标页
 */
class ProxyFragmentAction(
    val fragment: ProxyFragment,
    val classId: Int
) : Function0<Any?> {
    override fun invoke(): Any {
        when (classId) {
            0 -> {
                // Removes the queued frame callback and clears its flag, so the fragment no longer
                // treats a frame as scheduled.
                if (fragment.alphabetIndexFrameScheduled) {
                    Choreographer.getInstance()
                        .removeFrameCallback(fragment.alphabetIndexFrameCallback)
                    fragment.alphabetIndexFrameScheduled = false
                }
                val pendingIndex = fragment.pendingAlphabetIndex
                // A value of -1 means nothing is pending. The field is reset before the selection
                // is applied, so the same index is applied only once.
                if (pendingIndex >= 0) {
                    fragment.pendingAlphabetIndex = -1
                    fragment.applyAlphabetIndexSelection(pendingIndex)
                }
                fragment.alphabetIndexTracking = false
                // The display mode is saved together with the group only in tab mode, and only
                // when a group name is set.
                if (fragment.currentDisplayMode === ProxyDisplayMode.TAB && fragment.selectedProxyGroup.length > 0) {
                    fragment.saveDisplayMode(fragment.currentDisplayMode, fragment.selectedProxyGroup)
                }
                // 按最后选中的索引同步字母索引的可见窗口
                val safeGroups = fragment.proxyGroupAdapter.proxyGroups.toList()
                val groupCount = safeGroups.size
                val lastIndex = fragment.lastAlphabetIndex
                // The window moves only when the last index lies inside the current group list.
                // With 5 groups, 0 to 4 pass, while -1 or 5 skip the update.
                if (lastIndex >= 0 && lastIndex < groupCount) {
                    when (fragment.currentDisplayMode) {
                        ProxyDisplayMode.TAB -> {
                            fragment.alphabetIndexView.updateScrollWindowForTabMode(
                                fragment.lastAlphabetIndex,
                                groupCount
                            )
                        }

                        else -> {
                            val indexView = fragment.alphabetIndexView
                            val targetIndex = fragment.lastAlphabetIndex
                            // Nothing changes while the index view reports that it is tracking a
                            // touch. The window also stays put when all letters already fit.
                            if (!indexView.isTracking) {
                                val alphabetList = indexView.alphabetList
                                if (alphabetList.isNotEmpty() && alphabetList.size > indexView.maxVisibleItems) {
                                    // The window start is proportional to the target's place among
                                    // the groups. With 11 groups, target 5, 30 letters and 10
                                    // visible: progress = 5/10 = 0.5, maxStart = 20, windowStart =
                                    // 10. A single group gives progress 0, which also avoids
                                    // dividing by zero.
                                    val progress = (if (groupCount > 1) targetIndex.toFloat() / (groupCount - 1) else 0f)
                                        .coerceIn(0f, 1f)
                                    val maxStart = alphabetList.size - indexView.maxVisibleItems
                                    val windowStart = (progress * maxStart).toInt().coerceIn(0, maxStart)
                                    // The list is rebuilt and redrawn only when the start actually
                                    // changes.
                                    if (windowStart != indexView.windowStartIndex) {
                                        indexView.windowStartIndex = windowStart
                                        indexView.updateDisplayList()
                                        indexView.invalidate()
                                    }
                                }
                            }
                        }
                    }
                }
                fragment.alphabetIndexGestureMoved = false
                return Unit
            }

            1 -> {
                fragment.pendingOverrideRefresh = true
                fragment.refreshForOverrideChangedIfVisible()
                return Unit
            }

            else -> {
                // If starting the activity throws, a short toast is shown instead, and only when
                // the fragment still has a context.
                try {
                    val intent = Intent(fragment.requireContext(), ProxyIconsActivity::class.java)
                    fragment.startActivity(intent)
                } catch (error: Exception) {
                    val context = fragment.context
                    if (context != null) {
                        Toast.makeText(
                            context,
                            fragment.getString(R.string.open_settings_page_failed),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                return Unit
            }
        }
    }
}
