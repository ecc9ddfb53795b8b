/*
 * Tests the app lock flow end to end. The security settings row starts AppLockSetupActivity, and
 * that screen takes a six-digit PIN twice and stores its hash in UiStore. AppLockActivity then
 * rejects a wrong PIN and accepts the right one. A second test checks the circle scales of
 * PasswordInputView after fast typing. Rows are found by their visible title, and digit buttons
 * are pressed through R.id fields looked up by name.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.belnovo.diodos.AppTestRunner
import com.belnovo.diodos.settle
import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.AppLockManager
import com.belnovo.diodos.view.PasswordInputView
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(AppTestRunner::class)
class SecuritySettingsActivityTest {
    private val context = RuntimeEnvironment.getApplication()

    /** The lock manager is shared per process; the next test's screens must not keep this test's store. */
    @After
    fun forgetLockManager() {
        AppLockManager.INSTANCE = null
    }


    /** The clickable row holding the text [title], once its listener is in place. */
    private fun rowOrNull(root: View, title: String): View? {
        // A depth-first search in child order that returns the first TextView whose text equals
        // title.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == title) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var v: View? = find(root)
        // Climbs from the matched text to the nearest ancestor that has a click listener; the root
        // itself never counts, so the result is null until some row inside it is clickable.
        while (v != null && v !== root && !v.hasOnClickListeners()) v = v.parent as? View
        return v?.takeIf { it !== root }
    }

    private fun row(root: View, title: String) = rowOrNull(root, title) ?: error("no row '$title'")

    /**
     * Each character c maps to the static field R.id.button_c, read with getInt(null); for example
     * '1' presses R.id.button_1, and a character with no such field throws.
     */
    private fun type(activity: Activity, pin: String) =
        pin.forEach { activity.findViewById<View>(R.id::class.java.getField("button_$it").getInt(null)).performClick() }

    @Test
    fun switchingTheLockOnOpensSetupWhichStoresTheRepeatedPin() {
        val settings = Robolectric.buildActivity(SecuritySettingsActivity::class.java).setup().get()
        // The result of settle is not checked here; the row call below throws if the lock row is
        // still missing.
        settle(80) { settings.securityDesign.root.isAttachedToWindow && rowOrNull(settings.securityDesign.root, settings.getString(R.string.app_lock_title)) != null }
        val root = settings.securityDesign.root
        // Options that depend on the lock are off while it is off.
        assertFalse(row(root, settings.getString(R.string.change_password_title)).isEnabled)

        row(root, settings.getString(R.string.app_lock_title)).performClick()
        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity can still take
        // it on the next line.
        settle(80) { shadowOf(settings).peekNextStartedActivity() != null }
        val setupIntent = shadowOf(settings).nextStartedActivity
        assertEquals(AppLockSetupActivity::class.java.name, setupIntent.component!!.className)
        // Once the lock is switched on, the change-password row becomes enabled.
        assertTrue(row(root, settings.getString(R.string.change_password_title)).isEnabled)

        // Setup: five digits cannot be confirmed, a different repeat starts over, the same one saves.
        val setup = Robolectric.buildActivity(AppLockSetupActivity::class.java, setupIntent).setup().get()
        type(setup, "12345")
        assertFalse(setup.confirmButton.isEnabled)
        // The sixth digit enables confirm, and this press takes 123456 as the first entry.
        type(setup, "6"); setup.confirmButton.performClick()
        // 123465 differs from the first entry, so the mismatch toast shows and nothing is stored.
        type(setup, "123465"); setup.confirmButton.performClick()
        assertEquals(context.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast())
        assertEquals("", UiStore(context).appLockPassword)
        type(setup, "123456"); setup.confirmButton.performClick()
        type(setup, "123456"); setup.confirmButton.performClick()
        assertTrue(setup.isFinishing)
        // The store holds the hash that AppLockManager.hashPassword gives, never the PIN digits
        // themselves.
        assertEquals(AppLockManager.hashPassword("123456"), UiStore(context).appLockPassword)
        assertTrue(AppLockManager(context).isAppLockEnabled())

        // The lock screen counts wrong PINs and lets the right one through to the main screen.
        val lock = Robolectric.buildActivity(AppLockActivity::class.java).setup().get()
        type(lock, "000000")
        // A single wrong PIN shows the incorrect message formatted with 4.
        assertEquals(context.getString(R.string.password_incorrect_with_attempts, 4), ShadowToast.getTextOfLatestToast())
        assertFalse(lock.isFinishing)
        type(lock, "123456")
        assertTrue(lock.isFinishing)
        // On the right PIN the lock screen finishes and starts MainActivity.
        assertEquals(MainActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }

    @Test
    fun digitsTypedQuicklyAllGrowToFullSize() {
        // Built without an intent, since this test needs only the PIN input.
        val setup = Robolectric.buildActivity(AppLockSetupActivity::class.java).setup().get()
        // The second digit comes before the first one's 300 ms grow has ended.
        type(setup, "12")
        // Advances the main looper clock by 1 s, well past the 300 ms grow, so every pending
        // animation can end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val scales = setup.findViewById<PasswordInputView>(R.id.password_input).circleScales
        assertEquals(listOf(1f, 1f), scales.take(2))
    }
}
