/*
 * Draws a media-service test report onto a 1080-pixel-wide bitmap and writes it as a PNG into the
 * app's external "reports" directory. generateReport works out the total height from the number of
 * results, fills the background, then calls the header, stats card, results list and footer
 * drawers in that order. Each drawer places its content at fixed pixel offsets, and those offsets
 * must agree with the height formula. The work runs on the IO dispatcher, and the bitmap and saved
 * file come back together, or null if any step throws.
 */
package com.belnovo.diodos.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.util.Log

import androidx.core.content.ContextCompat
import androidx.core.graphics.createBitmap
import androidx.core.graphics.scale
import androidx.core.graphics.toColorInt

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.MediaTestReport
import com.belnovo.diodos.model.MediaTestReportItem

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/**
 * Holds only the Context, which is used to load the logo drawable and to find the external files
 * directory for saving.
 */
class MediaTestReportGenerator(private val context: Context) {

    /**
     * Palette shared by all drawers, parsed once rather than on every draw call.
     */
    companion object {
        private val PRIMARY_COLOR = "#1A73E8".toColorInt()
        private val SUCCESS_COLOR = "#34A853".toColorInt()
        private val FAILED_COLOR = "#EA4335".toColorInt()
        private val WARNING_COLOR = "#FBBC04".toColorInt()
        private val BACKGROUND_COLOR = "#FAFBFC".toColorInt()
        private val CARD_COLOR = Color.WHITE
        private val TEXT_PRIMARY = "#202124".toColorInt()
        private val TEXT_SECONDARY = "#5F6368".toColorInt()
        private val TEXT_TERTIARY = "#9AA0A6".toColorInt()
        /**
         * Eight hex digits are read as ARGB, so this is black with a small alpha; the blurred
         * shadow rectangles therefore show only as a faint tint.
         */
        private val SHADOW_COLOR = "#0F000000".toColorInt()
        private val BORDER_COLOR = "#E8EAED".toColorInt()
    }

    /**
     * 生成测试报告
     */
    suspend fun generateReport(report: MediaTestReport): Pair<Bitmap, File>? = withContext(Dispatchers.IO) {
        // Any exception from drawing, logo loading or file writing is caught below and turns the
        // whole result into null.
        try {
            // 计算所需高度
            val itemsPerColumn = ceil(report.testResults.size / 2.0).toInt()
            // This is the results card's 120-pixel title area plus 72 pixels per row; with 4 rows
            // it is 120 + 288 = 408.
            val resultsHeight = 120f + itemsPerColumn * 72f
            // Sum of the header, gaps, stats area, results card and footer space; with 7 results
            // it is 180+16+144+32+408+280 = 1060. drawResultsList repeats the results part of this
            // formula, and drawFooter measures its position back from this total.
            val height = 180 + 16 + 144 + 32 + resultsHeight.toInt() + 280
            val width = 1080
            
            // 创建 Bitmap
            val bitmap = createBitmap(width, height)
            // Every drawer paints into this bitmap through this canvas.
            val canvas = Canvas(bitmap)
            
            // 填充背景
            val bgPaint = Paint().apply {
                color = BACKGROUND_COLOR
                isAntiAlias = true
            }
            // Fills the whole image first, so any area no card covers shows the background color.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)
            
            // 绘制各部分
            drawHeader(canvas, report)
            drawStatsCard(canvas, report)
            drawResultsList(canvas, report)
            // The footer gets the computed height because its position depends on the bottom edge
            // rather than on a fixed top offset.
            drawFooter(canvas, report, height)
            
            // 保存图片
            val imageFile = saveImageToFile(bitmap)
            
            // The bitmap is not recycled here; the caller gets it together with the file that was
            // written from it.
            Pair(bitmap, imageFile)
            
        } catch (e: Exception) {
            Log.e("ReportGenerator", "Canvas报告生成失败", e)
            null
        }
    }

    /**
     * 绘制精简头部
     */
    private fun drawHeader(canvas: Canvas, report: MediaTestReport) {
        // 头部背景
        val headerPaint = Paint().apply {
            color = CARD_COLOR
            isAntiAlias = true
        }
        // The white header band runs from 0 to 180 and matches the first term of the height sum.
        canvas.drawRect(RectF(0f, 0f, 1080f, 180f), headerPaint)
        
        // 底部边框
        val borderPaint = Paint().apply {
            color = BORDER_COLOR
            isAntiAlias = true
        }
        canvas.drawLine(0f, 180f, 1080f, 180f, borderPaint)

        // 品牌标识 - 左侧
        try {
            // 加载应用logo
            val logoBitmap = ContextCompat.getDrawable(context, R.drawable.ic_app_logo)?.let { drawable ->
                if (drawable is BitmapDrawable && drawable.bitmap != null) {
                    drawable.bitmap.scale(48, 48, true)
                } else {
                    val bitmap = createBitmap(48, 48)
                    // This local canvas shadows the parameter, so inside this branch the drawable
                    // paints into the 48-pixel bitmap and not onto the report.
                    val canvas = Canvas(bitmap)
                    drawable.setBounds(0, 0, canvas.width, canvas.height)
                    drawable.draw(canvas)
                    bitmap
                }
            }
            
            // If the drawable lookup yields null, neither the logo nor the brand name is drawn;
            // the text fallback below runs only when an exception is thrown.
            if (logoBitmap != null) {
                // 绘制logo背景圆角矩形
                val logoBgPaint = Paint().apply {
                    color = "#F0F4FF".toColorInt()
                    isAntiAlias = true
                }
                // The rounded rectangle spans 32 to 96 on both axes, which frames the 48-pixel
                // logo drawn at 40 with 8 pixels of padding on each side.
                canvas.drawRoundRect(RectF(32f, 32f, 40f + 48 + 8f, 40f + 48 + 8f), 12f, 12f, logoBgPaint)
                
                // 绘制logo
                canvas.drawBitmap(logoBitmap, 40f, 40f, null)
                
                // 绘制品牌名称
                val brandPaint = Paint().apply {
                    color = TEXT_PRIMARY
                    textSize = 28f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    isAntiAlias = true
                    textAlign = Paint.Align.LEFT
                }
                // x = 104 puts the name just to the right of the logo frame, which ends at 96.
                canvas.drawText("Diodos", 104f, 74f, brandPaint)
            }
        } catch (e: Exception) {
            // 如果logo加载失败，使用简单的文字品牌
            val fallbackBrandPaint = Paint().apply {
                color = PRIMARY_COLOR
                textSize = 32f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                isAntiAlias = true
                textAlign = Paint.Align.LEFT
            }
            canvas.drawText("Diodos", 40f, 70f, fallbackBrandPaint)
        }

        // 时间信息 - 右侧
        val timePaint = Paint().apply {
            color = TEXT_SECONDARY
            textSize = 24f
            isAntiAlias = true
            textAlign = Paint.Align.RIGHT
        }
        // The format follows the device's default locale, and testTime is passed to Date as epoch
        // milliseconds.
        val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val timeStr = timeFormat.format(Date(report.testTime))
        // Right alignment at 1040 makes the time end at the same 40-pixel margin used by the
        // cards.
        canvas.drawText(timeStr, 1040f, 60f, timePaint)

        // 主标题 - 居中
        val titlePaint = Paint().apply {
            color = TEXT_PRIMARY
            textSize = 36f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        // 540 is half of the 1080 width, so the centered title sits in the middle of the image.
        canvas.drawText("媒体服务检测报告", 540f, 130f, titlePaint)
    }

    /**
     * 紧凑的统计卡片
     */
    private fun drawStatsCard(canvas: Canvas, report: MediaTestReport) {
        // 212 is the 180-pixel header plus a 32-pixel gap, so the card spans 212 to 332.
        val cardTop = 212f
        val cardHeight = 120f
        val cardLeft = 40f
        val cardRight = 1040f
        val cardWidth = cardRight - cardLeft

        // 卡片背景和阴影
        val shadowPaint = Paint().apply {
            color = SHADOW_COLOR
            isAntiAlias = true
            maskFilter = BlurMaskFilter(16f, BlurMaskFilter.Blur.NORMAL)
        }
        // The shadow is the same rounded shape shifted 4 pixels and blurred, drawn before the card
        // so that the card covers it.
        canvas.drawRoundRect(RectF(cardLeft + 4f, cardTop + 4f, cardRight + 4f, cardTop + cardHeight + 4f), 20f, 20f, shadowPaint)

        val cardPaint = Paint().apply {
            color = CARD_COLOR
            isAntiAlias = true
        }
        canvas.drawRoundRect(RectF(cardLeft, cardTop, cardRight, cardTop + cardHeight), 20f, 20f, cardPaint)

        // 三列布局
        val colWidth = cardWidth / 3
        
        // 总数
        drawStatItem(canvas, "总数", report.totalServices.toString(), 
            cardLeft + colWidth * 0.5f, PRIMARY_COLOR, "#E3F2FD".toColorInt())
            
        // 可用
        drawStatItem(canvas, "可用", report.successCount.toString(), 
            cardLeft + colWidth * 1.5f, SUCCESS_COLOR, "#E8F5E8".toColorInt())
            
        // 不可用
        drawStatItem(canvas, "不可用", report.failedCount.toString(), 
            cardLeft + colWidth * 2.5f, FAILED_COLOR, "#FFEAEA".toColorInt())
    }

    private fun drawStatItem(canvas: Canvas, label: String, value: String, centerX: Float, color: Int, bgColor: Int) {
        // The vertical center is fixed rather than derived from cardTop in drawStatsCard, so
        // moving the card also means changing this value.
        val centerY = 267f
        val radius = 35f

        // 背景圆
        val bgCirclePaint = Paint().apply {
            this.color = bgColor
            isAntiAlias = true
        }
        canvas.drawCircle(centerX, centerY, radius, bgCirclePaint)

        // 数值
        val valuePaint = Paint().apply {
            this.color = color
            textSize = 40f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        // The +10 shifts the baseline down so the 40-pixel digits look centered in the 35-pixel
        // circle. The label at +45 lands at 312, below the circle's bottom at 302.
        canvas.drawText(value, centerX, centerY + 10f, valuePaint)

        // 标签
        val labelPaint = Paint().apply {
            this.color = TEXT_SECONDARY
            textSize = 22f
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText(label, centerX, centerY + 45f, labelPaint)
    }

    /**
     * 紧凑的双列结果列表
     */
    private fun drawResultsList(canvas: Canvas, report: MediaTestReport) {
        val cardTop = 380f
        val itemHeight = 72f
        // This must stay the same formula as in generateReport, or the card would not match the
        // height reserved for it.
        val itemsPerColumn = ceil(report.testResults.size / 2.0).toInt()
        val cardHeight = 120f + itemsPerColumn * itemHeight
        val cardLeft = 40f
        val cardRight = 1040f
        val cardWidth = cardRight - cardLeft

        // 列表容器
        val shadowPaint = Paint().apply {
            color = SHADOW_COLOR
            isAntiAlias = true
            maskFilter = BlurMaskFilter(16f, BlurMaskFilter.Blur.NORMAL)
        }
        canvas.drawRoundRect(RectF(cardLeft + 4f, cardTop + 4f, cardRight + 4f, cardTop + cardHeight + 4f), 20f, 20f, shadowPaint)

        val containerPaint = Paint().apply {
            color = CARD_COLOR
            isAntiAlias = true
        }
        canvas.drawRoundRect(RectF(cardLeft, cardTop, cardRight, cardTop + cardHeight), 20f, 20f, containerPaint)

        // 标题
        val headerPaint = Paint().apply {
            color = TEXT_PRIMARY
            textSize = 32f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
            textAlign = Paint.Align.LEFT
        }
        canvas.drawText("检测结果", cardLeft + 32f, cardTop + 60f, headerPaint)

        // 分割线
        val linePaint = Paint().apply {
            color = BORDER_COLOR
            strokeWidth = 2f
            isAntiAlias = true
        }
        canvas.drawLine(cardLeft + 32f, cardTop + 80f, cardRight - 32f, cardTop + 80f, linePaint)

        // 绘制结果项
        val columnWidth = (cardWidth - 88f) / 2f
        val startY = cardTop + 110f

        // Items are laid out column by column; with 7 results and 4 rows, index 5 goes to column
        // 1, row 1. With an empty list the loop body never runs, so a zero itemsPerColumn is never
        // used as a divisor.
        report.testResults.forEachIndexed { index, entry ->
            val result = entry as MediaTestReportItem
            val columnIndex = index / itemsPerColumn
            val rowIndex = index % itemsPerColumn
            val x = cardLeft + 32f + columnIndex * (columnWidth + 24f)
            val y = startY + rowIndex * itemHeight

            // 斑马纹背景
            if ((index % 20 + columnIndex) % 2 == 1) {
                val zebraPaint = Paint().apply {
                    // This is the same value as BACKGROUND_COLOR.
                    color = "#FAFBFC".toColorInt()
                    isAntiAlias = true
                }
                // Clamping keeps the 12-pixel overhang of a stripe inside the card's horizontal
                // edges.
                val zebraLeft = max(x - 12f, cardLeft)
                val zebraRight = min(x + columnWidth + 12f, cardRight)
                // The stripe runs from y − 8 to y + 64, one 72-pixel row shifted up so it
                // surrounds the text drawn at y + 24 and y + 46.
                canvas.drawRoundRect(RectF(zebraLeft, y - 8f, zebraRight, y + itemHeight - 8f), 8f, 8f, zebraPaint)
            }

            // The untested state is detected by an exact match on the message text. It is checked
            // before isSuccess, so it wins over the success flag.
            val isUntested = result.message == "未检测"
            
            // 状态颜色
            val statusColor = if (isUntested) TEXT_TERTIARY else if (result.isSuccess) SUCCESS_COLOR else FAILED_COLOR
            
            // 状态图标
            val iconSize = 14f
            // Because the icon's radius equals its offset from x, the circle's left edge touches
            // x.
            val iconCenterX = x + iconSize
            val iconCenterY = y + 28f

            // 图标背景圆
            val iconBgPaint = Paint().apply {
                color = if (isUntested) "#F5F5F5".toColorInt() else if (result.isSuccess) "#E8F5E8".toColorInt() else "#FFEAEA".toColorInt()
                isAntiAlias = true
            }
            canvas.drawCircle(iconCenterX, iconCenterY, iconSize, iconBgPaint)

            // 图标
            val iconPaint = Paint().apply {
                color = statusColor
                strokeWidth = 2.5f
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                isAntiAlias = true
            }

            if (isUntested) {
                // 绘制问号
                val questionPaint = Paint().apply {
                    color = statusColor
                    textSize = 18f
                    typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                    isAntiAlias = true
                    textAlign = Paint.Align.CENTER
                }
                // The +6 drops the 18-pixel glyph's baseline so the question mark sits roughly
                // centered in the circle.
                canvas.drawText("?", iconCenterX, iconCenterY + 6f, questionPaint)
            } else if (result.isSuccess) {
                // 绘制勾号
                val checkPath = Path().apply {
                    moveTo(iconCenterX - 6f, iconCenterY)
                    lineTo(iconCenterX - 1f, iconCenterY + 5f)
                    lineTo(iconCenterX + 6f, iconCenterY - 5f)
                }
                canvas.drawPath(checkPath, iconPaint)
            } else {
                // 绘制叉号
                canvas.drawLine(iconCenterX - 5f, iconCenterY - 5f, iconCenterX + 5f, iconCenterY + 5f, iconPaint)
                canvas.drawLine(iconCenterX + 5f, iconCenterY - 5f, iconCenterX - 5f, iconCenterY + 5f, iconPaint)
            }

            // 服务名称
            val namePaint = Paint().apply {
                this.color = if (isUntested) TEXT_SECONDARY else TEXT_PRIMARY
                textSize = 22f
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
                isAntiAlias = true
                textAlign = Paint.Align.LEFT
            }
            // Text starts 40 pixels into the column, and the limit of columnWidth − 60 = 396
            // pixels leaves room on the right for the region tag.
            val displayName = truncateText(result.serviceName, namePaint, columnWidth - 60f)
            canvas.drawText(displayName, x + 40f, y + 24f, namePaint)

            // 状态消息
            val messagePaint = Paint().apply {
                this.color = if (isUntested) TEXT_TERTIARY else TEXT_SECONDARY
                textSize = 16f
                isAntiAlias = true
                textAlign = Paint.Align.LEFT
            }
            val displayMessage = truncateText(result.message, messagePaint, columnWidth - 60f)
            canvas.drawText(displayMessage, x + 40f, y + 46f, messagePaint)

            // 地区标识（如果有）
            if (!result.region.isNullOrEmpty()) {
                val regionPaint = Paint().apply {
                    color = TEXT_TERTIARY
                    textSize = 12f
                    isAntiAlias = true
                    textAlign = Paint.Align.RIGHT
                }
                // The region is right-aligned 8 pixels inside the column edge, at a baseline
                // between the name and message lines.
                canvas.drawText(result.region, x + columnWidth - 8f, y + 32f, regionPaint)
            }
        }
    }



    /**
     * 紧凑的底部信息
     */
    private fun drawFooter(canvas: Canvas, report: MediaTestReport, totalHeight: Int) {
        // The footer is anchored to the bottom. The card is drawn 20 pixels lower, from cardTop +
        // 20 to cardTop + 200, which leaves the last 80 pixels free for the note and brand lines.
        val cardTop = totalHeight - 280f
        val cardHeight = 180f
        val cardLeft = 40f
        val cardRight = 1040f

        // 信息卡片
        val cardPaint = Paint().apply {
            color = CARD_COLOR
            isAntiAlias = true
            setShadowLayer(8f, 0f, 4f, SHADOW_COLOR)
        }
        canvas.drawRoundRect(RectF(cardLeft, cardTop + 20f, cardRight, cardTop + cardHeight + 20f), 20f, 20f, cardPaint)

        // 圆环图
        val ringCenterX = 540f
        // The ring center is 50 pixels below the visible card top, because the card starts at
        // cardTop + 20.
        val ringCenterY = cardTop + 70f
        val ringRadius = 25f

        // 底圈
        val bgRingPaint = Paint().apply {
            color = "#E5E5EA".toColorInt()
            style = Paint.Style.STROKE
            strokeWidth = 6f
            isAntiAlias = true
        }
        canvas.drawCircle(ringCenterX, ringCenterY, ringRadius, bgRingPaint)

        // 进度圈
        val progressRingPaint = Paint().apply {
            color = SUCCESS_COLOR
            style = Paint.Style.STROKE
            strokeWidth = 6f
            strokeCap = Paint.Cap.ROUND
            isAntiAlias = true
        }
        // successRate is read as a percentage, so 75 gives a 270-degree sweep. Starting at −90
        // puts the arc's start at twelve o'clock, and it runs clockwise.
        val sweepAngle = (report.getSuccessRate() / 100f * 360f).toFloat()
        canvas.drawArc(
            RectF(ringCenterX - ringRadius, ringCenterY - ringRadius, 
                  ringCenterX + ringRadius, ringCenterY + ringRadius),
            -90f, sweepAngle, false, progressRingPaint)

        // 百分比文字
        val percentPaint = Paint().apply {
            color = TEXT_PRIMARY
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        // "%.0f" rounds and uses the default locale; a rate of 66.67 shows "67%" inside the ring
        // and "66.7%" in the line below.
        canvas.drawText("${String.format("%.0f", report.getSuccessRate())}%", ringCenterX, ringCenterY + 6f, percentPaint)

        // 说明文字
        val infoPaint = Paint().apply {
            color = TEXT_SECONDARY
            textSize = 20f
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("成功率 ${String.format("%.1f", report.getSuccessRate())}%", ringCenterX, cardTop + 120f, infoPaint)

        // 时间统计
        val duration = report.testDuration
        // The duration is in milliseconds and seconds are truncated: 125000 gives "2分5秒", 45000
        // gives "45秒", and anything from 1 to 999 gives "0秒". Zero or negative values show the
        // unknown text.
        val durationText = if (duration > 0) {
            val seconds = duration / 1000
            val minutes = seconds / 60
            val remainingSeconds = seconds % 60
            if (minutes > 0) "${minutes}分${remainingSeconds}秒" else "${remainingSeconds}秒"
        } else {
            "未知"
        }
        canvas.drawText("测试时长 $durationText", ringCenterX, cardTop + 150f, infoPaint)
        
        // 底部说明 - 使用更小的字体
        val notePaint = Paint().apply {
            color = TEXT_TERTIARY
            textSize = 18f
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        // This line and the brand line are positioned from the bottom edge, independent of the
        // footer card's top.
        canvas.drawText("检测结果仅供参考，具体请以实际为准", ringCenterX, totalHeight - 100f, notePaint)
        
        // 应用名称 - 更小更精致
        val brandPaint = Paint().apply {
            color = PRIMARY_COLOR
            textSize = 16f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            isAntiAlias = true
            textAlign = Paint.Align.CENTER
        }
        canvas.drawText("Generated by Diodos", ringCenterX, totalHeight - 70f, brandPaint)
    }

    /**
     * 保存图片到文件
     */
    private fun saveImageToFile(bitmap: Bitmap): File {
        // The timestamp in the name makes each call write a new file; nothing here removes older
        // ones.
        val fileName = "diodos_media_test_report_${System.currentTimeMillis()}.png"
        val file = File(context.getExternalFilesDir("reports"), fileName)
        // The directory is created if it is absent so that opening the output stream does not
        // fail.
        file.parentFile?.mkdirs()

        // use closes the stream even if compress throws. PNG is lossless, so the quality value 90
        // has no effect.
        file.outputStream().use { out ->
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, out)
        }

        return file
    }

    /**
     * 文本截断
     */
    private fun truncateText(text: String, paint: Paint, maxWidth: Float): String {
        // Fast path: text that already fits is returned unchanged, with no ellipsis.
        if (paint.measureText(text) <= maxWidth) return text

        var truncated = text
        val ellipsis = "..."
        val ellipsisWidth = paint.measureText(ellipsis)
        // The ellipsis width is reserved up front so that the final string, ellipsis included,
        // fits within maxWidth.
        val targetWidth = maxWidth - ellipsisWidth

        // Characters are dropped from the end one at a time and the text is remeasured after each
        // drop. If the ellipsis alone is wider than maxWidth, the loop stops at an empty string
        // and the result is just "...".
        while (paint.measureText(truncated) > targetWidth && truncated.isNotEmpty()) {
            truncated = truncated.dropLast(1)
        }

        return "$truncated$ellipsis"
    }
}
