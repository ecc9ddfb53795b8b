/*
 * Log viewer. Without a file name it streams the core's log messages live, through the log
 * observer of the clash service, and saves them as it goes to a new clash-<time>.log file (one
 * "time:level:message" line each); with EXTRA_FILE_NAME it shows such a saved file, which can be
 * deleted or exported. Search filters the shown messages by a keyword.
 */
package com.belnovo.diodos

import android.net.Uri
import androidx.activity.result.contract.ActivityResultContracts
import android.widget.Toast
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.design.LogcatDesign
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.log.LogcatFilter
import com.belnovo.diodos.log.LogcatWriter
import com.belnovo.diodos.log.SharedRefCallback
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.service.remote.ILogObserver
import java.io.File
import java.io.OutputStreamWriter
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

/**
 * Either live streaming or saved-file viewing runs in main, chosen by whether a file name was
 * passed. Both add to messages, call refresh, and handle design requests until the activity's
 * scope is cancelled. refresh filters messages by keyword into shown, which the design displays
 * and export writes. keyword changes only through the search dialog, and each change triggers
 * another refresh.
 */
class LogcatActivity : BaseActivity() {

    /**
     * A cancelled document picker yields a null uri, so nothing is written and no toast appears.
     */
    private val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) launch { export(uri) }
    }

    /** Everything received or read; the design shows the messages matching [keyword]. */
    private val messages = ArrayList<LogMessage>()
    /**
     * The list last handed to the design: its size tells the next patch how many old rows to
     * replace, and export writes exactly these messages.
     */
    private var shown: List<LogMessage> = emptyList()
    private var keyword = ""

    override suspend fun main() {
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME)
        val design = LogcatDesign(this, fileName == null)
        setContentDesign(design)

        // The file name is resolved in cacheDir/logs, the same folder the saved-logs list reads.
        if (fileName == null) stream(design) else view(design, cacheDir.resolve("logs").resolve(fileName))
    }

    private suspend fun stream(design: LogcatDesign) {
        val received = Channel<LogMessage>(Channel.UNLIMITED)
        // trySend on the unlimited channel queues each message without suspending, so the observer
        // callback never waits on this loop.
        val observer = ILogObserver { received.trySend(it) }
        val clash = ClashManager.getInstance(this)
        clash.setLogObserver(observer)
        val writer = withContext(Dispatchers.IO) {
            cacheDir.resolve("logs").mkdirs()
            LogcatWriter(this@LogcatActivity)
        }
        try {
            while (isActive) {
                // Waits for whichever arrives first, a log message or a design request, so the
                // screen responds to requests while messages keep arriving.
                select<Unit> {
                    received.onReceive { message ->
                        withContext(Dispatchers.IO) {
                            writer.writer.write("${message.time.time}:${message.level.name}:${message.message}\n")
                            // Flushing after each line keeps the file complete up to the last
                            // message received.
                            writer.writer.flush()
                        }
                        messages.add(message)
                        // Live view keeps the newest MAX_MESSAGES.
                        if (messages.size > MAX_MESSAGES) messages.removeAt(0)
                        refresh(design)
                    }
                    design.requests.onReceive {
                        when (it) {
                            LogcatDesign.Request.Close -> finish()
                            LogcatDesign.Request.Search -> askKeyword(design)
                            else -> Unit
                        }
                    }
                }
            }
        } finally {
            // NonCancellable lets this cleanup run even though onDestroy cancelled the scope.
            // Removing the observer first stops new messages before the writer closes.
            withContext(NonCancellable) {
                runCatching { clash.setLogObserver(null) }
                withContext(Dispatchers.IO) { writer.close() }
            }
        }
    }

    private suspend fun view(design: LogcatDesign, file: File) {
        // An unreadable or missing file shows as an empty list instead of ending the screen.
        val lines = withContext(Dispatchers.IO) { runCatching { file.readLines() }.getOrDefault(emptyList()) }
        // Lines without a time of their own take the last one seen (SharedRefCallback branch 0).
        val lastDate = Ref.ObjectRef<Date>().apply { element = Date(0) }
        val parse = SharedRefCallback(lastDate, 0)
        // limit = 3 keeps any colons inside the message text, and empty lines are skipped before
        // parsing.
        lines.filter { it.isNotEmpty() }.forEach { messages.add(parse.invoke(it.split(":", limit = 3)) as LogMessage) }
        refresh(design)

        while (isActive) {
            when (design.requests.receive()) {
                LogcatDesign.Request.Close -> finish()
                LogcatDesign.Request.Delete -> {
                    withContext(Dispatchers.IO) { file.delete() }
                    finish()
                }
                // Exports the currently shown messages, which are filtered by the search keyword,
                // not the raw file.
                LogcatDesign.Request.Export -> exportLauncher.launch(file.name)
                LogcatDesign.Request.Search -> askKeyword(design)
            }
        }
    }

    private suspend fun refresh(design: LogcatDesign) {
        // Filtering is a case-insensitive substring match on the message text only. The copy keeps
        // later additions to messages out of shown.
        val next = if (keyword.isEmpty()) ArrayList(messages) else messages.filter { it.message.contains(keyword, ignoreCase = true) }
        val removed = shown.size
        shown = next
        design.patchMessages(next, removed, next.size)
    }

    private fun askKeyword(design: LogcatDesign) {
        LanBackupDialogStyler.show(
            context = this,
            title = getString(R.string.logcat_search_title),
            message = getString(R.string.logcat_search_message),
            hint = getString(R.string.logcat_search_title),
            initialValue = keyword,
            positiveText = getString(R.string.confirm),
            negativeText = getString(R.string.cancel),
        ) { text ->
            keyword = text.trim()
            // The dialog callback is not a suspend context, so the refresh is launched in the
            // activity's scope.
            launch { refresh(design) }
        }
    }

    /** Writes the shown messages, one "time:level:message" line each, to the chosen document. */
    private suspend fun export(uri: Uri) {
        val ok = withContext(Dispatchers.IO) {
            runCatching {
                // A null stream raises inside runCatching and so counts as a failed export.
                val stream = contentResolver.openOutputStream(uri) ?: error("no output stream")
                LogcatFilter(OutputStreamWriter(stream), this@LogcatActivity).use { out ->
                    shown.forEach { out.write("${it.time.time}:${it.level.name}:${it.message}\n") }
                }
            }.isSuccess
        }
        // Runs after the IO block returns, so the toast is shown on the activity's main
        // dispatcher.
        Toast.makeText(this, if (ok) R.string.logcat_export_success else R.string.logcat_export_failed, Toast.LENGTH_SHORT).show()
    }

    companion object {
        const val EXTRA_FILE_NAME = "fileName"
        private const val MAX_MESSAGES = 500
    }
}
