/*
 * Keeps per-run traffic totals for each destination host:port by turning repeated snapshots of
 * cumulative per-connection counters into increments, and stores those totals in
 * SharedPreferences. One shared instance loads saved totals in init. onServiceStarted clears
 * everything and records the start time. Each updateConnections call folds a snapshot into the
 * totals. onServiceStopped writes them out, and getActivityRankingData reads them. The mutex
 * guards all mutable state in the suspend methods, and only start and stop persist.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.util.Log
import com.belnovo.diodos.model.ActivityRankingData
import com.belnovo.diodos.model.ActivityRankingItem
import com.belnovo.diodos.model.ConnectionInfo
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 连接流量管理器，负责累积和持久化连接流量数据
 */
class ConnectionTrafficManager internal constructor(context: Context) {
    // 使用SharedPreferences持久化累积数据
    private val prefs = context.getSharedPreferences("connection_traffic_data", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Serialises access to accumulatedData, lastConnectionTraffic and serviceStartTime across
     * coroutines.
     */
    private val mutex = Mutex()
    // 累积数据缓存
    private val accumulatedData = mutableMapOf<String, ActivityRankingItem>()
    /**
     * Per connection id, the upload and download counters seen in the previous snapshot. It is not
     * persisted, so after init the first snapshot of a connection adds its full current counters
     * onto any loaded total.
     */
    private val lastConnectionTraffic = mutableMapOf<String, Pair<Long, Long>>()

    private var serviceStartTime: Long = 0
    
    companion object {
        @Volatile
        internal var INSTANCE: ConnectionTrafficManager? = null
        
        /**
         * Double-checked locking keeps two threads from each creating an instance. The application
         * context is kept so the singleton holds no shorter-lived context.
         */
        fun getInstance(context: Context): ConnectionTrafficManager {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ConnectionTrafficManager(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * 初始化，从持久化存储中恢复数据
     */
    init {
        try {
            val accumulatedJson = prefs.getString("accumulated_data", null)
            serviceStartTime = prefs.getLong("service_start_time", 0)

            if (accumulatedJson != null) {
                // The anonymous TypeToken carries the generic map type to Gson, which erasure
                // would otherwise lose.
                val loadedData = gson.fromJson<Map<String, ActivityRankingItem>>(
                    accumulatedJson,
                    object : TypeToken<Map<String, ActivityRankingItem>>() {}.type
                )
                accumulatedData.putAll(loadedData)
            }
        } catch (e: Exception) {
            // The map is emptied so a partly loaded map is never used.
            Log.w("ConnectionTrafficManager", "Failed to load accumulated data: ${e.message}")
            // 清除损坏的数据
            accumulatedData.clear()
        }
    }
    
    /**
     * 获取包含累积流量的活动排名数据
     */
    suspend fun getActivityRankingData(): ActivityRankingData {
        return mutex.withLock {
            // The values are copied to a list under the lock, so later updates don't change what
            // is passed on.
            ActivityRankingData.fromAccumulatedData(accumulatedData.values.toList())
        }
    }
    
    /**
     * 服务启动时调用，重置单次运行的累积数据
     */
    suspend fun onServiceStarted() {
        mutex.withLock {
            accumulatedData.clear()
            lastConnectionTraffic.clear()
            // Set only here, then written with the emptied map so a later init restores an empty
            // run.
            serviceStartTime = System.currentTimeMillis()
            saveAccumulatedData()
        }
    }

    /**
     * 服务停止时调用，保存累积数据
     */
    suspend fun onServiceStopped() {
        mutex.withLock {
            saveAccumulatedData()
        }
    }
    
    /**
     * 保存累积数据到持久化存储
     */
    private fun saveAccumulatedData() {
        try {
            val accumulatedJson = gson.toJson(accumulatedData)
            // apply() commits asynchronously, so the call returns before the write reaches disk.
            prefs.edit()
                .putString("accumulated_data", accumulatedJson)
                .putLong("service_start_time", serviceStartTime)
                .apply()
        } catch (e: Exception) {
            Log.w("ConnectionTrafficManager", "Failed to save accumulated data: ${e.message}")
        }
    }
    
    /**
     * 更新连接数据并累积流量
     */
    suspend fun updateConnections(connections: List<ConnectionInfo>) {
        mutex.withLock {
            try {
                // 更新单次运行的累积数据 - 按 host:port 分组合并
                val groupedConnections = connections.groupBy { 
                    // Connections are merged by destination, using the host when non-empty or else
                    // the IP. For example, two connections to "a.com" port 443 both map to
                    // "a.com:443" and their counters are summed.
                    val host = if (it.metadata.host.isNotEmpty()) it.metadata.host else it.metadata.destinationIP
                    "${host}:${it.metadata.destinationPort}" 
                }
                
                groupedConnections.forEach { (key, connectionGroup) ->
                    val firstConnection = connectionGroup.first()
                    val host = if (firstConnection.metadata.host.isNotEmpty()) {
                        firstConnection.metadata.host
                    } else {
                        firstConnection.metadata.destinationIP
                    }
                    val port = firstConnection.metadata.destinationPort
                    val protocol = firstConnection.metadata.network
                    // Takes the last chain of the first connection in the group, or "DIRECT" when
                    // it has none.
                    val currentChain = firstConnection.chains.lastOrNull() ?: "DIRECT"
                    
                    // 计算当前批次的总流量
                    val currentUpload = connectionGroup.sumOf { it.upload }
                    val currentDownload = connectionGroup.sumOf { it.download }
                    
                    // 计算差值（增量）：每个连接与它自己上次记录的流量相比，
                    // 同组中另一个连接关闭不会让仍在的连接被整段重算
                    var deltaUpload = 0L
                    var deltaDownload = 0L
                    connectionGroup.forEach { connection ->
                        // 获取上次记录的流量
                        val lastTraffic = lastConnectionTraffic[connection.id] ?: Pair(0L, 0L)
                        // 处理连接重新创建的情况，使用当前值作为增量
                        deltaUpload += if (connection.upload >= lastTraffic.first) connection.upload - lastTraffic.first else connection.upload
                        deltaDownload += if (connection.download >= lastTraffic.second) connection.download - lastTraffic.second else connection.download
                        // 更新最后记录的流量
                        lastConnectionTraffic[connection.id] = Pair(connection.upload, connection.download)
                    }
                    
                    // 更新或创建累积项
                    val existing = accumulatedData[key]
                    if (existing != null) {
                        // 累积新的增量
                        val newUpload = existing.uploadTraffic + deltaUpload
                        val newDownload = existing.downloadTraffic + deltaDownload
                        val newTotal = newUpload + newDownload
                        // This is the size of the current group, not a running count of
                        // connections seen.
                        val newCount = connectionGroup.size
                        
                        accumulatedData[key] = ActivityRankingItem(
                            id = existing.id,
                            host = existing.host,
                            port = existing.port,
                            protocol = existing.protocol,
                            totalTraffic = newTotal,
                            uploadTraffic = newUpload,
                            downloadTraffic = newDownload,
                            proxy = currentChain,
                            connectionCount = newCount
                        )
                    } else {
                        // 创建新的累积项，以当前批次的总流量为初始值
                        val newTotal = currentUpload + currentDownload
                        accumulatedData[key] = ActivityRankingItem(
                            id = key,
                            host = host,
                            port = port,
                            protocol = protocol,
                            totalTraffic = newTotal,
                            uploadTraffic = currentUpload,
                            downloadTraffic = currentDownload,
                            proxy = currentChain,
                            connectionCount = connectionGroup.size
                        )
                    }
                }
                
                // 累积项超过100条时，只保留排序后的前100条
                if (accumulatedData.size > 100) {
                    val sortedItems = accumulatedData.values.sortedByDescending { it.totalTraffic }
                    val topItems = sortedItems.take(100)
                    accumulatedData.clear()
                    topItems.forEach { accumulatedData[it.id] = it }
                }
                
            } catch (e: Exception) {
                // Any failure is only logged. Entries updated before the exception keep their new
                // values.
                Log.w("ConnectionTrafficManager", "Failed to update connections: ${e.message}")
            }
        }
    }

}
