/*
 * Label colour for form rows built in code, read from the app's resources without a theme.
 */
package com.belnovo.diodos.util

import android.content.res.Resources
import com.belnovo.diodos.meta.R

object FormLabelColor {

    @JvmStatic
    fun textColor(resources: Resources): Int = resources.getColor(R.color.fly_text_secondary, null)
}
