/*
 * Registers StatusProvider under the package's ".status" authority and marks the service as
 * running with a profile, so that the IP card treats its lookups as proxied. It checks that a
 * refresh, throttled while a quality lookup is pending, still lets that lookup's result replace
 * the chip's checking text. @After resets the provider's static state for other tests.
 */
package com.belnovo.diodos.view.cards

import android.app.Activity
import android.view.ContextThemeWrapper
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.StatusProvider
import com.belnovo.diodos.settle
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

/** The public IP card: its refresh throttle and the quality capsule. */
@RunWith(AppTestRunner::class)
class IpAddressCardTest {
    @After
    fun reset() {
        // These are static fields, so without this reset the running flag and profile would carry
        // over to later tests.
        StatusProvider.serviceRunning = false
        StatusProvider.currentProfile = null
    }

    /** A proxied refresh throttled while the quality lookup runs still lets that lookup's result replace the checking text. */
    @Test
    fun throttledRefreshKeepsThePendingQualityResult() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // The card reads the service state through this provider, so it must be registered before
        // the card is built.
        Robolectric.setupContentProvider(StatusProvider::class.java, "${activity.packageName}.status")
        StatusProvider.serviceRunning = true
        StatusProvider.currentProfile = "Home"
        val context = ContextThemeWrapper(activity, R.style.DiodosTheme)
        val card = IpAddressCard()
        val holder = card.createViewHolder(card.createView(context)) as IpAddressCard.IpAddressCardViewHolder
        IpAddressCard.IpAddressCardViewHolder::class.java
            .getDeclaredMethod("showIpInfo", String::class.java, String::class.java, Boolean::class.javaPrimitiveType)
            .apply { isAccessible = true }
            .invoke(holder, "203.0.113.8", null, false)
        val chip = holder.itemView.findViewById<TextView>(R.id.ip_type_chip)
        val checking = context.getString(R.string.proxy_info_ip_checking)
        assertTrue(chip.text == checking)

        // The refresh comes right after the lookup started, so the throttle applies.
        holder.refreshIpInfo()
        // Polls until the chip text changes, which shows that the pending result was not dropped
        // by the throttled refresh.
        assertTrue(settle(400) { chip.text != checking })
    }
}
