package com.belnovo.diodos.activity

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.standin.StunResponder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class NATDetectionActivityTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun customStunServerAnswersWithTheMappedAddressAndAVerdict() = StunResponder().use { stun ->
        val activity = Robolectric.buildActivity(NATDetectionActivity::class.java).setup().get()
        fun choose(server: String) {
            activity.findViewById<View>(R.id.stun_server_selector).performClick()
            idle()
            val dialog = ShadowDialog.getLatestDialog()
            dialog.findViewById<EditText>(R.id.custom_stun_server_input).setText(server)
            dialog.findViewById<View>(R.id.confirm_button).performClick()
            idle()
        }
        // "port" is not a number, so this address must be rejected.
        choose("127.0.0.1:port")
        assertEquals(activity.getString(R.string.invalid_stun_server), ShadowToast.getTextOfLatestToast())
        choose("127.0.0.1:${stun.port}")
        assertEquals("127.0.0.1:${stun.port}", activity.findViewById<TextView>(R.id.selected_stun_server).text.toString())

        activity.findViewById<View>(R.id.start_detection_button).performClick()
        val card = activity.findViewById<View>(R.id.result_card)
        // Waits at most 200 rounds of idle plus 25 ms for the card to become visible.
        repeat(200) { if (card.visibility != View.VISIBLE) { idle(); Thread.sleep(25) } }

        assertEquals(View.VISIBLE, card.visibility)
        // With only the local responder answering, the verdict expected is the unknown NAT type.
        assertEquals(activity.getString(R.string.nat_type_unknown), activity.findViewById<TextView>(R.id.nat_type_result).text.toString())
        assertEquals("127.0.0.1", activity.findViewById<TextView>(R.id.external_ip_result).text.toString())
        // "--" is what the field shows without a result, so any other text means a port was
        // reported.
        assertNotEquals("--", activity.findViewById<TextView>(R.id.external_port_result).text.toString())
    }
}
