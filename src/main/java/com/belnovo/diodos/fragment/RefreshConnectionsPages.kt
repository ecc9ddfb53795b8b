/*
 * Fetches connections page by page from clashManager and parses each page off the main thread. It
 * then derives the proxy chain names and the filtered, optionally sorted list on
 * Dispatchers.Default. The results refill allConnections and allProxyChains, feed
 * connectionsAdapter, and switch between the list and the empty view; any failure shows the empty
 * view instead.
 */
package com.belnovo.diodos.fragment

import android.view.View
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ConnectionInfo
import com.belnovo.diodos.model.ConnectionSnapshot
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 分页拉取全部 connections（每页 [reqLimit] 条），汇总后做全量过滤+排序
 * @param maxFetch     最多拉取条数上限
 * @param keyword      搜索关键词（用于内存过滤，不走 query 参数）
 * @param chainFilters 节点过滤集合
 * @param sortMode     排序方式序号：0=默认顺序, 1=排序
 */
suspend fun ConnectionsFragment.refreshConnectionsPages(
    maxFetch: Int,
    keyword: String,
    chainFilters: Set<String>,
    sortMode: Int
) {
    try {
        val collected = ArrayList<ConnectionInfo>()
        var offset = 0
        val reqLimit = 200
        // Offset moves in steps of 200, so maxFetch is rounded up to whole pages: maxFetch 300
        // fetches offsets 0 and 200 and can collect up to 400 items.
        while (offset < maxFetch) {
            val rawJson = clashManager.queryConnectionsPaged(offset, reqLimit)
            val parsed = withContext(Dispatchers.Default) {
                gson.fromJson(rawJson, ConnectionSnapshot::class.java)
            }
            collected.addAll(parsed.connections)
            offset += reqLimit
            // total 为负时以已拉取条数为准
            val total = if (parsed.total >= 0) parsed.total else collected.size
            // Stops at the server total, on an empty page, or at the cap; with total 450, the
            // third page raises offset to 600 and ends the loop.
            if (offset >= total || parsed.connections.isEmpty() || offset >= maxFetch) break
        }

        val (proxySet, filtered, sorted) = withContext(Dispatchers.Default) {
            computeConnections(collected, keyword, chainFilters, sortMode)
        }

        // The fragment's view may have been destroyed while this was suspended, so no widget is
        // touched after that.
        if (view == null) return

        allConnections.clear(); allConnections.addAll(collected)
        allProxyChains.clear(); allProxyChains.addAll(proxySet)

        // filteredConnections is replaced only when a keyword is set; with an empty keyword it
        // keeps its earlier contents.
        if (keyword.isNotEmpty()) {
            filteredConnections.clear()
            filteredConnections.addAll(filtered)
        }
        connectionsAdapter.updateConnections(sorted)

        if (sorted.isEmpty()) {
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            emptyView.visibility = View.GONE
        }

        swipeRefreshLayout.isRefreshing = false
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine really stops instead of falling into the error
        // display below.
        throw e
    } catch (e: Exception) {
        if (view == null) return
        swipeRefreshLayout.isRefreshing = false
        emptyText.text = getString(R.string.no_connections)
        recyclerView.visibility = View.GONE
        emptyView.visibility = View.VISIBLE
    }
}

/** 纯函数：给定全量数据，计算过滤+排序结果 */
private fun computeConnections(
    allConns: List<ConnectionInfo>,
    keyword: String,
    chainFilters: Set<String>,
    sortMode: Int
): Triple<Set<String>, List<ConnectionInfo>, List<ConnectionInfo>> {
    val proxyChains = mutableSetOf<String>()
    // A connection with no chains is counted under DIRECT, the same way the chain filter below
    // treats DIRECT.
    allConns.forEach { conn ->
        if (conn.chains.isEmpty()) proxyChains.add("DIRECT")
        else proxyChains.addAll(conn.chains)
    }
    var working = allConns
    if (keyword.isNotEmpty()) {
        working = working.filter { conn ->
            conn.metadata.host.contains(keyword, ignoreCase = true) ||
            conn.metadata.destinationIP.contains(keyword, ignoreCase = true) ||
            conn.metadata.process.contains(keyword, ignoreCase = true) ||
            conn.rule.contains(keyword, ignoreCase = true) ||
            conn.chains.any { it.contains(keyword, ignoreCase = true) }
        }
    }
    // Chain filters are OR-ed: a connection passes if it uses any selected chain, and DIRECT
    // matches only chainless connections.
    val filtered = allConns.let {
        if (keyword.isNotEmpty()) working else allConns
    }.let { base ->
        if (chainFilters.isEmpty()) base
        else base.filter { conn ->
            chainFilters.any { f ->
                if (f == "DIRECT") conn.chains.isEmpty() else conn.chains.contains(f)
            }
        }
    }
    // Mode 1 sorts by download plus upload, largest first; any mode other than 0 or 1 throws.
    val sorted = when (sortMode) {
        0 -> filtered
        1 -> filtered.sortedWith(compareByDescending<ConnectionInfo> { it.download + it.upload })
        else -> throw NoWhenBranchMatchedException()
    }
    return Triple(proxyChains, working, sorted)
}
