/*
 * The logcat screen: a list of log messages with, while streaming, a search and a stop action and,
 * for a saved file, search, delete and export actions. Taps become Request values on the requests
 * channel. A long press on a message copies its text to the clipboard.
 */
package com.belnovo.diodos.design

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import com.belnovo.diodos.adapter.STUNServerAdapter
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.databinding.DesignLogcatBinding
import com.belnovo.diodos.meta.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LogcatDesign(context: Context, streaming: Boolean) : Design<LogcatDesign.Request>(context) {
    enum class Request {
        Close, Delete, Export, Search
    }

    private val binding = DesignLogcatBinding.inflate(LayoutInflater.from(context), null, false)

    // Log-message mode of the shared adapter.
    private val adapter = STUNServerAdapter(context) { message: LogMessage ->
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("log", message.message))
        Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
    }

    override val root: View
        get() = binding.root

    /**
     * Shows messages, which holds the removed messages' successors and the appended ones; a
     * streaming list follows the newest message.
     */
    suspend fun patchMessages(messages: List<LogMessage>, removed: Int, appended: Int) {
        withContext(Dispatchers.Main) {
            adapter.servers = messages
            adapter.notifyItemRangeRemoved(0, removed)
            adapter.notifyItemRangeInserted(messages.size - appended, appended)
            if (binding.mStreaming && messages.isNotEmpty()) {
                binding.recyclerList.scrollToPosition(messages.size - 1)
            }
        }
    }

    init {
        binding.mSelf = this
        binding.setStreaming(streaming)
        binding.invalidateAll()

        binding.activityBarLayout.findViewById<View>(R.id.activity_bar_close_view)?.setOnClickListener {
            requests.trySend(Request.Close)
        }

        binding.recyclerList.layoutManager = LinearLayoutManager(context).apply {
            stackFromEnd = streaming
        }
        binding.recyclerList.adapter = adapter
    }
}
