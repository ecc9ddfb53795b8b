/*
 * Serves three hooks for ConfigEditorActivity from one class. It reloads the profile when a
 * launched activity returns RESULT_OK, pads the root view for the system bars and keyboard, and
 * forwards editor events by id.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.view.View
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import io.github.rosemoe.sora.event.Event
import io.github.rosemoe.sora.event.EventReceiver
import io.github.rosemoe.sora.event.Unsubscribe

internal class ConfigEditorCallback(
    private val activity: ConfigEditorActivity,
    private val id: Int
) : OnApplyWindowInsetsListener, ActivityResultCallback<ActivityResult>, EventReceiver<Event> {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            activity.loadProfileAndContent()
        }
    }

    override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
        val ime = insets.getInsets(WindowInsetsCompat.Type.ime())
        // The bottom inset takes the larger of the navigation bar and the keyboard, so the two are
        // not added together; e.g. a bar of 48 and a keyboard of 900 give 900.
        val bottomInset = maxOf(systemBars.bottom, ime.bottom)
        // Insets are added to the stored base padding; the top keeps only its base value.
        activity.rootContainer.setPadding(
            activity.baseRootPaddingLeft + systemBars.left,
            activity.baseRootPaddingTop,
            activity.baseRootPaddingRight + systemBars.right,
            activity.baseRootPaddingBottom + bottomInset
        )
        // These stored values are read by applyEditorInsets, so they must be set before it runs.
        activity.editorInsetLeft = systemBars.left
        activity.editorInsetRight = systemBars.right
        activity.editorInsetBottom = bottomInset
        activity.applyEditorInsets()
        return insets
    }

    override fun onReceive(event: Event, unsubscribe: Unsubscribe) {
        when (id) {
            // Content change events
            2 -> activity.onEditorContentChanged()
            // Selection change events
            else -> {
                if (activity.isContentLoaded) activity.updateQuickActionAvailability()
            }
        }
    }
}
