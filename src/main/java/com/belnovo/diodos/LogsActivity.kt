/*
 * The saved-logs screen: lists the clash-<epoch millis>.log files that the live logcat wrote under
 * the cache's logs folder, newest first, refreshed each time the screen starts. A row opens that
 * file in LogcatActivity, the top row starts the live logcat, and delete-all removes every file
 * after the design's confirmation.
 */
package com.belnovo.diodos

import android.content.Intent
import com.belnovo.diodos.design.LogsDesign
import com.belnovo.diodos.design.model.LogFile
import java.io.File
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

class LogsActivity : BaseActivity() {
    override suspend fun main() {
        val design = LogsDesign(this)
        setContentDesign(design)

        while (isActive) {
            select<Unit> {
                events.onReceive {
                    if (it == Event.ActivityStart) design.patchLogs(loadLogFiles())
                }
                design.requests.onReceive {
                    when (it) {
                        LogsDesign.Request.StartLogcat ->
                            startActivity(Intent(this@LogsActivity, LogcatActivity::class.java))
                        LogsDesign.Request.DeleteAll -> if (design.requestDeleteAll()) {
                            withContext(Dispatchers.IO) { logsDir(this@LogsActivity).deleteRecursively() }
                            design.patchLogs(loadLogFiles())
                        }
                        is LogsDesign.Request.OpenFile -> startActivity(
                            Intent(this@LogsActivity, LogcatActivity::class.java)
                                .putExtra(LogcatActivity.EXTRA_FILE_NAME, it.file.fileName)
                        )
                    }
                }
            }
        }
    }

    private suspend fun loadLogFiles(): List<LogFile> = withContext(Dispatchers.IO) {
        val files = logsDir(this@LogsActivity).listFiles() ?: emptyArray<File>()
        files.mapNotNull { file ->
            LogFile.REGEX_FILE.matchEntire(file.name)?.let { LogFile(file.name, Date(it.groupValues[1].toLong())) }
        }.sortedByDescending { it.date }
    }

    companion object {
        /** The folder LogcatWriter writes into; it must exist before a writer opens a file. */
        fun logsDir(context: android.content.Context): File = context.cacheDir.resolve("logs")
    }
}
