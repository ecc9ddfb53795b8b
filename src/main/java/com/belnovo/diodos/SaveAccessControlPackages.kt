/*
 * Saves the chosen package set into the service preferences under "access_control_packages" with
 * apply, so the disk write happens in the background.
 */
package com.belnovo.diodos

import com.belnovo.diodos.service.store.ServiceStore
import kotlinx.coroutines.CoroutineScope

internal fun CoroutineScope.saveAccessControlPackages(service: ServiceStore, selected: Set<String>) {
    service.accessControlPackages = selected
}
