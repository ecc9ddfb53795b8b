/*
 * Saved logs screen reached from the toolbox: lists the clash-<time>.log files under the cache
 * directory's logs folder, opens one in LogcatActivity, starts live logcat, and deletes them all
 * after confirmation. The list is read again each time the activity starts.
 */
package com.belnovo.diodos

import android.content.Intent
import com.belnovo.diodos.design.LogsDesign
import com.belnovo.diodos.design.model.LogFile
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.selects.select
import kotlinx.coroutines.withContext

class LogsActivity : BaseActivity() {

    override suspend fun main() {
        val design = LogsDesign(this)
        setContentDesign(design)
        design.patchLogs(loadFiles())

        while (isActive) {
            select<Unit> {
                events.onReceive {
                    if (it == Event.ActivityStart) design.patchLogs(loadFiles())
                }
                design.requests.onReceive {
                    when (it) {
                        LogsDesign.Request.StartLogcat ->
                            startActivity(Intent(this@LogsActivity, LogcatActivity::class.java))
                        LogsDesign.Request.DeleteAll -> if (design.requestDeleteAll()) {
                            withContext(Dispatchers.IO) { cacheDir.resolve("logs").deleteRecursively() }
                            design.patchLogs(loadFiles())
                        }
                        is LogsDesign.Request.OpenFile ->
                            startActivity(
                                Intent(this@LogsActivity, LogcatActivity::class.java)
                                    .putExtra(LogcatActivity.EXTRA_FILE_NAME, it.file.fileName)
                            )
                    }
                }
            }
        }
    }

    /** Newest first; files whose name is not clash-<time>.log are left out. */
    private suspend fun loadFiles(): List<LogFile> = withContext(Dispatchers.IO) {
        cacheDir.resolve("logs").listFiles().orEmpty().mapNotNull { file ->
            LogFile.REGEX_FILE.matchEntire(file.name)?.let { LogFile(file.name, Date(it.groupValues[1].toLong())) }
        }.sortedByDescending { it.date }
    }
}
