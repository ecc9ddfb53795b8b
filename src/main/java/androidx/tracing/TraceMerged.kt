/*
 * The app's helpers that the first commit reaches as members of androidx.tracing.Trace, a library
 * class that declares none of them: dialog window styling, drawable lookup, foreground-service
 * starts, relative padding setters for the data-binding classes, and the list slices that the
 * Parcelable lists write through. Each one does the work its callers expect of it.
 */
package androidx.tracing

import android.app.Dialog
import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.view.Window
import android.view.WindowManager
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat
import androidx.transition.PathMotionMerged

object TraceMerged {
    /**
     * Styles a dialog window with the backdrop effect chosen in the navigation material settings
     * (PathMotionMerged.resolveMode): mode 1 leaves the window as it is, while the blur and liquid
     * modes blur what lies behind the window where the platform supports cross-window blur (API
     * 31 and above). A null window is ignored.
     */
    @JvmStatic
    fun apply(window: Window?, context: Context) {
        if (window == null) return
        val mode = PathMotionMerged.resolveMode(context)
        if (mode == 1 || Build.VERSION.SDK_INT < 31) return
        val density = context.resources.displayMetrics.density
        window.addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND)
        val attributes = window.attributes
        attributes.blurBehindRadius = (24 * density).toInt()
        window.attributes = attributes
    }

    /** Styles the dialog's own window with its own context. */
    @JvmStatic
    fun apply(dialog: Dialog) {
        apply(dialog.window, dialog.context)
    }

    /** Loads a drawable resource, vector drawables included. */
    @JvmStatic
    fun getDrawable(context: Context, resId: Int): Drawable? = AppCompatResources.getDrawable(context, resId)

    /** Moves the service to the foreground with the given notification id. */
    @JvmStatic
    fun startForegroundCompat(service: Service, id: Int, notification: Notification) {
        service.startForeground(id, notification)
    }

    /** Starts a service that promises to call startForeground, on every API level. */
    @JvmStatic
    fun startForegroundServiceCompat(context: Context, intent: Intent) {
        ContextCompat.startForegroundService(context, intent)
    }

    @JvmStatic
    fun setPaddingStart(view: View, padding: Int) {
        view.setPaddingRelative(padding, view.paddingTop, view.paddingEnd, view.paddingBottom)
    }

    @JvmStatic
    fun setPaddingTop(view: View, padding: Int) {
        view.setPaddingRelative(view.paddingStart, padding, view.paddingEnd, view.paddingBottom)
    }

    @JvmStatic
    fun setPaddingEnd(view: View, padding: Int) {
        view.setPaddingRelative(view.paddingStart, view.paddingTop, padding, view.paddingBottom)
    }

    @JvmStatic
    fun setPaddingBottom(view: View, padding: Int) {
        view.setPaddingRelative(view.paddingStart, view.paddingTop, view.paddingEnd, padding)
    }

    /** Writes the list as a typed list: its size, then each element through writeToParcel. */
    @JvmStatic
    fun writeToParcelSlice(list: List<Parcelable>, parcel: Parcel, flags: Int) {
        parcel.writeInt(list.size)
        for (item in list) {
            parcel.writeInt(1)
            item.writeToParcel(parcel, flags)
        }
    }

    /**
     * Reads a list written by writeToParcelSlice. capacity only presizes the result, so a list of
     * any length reads back whole.
     */
    @JvmStatic
    fun <T> createListFromParcelSlice(creator: Parcelable.Creator<T>, parcel: Parcel, capacity: Int): List<T> {
        val size = parcel.readInt()
        val result = ArrayList<T>(maxOf(capacity, size))
        repeat(size) {
            if (parcel.readInt() != 0) result.add(creator.createFromParcel(parcel))
        }
        return result
    }
}
