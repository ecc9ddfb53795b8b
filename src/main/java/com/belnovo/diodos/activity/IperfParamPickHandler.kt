/*
 * Takes the index chosen in a picker dialog, writes the matching iperf setting onto the activity,
 * stores it in preferences, then calls renderParams. The caseId selects the setting: 0 parallel
 * streams, 1 direction, 2 target peer, anything else duration. The PARALLELS and DURATIONS lookups
 * throw if the index lies outside the array.
 */
package com.belnovo.diodos.activity

/** Handles a picked list index for the iperf parameter pickers; [caseId] selects the parameter. */
class IperfParamPickHandler(val activity: IperfActivity, val caseId: Int) : (Int) -> Unit {

    override fun invoke(index: Int) {
        when (caseId) {
            0 -> {
                activity.parallel = IperfActivity.PARALLELS[index]
                activity.prefs.edit().putInt("parallel", activity.parallel).apply()
                activity.renderParams()
            }
            1 -> {
                // The direction picker lists upload at 0 and download at 1, so picking download
                // sets reverse to true.
                activity.reverse = index == 1
                activity.prefs.edit().putBoolean("reverse", activity.reverse).apply()
                activity.renderParams()
            }
            2 -> {
                // getOrNull returns null for any index past the last peer, such as peers.size, and
                // that index opens manual entry.
                val peer = activity.peers.getOrNull(index)
                if (peer == null) {
                    // the entry after the discovered peers opens manual input
                    activity.enterManualTarget(false)
                } else {
                    val address = peer.address
                    val displayName = peer.displayName
                    val port = peer.port
                    activity.target = IperfActivity.Target(address, port, displayName)
                    // formatHostPort takes the port first and the address second.
                    activity.prefs.edit().putString("target", IperfActivity.formatHostPort(port, address)).apply()
                    activity.renderParams()
                }
            }
            else -> {
                activity.duration = IperfActivity.DURATIONS[index]
                activity.prefs.edit().putInt("duration", activity.duration).apply()
                activity.renderParams()
            }
        }
    }
}
