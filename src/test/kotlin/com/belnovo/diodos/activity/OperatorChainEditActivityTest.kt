/*
 * Sends a three-operator chain into OperatorChainEditActivity through newIntent, reorders and
 * deletes rows with their buttons, saves, and reads the returned chain back with extractChain. The
 * final equality check therefore depends on newIntent and extractChain agreeing on how the chain
 * is stored in an intent, and on OperatorChain comparing its operators by value.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.converter.OperatorChain
import com.belnovo.diodos.converter.ProxyOperator.DedupOp
import com.belnovo.diodos.converter.ProxyOperator.RegexFilterOp
import com.belnovo.diodos.converter.ProxyOperator.SortOp
import com.belnovo.diodos.converter.SortDirection
import com.belnovo.diodos.meta.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class OperatorChainEditActivityTest {
    @Test
    fun reorderedAndTrimmedChainGoesBackToTheConverter() {
        val dedup = DedupOp(DedupOp.KeyMode.NAME)
        val filter = RegexFilterOp("HK")
        val sort = SortOp(SortOp.SortField.NAME, SortDirection.ASC)
        val intent = OperatorChainEditActivity.newIntent(RuntimeEnvironment.getApplication(), OperatorChain(listOf(dedup, filter, sort)))
        val activity = Robolectric.buildActivity(OperatorChainEditActivity::class.java, intent).setup().get()
        val rows = activity.findViewById<ViewGroup>(R.id.list_operators)
        fun row(i: Int) = rows.getChildAt(i)

        // The first row cannot move up, so its up button starts disabled.
        assertEquals(false, row(0).findViewById<View>(R.id.btn_move_up).isEnabled)
        // Trace: [dedup, filter, sort] with row 0 moved down becomes [filter, dedup, sort];
        // deleting row 2 then drops sort, which leaves two rows.
        row(0).findViewById<View>(R.id.btn_move_down).performClick()
        row(2).findViewById<View>(R.id.btn_delete).performClick()
        assertEquals(2, rows.childCount)
        activity.findViewById<View>(R.id.btn_save).performClick()

        // The shadow exposes the result code and intent that the save click set on the activity.
        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertEquals(OperatorChain(listOf(filter, dedup)), OperatorChainEditActivity.extractChain(result.resultIntent))
    }
}
