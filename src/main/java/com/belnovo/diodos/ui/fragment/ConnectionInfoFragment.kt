/*
 * Shows the proxy's live connections from ClashManager in a list that refreshes on a timer, on
 * pull-to-refresh, and after closing one or all connections. Each refresh fetches the connections
 * page by page as JSON, decodes them into Connection objects, diffs them against the adapter's
 * current list and updates the count label. The timer loop reads the count left by the last
 * finished refresh to choose its next delay. onViewCreated sets up the adapter before starting the
 * timer, because every refresh reads and writes connectionAdapter.
 */
package com.belnovo.diodos.ui.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import com.belnovo.diodos.core.model.Connection
import com.belnovo.diodos.databinding.FragmentConnectionInfoBinding
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.ClashManager
import com.belnovo.diodos.ui.adapter.ConnectionAdapter
import com.belnovo.diodos.util.NavigationBarUtils
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ConnectionInfoFragment : Fragment() {
    private var _binding: FragmentConnectionInfoBinding? = null
    /**
     * Throws if used before onCreateView or after onDestroyView has cleared _binding.
     */
    private val binding get() = _binding!!
    private lateinit var connectionAdapter: ConnectionAdapter
    /**
     * Written only by a refresh that finishes without error, and read by startAutoRefresh to pick
     * the delay; it stays 0 until then.
     */
    private var lastConnectionCount = 0
    /**
     * Lazy, so requireContext runs only on first use, after the fragment is attached.
     */
    private val clashManager: ClashManager by lazy {
        ClashManager.getInstance(requireContext())
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentConnectionInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupWindowInsets()
        setupRecyclerView()
        setupRefreshLayout()
        startAutoRefresh()
    }

    /**
     * 处理窗口insets适配
     */
    private fun setupWindowInsets() {
        ViewCompat.setOnApplyWindowInsetsListener(binding.recyclerViewConnections) { view, insets ->
            // 应用底部导航栏适配
            NavigationBarUtils.applyNavigationBarAdaptationWithExtraPadding(view, insets)
            insets
        }
    }

    private fun setupRecyclerView() {
        connectionAdapter =
            ConnectionAdapter { connection -> onConnectionSelected(connection) }

        binding.recyclerViewConnections.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = connectionAdapter
        }
    }

    // Close single connection
    internal fun onConnectionSelected(connection: Connection) {
        lifecycleScope.launch {
            // If closeConnection throws, the refresh is skipped and the error is only printed.
            try {
                clashManager.closeConnection(connection.id)
                refreshConnections()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setupRefreshLayout() {
        // 下拉刷新
        binding.swipeRefreshLayout.setOnRefreshListener {
            refreshConnections()
        }

        // FAB关闭所有连接
        binding.fabCloseAll.setOnClickListener {
            closeAllConnections()
        }

        // 按钮关闭所有连接
        binding.btnCloseAllConnections.setOnClickListener {
            closeAllConnections()
        }
    }

    private fun closeAllConnections() {
        lifecycleScope.launch {
            try {
                clashManager.closeConnections()
                refreshConnections()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * 刷新连接数据（支持分页处理大量连接）
     */
    private fun refreshConnections() {
        // Every call starts its own coroutine, so timer, swipe and close actions can overlap, and
        // the refresh that finishes last decides the shown list.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val allConnections = mutableListOf<Connection>()
                var pageStart = 0
                val pageSize = 200

                // 分页获取所有连接，直到遇到空页或已取完总数
                while (true) {
                    // No answer from the core ends paging like an empty page.
                    val pageResponse = clashManager.queryConnectionsPaged(pageStart, pageSize) ?: break
                    val pageJson = Json.parseToJsonElement(pageResponse).jsonObject
                    // A missing or non-integer total counts as 0, so the loop stops after the
                    // first non-empty page.
                    val total = pageJson["total"]?.jsonPrimitive?.intOrNull ?: 0

                    val connectionsArray = pageJson["connections"]?.jsonArray
                    // An absent or empty array ends paging even if total says more remain.
                    if (connectionsArray.isNullOrEmpty()) {
                        break
                    }

                    // 从响应中提取连接数据
                    val connections =
                        connectionsArray.mapNotNull {
                            // A malformed entry is dropped alone, so the rest of the page is still
                            // shown.
                            try {
                                Json.decodeFromJsonElement(Connection.serializer(), it)
                            } catch (e: Exception) {
                                // 跳过无法解析的连接
                                null
                            }
                        }

                    allConnections.addAll(connections)
                    pageStart += pageSize

                    // Example: total 450 with pageSize 200 fetches pages at 0, 200 and 400, then
                    // pageStart becomes 600, which is at least 450, so the loop stops.
                    if (pageStart >= total) {
                        break
                    }
                }

                lastConnectionCount = allConnections.size
                // The diff compares the adapter's old list with the new one before the swap, so
                // the updates dispatched describe the change from old to new.
                val diffResult =
                    DiffUtil.calculateDiff(
                        ConnectionAdapter.ConnectionDiffCallback(connectionAdapter.connections, allConnections),
                    )
                connectionAdapter.connections = allConnections
                diffResult.dispatchUpdatesTo(connectionAdapter)
                // The spinner is cleared on success here and in the catch block on failure.
                binding.swipeRefreshLayout.isRefreshing = false
                binding.textConnectionCount.text =
                    getString(R.string.current_connections_count_format, allConnections.size)
            } catch (e: Exception) {
                e.printStackTrace()
                // The view may be gone when a cancelled refresh lands here.
                _binding?.swipeRefreshLayout?.isRefreshing = false
            }
        }
    }

    /**
     * 智能自动刷新 - 根据连接数动态调整刷新间隔
     */
    private fun startAutoRefresh() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Repeats until the fragment is detached, and the view's lifecycleScope cancels it
            // when the view is destroyed.
            while (isAdded) {
                // This returns at once without waiting, so the interval below uses the count from
                // an earlier refresh, not from this one.
                refreshConnections()

                // 根据连接数调整刷新间隔（连接越多，刷新越慢，减少性能影响）
                val interval =
                    when {
                        // Example: 600 connections skip the first branch, match the second and
                        // wait 5000 ms.
                        lastConnectionCount > 1000 -> 8000L // 8秒
                        lastConnectionCount > 500 -> 5000L // 5秒
                        else -> 2000L // 2秒
                    }
                delay(interval)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clearing the binding lets the destroyed view hierarchy be released.
        _binding = null
    }
}
