package com.belnovo.diodos.launch

import android.app.Activity
import android.app.Application
import android.app.Service
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.ComponentActivity
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.belnovo.diodos.AppTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowPopupMenu
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start command, not a test: Robolectric hosts the app as a device would. It builds the real
 * Application from the manifest, launches the LAUNCHER activity, and then plays the device's part for
 * what Robolectric only records: activities and services that the app starts are created, services that
 * it binds are created and bound, finished activities go away and hand their result to the activity that
 * started them for one, stopped services are destroyed. It reads actions from standard input (tap,
 * longtap, type, scroll, back, pick, wait, shot, dump) and renders the screen to PNG.
 * Its name does not match Surefire's *Test patterns, so `mvn test` skips it.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp-xhdpi")
class LaunchApp {
    private val stack = ArrayList<ActivityController<out Activity>>()
    private val services = HashMap<ComponentName, Service>()
    /** The activity that started each activity for a result, and its request. */
    private val callers = HashMap<Activity, Pair<Activity, Intent>>()
    /** A document request (OpenDocument, CreateDocument, GetContent) that the system picker would answer. */
    private var pickRequest: Pair<Activity, Intent>? = null
    private var toasts = 0
    private lateinit var app: Application

    @Test
    fun launch() {
        app = RuntimeEnvironment.getApplication()
        println("Application: ${app.javaClass.name}")
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no LAUNCHER activity for ${app.packageName}")
        // The launcher entry may be an activity-alias: start the activity it targets.
        val info = app.packageManager.resolveActivity(intent, 0)?.activityInfo
        val name = info?.targetActivity ?: info?.name ?: intent.component!!.className
        val cls = try {
            Class.forName(name)
        } catch (e: ClassNotFoundException) {
            println("$name is not in the build yet (compile-excludes.txt)")
            throw e
        }
        startActivity(cls, intent)
        settle()
        top()?.let { println("Activity: ${it.javaClass.name} title=${it.title}") }
        shot(File(System.getProperty("launch.png", "target/screen.png")))
        val input = if (System.getProperty("launch.stdin", "true") == "true") System.`in`.bufferedReader() else null
        // Maven's exec plugin never closes the child's standard input, so `quit` ends the session.
        input?.lineSequence()?.takeWhile { it.trim() != "quit" }?.forEach { line -> act(line.trim()) }
    }

    private fun act(line: String) {
        if (line.isEmpty() || line.startsWith("#")) return
        val cmd = line.substringBefore(' ')
        val arg = line.substringAfter(' ', "").trim()
        // A quoted first argument may hold spaces: tap "Add subscription config", type "Example url" http://...
        val key = if (arg.startsWith('"')) arg.substring(1).substringBefore('"') else arg.substringBefore(' ')
        val rest = arg.drop(if (arg.startsWith('"')) key.length + 2 else key.length).removePrefix(" ")
        println("> $line")
        try {
            when (cmd) {
                "tap" -> popupItem(key)?.let { (menu, item) -> shadowOf(menu).onMenuItemClickListener?.onMenuItemClick(item); menu.dismiss() }
                    ?: find(key)?.performClick() ?: println("no view '$key'")
                "longtap" -> find(key, View::isLongClickable)?.performLongClick() ?: println("no view '$key'")
                "type" -> (find(key) { it is EditText } as? EditText)?.setText(rest.replace("\\n", "\n")) ?: println("no text field '$key'")
                "scroll" -> find(key) { it.canScrollVertically(1) || it.canScrollVertically(-1) }?.scrollBy(0, rest.toIntOrNull() ?: 100_000) ?: println("no view '$key'")
                "back" -> popup()?.dismiss() ?: dialog()?.onBackPressed() ?: top()?.let { (it as? ComponentActivity)?.onBackPressedDispatcher?.onBackPressed() ?: it.finish() }
                "pick" -> pickRequest?.let { (caller, request) ->
                    val file = File(arg).absoluteFile
                    if (request.action == Intent.ACTION_CREATE_DOCUMENT) file.createNewFile()
                    pickRequest = null
                    shadowOf(caller).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
                } ?: println("no document request to answer")
                // The app's clock and real time pass together, so background work and local servers answer.
                "wait" -> {
                    val end = System.currentTimeMillis() + (arg.toLongOrNull() ?: 0)
                    while (System.currentTimeMillis() < end) {
                        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25)); Thread.sleep(25)
                    }
                }
                "shot" -> shot(File(arg.ifEmpty { "target/screen.png" }))
                "dump" -> top()?.let {
                    popup()?.menu?.let { menu -> for (i in 0 until menu.size()) println("menu item \"${menu.getItem(i).title}\"") }
                    dump(window() ?: it.window.decorView, 0)
                    (it as? androidx.fragment.app.FragmentActivity)?.supportFragmentManager?.fragments?.forEach { f ->
                        println("fragment ${f.javaClass.simpleName} tag=${f.tag} added=${f.isAdded} hidden=${f.isHidden}")
                    }
                    (it as? kotlinx.coroutines.CoroutineScope)?.coroutineContext?.get(kotlinx.coroutines.Job)?.children?.forEach { j -> println("job $j") }
                }
                else -> println("unknown action '$cmd' (tap, longtap, type, scroll, back, pick, wait, shot, dump, quit)")
            }
        } catch (t: Throwable) {
            println("action failed: $t")
            t.printStackTrace(System.out)
        }
        settle()
    }

    /** Runs the main looper and plays the device's part until nothing more is pending. */
    private fun settle() {
        var quiet = 0
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            var changed = false
            if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
                toasts = org.robolectric.shadows.ShadowToast.shownToastCount()
                println("toast \"${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}\"")
            }
            val shadowApp = shadowOf(app)
            while (true) {
                val next = shadowApp.nextStoppedService ?: break
                next.component?.let { destroyService(it) }; changed = true
            }
            services.filterValues { shadowOf(it).isStoppedBySelf }.keys.forEach { destroyService(it); changed = true }
            while (true) {
                val next = shadowApp.nextStartedService ?: break
                startService(next); changed = true
            }
            while (true) {
                val next = shadowApp.nextStartedActivity ?: break
                // Robolectric keeps each start twice, once with its request code; both lists are taken in step.
                val caller = top()
                val forResult = caller?.let { shadowOf(it).nextStartedActivityForResult }?.takeIf { it.requestCode >= 0 }
                // VpnService.prepare's consent screen (an empty intent here): the user accepts.
                if (next.action == null && next.component == null && next.data == null) {
                    println("VPN consent: accepted")
                    org.robolectric.shadows.ShadowVpnService.setPrepareResult(null)
                    caller?.let { shadowOf(it).receiveResult(next, Activity.RESULT_OK, null) }
                    changed = true
                    continue
                }
                val name = next.component?.className ?: app.packageManager.resolveActivity(next, 0)?.activityInfo?.name
                if (name == null) {
                    if (forResult != null && next.action in DOCUMENT_ACTIONS) {
                        pickRequest = caller!! to next
                        println("document picker: waiting for pick <path> (${next.action})")
                    } else {
                        println("no activity for $next")
                    }
                    continue
                }
                try {
                    startActivity(Class.forName(name), next)
                    if (forResult != null) callers[top()!!] = caller!! to next
                    changed = true
                } catch (t: Throwable) {
                    println("could not start $name: $t")
                }
            }
            for (i in stack.indices.reversed()) {
                val a = stack[i].get()
                if (a.isFinishing) {
                    val wasTop = i == stack.lastIndex
                    stack.removeAt(i).pause().stop().destroy(); changed = true
                    // The device hands the result to the activity that asked for it before it resumes.
                    callers.remove(a)?.let { (caller, request) ->
                        if (stack.any { it.get() === caller }) shadowOf(caller).receiveResult(request, shadowOf(a).resultCode, shadowOf(a).resultIntent)
                    }
                    // The activity below was stopped: it restarts (onRestart, onStart) and resumes.
                    if (wasTop) top()?.let { stack.last().restart().resume() }
                }
            }
            // The app's background threads post their results to the main looper: it is run
            // again until nothing has arrived for half a second of real time.
            if (changed || !shadowOf(Looper.getMainLooper()).isIdle) quiet = 0 else if (++quiet >= 20) return
            Thread.sleep(25)
        }
    }

    private fun startService(intent: Intent) {
        val name = intent.component ?: return
        val service = services.getOrPut(name) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name.className) as Class<Service>
            Robolectric.buildService(cls, intent).create().get()
        }
        service.onStartCommand(intent, 0, services.size)
        println("Service started: ${name.className}")
    }

    /** A service stopped by the app (stopService, stopSelf) is destroyed, as on the device. */
    private fun destroyService(name: ComponentName) {
        services.remove(name)?.onDestroy() ?: return
        println("Service destroyed: ${name.className}")
    }

    private fun startActivity(cls: Class<*>, intent: Intent) {
        stack.lastOrNull()?.pause()?.stop()
        @Suppress("UNCHECKED_CAST")
        val controller = Robolectric.buildActivity(cls as Class<Activity>, intent).setup()
        stack.add(controller)
        println("Activity started: ${cls.name}")
    }

    private fun top(): Activity? = stack.lastOrNull()?.get()

    /** The window on top: a dialog that is showing, else the top activity's. */
    private fun window(): View? = dialog()?.window?.decorView ?: top()?.window?.decorView

    private fun dialog() = org.robolectric.shadows.ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** The popup menu that is showing, if any. */
    private fun popup(): PopupMenu? = ShadowPopupMenu.getLatestPopupMenu()?.takeIf { shadowOf(it).isShowing }

    private fun popupItem(title: String) = popup()?.let { menu ->
        (0 until menu.menu.size()).map { menu.menu.getItem(it) }.firstOrNull { it.title?.toString().equals(title, ignoreCase = true) }?.let { menu to it }
    }

    /**
     * The view with this id, else the nearest view that [accepts] holding this text, hint or content
     * description. `key#n` takes the n-th match (from 1) in screen order; `#n` alone, the n-th view that accepts.
     */
    private fun find(key: String, accepts: (View) -> Boolean = View::isClickable): View? {
        val root = window() ?: return null
        val n = key.substringAfterLast('#', "").toIntOrNull()
        val name = if (n != null) key.substringBeforeLast('#') else key
        val id = app.resources.getIdentifier(name, "id", app.packageName)
        val byId = if (id == 0) emptyList() else views(root).filter { it.id == id }.toList()
        val found = byId.ifEmpty {
            views(root).filter { v ->
                v.isShown && if (name.isEmpty()) accepts(v)
                else labels(v).any { it?.toString()?.equals(name, ignoreCase = true) == true }
            }.map { target(it, accepts) }.distinct().toList()
        }
        return found.getOrNull((n ?: 1) - 1)
    }

    /** What a view reads as: its text, a field's hint, its content description. */
    private fun labels(v: View) = listOf((v as? TextView)?.text, (v as? EditText)?.hint, v.contentDescription)

    /** [v] and the views inside it, in screen order. */
    private fun views(v: View): Sequence<View> =
        sequenceOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /**
     * The nearest view around [v] that [accepts]; where none does below the window root (a row whose
     * switch alone is clickable), the first that accepts inside the smallest view around [v] that holds one.
     */
    private fun target(v: View, accepts: (View) -> Boolean): View {
        var c: View = v
        while (!accepts(c) && c.parent is View) c = c.parent as View
        if (accepts(c)) return c
        var p = v
        while (p.parent is View) {
            views(p).firstOrNull { it.isShown && accepts(it) }?.let { return it }
            p = p.parent as View
        }
        return c
    }

    private fun dump(v: View, depth: Int) {
        if (!v.isShown) return
        val name = if (v.id != View.NO_ID) runCatching { app.resources.getResourceEntryName(v.id) }.getOrNull() else null
        val text = labels(v).firstOrNull { !it.isNullOrBlank() }?.toString()
        if (name != null || text != null) {
            println("  ".repeat(depth.coerceAtMost(12)) + "${v.javaClass.simpleName}${name?.let { " #$it" } ?: ""}${text?.let { " \"$it\"" } ?: ""}")
        }
        if (v is ViewGroup) for (i in 0 until v.childCount) dump(v.getChildAt(i), depth + 1)
    }

    private fun shot(file: File) {
        val root = window() ?: return
        val w = root.width.takeIf { it > 0 } ?: 720
        val h = root.height.takeIf { it > 0 } ?: 1520
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bmp))
        val out = file.absoluteFile
        out.parentFile?.mkdirs()
        FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Rendered ${w}x$h to $out")
    }

    companion object {
        private val DOCUMENT_ACTIONS = listOf(Intent.ACTION_OPEN_DOCUMENT, Intent.ACTION_CREATE_DOCUMENT, Intent.ACTION_GET_CONTENT)

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(LaunchApp::class.java)
            result.failures.forEach { println(it.trace) }
            println(if (result.wasSuccessful()) "LAUNCH OK" else "LAUNCH FAILED")
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
