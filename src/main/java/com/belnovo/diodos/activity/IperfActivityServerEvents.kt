package com.belnovo.diodos.activity

/**
 * Holds peerSends, which defaults to true; Lambda16 case 1 reads it to label a finished server
 * test as upload or download.
 */
class IperfActivityServerEvents(val activity: IperfActivity) {
    var peerSends: Boolean = true
}
