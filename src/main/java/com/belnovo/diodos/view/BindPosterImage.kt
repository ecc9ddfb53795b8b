/*
 * Decodes a poster and extracts its palette on Dispatchers.IO, then binds both to the dashboard
 * controller only if the load is still current. Everything after the two withContext blocks
 * touches views, so the caller must run on the main thread. A stale bitmap is recycled and
 * dropped. A decoded bitmap fades in and is snapshotted in the background. A failed decode clears
 * the poster but still saves and applies the colors.
 */
package com.belnovo.diodos.view

import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.view.View
import com.belnovo.diodos.util.PosterPaletteUtil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

suspend fun bindPosterImage(
    controller: PosterDashboardController,
    generation: Int,
    raw: String,
    uri: Uri
) {
    val bitmap = withContext(Dispatchers.IO) {
        try {
            val root = controller.root
            val context = controller.context
            // Takes the largest of root width, root height and screen height, with a floor of
            // 1200. For example, a 1080x2200 root on a 2400 px tall screen gives 2400.
            val targetSize = maxOf(
                root.width,
                root.height,
                context.resources.displayMetrics.heightPixels,
                1200
            )
            PosterImageUtil.decodeBitmap(context, uri, targetSize, targetSize)
        } catch (error: Exception) {
            Log.w("PosterDashboard", "Failed to load poster", error)
            null
        }
    }
    val colors = withContext(Dispatchers.IO) {
        try {
            PosterPaletteUtil.extractColors(controller.context, uri)
        } catch (error: Exception) {
            Log.w("PosterDashboard", "extractColors failed", error)
            // A fixed color pair is used instead, so a palette failure never stops the image from
            // binding.
            PosterPaletteUtil.PosterColors(
                Color.parseColor("#FF334566"),
                Color.parseColor("#FFFFFFFF")
            )
        }
    }
    // Drop the result if a newer load started or the poster changed meanwhile
    if (generation != controller.imageLoadGeneration || controller.uiStore.posterThemeImageUri != raw) {
        bitmap?.takeIf { !it.isRecycled }?.recycle()
        return
    }
    controller.loadingImageUri = null
    controller.posterBitmap = bitmap
    val poster = controller.posterImage
    if (bitmap != null) {
        controller.fullImageUri = raw
        poster.animate().cancel()
        poster.setImageBitmap(bitmap)
        poster.visibility = View.VISIBLE
        // Starts transparent so the animation below fades it in.
        poster.alpha = 0f
        controller.applyPosterMatrix(poster, bitmap)
        // The fade runs slightly longer when a preview bitmap is already showing.
        val fullAlphaDuration = if (controller.previewBitmap == null) {
            180L
        } else {
            220L
        }
        poster.animate()
            .alpha(1f)
            .setDuration(fullAlphaDuration)
            .withEndAction { poster.setBackgroundColor(Color.TRANSPARENT) }
            .start()
        poster.post { controller.updateStatusBarForPoster(bitmap, poster) }
        // This save is launched without waiting, while the no-bitmap path below waits for its save
        // before applying colors.
        controller.scope.launch(Dispatchers.IO) {
            saveSnapshot(controller.context, raw, bitmap, colors)
        }
        controller.applyPosterColors(colors)
        return
    }

    poster.setImageDrawable(null)
    poster.alpha = 0f
    controller.fullImageUri = null
    controller.applyStatusBarAppearance(0f)
    withContext(Dispatchers.IO) {
        saveSnapshot(controller.context, raw, null, colors)
    }
    controller.applyPosterColors(colors)
}
