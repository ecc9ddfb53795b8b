/*
 * Lets the user pick a photo for a dashboard card and shows it at one of three heights. saveImage
 * runs before any display: it downsamples, rotates and JPEG-compresses the picked image into the
 * card's file, then clears the shared bitmap cache. Each bind reads the saved size variant, sizes
 * the content, and loads the file off the main thread through that cache, falling back to the
 * placeholder when no file exists. The companion's cache is shared by every holder, and each
 * holder cancels its previous load before starting a new one.
 */
package com.belnovo.diodos.view.cards

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.LruCache
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView

import androidx.core.content.ContextCompat

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.DashboardCard
import com.belnovo.diodos.view.DashboardCard.CardSize
import com.belnovo.diodos.view.cards.base.BaseCard
import com.belnovo.diodos.view.cards.base.CardViewHolder

import java.io.File

import kotlin.math.max

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.withContext

/**
 * Dashboard card showing one user-picked photo.
 *
 * The photo itself is stored outside the card model: it is copied (downsampled, compressed) to an app-private file
 * per card. Three size variants: a full-width wide strip and two half-width heights. The selected variant is
 * persisted in the card's own SharedPreferences.
 */
class PhotoCard : BaseCard {

	/**
	 * Variants are indices 0 to 2; callers pass these same indices to every variant-taking method
	 * below.
	 */
	override fun sizeVariantCount() = 3
	/**
	 * Any index other than 0 or 1 gets the small label, matching how applyVariant treats it.
	 */
	override fun sizeVariantName(context: Context, variant: Int) = context.getString(
		when (variant) {
			0 -> R.string.photo_size_large
			1 -> R.string.photo_size_medium
			else -> R.string.photo_size_small
		}
	)

	override fun createView(context: Context): View = LayoutInflater.from(context).inflate(
		R.layout.card_photo, null, false
	)

	override fun createViewHolder(view: View) = PhotoCardViewHolder(view)

	/**
	 * Only variant 0 spans the full width; every other index, including out-of-range ones, is half
	 * width.
	 */
	override fun cardSizeFor(variant: Int, size: CardSize) = when (variant) {
		0 -> CardSize.FULL_WIDTH
		else -> CardSize.HALF_WIDTH
	}

	override fun presetSize(variant: Int, context: Context, cardId: String) {
		// Card ids with an instance suffix get their own key, everything else shares the plain one
		val key = if ('#' in cardId) "variant@$cardId" else "variant"
		// apply updates the in-memory preferences at once and writes to disk asynchronously, so a
		// read right after this sees the new variant.
		context.getSharedPreferences("photo_card_prefs", Context.MODE_PRIVATE).edit().putInt(key, variant).apply()
	}

	/**
	 * Goes through the same variant-to-size mapping as cardSizeFor, so preview and saved layout
	 * agree.
	 */
	override fun savedCardSize(context: Context, cardId: String, size: CardSize) = cardSizeFor(
		savedPhotoVariant(context, cardId), size
	)

	/**
	 * Owns a main-thread coroutine scope and at most one running photo load, tracked in loadJob.
	 */
	class PhotoCardViewHolder(view: View) : CardViewHolder(view) {
		private val scope = MainScope()
		private var loadJob: Job? = null

		private val cardContent: View = view.findViewById(R.id.card_content)
		private val photoImage: ImageView = view.findViewById(R.id.photo_image)
		private val placeholder: View = view.findViewById(R.id.photo_placeholder)
		private val placeholderIcon: View = view.findViewById(R.id.photo_placeholder_icon)
		private val placeholderHint: View = view.findViewById(R.id.photo_placeholder_hint)

		// Previews never load a photo; they show only the empty state at the requested height.
		override fun applyPreviewSize(variant: Int) {
			applyVariant(variant)
			paintPlaceholderIcon()
			photoImage.visibility = View.GONE
			placeholder.visibility = View.VISIBLE
		}

		private fun applyVariant(variant: Int) {
			val res = itemView.resources
			// Variant 0 uses the wide-strip height, 1 the expanded half height, and anything else
			// the collapsed half height.
			cardContent.layoutParams.apply {
				height = res.getDimensionPixelSize(
					when (variant) {
						0 -> R.dimen.dashboard_photo_card_wide_height
						1 -> R.dimen.dashboard_half_card_expanded_height
						else -> R.dimen.dashboard_half_card_collapsed_height
					}
				)
				// Reassigning the params, not just mutating them, is what makes the view request a
				// new layout with the changed height.
				cardContent.layoutParams = this
			}
			// The smallest variant has no room for the hint text, so only the icon remains.
			placeholderHint.visibility = if (variant == 2) View.GONE else View.VISIBLE
		}

		/** The empty-state icon is dark gray with the simple theme in light mode, white otherwise. */
		private fun paintPlaceholderIcon() {
			val context = itemView.context
			val darkBackdrop = UiStore(context).dashboardSimpleThemeEnabled &&
					!ThemeManager.getCurrentIsDarkMode(context)
			val glyphColor = if (darkBackdrop) Color.rgb(0x3A, 0x3A, 0x3C) else Color.WHITE
			// mutate gives this view its own drawable state, so the tint does not spread to other
			// users of the same drawable.
			placeholderIcon.background = ContextCompat.getDrawable(context, R.drawable.ic_baseline_image)
				?.mutate()?.apply { setTint(glyphColor) }
		}

		override fun bind(card: DashboardCard, showDelete: Boolean) {
			val context = itemView.context
			applyVariant(savedPhotoVariant(context, card.id))
			paintPlaceholderIcon()

			val deleteButton = itemView.findViewById<View>(R.id.delete_button)
			if (showDelete) deleteButton.apply {
				visibility = View.VISIBLE
				setOnClickListener { deleteListener?.invoke(card, bindingAdapterPosition) }
			} else deleteButton.visibility = View.GONE

			// Holders are rebound to other cards, so a slower earlier load must not finish later
			// and show the previous card's photo.
			loadJob?.cancel()
			loadJob = scope.launch {
				val bitmap = withContext(Dispatchers.IO) {
					val file = photoFile(context, card.id)
					if (!file.exists()) return@withContext null
					// For example "…/x.jpg@1700000000000"; a rewrite changes the timestamp and
					// therefore the key.
					val key = "${file.path}@${file.lastModified()}"
					// A failed decode yields null, which is never cached, so the next bind tries
					// the file again.
					cache.get(key) ?: BitmapFactory.decodeFile(file.path)?.also { cache.put(key, it) }
				}
				// withContext returns to the main-thread scope here, so touching the views is
				// allowed.
				photoImage.setImageBitmap(bitmap)
				photoImage.visibility = if (bitmap != null) View.VISIBLE else View.GONE
				placeholder.visibility = if (bitmap == null) View.VISIBLE else View.GONE
			}
		}
	}

	companion object {
		/** ~16 MiB of decoded photos; keyed by file+version, so re-picking a photo never shows a stale frame. */
		val cache = object : LruCache<String, Bitmap>(16 * 1024 * 1024) {
			override fun sizeOf(key: String, value: Bitmap) = value.byteCount
		}

		/**
		 * Copies the photo at [uri] into the card's app-private file, downsampled by powers of two as long as its
		 * longest side stays at least 1600 px, re-compressed as JPEG and rotated upright. Returns whether the photo
		 * was saved.
		 *
		 * Decoding never happens at full resolution: the source is first read as bounds-only to pick a power-of-two
		 * sample size.
		 */
		suspend fun saveImage(context: Context, uri: Uri, cardId: String) = withContext(Dispatchers.IO) {
			// Any exception, such as an unreadable URI or a full disk, ends up as false through
			// getOrDefault.
			runCatching {
				val resolver = context.contentResolver
				val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
				resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
				// A non-image or unreadable stream leaves the bounds at zero or below, and nothing
				// is written.
				if (bounds.outWidth <= 0 || bounds.outHeight <= 0) false
				else {
					val maxSide = 1600
					var sampleSize = 1
					// A 4000×3000 source gives 4000/2 = 2000 ≥ 1600, so sampleSize becomes 2;
					// 4000/4 = 1000 stops the loop, decoding at about 2000×1500.
					while (max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= maxSide) sampleSize *= 2
					// Each pass opens a fresh stream because the bounds pass already consumed the
					// first one.
					val decoded = resolver.openInputStream(uri)?.use {
						BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
					} ?: return@runCatching false
					// Camera photos are often stored sideways with rotation metadata; bake the rotation into the pixels
					val exifRotation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						resolver.openInputStream(uri)?.use {
							when (ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL)) {
								ExifInterface.ORIENTATION_ROTATE_90 -> 90f
								ExifInterface.ORIENTATION_ROTATE_180 -> 180f
								ExifInterface.ORIENTATION_ROTATE_270 -> 270f
								else -> 0f
							}
						} ?: 0f
					} else 0f
					val oriented = if (exifRotation == 0f) decoded else {
						// Passing true filters the rotated copy bilinearly.
						Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height,
							Matrix().apply { postRotate(exifRotation) }, true)
					}
					val target = photoFile(context, cardId)
					target.parentFile?.mkdirs()
					// Write to a sibling temp file first, then rename over the target: a crash mid-compress never
					// leaves the card with a truncated photo
					val temp = File(target.parentFile, "${target.name}.tmp")
					temp.outputStream().use { oriented.compress(Bitmap.CompressFormat.JPEG, 90, it) }
					// If the rename fails, the temp content is copied over the target instead and
					// the temp file is removed.
					if (!temp.renameTo(target)) {
						temp.copyTo(target, overwrite = true)
						temp.delete()
					}
					// Clearing the whole cache makes every card decode from disk again on its next
					// bind.
					cache.evictAll()
					true
				}
			}.getOrDefault(false)
		}
	}
}
