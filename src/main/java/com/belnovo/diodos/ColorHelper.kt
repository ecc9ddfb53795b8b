/*
 * Colours of an enabled and a disabled entry in the app's lists: the enabled one takes the accent
 * colour the user picked on the theme screen, the disabled one keeps the primary text colour.
 */
package com.belnovo.diodos

import android.content.Context
import androidx.core.content.ContextCompat
import com.belnovo.diodos.design.util.getPrimaryColor
import com.belnovo.diodos.meta.R

object ColorHelper {
    fun getActiveColor(context: Context): Int = context.getPrimaryColor()

    fun getActiveTextColor(context: Context): Int = context.getPrimaryColor()

    fun getInactiveTextColor(context: Context): Int = ContextCompat.getColor(context, R.color.fly_text_primary)
}
