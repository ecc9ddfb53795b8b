/*
 * Stops the fragment's update-all animation by handing the call to the fragment.
 */
package com.belnovo.diodos.fragment

class StopUpdateAnimationBlock(
    private val fragment: ConfigFragment
) {
    suspend fun run() {
        fragment.stopUpdateAllAnimation()
    }
}
