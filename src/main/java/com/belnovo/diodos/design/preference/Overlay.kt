/*
 * Shows a themed list dialog around a caller-supplied adapter and suspends on the main thread
 * until the dialog closes. OK ends the wait with Apply, reset with Reset, and every other exit
 * (cancel, outside touch, back) with Cancel; cancelling the caller closes the dialog.
 */
package com.belnovo.diodos.design.preference

import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.Window
import androidx.annotation.MainThread
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.design.databinding.DialogPreferenceListBinding
import com.belnovo.diodos.design.dialog.DialogSkin
import com.belnovo.diodos.design.util.applyBackground
import com.belnovo.diodos.design.util.getPrimaryColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume

suspend fun requestEditableListOverlay(
    context: Context,
    adapter: RecyclerView.Adapter<*>,
    title: CharSequence,
    addNewItem: suspend () -> Unit,
): EditableListOverlayResult = withContext(Dispatchers.Main) {
    // Running on Main lets the listeners below touch views and resume the continuation on the
    // thread that created the dialog.
    suspendCancellableCoroutine<EditableListOverlayResult> { co ->
        val overlay = Dialog(context).apply {
            requestWindowFeature(Window.FEATURE_NO_TITLE)
        }
        val binding = DialogPreferenceListBinding.inflate(LayoutInflater.from(context))
        binding.mainList.apply { layoutManager = LinearLayoutManager(context); this.adapter = adapter }
        binding.titleView.text = title

        // Tint the "+" icon and the buttons with the current theme's primary color at runtime.
        try {
            // If this fails, only the tint is lost and the dialog still opens.
            val primaryColor = getPrimaryColor(context)
            binding.newView.imageTintList = ColorStateList.valueOf(primaryColor)
            binding.resetView.setTextColor(primaryColor)
            binding.okView.setTextColor(primaryColor)
        } catch (e: Exception) {
            Log.w("EditableListOverlay", "Failed to apply theme color to overlay buttons", e)
        }

        // Each tap starts a child of the withContext scope. The call therefore waits for running
        // addNewItem jobs to finish, even after the dialog closes.
        binding.newView.setOnClickListener @MainThread { launch(Dispatchers.Main) { addNewItem() } }
        binding.resetView.setOnClickListener @MainThread {
            // Resuming before dismiss means the dismiss listener sees an inactive continuation and
            // skips a second resume.
            co.resume(EditableListOverlayResult.Reset)
            overlay.dismiss()
        }
        // cancel also dismisses, so this path ends in the dismiss listener's resume.
        binding.cancelView.setOnClickListener @MainThread { overlay.cancel() }
        binding.okView.setOnClickListener @MainThread { // OK
            co.resume(EditableListOverlayResult.Apply)
            overlay.dismiss()
        }
        overlay.setContentView(binding.root)
        overlay.setCanceledOnTouchOutside(true)
        overlay.window?.apply {
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // For example, a 1080 px wide screen gives a 918 px wide dialog.
            setLayout((context.resources.displayMetrics.widthPixels * 0.85f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
            applyBackground(context)
            DialogSkin.apply(overlay, getPrimaryColor(context))
        }
        overlay.setOnDismissListener { if (co.isActive) co.resume(EditableListOverlayResult.Cancel) }
        // Cancelling the caller closes the dialog, and the dismiss listener then skips resuming.
        co.invokeOnCancellation { overlay.cancel() }
        overlay.show()
    }
}
