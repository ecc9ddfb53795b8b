/*
 * Loads a rule's icon off the main thread and shows it as a 32dp preview in its row. URL icons are
 * read from an on-disk cache file named after the rule id and a hash of the URL. A cache miss only
 * starts a background download and shows nothing yet. Base64 icons have data-URI prefixes and
 * whitespace removed before they are decoded. SVG data goes to the adapter's SVG loaders, and
 * bitmaps are downsampled toward a size based on screen density. Failures are logged and leave the
 * preview untouched.
 */
package com.belnovo.diodos.adapter

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.Base64
import android.util.Log
import android.view.View
import com.belnovo.diodos.manager.ProxyIconManager
import com.belnovo.diodos.model.ProxyIconRule
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * This is a suspend function, so it must run in a coroutine; the view updates at the end run on
 * the caller's dispatcher, so that should be the main thread.
 */
internal suspend fun JsScriptAdapter.loadIconPreview(holder: ProxyIconRuleAdapter.ViewHolder, rule: ProxyIconRule) {
    rule.run {
        // File reads and decoding run on the IO dispatcher; the block yields null when nothing
        // could be loaded.
        val drawable = withContext(Dispatchers.IO) {
            var drawable: Drawable? = null
            when (iconType) {
                ProxyIconRule.IconType.URL -> {
                    // 加载URL图标
                    val cacheKey = iconData.hashCode()
                    // Combining the id with the hash means a changed URL for the same rule maps to
                    // a different cache file.
                    val fileName = "${id}_$cacheKey"

                    val context = holder.itemView.context
                    try {
                        // Besides a ".svg" ending, any lowercase "svg" anywhere in the string also
                        // selects the SVG path and the .svg file name.
                        val isSvg = iconData.lowercase().endsWith(".svg") || "svg" in iconData

                        val extension = if (isSvg) "svg" else "png"
                        // The casts throw ClassCastException if onScriptDelete is not a
                        // ProxyIconManager; the catch below logs it.
                        val cachedFile = java.io.File((onScriptDelete as ProxyIconManager).getIconCacheDir(), "$fileName.$extension")
                        // On a miss, a download is launched in the scripts scope and this call
                        // leaves the preview unchanged.
                        if (cachedFile.exists()) {
                            // 使用缓存
                            if (isSvg) {
                                var svgData = ProxyIconManager.loadSvgFromFile(cachedFile)
                                drawable = svgData
                            } else {
                                // 普通位图处理
                                var imagePath = cachedFile.absolutePath

                                val density = context.resources.displayMetrics.density
                                val targetSizeDp = 96
                                // The result is clamped to 64..384 px; for example, density 2.75
                                // gives 264 px, and density 0.5 gives 48, which is raised to 64.
                                val targetSizePx = (targetSizeDp * density).toInt().coerceIn(64, 384)

                                // 计算合适的采样率
                                val options = BitmapFactory.Options().apply {
                                    // A bounds-only decode fills outWidth and outHeight without
                                    // allocating pixels.
                                    inJustDecodeBounds = true
                                }
                                BitmapFactory.decodeFile(imagePath, options)

                                val originalWidth = options.outWidth
                                val originalHeight = options.outHeight

                                options.apply {
                                    inJustDecodeBounds = false
                                    // The options object is reused for the real decode, so the
                                    // bounds flag must be cleared first.
                                    inSampleSize = 1
                                }

                                val maxDimension = max(originalWidth, originalHeight)
                                if (maxDimension > 0 && targetSizePx > 0) {
                                    // This doubles the sample size while the next halving still
                                    // reaches the target: for a 1024 px image and a 264 px target,
                                    // 1024/2=512 is kept, 1024/4=256 stops, and the decoded image
                                    // is 512 px. If the bounds decode fails, the dimensions are -1
                                    // and sampling stays at 1.
                                    while (maxDimension / (options.inSampleSize * 2) >= targetSizePx) {
                                        options.inSampleSize *= 2
                                    }
                                }

                                // This returns null for an unreadable file, and then drawable
                                // stays null.
                                val bitmap = BitmapFactory.decodeFile(imagePath, options)
                                bitmap?.let {
                                    drawable = BitmapDrawable(context.resources, it)
                                }
                            }
                        } else {
                            // 下载图标
                            (scripts as CoroutineScope).launch {
                                (onScriptDelete as ProxyIconManager).downloadIcon(iconData, fileName, false)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("ProxyIconAdapter", "加载URL图标失败: ${e.message}")
                    }
                }

                ProxyIconRule.IconType.BASE64 -> {
                    // 直接加载Base64图标
                    val context = holder.itemView.context
                    try {
                        // 检查是否为SVG的Base64
                        val withoutPrefix = iconData
                        // A lowercase "svg" in the data-URI header before the first comma also
                        // counts as SVG.
                        val isSvg = withoutPrefix.contains("data:image/svg+xml") ||
                                "svg" in withoutPrefix.substringBefore(",", "") ||
                                withoutPrefix.startsWith("PHN2Zy") || // SVG的base64开头
                                withoutPrefix.startsWith("PD94bW")  // XML的base64开头

                        // 清理Base64字符串
                        val cleanBase64 = withoutPrefix
                            .replace("data:image/png;base64,", "")
                            .replace("data:image/jpeg;base64,", "")
                            .replace("data:image/jpg;base64,", "")
                            .replace("data:image/gif;base64,", "")
                            .replace("data:image/webp;base64,", "")
                            .replace("data:image/svg+xml;base64,", "")
                            .replace("\n", "")
                            .replace("\r", "")
                            .replace(" ", "")
                            .trim()
                        // Only the listed prefixes are removed; any other prefix or bad padding
                        // makes decode throw IllegalArgumentException, which the catch logs.
                        val data = Base64.decode(cleanBase64, Base64.DEFAULT)

                        if (isSvg) {
                            // SVG bytes go to the adapter's loader without the bitmap sampling
                            // below.
                            drawable = ProxyIconManager.loadSvgFromBytes(data)
                        } else {
                            // 普通位图处理
                            val density = context.resources.displayMetrics.density
                            val targetSizeDp = 96
                            val targetSizePx = (targetSizeDp * density).toInt().coerceIn(64, 384)

                            // 计算合适的采样率
                            val options = BitmapFactory.Options().apply {
                                inJustDecodeBounds = true
                            }
                            // This uses the same bounds-then-sample sequence as the cached-file
                            // branch, but reads from the decoded bytes.
                            BitmapFactory.decodeByteArray(data, 0, data.size, options)

                            val originalWidth = options.outWidth
                            val originalHeight = options.outHeight

                            options.apply {
                                inJustDecodeBounds = false
                                inSampleSize = 1
                            }

                            val maxDimension = max(originalWidth, originalHeight)
                            if (maxDimension > 0 && targetSizePx > 0) {
                                while (maxDimension / (options.inSampleSize * 2) >= targetSizePx) {
                                    options.inSampleSize *= 2
                                }
                            }

                            // This returns null if the bytes are not a supported image format.
                            val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options)
                            bitmap?.let {
                                drawable = BitmapDrawable(context.resources, it)
                            }
                        }
                    } catch (e: Exception) {
                        Log.e("ProxyIconAdapter", "Base64图标加载失败: ${e.message}")
                    }
                }
            }
            // The result is null on a cache miss, a caught failure, or a source type not handled
            // above.
            drawable
        }

        // With no drawable, the preview keeps its current image, size and visibility.
        drawable?.let {
            val params = holder.iconPreview.layoutParams
            val density = holder.itemView.context.resources.displayMetrics.density
            // 32dp is converted to pixels and truncated, so density 2.75 gives 88 px.
            params.width = (32 * density).toInt()
            params.height = (32 * density).toInt()
            // Assigning layoutParams again triggers a new layout; changing the fields alone would
            // not.
            holder.iconPreview.layoutParams = params
            holder.iconPreview.setImageDrawable(it)
            holder.iconPreview.visibility = View.VISIBLE
        }
    }
}
