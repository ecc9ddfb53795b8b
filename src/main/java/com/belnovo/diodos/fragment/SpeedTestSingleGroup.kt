/*
 * Waits for every given job to finish, then refreshes the display of that one group.
 */
package com.belnovo.diodos.fragment

import com.belnovo.diodos.model.ProxyGroup
import java.util.ArrayList
import kotlinx.coroutines.Job

private suspend fun ProxyFragment.speedTestSingleGroup(
    jobs: ArrayList<Job>,
    group: ProxyGroup,
) {
    jobs.forEach { it.join() }
    updateSingleGroupDisplay(group.name)
}
