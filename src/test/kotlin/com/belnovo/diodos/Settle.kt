package com.belnovo.diodos

import android.os.Looper
import org.robolectric.Shadows.shadowOf

/**
 * Runs the paused main looper while the app's background threads post their results to it: up to
 * [rounds] turns, 25 ms of real time apart, ending early once [until] holds.
 */
fun settle(rounds: Int = 120, until: () -> Boolean = { false }) {
    repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idle()
        if (until()) return
        Thread.sleep(25)
    }
}
