/*
 * Keeps one selected provider's name, profile UUID and traffic counters (upload, download, total,
 * expire) in a private SharedPreferences file, shared through a lazily created singleton.
 * setSelectedProvider writes every field at once. updateSavedTrafficInfo later refreshes only the
 * four counters from the matching provider returned by Clash.queryProviders. getSavedTrafficInfo
 * rebuilds a SubscriptionInfo from them, so setSelectedProvider must run first for the other two
 * to return or write anything.
 */
package com.belnovo.diodos.manager

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.core.model.SubscriptionInfo

/**
 * 轻量级的Provider流量管理器，使用SharedPreferences存储必要数据
 * 专注于管理选中Provider、profile UUID和对应的流量信息数据
 */
class ProviderTrafficManager(context: Context) {

  companion object {
    @Volatile
    private var INSTANCE: ProviderTrafficManager? = null

    /**
     * Double-checked locking: only the first caller's application context is used, and later calls
     * get the same instance whatever context they pass.
     */
    fun getInstance(context: Context): ProviderTrafficManager {
      return INSTANCE ?: synchronized(this) {
        INSTANCE ?: ProviderTrafficManager(context.applicationContext).also { INSTANCE = it }
      }
    }
  }

  internal val prefs: SharedPreferences = context.getSharedPreferences("provider_traffic_prefs", Context.MODE_PRIVATE)

  /**
   * 获取选中Provider的名称
   * @return Provider名称，如果没有选中则返回null
   */
  fun getSelectedProviderName(): String? {
    return prefs.getString("selected_provider_name", null)
  }

  /**
   * 设置选中的Provider信息
   * @param providerName Provider名称
   * @param profileUuid 配置文件UUID
   * @param trafficInfo 流量信息
   */
  fun setSelectedProvider(providerName: String?, profileUuid: String?, trafficInfo: SubscriptionInfo) {
    // One editor with a synchronous commit writes all keys together or reports false. A null
    // providerName removes both name keys, which makes getSavedTrafficInfo return null afterwards.
    val success = prefs.edit()
        .putString("selected_provider_name", providerName)
        .putString("selected_profile_uuid", profileUuid)
        .putString("provider_name", providerName)
        .putLong("traffic_upload", trafficInfo.upload)
        .putLong("traffic_download", trafficInfo.download)
        .putLong("traffic_total", trafficInfo.total)
        .putLong("traffic_expire", trafficInfo.expire)
        .commit()
    if (!success) {
      Log.e("ProviderTrafficManager", "Failed to save provider data")
    }
  }

  /**
   * 获取保存的流量信息
   * @return SubscriptionInfo对象，如果没有数据则返回null
   */
  fun getSavedTrafficInfo(): SubscriptionInfo? {
    return try {
      // The stored name is only a presence check: without it, counters left behind are ignored.
      val providerName = prefs.getString("provider_name", null) ?: return null

      // Counters never written read as 0.
      val upload = prefs.getLong("traffic_upload", 0L)
      val download = prefs.getLong("traffic_download", 0L)
      val total = prefs.getLong("traffic_total", 0L)
      val expire = prefs.getLong("traffic_expire", 0L)

      SubscriptionInfo(upload, download, total, expire)
    } catch (e: Exception) {
      Log.e("ProviderTrafficManager", "Failed to get saved traffic info", e)
      null
    }
  }

  /**
   * 更新保存的流量信息
   * 从当前Provider列表中读取选中Provider的流量信息并写入SharedPreferences
   */
  fun updateSavedTrafficInfo() {
    val selectedProviderName = getSelectedProviderName()

    if (selectedProviderName != null) {
      try {
        // 查找选中的Proxy类型Provider
        val providers = Clash.queryProviders();
        // Both name and Proxy type must match. If nothing matches or subscriptionInfo is null,
        // nothing is written and the old counters stay.
        val selectedProvider = providers.find { 
          it.name == selectedProviderName  && it.type == Provider.Type.Proxy
        }
        selectedProvider?.subscriptionInfo?.let { subscriptionInfo ->
          val success = prefs.edit()
              .putLong("traffic_upload", subscriptionInfo.upload)
              .putLong("traffic_download", subscriptionInfo.download)
              .putLong("traffic_total", subscriptionInfo.total)
              .putLong("traffic_expire", subscriptionInfo.expire)
              .commit()
          if (!success) {
            Log.e("ProviderTrafficManager", "Failed to update traffic data")
          }
        }
      } catch (e: Exception) {
        // Failures from the query are logged and swallowed, leaving stored data unchanged.
        Log.e("ProviderTrafficManager", "Failed to update traffic info for $selectedProviderName", e)
      }
    }
  }

}
