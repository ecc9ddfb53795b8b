/*
 * Handles clicks for the iperf screen, with caseId fixed per view. The action button cancels the
 * running test or starts a new one. The direction, duration and parallel pickers open only when
 * activity.client is null, so settings cannot change while a test runs. Each picker lists its
 * items in the order of the array that the matching IperfParamPickHandler case indexes into. That
 * keeps a chosen index pointing at the right value.
 */
package com.belnovo.diodos.activity

import android.view.View
import com.belnovo.diodos.dialog.DiodosListPickerDialog
import com.belnovo.diodos.dialog.UpToDateDialog
import com.belnovo.diodos.meta.R

/** Click handler for the iperf screen's views; [caseId] selects the view. */
class IperfClickListener(val activity: IperfActivity, val caseId: Int) : View.OnClickListener {

    override fun onClick(view: View) {
        when (caseId) {
            0 -> activity.finish()
            1 -> activity.enterManualTarget(true)
            2 -> activity.discover()
            // Toggling the switch fires its checked-change listener, where the server is started
            // or stopped.
            3 -> activity.serverSwitch.toggle()
            4 -> {
                // the action button stops a running test, otherwise starts one
                val client = activity.client
                if (client != null) {
                    // client is cleared before cancel, so the later completion post for this
                    // client fails its identity check and cannot overwrite the cancelled status.
                    activity.client = null
                    client.cancel()
                    activity.actionButton.setText(R.string.iperf_start)
                    activity.statusText.setText(R.string.iperf_status_cancelled)
                } else {
                    activity.startTest()
                }
            }
            5 -> activity.chooseTarget()
            6 -> {
                if (activity.client == null) {
                    val items = listOf(
                        DiodosListPickerDialog.Item(14, activity.getString(R.string.iperf_upload_desc), null, false),
                        DiodosListPickerDialog.Item(14, activity.getString(R.string.iperf_download_desc), null, false)
                    )
                    val title = activity.getString(R.string.iperf_direction)
                    UpToDateDialog(activity, title, items, IperfParamPickHandler(activity, 1)).show()
                }
            }
            7 -> {
                if (activity.client == null) {
                    // The items follow DURATIONS in order, so the chosen index maps straight back
                    // to a duration value.
                    val items = IperfActivity.DURATIONS.map {
                        DiodosListPickerDialog.Item(14, activity.getString(R.string.iperf_seconds, it), null, false)
                    }
                    val title = activity.getString(R.string.iperf_duration)
                    UpToDateDialog(activity, title, items, IperfParamPickHandler(activity, 3)).show()
                }
            }
            else -> {
                if (activity.client == null) {
                    // The items follow PARALLELS in order, so the index picked in the dialog maps
                    // straight back to a stream count.
                    val items = IperfActivity.PARALLELS.map {
                        DiodosListPickerDialog.Item(14, activity.getString(R.string.iperf_streams, it), null, false)
                    }
                    val title = activity.getString(R.string.iperf_parallel)
                    UpToDateDialog(activity, title, items, IperfParamPickHandler(activity, 0)).show()
                }
            }
        }
    }
}
