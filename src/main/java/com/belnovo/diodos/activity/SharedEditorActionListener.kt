/*
 * Maps one TextView editor-action callback onto several owners, picking the branch by classId and
 * casting owner to that branch's type, so a mismatched owner throws ClassCastException. Each
 * branch returns true, which consumes the action, only for its listed action ids. Branch 0 calls
 * MTRActivity.startMTR for ids 2 or 6, and any classId other than 0, 1 or 2 reaches the
 * SearchBottomSheet branch.
 */
package com.belnovo.diodos.activity

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.belnovo.diodos.agent.AiAgentFragment
import com.belnovo.diodos.dialog.GotoLineDialog
import com.belnovo.diodos.dialog.SearchBottomSheet

public final class SharedEditorActionListener(
    private val owner: Any, private val classId: Int
) : TextView.OnEditorActionListener {
    public override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        when (classId) {
            0 -> {
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    (owner as MTRActivity).startMTR()
                    return true
                }
                return false
            }
            1 -> {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    (owner as AiAgentFragment).sendMessage()
                    return true
                }
                return false
            }
            2 -> {
                if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE) {
                    (owner as GotoLineDialog).btnConfirm.performClick()
                    return true
                }
                return false
            }
            else -> {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    (owner as SearchBottomSheet).performFind(true)
                    return true
                }
                return false
            }
        }
    }
}
