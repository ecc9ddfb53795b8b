package com.belnovo.diodos

import android.Manifest
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.service.store.ServiceStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AppTestRunner::class)
class AccessControlActivityTest {
    @Test
    fun networkAppsAreListedAndATapSelectsOne() {
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.QUERY_ALL_PACKAGES)
        for ((name, permissions) in listOf("org.example.browser" to arrayOf(Manifest.permission.INTERNET), "org.example.notes" to emptyArray())) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = name
                requestedPermissions = permissions
                applicationInfo = ApplicationInfo().apply { packageName = name; nonLocalizedLabel = name }
            })
        }
        val controller = Robolectric.buildActivity(AccessControlActivity::class.java).setup()
        val activity = controller.get()
        val list = activity.findViewById<RecyclerView>(R.id.main_list)
        repeat(80) { if ((list.adapter?.itemCount ?: 0) == 0) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) } }
        // Only the app that asks for the network is listed.
        assertEquals(1, list.adapter!!.itemCount)

        list.measure(0, 0); list.layout(0, 0, 720, 1200)
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The selection is written back when the screen closes.
        controller.pause().stop().destroy()
        repeat(40) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(25) }
        assertTrue("org.example.browser" in ServiceStore(app).accessControlPackages)
    }
}
