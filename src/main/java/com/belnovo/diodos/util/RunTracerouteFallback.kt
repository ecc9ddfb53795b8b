/*
 * Runs the system traceroute with a hop limit of maxHops, three queries per hop and a 2 second
 * wait. Each output line is parsed with engine.parseTracerouteLine, and lines that return null are
 * dropped.
 */
package com.belnovo.diodos.util

import com.belnovo.diodos.data.MTRConfig
import java.io.IOException

internal fun runTracerouteFallback(
    config: MTRConfig, engine: MTREngine, target: String
): List<MTREngine.ParsedTracerouteHop> {
    val baseCmd = engine.tracerouteCommand
        ?: throw IllegalStateException("当前系统缺少 traceroute 命令，无法执行 MTR")
    val cmd = buildList {
        addAll(baseCmd)
        add("-m"); add(config.maxHops.toString())
        add("-q"); add(3.toString())
        add("-w"); add(2.toString())
        add(target)
    }

    cmd.joinToString(" ")

    val process = try {
        ProcessBuilder(cmd).redirectErrorStream(true).start()
    } catch (e: IOException) {
        throw IllegalStateException("无法执行 traceroute 命令: ${e.message}", e)
    }

    val hops = mutableListOf<MTREngine.ParsedTracerouteHop>()
    process.inputStream.bufferedReader().useLines { lines ->
        lines.forEach { line ->
            engine.parseTracerouteLine(line)?.let { hops.add(it) }
        }
    }

    val exitCode = process.waitFor()
    // A non-zero exit is accepted when at least one hop was parsed, so partial output still gives
    // a result.
    if (exitCode != 0 && hops.isEmpty()) {
        throw IllegalStateException("traceroute 执行失败，退出码=$exitCode")
    }
    return hops
}
