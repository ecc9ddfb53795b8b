package com.belnovo.diodos.activity

/** The iperf screen's target under the name its R8 helpers use. */
typealias IperfActivityTarget = IperfActivity.Target
