/*
 * Runs one ping with a given TTL as an external process and turns its output into a ProbeResult.
 * Merged stdout and stderr are read line by line. The first line containing "from" that yields an
 * IP ends the probe early. Otherwise a zero exit code lets the whole collected output be searched
 * for the target IP.
 */
package com.belnovo.diodos.util

import android.util.Log
import com.belnovo.diodos.data.ProbeResult
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

internal fun pingWithTtl(engine: MTREngine, ttl: Int, target: String): ProbeResult {
    val startNs = System.nanoTime()

    return try {
        val command = engine.buildPingCommand(ttl, 2, target)

        command.joinToString(" ")

        // 使用 redirectErrorStream(true) 简单地将两个流合并到一个流中
        val process = try {
            ProcessBuilder(command)
                .redirectErrorStream(true) // 合并错误流和标准输出流
                .start()
        } catch (e: IOException) {
            // 只处理 ping 命令执行相关的异常
            throw MTREngine.PingExecutionException("Failed to start ping command", e)
        }

        // 简化处理，只读取合并后的流
        val outputReader = BufferedReader(InputStreamReader(process.inputStream))

        val outputBuilder = StringBuilder()
        var line: String?

        // 读取输出，检查是否有错误信息
        while (outputReader.readLine().also { line = it } != null) {
            outputBuilder.append(line).append("\n")
            
            // 检查时间超时错误（TTL 耗尽）
            // 注意：由于流被合并，无法区分是否真的来自标准错误流
            // 但我们仍需要解析可能包含IP地址的时间超时信息
            if (line != null && 
                (line!!.contains("From", ignoreCase = true) || line!!.contains("from", ignoreCase = true))) {
                // Nanoseconds since start divided by 1_000_000 give milliseconds, so 12_500_000 ns
                // becomes 12.5.
                val rtt = (System.nanoTime() - startNs) / 1_000_000f
                val targetIp = engine.parseIpFromPingOutput(line!!)
                if (targetIp != null) {
                    // This path returns before the ping exits, so waitFor is never reached for it.
                    process.destroy()
                    return ProbeResult(true, targetIp, rtt)
                }
            }
        }

        val exitCode = process.waitFor()
        process.destroy()

        // 解析所有输出内容（包括可能的错误信息）来查找目标IP
        val output = outputBuilder.toString()
        // A non-zero exit skips the search, so any IP in the output is ignored.
        if (exitCode == 0) {
            val targetIp = engine.parseTargetIpFromPingOutput(output)
            if (targetIp != null) {
                val rtt = (System.nanoTime() - startNs) / 1_000_000f
                return ProbeResult(true, targetIp, rtt)
            }
        }

        // Failure result with RTT 0, reached when no IP was found or the exit code was non-zero.
        ProbeResult(false, null, 0f)
    } catch (e: MTREngine.PingExecutionException) {
        // 重新抛出我们自定义的异常
        throw e
    } catch (e: Exception) {
        // Only PingExecutionException from starting the process propagates. Any other error
        // becomes a failed probe.
        Log.e(engine.TAG, "Ping failed for TTL=$ttl: ${e.message}")
        ProbeResult(false, null, 0f)
    }
}
