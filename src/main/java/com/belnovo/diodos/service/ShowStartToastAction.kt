/*
 * Shows a toast saying that every node in the named group is being tested.
 */
package com.belnovo.diodos.service

class ShowStartToastAction(
    private val service: SystemProxySwitchService,
    private val groupName: String
) {
    
    suspend fun execute() {
        service.showToast("正在测试 $groupName 组的所有节点...")
    }
}
