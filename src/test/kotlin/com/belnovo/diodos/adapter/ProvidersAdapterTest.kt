/*
 * Checks two uses of ProvidersAdapter. One shows Provider rows with the actions each vehicle type
 * allows, and the other shows a profile list with checkboxes. The show helper attaches any adapter
 * to a new RecyclerView and lays it out at a fixed size so that rows exist as children. In the
 * provider test, every action reaches one callback as a provider and action pair. In the profile
 * test, the adapter's profileUuid, onAction and trafficManager properties are assigned before
 * show, and the choices are read back through getSelectedProfileIds.
 */
package com.belnovo.diodos.adapter

import android.view.ContextThemeWrapper
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.core.model.Provider
import com.belnovo.diodos.core.model.SubscriptionInfo
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.RuleOverrideData
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

/** Provider rows (job 29) and the script scope's profile picks (job 31). */
@RunWith(AppTestRunner::class)
class ProvidersAdapterTest {
    private val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DiodosTheme)

    /**
     * Returns the laid-out list, so its children can be read right away.
     */
    private fun show(adapter: RecyclerView.Adapter<*>) = RecyclerView(context).apply {
        layoutManager = LinearLayoutManager(context)
        this.adapter = adapter
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 3000)
    }

    @Test
    fun providerRowsOfferOnlyTheActionsTheirSourceAllows() {
        val actions = mutableListOf<String>()
        val providers = mutableListOf(
            Provider("sub", Provider.Type.Proxy, Provider.VehicleType.HTTP, 0, SubscriptionInfo(1024, 1024, 4096, 0)),
            Provider("inline", Provider.Type.Rule, Provider.VehicleType.Inline),
        )
        // The second argument is a random UUID string, and the callback records each provider's
        // name with its action.
        val list = show(ProvidersAdapter(providers, UUID.randomUUID().toString()) { p, a -> actions.add("${p.name} $a") })
        val http = list.getChildAt(0)
        val inline = list.getChildAt(1)
        // The used figure is the first two SubscriptionInfo values added up, 1024 + 1024 = 2048
        // bytes or 2.0 KB, over a total of 4096 bytes or 4.0 KB.
        assertEquals("2.0 KB / 4.0 KB", http.findViewById<TextView>(R.id.provider_traffic).text.toString())
        assertEquals(View.VISIBLE, http.findViewById<View>(R.id.provider_update_button).visibility)
        // An Inline provider hides both the update button and the upload button.
        assertEquals(View.GONE, inline.findViewById<View>(R.id.provider_update_button).visibility)
        assertEquals(View.GONE, inline.findViewById<View>(R.id.provider_upload_button).visibility)
        // A provider built without an update time shows -- here.
        assertEquals("--", inline.findViewById<TextView>(R.id.provider_updated_at).text.toString())
        // Tapping the HTTP row reports SELECT_FOR_TRAFFIC, and tapping the inline row reports
        // nothing.
        http.performClick()
        inline.performClick()
        // The update button reports UPDATE for the same provider.
        http.findViewById<View>(R.id.provider_update_button).performClick()
        assertEquals(listOf("sub SELECT_FOR_TRAFFIC", "sub UPDATE"), actions)
    }

    @Test
    fun profilesUsedByAnotherScriptCannotBePicked() {
        fun profile(name: String) = Profile(UUID.randomUUID(), name, Profile.Type.FILE, "", false, 0, 0, 0, 0, 0, 0, true, false, RuleOverrideData(), "")
        val (a, b, c) = listOf(profile("a"), profile("b"), profile("c"))
        // c's id is already in the selected set passed to the constructor.
        val adapter = ProvidersAdapter(mutableSetOf(c.uuid))
        // The rows follow this order: a, b, c.
        adapter.profileUuid = listOf(a, b, c)
        adapter.onAction = b.uuid
        // a is mapped to a different script, other.js.
        adapter.trafficManager = mapOf(a.uuid to "other.js")
        val list = show(adapter)
        val box = { i: Int -> list.getChildAt(i).findViewById<CheckBox>(R.id.checkbox_profile) }
        // a's checkbox is disabled.
        assertFalse(box(0).isEnabled)
        // Tapping a's row adds nothing, and tapping b's row selects it.
        list.getChildAt(0).performClick()
        list.getChildAt(1).performClick()
        // After the tap, b's status line reads the profile_selection_active string.
        assertEquals(context.getString(R.string.profile_selection_active), list.getChildAt(1).findViewById<TextView>(R.id.textProfileStatus).text.toString())
        // The ids come back in row order rather than pick order: c was picked first, from the
        // constructor, and b was picked later.
        assertEquals(listOf(b.uuid, c.uuid), adapter.getSelectedProfileIds())
    }
}
