/*
 * Holds the component name that targets the app's main activity.
 */
package com.belnovo.diodos.common.constants

import android.content.ComponentName

object Components {
    val MAIN_ACTIVITY = ComponentName("com.belnovo.diodos", "com.belnovo.diodos.MainActivity")
}
