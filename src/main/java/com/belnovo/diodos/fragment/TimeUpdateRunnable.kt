/*
 * Keeps the "updated … ago" labels of the profile list current: while the fragment is resumed it
 * rebinds the rows once a minute and posts itself again. ConfigFragment posts it in onResume and
 * removes it in onPause and onDestroy.
 */
package com.belnovo.diodos.fragment

class TimeUpdateRunnable(private val fragment: ConfigFragment) : Runnable {
    override fun run() {
        if (!fragment.isResumed) return
        if (fragment.isProfileAdapterReady) {
            val adapter = fragment.profileAdapter
            if (adapter.itemCount > 0) {
                adapter.notifyItemRangeChanged(0, adapter.itemCount)
            }
        }
        fragment.timeUpdateHandler.postDelayed(this, INTERVAL_MS)
    }

    companion object {
        private const val INTERVAL_MS = 60_000L
    }
}
