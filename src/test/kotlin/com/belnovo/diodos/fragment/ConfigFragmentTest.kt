/*
 * Drives the profile page of MainActivity under Robolectric against a local HTTP server whose /sub
 * path returns a small YAML profile, naming its single node after a fetch counter so that a first
 * import ("node1") can be told apart from a re-fetch ("node2"). Each test starts with openPage,
 * which builds the activity, waits for an active profile, switches to the config tab and binds the
 * resumed ConfigFragment. Helpers then look profiles and rows up in the fragment's adapter and
 * read stored content. Every asynchronous step is waited out with idle, which fails with the
 * listed profiles and the last toast.
 */
package com.belnovo.diodos.fragment

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.ExternalControlActivity
import com.belnovo.diodos.settle
import com.belnovo.diodos.tap
import com.belnovo.diodos.texts
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.activity.ConfigEditorActivity
import com.belnovo.diodos.core.Clash
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.dialog.ConfirmDeleteDialog
import com.belnovo.diodos.dialog.GroupedSheetDialog
import com.belnovo.diodos.view.SwipeableItemView
import com.belnovo.diodos.view.SyntaxColors
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The profile page in the main screen, against a subscription served on this machine. */
@RunWith(AppTestRunner::class)
class ConfigFragmentTest {
    /**
     * Incremented once per request to /sub before the YAML is built, so tests can assert how many
     * fetches happened: 0 after a local duplicate, 2 after one import plus one update.
     */
    private val fetches = AtomicInteger()
    /**
     * Port 0 lets the system pick a free port, which url reads back; backlog 0 asks for the
     * default. JUnit builds a new instance per test method, so each test gets its own started
     * server and a fresh counter.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/sub") {
            // The first request serves "node1", the second "node2", and so on.
            val node = "node${fetches.incrementAndGet()}"
            val yaml = """
                proxies:
                  - {name: $node, type: ss, server: 127.0.0.1, port: 9, cipher: aes-128-gcm, password: x}
                proxy-groups:
                  - {name: Proxy, type: select, proxies: [$node, DIRECT]}
                rules:
                  - MATCH,Proxy
            """.trimIndent().toByteArray()
            // The exact byte count is sent as the content length before the body is written;
            // closing the exchange ends the response.
            it.sendResponseHeaders(200, yaml.size.toLong()); it.responseBody.write(yaml); it.close()
        }
        start()
    }
    private val url = "http://127.0.0.1:${server.address.port}/sub"
    private lateinit var fragment: ConfigFragment
    private lateinit var controller: ActivityController<MainActivity>

    /** The core stand-in outlives the test: the overrides the screens wrote are cleared. */
    @After
    fun stop() {
        server.stop(0)
        Clash.OverrideSlot.entries.forEach { Clash.clearOverride(it) }
    }

    /**
     * Returns as soon as settle reports the condition true; otherwise it throws with the adapter's
     * profiles (null while openPage has not bound fragment yet) and the latest toast, to show
     * where the page stopped.
     */
    private fun idle(cond: () -> Boolean) {
        if (settle(400, cond)) return
        throw AssertionError("the page did not settle: ${if (::fragment.isInitialized) fragment.profileAdapter.profiles else null} ${toast()}")
    }

    private fun openPage() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        // The first launch creates and activates the default profile before the page lists it.
        idle { runBlocking { ProfileManager(activity).getActiveProfile() } != null }
        activity.switchToNavigationItem("config")
        // Waits for a resumed fragment, not merely an added one, so that its view and adapter
        // exist before they are read.
        idle { activity.supportFragmentManager.fragments.any { it is ConfigFragment && it.isResumed } }
        fragment = activity.supportFragmentManager.fragments.filterIsInstance<ConfigFragment>().single()
        // Tests start only once the adapter itself marks a profile active, not just the manager.
        idle { fragment.profileAdapter.profiles.any { it.active } }
    }

    /**
     * single throws when no row, or more than one row, has the name.
     */
    private fun profile(name: String) = fragment.profileAdapter.profiles.single { it.name == name }
    /**
     * The adapter position is the profile's index in the adapter list; the view holder is null
     * when that row is not laid out, and then the !! throws.
     */
    private fun row(name: String) = fragment.requireView().findViewById<RecyclerView>(R.id.profiles_recycler_view)
        .findViewHolderForAdapterPosition(fragment.profileAdapter.profiles.indexOf(profile(name)))!!.itemView as SwipeableItemView
    /**
     * Null content becomes an empty string, so a contains check fails instead of throwing.
     */
    private fun content(p: Profile) = runBlocking { fragment.profileManager.readProfileContent(p.uuid) }.orEmpty()
    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun string(id: Int) = fragment.getString(id)

    @Test
    fun urlProfileIsAddedActivatedUpdatedAndDeleted() {
        openPage()
        val default = fragment.profileAdapter.profiles.single { it.active }
        // The task runs in the fragment's coroutine scope, so it goes through the page's own
        // creation path.
        fragment.launch { fragment.createProfileTask(Profile.Type.URL, "sub", url) }
        idle { fragment.profileAdapter.profiles.any { it.name == "sub" && it.imported } }
        // "node1" proves that this content came from the first fetch.
        assertTrue(content(profile("sub")).contains("node1"))

        fragment.onProfileClick(profile("sub"))
        idle { runBlocking { fragment.profileManager.getActiveProfile() }?.name == "sub" }
        assertTrue(profile("sub").active)
        // Activation moves the active mark: the former default loses it.
        assertFalse(fragment.profileAdapter.profiles.single { it.uuid == default.uuid }.active)
        // The row was only restyled on activation: its delete is refused all the same.
        row("sub").onDeleteClick!!.invoke()
        assertEquals(string(R.string.cannot_delete_active_config), toast())

        // An update fetches again, so the counter reaches 2 and the stored content now names
        // "node2".
        fragment.updateProfile(profile("sub"))
        idle { fetches.get() == 2 && content(profile("sub")).contains("node2") }

        // The default is idle now, so deleting it opens a confirmation dialog instead of the
        // refusal toast.
        fragment.onProfileDeleteClick(fragment.profileAdapter.profiles.single { it.uuid == default.uuid })
        idle { ShadowDialog.getShownDialogs().any { it is ConfirmDeleteDialog } }
        ShadowDialog.getShownDialogs().single { it is ConfirmDeleteDialog }.findViewById<android.view.View>(R.id.btn_delete).performClick()
        idle { fragment.profileAdapter.profiles.none { it.uuid == default.uuid } }
        // Checks the stored list as well as the adapter, so the row did not just vanish from the
        // screen.
        assertTrue(runBlocking { fragment.profileManager.getAllProfiles() }.none { it.uuid == default.uuid })
    }

    @Test
    fun badUrlFileUpdateActiveDeleteAndDuplicateAreHandled() {
        openPage()
        // The only profile at this point is the default one created on first launch, which is
        // active and not a subscription.
        val file = fragment.profileAdapter.profiles.single { it.active }
        val count = fragment.profileAdapter.profiles.size
        // The ftp scheme is rejected before any fetch, shown as a toast.
        fragment.launch { fragment.createProfileTask(Profile.Type.URL, "bad", "ftp://127.0.0.1/sub") }
        idle { toast() == string(R.string.enter_valid_url_address) }

        // The refusal is synchronous: the toast is already there without waiting.
        fragment.updateProfile(file)
        assertEquals(string(R.string.only_subscription_can_update), toast())

        fragment.onProfileDeleteClick(file)
        assertEquals(string(R.string.cannot_delete_active_config), toast())

        val before = fragment.profileAdapter.profiles.map { it.uuid }
        fragment.launch { fragment.duplicateProfile(file) }
        idle { fragment.profileAdapter.profiles.size == count + 1 }
        // Duplicating copies stored content locally; no request reaches the server.
        assertEquals(0, fetches.get())
        // The copy is not imported yet: its row dates it from its creation, not from 1970.
        val copy = fragment.profileAdapter.profiles.single { it.uuid !in before }
        assertTrue(System.currentTimeMillis() - copy.updatedAt < 60_000)
    }

    @Test
    fun longPressOpensTheProfileMenuWhoseRowsReachTheirScreens() {
        openPage()
        fragment.launch { fragment.createProfileTask(Profile.Type.URL, "menu", url) }
        idle { fragment.profileAdapter.profiles.any { it.name == "menu" && it.imported } }
        fragment.onProfileClick(profile("menu"))
        idle { runBlocking { fragment.profileManager.getActiveProfile() }?.name == "menu" }

        // The long press on the row opens a GroupedSheetDialog listing the profile's actions.
        row("menu").performLongClick()
        idle { (ShadowDialog.getLatestDialog() as? GroupedSheetDialog)?.isShowing == true }
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView as ViewGroup
        val rows = listOf(R.string.update, R.string.edit, R.string.edit_content, R.string.sort, R.string.duplicate,
            R.string.export_config, R.string.rule_override, R.string.view_rules, R.string.providers).map(::string)
        assertTrue(texts(sheet).containsAll(rows))
        // Depth-first search for the TextView showing the "edit content" label; it returns the
        // first match or null.
        fun find(v: View): View? = if (v is TextView && v.text == string(R.string.edit_content)) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        (find(sheet)!!.parent.parent as View).performClick()
        // Robolectric records started intents instead of launching them; the next one must be the
        // editor.
        val started = shadowOf(fragment.requireActivity()).nextStartedActivity
        assertEquals(ConfigEditorActivity::class.java.name, started.component?.className)
        // The editor receives the profile's UUID as a string extra.
        assertEquals(profile("menu").uuid.toString(), started.getStringExtra("extra_profile_uuid"))
    }

    @Test
    fun sheetDeleteAsksForAnIdleProfileAndRefusesTheActiveOne() {
        openPage()
        val active = fragment.profileAdapter.profiles.single { it.active }
        fragment.launch { fragment.createProfileTask(Profile.Type.URL, "gone", url) }
        idle { fragment.profileAdapter.profiles.any { it.name == "gone" && it.imported } }
        // Opens the sheet by long press and taps its Delete row; tap returns false when no such
        // text is found.
        fun delete(name: String) {
            row(name).performLongClick()
            idle { (ShadowDialog.getLatestDialog() as? GroupedSheetDialog)?.isShowing == true }
            assertTrue(tap(ShadowDialog.getLatestDialog().window!!.decorView, string(R.string.delete)))
        }
        // Deleting the active profile from the sheet gives the same refusal as the row's own
        // delete.
        delete(active.name)
        assertEquals(string(R.string.cannot_delete_active_config), toast())
        // The idle profile goes to the confirmation dialog instead.
        delete("gone")
        idle { ShadowDialog.getShownDialogs().any { it is ConfirmDeleteDialog } }
        ShadowDialog.getShownDialogs().single { it is ConfirmDeleteDialog }.findViewById<View>(R.id.btn_delete).performClick()
        idle { fragment.profileAdapter.profiles.none { it.name == "gone" } }
    }

    @Test
    fun twoUpdatesTogetherBothShowTheirResult() {
        openPage()
        val activity = fragment.requireActivity()
        // One pill controller serves both progress indicators on the fragment's top bar.
        val pill = SyntaxColors.of(activity)
        val results = listOf("a", "b").map { fragment.getString(R.string.config_update_success, it) }
        // As two updates started together report: the first ends while the second holds the pill.
        val a = pill.showProgress(fragment.topBarActionContainer, string(R.string.floating_updating_subscription))
        val b = pill.showProgress(fragment.topBarActionContainer, string(R.string.floating_updating_subscription))
        pill.finish(a, true, results[0])
        pill.finish(b, true, results[1])
        val shown = mutableSetOf<String>()
        // Up to 100 steps of 50 ms each on the main looper, which is 5 s of looper time. Texts are
        // gathered at every step because the two results may show one after the other, each
        // replacing the last.
        for (i in 0 until 100) {
            if (shown.containsAll(results)) break
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            shown += texts(activity.findViewById<ViewGroup>(android.R.id.content))
        }
        // On failure the message lists every text that was seen.
        assertTrue(shown.toString(), shown.containsAll(results))
    }

    @Test
    fun profileImportedFromALinkIsListed() {
        openPage()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("clash://install-config").buildUpon().appendQueryParameter("url", url).appendQueryParameter("name", "Linked").build())
        // A link opened in another app reaches the import through the manifest's filter.
        val target = fragment.requireContext().packageManager.resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY)?.activityInfo?.name
        assertEquals(ExternalControlActivity::class.java.name, target)
        // Launches the resolved activity with the link, as the system would.
        Robolectric.buildActivity(ExternalControlActivity::class.java, link).setup()
        // The import starts 800 ms after the page is asked for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        idle { fragment.profileAdapter.profiles.any { it.name == "Linked" && it.imported } }
        // The imported content is the first fetch's.
        assertTrue(content(profile("Linked")).contains("node1"))
    }

    @Test
    fun manuallyCreatedProfileIsAddedAfterTheScreenIsRecreated() {
        openPage()
        // The add button opens a popup menu, and its listener is then invoked directly with the
        // manual item.
        fragment.requireView().findViewById<View>(R.id.btn_add_profile).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.findItem(R.id.action_add_manually))
        // The manual dialog is a child fragment under a fixed tag, which is how it is found again
        // after recreation.
        idle { fragment.childFragmentManager.findFragmentByTag("ManualCreateDialog") != null }
        // As a rotation does: the page and its open dialog are built again by the system.
        controller.recreate()
        idle { controller.get().supportFragmentManager.fragments.any { it is ConfigFragment && it.isResumed } }
        // Recreation builds a new fragment instance, so the field is rebound before it is used.
        fragment = controller.get().supportFragmentManager.fragments.filterIsInstance<ConfigFragment>().single()
        // The dialog is restored by the new child fragment manager under the same tag.
        val dialog = fragment.childFragmentManager.findFragmentByTag("ManualCreateDialog") as ManualCreateDialog
        (dialog.requireDialog() as androidx.appcompat.app.AlertDialog).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming without a name stores a profile named with the "untitled" string.
        idle { runBlocking { fragment.profileManager.getAllProfiles() }.any { it.name == string(R.string.untitled) } }
    }
}
