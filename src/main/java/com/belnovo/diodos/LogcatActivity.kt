/*
 * The logcat screen. Without a file name it streams the core's log lines from the service (as an
 * ILogObserver), shows the newest MAX_MESSAGES of them and saves every line to a new
 * clash-<epoch millis>.log through LogcatWriter. With EXTRA_FILE_NAME it shows that saved file,
 * which can then be deleted or exported through the system's document picker. Search keeps only
 * the lines that contain a keyword; Close leaves, and the stream is detached when the screen goes.
 * A saved line reads "<epoch millis>:<level>:<message>", as the LogcatReader parser expects.
 */
package com.belnovo.diodos

import android.app.AlertDialog
import android.net.Uri
import android.widget.EditText
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.lifecycle.lifecycleScope
import com.belnovo.diodos.core.model.LogMessage
import com.belnovo.diodos.design.LogcatDesign
import com.belnovo.diodos.log.LogcatFilter
import com.belnovo.diodos.log.`LogcatReader$$ExternalSyntheticLambda3`
import com.belnovo.diodos.log.LogcatWriter
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.Date
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

class LogcatActivity : BaseActivity() {
    private val messages = ArrayList<LogMessage>()
    private var keyword = ""
    private var shownCount = 0
    private lateinit var design: LogcatDesign

    private val exportLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("text/plain")) { uri ->
        if (uri != null) lifecycleScope.launch { export(uri) }
    }

    override suspend fun main() {
        val fileName = intent.getStringExtra(EXTRA_FILE_NAME)
        design = LogcatDesign(this, fileName == null)
        setContentDesign(design)

        val incoming = Channel<LogMessage>(Channel.UNLIMITED)
        val writer = if (fileName == null) startStreaming(incoming) else null
        if (fileName != null) messages.addAll(readLogFile(fileName))
        patch()

        while (isActive) {
            select<Unit> {
                events.onReceive { }
                incoming.onReceive { first ->
                    val batch = mutableListOf(first)
                    while (true) batch.add(incoming.tryReceive().getOrNull() ?: break)
                    messages.addAll(batch)
                    if (messages.size > MAX_MESSAGES) messages.subList(0, messages.size - MAX_MESSAGES).clear()
                    if (writer != null) withContext(Dispatchers.IO) {
                        batch.forEach { writer.writer.write(format(it)) }
                        writer.writer.flush()
                    }
                    patch()
                }
                design.requests.onReceive {
                    when (it) {
                        LogcatDesign.Request.Close -> finish()
                        LogcatDesign.Request.Delete -> {
                            withContext(Dispatchers.IO) { LogsActivity.logsDir(this@LogcatActivity).resolve(fileName!!).delete() }
                            finish()
                        }
                        LogcatDesign.Request.Export -> exportLauncher.launch(fileName)
                        LogcatDesign.Request.Search -> askKeyword()
                    }
                }
            }
        }
    }

    /** Attaches the log observer and opens the file the stream is saved to; defer undoes both. */
    private suspend fun startStreaming(incoming: Channel<LogMessage>): LogcatWriter {
        val writer = withContext(Dispatchers.IO) {
            LogsActivity.logsDir(this@LogcatActivity).mkdirs()
            LogcatWriter(this@LogcatActivity)
        }
        val clashManager = ClashManager.getInstance(this)
        clashManager.setLogObserver { incoming.trySend(it) }
        defer {
            clashManager.setLogObserver(null)
            withContext(Dispatchers.IO) { writer.close() }
        }
        return writer
    }

    private suspend fun readLogFile(fileName: String): List<LogMessage> = withContext(Dispatchers.IO) {
        val file = LogsActivity.logsDir(this@LogcatActivity).resolve(fileName)
        // Lines without their own time take the previous line's, starting from the file's time.
        val lastDate = Ref.ObjectRef<Date>().apply { element = Date(file.lastModified()) }
        val parse = `LogcatReader$$ExternalSyntheticLambda3`(lastDate, 0)
        if (!file.isFile) emptyList()
        else file.readLines().filter { it.isNotEmpty() }.map { parse(it.split(":", limit = 3)) as LogMessage }
    }

    /** Replaces the shown list with the messages that contain the keyword. */
    private suspend fun patch() {
        val shown = if (keyword.isEmpty()) messages.toList() else messages.filter { it.message.contains(keyword, true) }
        design.patchMessages(shown, shownCount, shown.size)
        shownCount = shown.size
    }

    private fun askKeyword() {
        val input = EditText(this).apply {
            setText(keyword)
            setHint(R.string.logcat_search_hint)
        }
        AlertDialog.Builder(this)
            .setView(input)
            .setPositiveButton(R.string.ok) { _, _ ->
                keyword = input.text.toString().trim()
                launch { patch() }
            }
            .setNeutralButton(R.string.clear_filter) { _, _ ->
                keyword = ""
                launch { patch() }
            }
            .show()
    }

    private suspend fun export(uri: Uri) {
        val exported = withContext(Dispatchers.IO) {
            runCatching {
                val stream = contentResolver.openOutputStream(uri) ?: error("no output stream")
                LogcatFilter(OutputStreamWriter(stream), this@LogcatActivity).use { out: Writer ->
                    messages.forEach { out.write(format(it)) }
                }
            }.isSuccess
        }
        Toast.makeText(this, if (exported) R.string.logcat_exported else R.string.logcat_export_failed, Toast.LENGTH_SHORT).show()
    }

    private fun format(message: LogMessage) = "${message.time.time}:${message.level.name}:${message.message}\n"

    companion object {
        const val EXTRA_FILE_NAME = "file_name"
        const val MAX_MESSAGES = 500
    }
}
