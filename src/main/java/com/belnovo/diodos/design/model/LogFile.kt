/*
 * One saved log file, named clash-<epoch millis>.log by the logcat writer, with the date taken
 * from that name.
 */
package com.belnovo.diodos.design.model

import java.util.Date

data class LogFile(val fileName: String, val date: Date) {
    companion object {
        @JvmField
        val REGEX_FILE = Regex("clash-(\\d+)\\.log")
    }
}
