/*
 * Builds the app list for the access-control picker from the installed packages. It keeps only
 * other apps that request INTERNET and, unless system apps are enabled, that are not system apps.
 * The list is then sorted with the selected apps first.
 */
package com.belnovo.diodos

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Process
import com.belnovo.diodos.store.model.AppInfo

public fun loadApps(
  activity: AccessControlActivity,
  selected: Set<String>,
): List<AppInfo> {
  val pm = activity.packageManager

  val (reverse, sort, systemApp) = activity.uiStore.let {
    Triple(it.accessControlReverse, it.accessControlSort, it.accessControlSystemApp)
  }

  // Selected apps come first, the chosen sort order decides the rest
  val selectedFirst = compareBy<AppInfo> { app -> app.packageName !in selected }
  val comparator = if (reverse) {
    selectedFirst.thenDescending(sort)
  } else {
    selectedFirst.then(sort)
  }

  return pm.getInstalledPackages( /* flags = */PackageManager.GET_PERMISSIONS)
    .asSequence()
    .filter { it.packageName != activity.packageName }
    .filter { it.requestedPermissions?.contains(Manifest.permission.INTERNET) == true }
    .filter { it.applicationInfo?.uid != Process.SYSTEM_UID }
    .filter { app ->
      if (systemApp) {
        true
      } else {
        ((app.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM) == 0
      }
    }
    // SharedFunction kind 2 turns a PackageInfo into an AppInfo through the PackageManager.
    .map { SharedFunction(2, pm).invoke(it) as AppInfo }
    .sortedWith(comparator)
    .toList()
}
