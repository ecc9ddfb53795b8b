/*
 * Serves as a callback for three screens, each using the captured flag differently. Case 0 parses
 * a typed iperf target, shows a toast when it is invalid, and otherwise stores and renders it and
 * may start a test. Case 1 is a PackageInfo filter that returns a Boolean. The last case edits a
 * ConfigAst by deleting a proxy group and its references. Cases 0 and 2 return Unit only because
 * the signature needs an Any result.
 */
package com.belnovo.diodos.activity

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.Toast
import com.belnovo.diodos.AccessControlActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.util.ConfigAst

/** Callback with a captured flag; [caseId] selects the screen it belongs to. */
class SharedFlagCallback(val owner: Any, val flag: Boolean, val caseId: Int) : (Any?) -> Any {

    /**
     * This constructor fixes caseId to 1 and takes the flag before the activity.
     */
    constructor(flag: Boolean, activity: AccessControlActivity) : this(activity, flag, 1)

    override fun invoke(arg: Any?): Any {
        return when (caseId) {
            0 -> {
                val input = arg as String
                val activity = owner as IperfActivity
                val target = activity.parseTarget(input)
                // A null from parseTarget leaves the current target and preferences unchanged.
                if (target == null) {
                    Toast.makeText(activity, R.string.iperf_invalid_target, Toast.LENGTH_SHORT).show()
                } else {
                    activity.target = target
                    activity.prefs.edit()
                        .putString("target", IperfActivity.formatHostPort(target.port, target.host)).apply()
                    activity.renderParams()
                    // The flag decides whether a valid target also starts a test at once.
                    if (flag) {
                        activity.startTest()
                    }
                }
                Unit
            }
            1 -> {
                val info = arg as PackageInfo
                if (!flag) {
                    // only non-system apps pass unless system apps are shown
                    val applicationInfo = info.applicationInfo
                    // An app whose flags include FLAG_SYSTEM, or one with no applicationInfo, is
                    // rejected.
                    applicationInfo != null && (applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) == 0
                } else {
                    true
                }
            }
            else -> {
                val ast = arg as ConfigAst
                val entry = owner as ConfigGroupsEditorActivity.GroupEntry
                val groups = ast.rawList("proxy-groups", false)
                val index = entry.index
                // A negative or stale index, such as 5 in a four-group list, skips the removal,
                // but references to entry.name are still removed below.
                if (index >= 0 && index < groups.size) {
                    groups.removeAt(index)
                }
                ast.removeProxyReferences(entry.name, flag)
                Unit
            }
        }
    }
}
