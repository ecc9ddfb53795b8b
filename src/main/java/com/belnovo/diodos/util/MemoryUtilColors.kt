/*
 * Theme text and divider colours for views built in code, read from the app's colour resources.
 */
package com.belnovo.diodos.util

import android.content.Context
import androidx.core.content.ContextCompat
import com.belnovo.diodos.meta.R

object MemoryUtilColors {

    @JvmStatic
    fun dividerColor(context: Context): Int = ContextCompat.getColor(context, R.color.fly_divider)

    @JvmStatic
    fun primaryTextColor(context: Context): Int = ContextCompat.getColor(context, R.color.fly_text_primary)

    @JvmStatic
    fun secondaryTextColor(context: Context): Int = ContextCompat.getColor(context, R.color.fly_text_secondary)
}
