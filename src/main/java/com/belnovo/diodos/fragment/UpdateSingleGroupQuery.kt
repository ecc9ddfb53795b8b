package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.ProxyGroup
import java.util.UUID

/**
 * 按当前排序方式查询单个代理组的最新数据
 * 
 * @param groupName 代理组名称
 * @param profileUuid 配置文件 UUID
 */
internal suspend fun ProxyFragment.updateSingleGroupQuery(groupName: String, profileUuid: UUID?): ProxyGroup? =
    clashManager.queryProxyGroup(groupName, currentSort, profileUuid)
