/*
 * Applies one queried group to the adapter only if the page is readable and no newer content
 * generation has replaced the data it was read from.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.ProxyGroup

/**
 * 更新单个代理组的UI显示
 * 使用已查询的数据，内容代数不一致时不更新
 * 
 * @param generation 查询时的内容代数
 * @param updatedGroup 已更新的代理组数据
 */
internal suspend fun ProxyFragment.updateSingleGroupDisplayAction(generation: Long, updatedGroup: ProxyGroup) {
    // e.g. data queried at generation 3 is dropped once proxyContentGeneration reaches 4.
    if (!canReadProxyPage() || generation != proxyContentGeneration) return
    proxyGroupAdapter.updateSingleGroupOptimized(updatedGroup)
}
