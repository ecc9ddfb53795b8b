/*
 * Puts a testing label in one proxy's delay cell when an adapter exists.
 */
package com.belnovo.diodos.service

import com.belnovo.diodos.model.Proxy

internal fun SystemProxySwitchService.markProxyTesting(groupName: String, proxy: Proxy) {
    adapter?.updateProxyDelay(groupName, proxy.name, "测试中...")
}
