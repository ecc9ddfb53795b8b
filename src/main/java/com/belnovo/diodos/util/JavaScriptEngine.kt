/*
 * Runs a JavaScript override on a JSON config by passing the work to the core, with temp files in
 * both directions. `runOnCore` writes the config to a file, sends the core an `override.run`
 * command that holds the script and both file paths, and then reads back the output file. The
 * blocking variant and `executeScript` are thin wrappers around `runOnCore`, and `testEngine` uses
 * `executeScript` to check the whole round trip. Any failure ends in null instead of an exception.
 */
package com.belnovo.diodos.util

import android.app.Application
import android.content.Context
import android.util.Log
import com.belnovo.diodos.mitm.CoreExt
import com.google.gson.JsonParser
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import org.json.JSONObject

/**
 * Runs override scripts in the core's JavaScript engine. The config goes to the core through a temp
 * file and the script's result is read back from a second temp file.
 */
class JavaScriptEngine(private val context: Context) {
    companion object {
        private const val TAG = "JavaScriptEngine"

        /** Blocking variant of [runOnCore] for callers outside a coroutine. */
        fun runOnCoreBlocking(context: Application, code: String, json: String, timeoutSec: Int): String? =
            runBlocking { runOnCore(context, code, json, timeoutSec) }

        /**
         * Writes [json] to a temp file in the cache dir, asks the core to run [content] on it and reads the
         * result from the output file. Returns null on failure or blank output; both temp files are deleted.
         */
        private suspend fun runOnCore(context: Context, content: String, json: String, timeoutSec: Int): String? = withContext(Dispatchers.IO) {
            // Both files share one timestamp suffix, which ties the input and output of a single
            // run together.
            val now = System.nanoTime()
            val configFile = File(context.cacheDir, "override-in-$now.json")
            val scriptFile = File(context.cacheDir, "override-out-$now.json")

            var result: String? = null
            try {
                configFile.writeText(json)
                val cmd = JSONObject()
                // Entries whose value is null are left out of the command object.
                for ((key, value) in arrayOf<Pair<String, Any?>>(
                    "code" to content,
                    "configPath" to configFile.absolutePath,
                    "outPath" to scriptFile.absolutePath,
                    "timeout" to timeoutSec,
                )) {
                    if (value != null) cmd.put(key, value)
                }
                // Allow the core some extra time beyond the script's own timeout
                withTimeout((timeoutSec + 15) * 1000L) { CoreExt.call("override.run", cmd) }
                // If the core never wrote the output file, this read throws, and the catch leaves
                // the result null.
                val out = scriptFile.readText(Charsets.UTF_8)
                // Blank output is treated as no result, so the method returns null.
                if (out.isNotBlank()) result = out
            } catch (e: Exception) { Log.w(TAG, "Script failed in core engine: ${e.message}") }
            finally { configFile.delete(); scriptFile.delete() }
            result
        }
    }

    /** Runs [code] on the config [json] with a 30 second timeout; returns the resulting config or null. */
    suspend fun executeScript(code: String, json: String): String? = runOnCore(context, code, json, 30)

    /**
     * Runs a small script that modifies a test config and checks that the returned config
     * carries the expected changes.
     */
    suspend fun testEngine(): Boolean {
        val code = """
            function main(config) {
                config.port = 8080;
                config.test = 'modified';
                return config;
            }
        """.trimIndent()

        // The starting values differ from the ones the script sets, so a match can only come from
        // the script having run.
        val json = "{\"port\": 7890, \"test\": \"original\"}"
        val res = executeScript(code, json) ?: return false
        return try {
            // A result that is not a JSON object throws here and becomes false.
            val obj = JsonParser.parseString(res).asJsonObject
            // A missing field makes `get` return null, and the exception that follows is caught,
            // giving false.
            obj.get("port").asInt == 8080 && obj.get("test").asString == "modified"
        } catch (e: Exception) {
            Log.e(TAG, "Engine test failed", e)
            false
        }
    }
}
