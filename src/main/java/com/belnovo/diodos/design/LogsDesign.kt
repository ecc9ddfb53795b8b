/*
 * The saved-logs screen: a list of log files, a row that starts live logcat and a button that
 * deletes every saved file. Taps become Request values on the requests channel; the activity reads
 * them and does the work. requestDeleteAll asks for confirmation first.
 */
package com.belnovo.diodos.design

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import com.belnovo.diodos.LogsActivity
import com.belnovo.diodos.SharedFunction
import com.belnovo.diodos.databinding.DesignLogsBinding
import com.belnovo.diodos.design.adapter.LogFileAdapter
import com.belnovo.diodos.design.model.LogFile
import com.belnovo.diodos.design.util.patchDataSet
import com.belnovo.diodos.design.util.root
import com.belnovo.diodos.dialog.TunStackModeDialog
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

class LogsDesign(private val activity: LogsActivity) : Design<LogsDesign.Request>(activity) {
    sealed class Request {
        object StartLogcat : Request()
        object DeleteAll : Request()
        data class OpenFile(val file: LogFile) : Request()
    }

    private val binding = DesignLogsBinding.inflate(activity.layoutInflater, activity.root, false)

    // A tap on a row sends OpenFile for that file (SharedFunction branch 26).
    private val adapter = LogFileAdapter(activity, SharedFunction(26, this))

    override val root: View
        get() = binding.root

    suspend fun patchLogs(logs: List<LogFile>) {
        adapter.patchDataSet(adapter::logs, logs, LogFile::fileName)
    }

    /**
     * Shows the delete confirmation and returns true only when the delete button was pressed.
     */
    suspend fun requestDeleteAll(): Boolean {
        return withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { ctx ->
                val dialog = TunStackModeDialog(
                    activity,
                    activity.getString(R.string.delete_all_logs),
                    activity.getString(R.string.delete_all_logs_warn),
                    DeleteAllConfirmAnswer(ctx, true),
                    DeleteAllConfirmAnswer(ctx, false),
                )
                dialog.setOnDismissListener { if (ctx.isActive) ctx.resume(false) }
                ctx.invokeOnCancellation { dialog.dismiss() }
                dialog.show()
            }
        }
    }

    init {
        binding.mSelf = this
        binding.invalidateAll()

        binding.activityBarLayout.findViewById<View>(R.id.activity_bar_close_view)?.setOnClickListener {
            (context as Activity).finish()
        }

        binding.recyclerList.layoutManager = LinearLayoutManager(activity)
        binding.recyclerList.adapter = adapter
    }
}

/**
 * One button of the delete confirmation: resumes the waiting requestDeleteAll with its result,
 * once.
 */
class DeleteAllConfirmAnswer(
    private val continuation: CancellableContinuation<Boolean>,
    private val result: Boolean,
) : () -> Unit {
    override fun invoke() {
        if (continuation.isActive) continuation.resume(result)
    }
}
