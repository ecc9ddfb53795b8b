/*
 * Marks an update-all run as active, then starts the button animation if one exists.
 */
package com.belnovo.diodos.fragment

class UpdateAllAnimationStart(private val fragment: ConfigFragment) {

    fun run() {
        fragment.isUpdatingAll = true

        // 开始动画
        fragment.updateAllAnimation?.let { animation ->
            fragment.updateAllButton.startAnimation(animation)
        }
    }
}
