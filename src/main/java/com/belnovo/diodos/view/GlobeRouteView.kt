/*
 * Draws a globe in orthographic projection with a route of stops across it. The camera is a centre
 * (centerLat, centerLon, in radians) and a zoom; reproject maps the country markers, the route and
 * the destination to screen points, and onDraw paints the sphere, its graticule, the countries, the
 * route arcs (revealed by the reveal fraction) and the stop labels. setRoute reveals a new route
 * and flies the camera to fit it unless the user has moved the globe; drags rotate it, flings spin
 * it through the scroller, pinches zoom (GlobeRouteViewScaleListener) and a double tap refits
 * (GlobeRouteViewDoubleTapDetector).
 */
package com.belnovo.diodos.view

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.OverScroller

import androidx.core.graphics.ColorUtils

import java.util.Locale

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Every screen position is derived from centerLat, centerLon, zoom and the padded size through
 * reproject, which fills cached arrays that onDraw reads; any change to those inputs needs
 * reproject and invalidate before the next frame.
 */
class GlobeRouteView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /** Camera centre in radians. */
    var centerLat = 0.0
    /**
     * Has no range limit: rotateBy keeps subtracting from it and the trigonometry wraps any value.
     * Latitude, by contrast, is clamped.
     */
    var centerLon = 0.0

    /** Globe scale: 1 fits the sphere into the padded content area. */
    var zoom = 1f
        /**
         * applyZoom is the only setter from outside and does not reproject, so callers must
         * reproject afterwards, as flyTo does on its non-animated path.
         */
        private set

    /** Fraction of the route drawn, animated from 0 to 1 when a new route arrives. */
    var reveal = 1f

    /** Set once the user drags, flings or pinches; cleared by a double tap. */
    var userAdjusted = false

    /**
     * When false, onTouchEvent returns false at once, so the globe ignores gestures and the events
     * are left to other handlers.
     */
    var isInteractive = true

    var route: List<RoutePoint> = emptyList()
        /**
         * Set only in setRoute, which stores a copy of the caller's list.
         */
        private set

    var cameraAnimator: ValueAnimator? = null
    /**
     * Only drives flings; it starts at 0,0 and computeScroll turns the change in its position into
     * rotations.
     */
    val scroller = OverScroller(context)

    private var destination: RoutePoint? = null
    /**
     * When true, drawRoute draws the last stop hollow.
     */
    private var running = false
    /**
     * When true, only the first and last stops get labels.
     */
    private var endpointLabelsOnly = false
    private var revealAnimator: ValueAnimator? = null

    private var accent = Color.rgb(64, 203, 224)
    private var dark = true
    private var onImage = false

    /**
     * Pixels per dp; every stroke width, radius and text size below is a dp value multiplied by
     * it.
     */
    private val density = resources.displayMetrics.density
    /**
     * Selects the Chinese name of each country marker instead of the English one.
     */
    private val zh = Locale.getDefault().language == "zh"

    private var cx = 0f
    private var cy = 0f
    /**
     * Sphere centre and radius in pixels, set by reproject and shared by project, drawPolyline and
     * drawRoute.
     */
    private var radius = 0f

    /** Projected points: x, y and a visibility flag (front hemisphere) per point. */
    private var routeXY = FloatArray(0)
    /**
     * Reallocated by setRoute and by reproject whenever the route length no longer matches, so
     * index i always maps to route[i].
     */
    private var routeVisible = BooleanArray(0)
    /**
     * Sized once: COUNTRIES is fixed, and entry i holds the x, y pair of COUNTRIES[i] at 2i and
     * 2i+1.
     */
    private var countryXY = FloatArray(COUNTRIES.size * 2)
    private val countryVisible = BooleanArray(COUNTRIES.size)

    private val spherePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rimPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val gridPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val dotPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val routePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Dashed stroke for any segment that ends at a viaHidden stop.
     */
    private val hiddenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
    }
    /**
     * Shared by stop dots and rings: code that switches it to STROKE switches it back to FILL
     * straight after.
     */
    private val stopPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private val countryLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    /**
     * One Path reused by drawPolyline and drawRoute, each resetting it before every line it draws.
     */
    private val path = Path()

    private val scaleDetector = ScaleGestureDetector(context, GlobeRouteViewScaleListener(this, 0))
    private val gestureDetector = GestureDetector(context, GlobeRouteViewDoubleTapDetector(this, 0))
    /**
     * Obtained on ACTION_DOWN and recycled and cleared on ACTION_UP or ACTION_CANCEL.
     */
    private var velocityTracker: VelocityTracker? = null
    private var lastTouchX = 0f
    private var lastTouchY = 0f
    private var lastScrollX = 0
    /**
     * Previous scroller position, reset to 0 before each fling so the first computeScroll delta is
     * measured from the fling's start.
     */
    private var lastScrollY = 0

    init {
        // Applies the default palette so all paints have colours and widths before the first draw.
        setAppearance(accent, dark, onImage)
    }

    /**
     * Colours follow the accent; dark switches the sphere to a night palette, and onImage (a card
     * drawn over a gradient) keeps the sphere translucent so the background shows through.
     */
    fun setAppearance(accent: Int, dark: Boolean, onImage: Boolean) {
        this.accent = accent
        this.dark = dark
        this.onImage = onImage
        val sphere = when {
            // Alpha 34 of 255 is about 13% white.
            onImage -> ColorUtils.setAlphaComponent(Color.WHITE, 34)
            dark -> ColorUtils.blendARGB(Color.rgb(22, 24, 30), accent, 0.12f)
            else -> ColorUtils.blendARGB(Color.rgb(238, 242, 247), accent, 0.08f)
        }
        spherePaint.color = sphere
        rimPaint.color = ColorUtils.setAlphaComponent(if (onImage) Color.WHITE else accent, 90)
        rimPaint.strokeWidth = density
        gridPaint.color = ColorUtils.setAlphaComponent(if (onImage || dark) Color.WHITE else Color.BLACK, 26)
        gridPaint.strokeWidth = 0.7f * density
        dotPaint.color = ColorUtils.setAlphaComponent(if (onImage || dark) Color.WHITE else Color.BLACK, 70)
        routePaint.color = accent
        routePaint.strokeWidth = 2.2f * density
        hiddenPaint.color = ColorUtils.setAlphaComponent(accent, 130)
        hiddenPaint.strokeWidth = 1.6f * density
        // Dashes of 4dp with 4dp gaps.
        hiddenPaint.pathEffect = DashPathEffect(floatArrayOf(4f * density, 4f * density), 0f)
        stopPaint.color = accent
        labelPaint.color = if (onImage || dark) Color.WHITE else Color.rgb(28, 28, 30)
        labelPaint.textSize = 10f * density
        // Reuses the label colour at alpha 90, so country names follow the dark, light or on-image
        // choice.
        countryLabelPaint.color = ColorUtils.setAlphaComponent(labelPaint.color, 90)
        countryLabelPaint.textSize = 8f * density
        invalidate()
    }

    fun setEndpointLabelsOnly(only: Boolean) {
        // Unchanged values return early and trigger no redraw.
        if (endpointLabelsOnly == only) return
        endpointLabelsOnly = only
        invalidate()
    }

    fun setDestination(point: RoutePoint?) {
        // Compared by equality, so setting an equal point does nothing.
        if (destination == point) return
        destination = point
        reproject()
        invalidate()
    }

    /**
     * Replaces the route. A changed route is revealed from its start when animated, and the camera
     * flies to fit it unless the user has moved the globe since the last fit.
     */
    fun setRoute(points: List<RoutePoint>, animated: Boolean, running: Boolean) {
        // List equality compares the elements, so an equal route passed again skips the reveal and
        // the camera flight but still updates running.
        val changed = points != route
        this.running = running
        // Stored as a copy, so later changes to the caller's list do not reach the view.
        route = points.toList()
        routeXY = FloatArray(route.size * 2)
        routeVisible = BooleanArray(route.size)
        if (changed) {
            // Cancelling first stops an earlier reveal from writing its progress over the new one.
            revealAnimator?.cancel()
            // A single stop has no segment to reveal, so it is shown at once, like any route
            // passed with animated false.
            if (animated && route.size > 1) {
                // A route that only grew by one stop reveals from where the old one ended.
                reveal = 0f
                revealAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
                    duration = 700L
                    interpolator = DecelerateInterpolator()
                    addUpdateListener(GlobeRouteViewAnimatorListener(this@GlobeRouteView, 0))
                    start()
                }
            } else {
                reveal = 1f
            }
            // Once userAdjusted is set, new routes leave the camera where the user put it.
            if (!userAdjusted && route.isNotEmpty()) {
                val c = cameraTarget()
                // Before layout the view has no size to animate in, so the camera jumps straight
                // to the target.
                flyTo(c.first, c.second, c.third, animate = animated && isLaidOut)
            }
        }
        reproject()
        invalidate()
    }

    /** The centre (degrees) and zoom that fit the route and the destination on the front face. */
    fun cameraTarget(): Triple<Double, Double, Float> {
        // The destination takes part in the fit even when it is not on the route.
        val all = route + listOfNotNull(destination)
        // With nothing to fit, this returns the current centre at zoom 1.
        if (all.isEmpty()) return Triple(Math.toDegrees(centerLat), Math.toDegrees(centerLon), 1f)
        var sx = 0.0
        var sy = 0.0
        var sz = 0.0
        for (p in all) {
            val v = toVector(Math.toRadians(p.latitude), Math.toRadians(p.longitude))
            sx += v[0]; sy += v[1]; sz += v[2]
        }
        // Length of the summed unit vectors; normalised, the sum gives the mean direction of all
        // points.
        val len = sqrt(sx * sx + sy * sy + sz * sz)
        val lat: Double
        val lon: Double
        // The sum is near zero when the points cancel out, for example two antipodal stops, so the
        // first point becomes the centre.
        if (len < 1e-6) {
            lat = Math.toRadians(all[0].latitude)
            lon = Math.toRadians(all[0].longitude)
        } else {
            // asin of y and atan2 of x, z invert toVector and give back the latitude and
            // longitude.
            lat = asin((sy / len).coerceIn(-1.0, 1.0))
            lon = atan2(sx, sz)
        }
        val c = toVector(lat, lon)
        // The widest angular distance from the centre decides how far the camera may zoom in.
        var maxAngle = 0.0
        for (p in all) {
            val v = toVector(Math.toRadians(p.latitude), Math.toRadians(p.longitude))
            // acos of the dot product of two unit vectors is the angle between them, clamped so
            // rounding cannot push it out of acos's domain.
            maxAngle = max(maxAngle, acos((v[0] * c[0] + v[1] * c[1] + v[2] * c[2]).coerceIn(-1.0, 1.0)))
        }
        // Example: maxAngle 30° gives sin 0.5 and 0.8/0.5 = 1.6, so zoom 1.6; 10° gives 0.8/0.174
        // ≈ 4.6, clamped to 4; anything from 90° up gives 1, because the points then span the
        // visible hemisphere.
        val z = if (maxAngle >= PI / 2) 1f else (0.8 / max(sin(maxAngle), 0.15)).toFloat().coerceIn(1f, 4f)
        return Triple(Math.toDegrees(lat), Math.toDegrees(lon), z)
    }

    /**
     * Moves the camera to latDeg/lonDeg at targetZoom; animated flights follow the great circle
     * and dip the zoom mid-way in proportion to the distance travelled.
     */
    fun flyTo(latDeg: Double, lonDeg: Double, targetZoom: Float, animate: Boolean) {
        // Cancels any running flight or fling first, so only this move changes the camera.
        cameraAnimator?.cancel()
        scroller.forceFinished(true)
        val endLat = Math.toRadians(latDeg)
        val endLon = Math.toRadians(lonDeg)
        // Jumps straight to the target and reprojects in the same call.
        if (!animate) {
            centerLat = endLat
            centerLon = endLon
            applyZoom(targetZoom)
            reproject()
            invalidate()
            return
        }
        val startVec = toVector(centerLat, centerLon)
        val endVec = toVector(endLat, endLon)
        // Great-circle angle between the old and new centre, from 0 to π.
        val omega = acos((startVec[0] * endVec[0] + startVec[1] * endVec[1] + startVec[2] * endVec[2]).coerceIn(-1.0, 1.0))
        // Example: a quarter turn (omega π/2) gives bump 0.3 and a duration of 500 + 350 = 850 ms;
        // a half turn gives 0.6 and 1200 ms; no movement gives 0 and 500 ms.
        val bump = (omega / PI).toFloat() * 0.6f
        cameraAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = (500 + 700 * omega / PI).toLong()
            interpolator = DecelerateInterpolator(1.5f)
            addUpdateListener(
                GlobeRouteViewCameraListener(this@GlobeRouteView, startVec, endVec, omega, zoom, targetZoom, bump)
            )
            start()
        }
    }

    fun applyZoom(value: Float) {
        // Does not reproject or redraw.
        zoom = value
    }

    /** Spherical interpolation between two unit vectors that are omega radians apart. */
    fun slerp(a: DoubleArray, b: DoubleArray, omega: Double, t: Double): DoubleArray {
        val s = sin(omega)
        // When sin(omega) is near zero the vectors coincide or are opposite; the formula would
        // divide by zero, so it blends them in a straight line.
        if (abs(s) < 1e-6) {
            return DoubleArray(3) { a[it] + (b[it] - a[it]) * t }
        }
        // The weights sum the two vectors so that the result stays on the unit sphere between a
        // and b, omega times t radians from a.
        val wa = sin((1 - t) * omega) / s
        val wb = sin(t * omega) / s
        return DoubleArray(3) { a[it] * wa + b[it] * wb }
    }

    /** Recomputes the screen positions of every marker for the current camera and size. */
    fun reproject() {
        // Content size inside the padding.
        val w = width - paddingLeft - paddingRight
        val h = height - paddingTop - paddingBottom
        cx = paddingLeft + w / 2f
        cy = paddingTop + h / 2f
        // Example: 400×300 content at zoom 2 gives radius 150 × 2 = 300, a sphere taller than the
        // view.
        radius = max(0f, min(w, h) / 2f) * zoom
        for (i in COUNTRIES.indices) {
            val c = COUNTRIES[i]
            // Coordinates are written even for hidden points; the flag tells onDraw whether to use
            // them.
            countryVisible[i] = project(Math.toRadians(c.lat), Math.toRadians(c.lon), countryXY, i)
        }
        // Catches a route length that no longer matches the arrays.
        if (routeXY.size != route.size * 2) {
            routeXY = FloatArray(route.size * 2)
            routeVisible = BooleanArray(route.size)
        }
        for (i in route.indices) {
            routeVisible[i] = project(Math.toRadians(route[i].latitude), Math.toRadians(route[i].longitude), routeXY, i)
        }
    }

    /**
     * Unit vector with y up and z towards the viewer at 0°, 0°; for example latitude 0, longitude
     * 90° gives (1, 0, 0).
     */
    private fun toVector(lat: Double, lon: Double) =
        doubleArrayOf(cos(lat) * sin(lon), sin(lat), cos(lat) * cos(lon))

    /** Rotates a point into camera space; returns x, y (screen-up) and depth. */
    private fun rotate(lat: Double, lon: Double): DoubleArray {
        // Turns the globe about the vertical axis by -centerLon, then tilts it by centerLat; the
        // camera centre itself ends up at (0, 0, 1).
        val dLon = lon - centerLon
        val x = cos(lat) * sin(dLon)
        val y0 = sin(lat)
        val z0 = cos(lat) * cos(dLon)
        val y = y0 * cos(centerLat) - z0 * sin(centerLat)
        val z = y0 * sin(centerLat) + z0 * cos(centerLat)
        return doubleArrayOf(x, y, z)
    }

    private fun project(lat: Double, lon: Double, out: FloatArray, index: Int): Boolean {
        val r = rotate(lat, lon)
        out[index * 2] = cx + (r[0] * radius).toFloat()
        // Screen y grows downwards, so the camera-space y is subtracted.
        out[index * 2 + 1] = cy - (r[1] * radius).toFloat()
        // A non-negative depth means the point faces the viewer; points on the rim count as
        // visible.
        return r[2] >= 0.0
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The projection depends on the size, so the cached positions are refreshed at once.
        reproject()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Padding may have changed since the last projection (the card sets it per size variant).
        reproject()
        // A zero-size content area draws nothing at all.
        if (radius <= 0f) return
        canvas.drawCircle(cx, cy, radius, spherePaint)
        drawGraticule(canvas)
        // The rim is drawn after the graticule so its outline lies over the line ends.
        canvas.drawCircle(cx, cy, radius, rimPaint)

        val dot = 1.4f * density
        for (i in COUNTRIES.indices) {
            if (!countryVisible[i]) continue
            val x = countryXY[i * 2]
            val y = countryXY[i * 2 + 1]
            canvas.drawCircle(x, y, dot, dotPaint)
            // Country names appear only at zoom 1.6 or more.
            if (zoom >= 1.6f) {
                val c = COUNTRIES[i]
                canvas.drawText(if (zh) c.zh else c.en, x, y - 3f * density, countryLabelPaint)
            }
        }

        drawRoute(canvas)

        destination?.let { d ->
            val xy = FloatArray(2)
            if (project(Math.toRadians(d.latitude), Math.toRadians(d.longitude), xy, 0)) {
                stopPaint.style = Paint.Style.STROKE
                stopPaint.strokeWidth = 1.5f * density
                canvas.drawCircle(xy[0], xy[1], 6f * density, stopPaint)
                // Restores FILL for the next stop dots.
                stopPaint.style = Paint.Style.FILL
                // The route already labels its last stop, so a destination equal to it is not
                // labelled a second time; the destination label sits below the point, stop labels
                // above.
                if (route.lastOrNull() != d) {
                    d.label?.let { canvas.drawText(it, xy[0], xy[1] + 16f * density, labelPaint) }
                }
            }
        }
    }

    private fun drawGraticule(canvas: Canvas) {
        // Draws five parallels, from -60° to 60° every 30°, and twelve meridians every 30°, each
        // as 48 segments.
        val steps = 48
        for (latDeg in -60..60 step 30) {
            drawPolyline(canvas, steps) { t -> Math.toRadians(latDeg.toDouble()) to (t * 2 * PI - PI) }
        }
        for (lonDeg in -180 until 180 step 30) {
            // Meridians run from the south pole (t = 0) to the north pole (t = 1).
            drawPolyline(canvas, steps) { t -> (t * PI - PI / 2) to Math.toRadians(lonDeg.toDouble()) }
        }
    }

    private inline fun drawPolyline(canvas: Canvas, steps: Int, point: (Double) -> Pair<Double, Double>) {
        path.reset()
        var open = false
        for (s in 0..steps) {
            val (lat, lon) = point(s / steps.toDouble())
            val r = rotate(lat, lon)
            val x = cx + (r[0] * radius).toFloat()
            val y = cy - (r[1] * radius).toFloat()
            // A point behind the globe ends the current run; the next visible point starts a new
            // one with moveTo, so no line cuts across the sphere.
            if (r[2] < 0) {
                open = false
                continue
            }
            if (open) path.lineTo(x, y) else path.moveTo(x, y)
            open = true
        }
        canvas.drawPath(path, gridPaint)
    }

    private fun drawRoute(canvas: Canvas) {
        if (route.isEmpty()) return
        // A route of n stops has n − 1 segments; a single stop has none and only its dot is drawn.
        val segments = route.size - 1
        // The reveal fraction covers the segments in order; the last one may be partly drawn.
        val revealed = reveal.coerceIn(0f, 1f) * segments
        for (i in 0 until segments) {
            if (i >= revealed) break
            val part = min(1f, revealed - i)
            val a = route[i]
            val b = route[i + 1]
            val va = toVector(Math.toRadians(a.latitude), Math.toRadians(a.longitude))
            val vb = toVector(Math.toRadians(b.latitude), Math.toRadians(b.longitude))
            val omega = acos((va[0] * vb[0] + va[1] * vb[1] + va[2] * vb[2]).coerceIn(-1.0, 1.0))
            // About 64 steps for a half turn, with at least 2; a quarter turn gets 32.
            val steps = max(2, (omega / PI * 64).toInt())
            path.reset()
            var open = false
            for (s in 0..steps) {
                // Scaled by part, so a partly revealed segment ends part of the way along the arc.
                val t = s / steps.toDouble() * part
                val v = slerp(va, vb, omega, t)
                // The slerped vector is turned back into latitude and longitude because rotate
                // takes angles.
                val r = rotate(asin(v[1].coerceIn(-1.0, 1.0)), atan2(v[0], v[2]))
                if (r[2] < 0) {
                    open = false
                    continue
                }
                // Arcs rise slightly above the surface in the middle, so long hops read as flights.
                val lift = 1f + 0.08f * sin(t * PI).toFloat() * min(1f, (omega / (PI / 4)).toFloat())
                // Example: midway (t 0.5) along a hop of at least 45°, lift is 1.08, so the point
                // is drawn 8% farther from the centre than the surface.
                val x = cx + (r[0] * radius * lift).toFloat()
                val y = cy - (r[1] * radius * lift).toFloat()
                if (open) path.lineTo(x, y) else path.moveTo(x, y)
                open = true
            }
            // The paint follows the end stop of the segment: a viaHidden end stop gives a dashed
            // segment.
            canvas.drawPath(path, if (b.viaHidden) hiddenPaint else routePaint)
        }

        val stopRadius = 3f * density
        for (i in route.indices) {
            if (!routeVisible[i]) continue
            // In the 1.5 example stops 0 and 1 are drawn and stop 2 is not; the 0.001 margin lets
            // a stop show as soon as its segment is fully revealed.
            if (segments > 0 && i > revealed + 0.001f) continue
            val x = routeXY[i * 2]
            val y = routeXY[i * 2 + 1]
            val last = i == route.lastIndex
            // The newest stop of a running trace is drawn hollow: the trace has not settled there.
            if (last && running) {
                stopPaint.style = Paint.Style.STROKE
                stopPaint.strokeWidth = 1.5f * density
                canvas.drawCircle(x, y, stopRadius * 1.4f, stopPaint)
                stopPaint.style = Paint.Style.FILL
            } else {
                // The first and last stops are drawn 30% larger than the stops between them.
                canvas.drawCircle(x, y, if (i == 0 || last) stopRadius * 1.3f else stopRadius, stopPaint)
            }
            val label = route[i].label ?: continue
            // viaHidden stops get no label unless they are last.
            if (route[i].viaHidden && !last) continue
            if (endpointLabelsOnly && i != 0 && !last) continue
            canvas.drawText(label, x, y - 6f * density, labelPaint)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isInteractive) return false
        // Both detectors see every event before the drag handling below.
        scaleDetector.onTouchEvent(event)
        gestureDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the drag while a finger is on the
                // globe.
                parent?.requestDisallowInterceptTouchEvent(true)
                cameraAnimator?.cancel()
                scroller.forceFinished(true)
                velocityTracker = VelocityTracker.obtain()
                velocityTracker?.addMovement(event)
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_MOVE -> {
                velocityTracker?.addMovement(event)
                // Single-finger moves rotate the globe; moves during a pinch are left to the scale
                // detector.
                if (!scaleDetector.isInProgress && event.pointerCount == 1) {
                    rotateBy(event.x - lastTouchX, event.y - lastTouchY)
                }
                lastTouchX = event.x
                lastTouchY = event.y
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // Reads the position of a finger that stays down (index 1 if finger 0 lifted, else
                // 0), so the next move is not measured from the lifted finger and the globe does
                // not jump.
                val index = if (event.actionIndex == 0) 1 else 0
                lastTouchX = event.getX(index)
                lastTouchY = event.getY(index)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                parent?.requestDisallowInterceptTouchEvent(false)
                velocityTracker?.let { tracker ->
                    tracker.addMovement(event)
                    tracker.computeCurrentVelocity(1000)
                    val vx = tracker.xVelocity.toInt()
                    val vy = tracker.yVelocity.toInt()
                    // Only a lift faster than 300 px/s in either direction starts a fling; a
                    // cancel never does.
                    if (event.actionMasked == MotionEvent.ACTION_UP && (abs(vx) > 300 || abs(vy) > 300)) {
                        lastScrollX = 0
                        lastScrollY = 0
                        // Unbounded limits: the fling runs until its velocity decays.
                        scroller.fling(0, 0, vx, vy, Int.MIN_VALUE, Int.MAX_VALUE, Int.MIN_VALUE, Int.MAX_VALUE)
                        postInvalidateOnAnimation()
                    }
                    tracker.recycle()
                }
                velocityTracker = null
            }
        }
        return true
    }

    /** Rotates the camera by a finger movement: one globe radius of travel turns it one radian. */
    private fun rotateBy(dx: Float, dy: Float) {
        // Skips zero movement so a still finger does not set userAdjusted.
        if (radius <= 0f || (dx == 0f && dy == 0f)) return
        userAdjusted = true
        // Example: with radius 300 px, a 300 px drag to the right lowers centerLon by 1 radian.
        centerLon -= dx / radius
        // Latitude is kept 0.01 rad short of each pole, so dragging further past the top or bottom
        // has no effect.
        centerLat = (centerLat + dy / radius).coerceIn(-PI / 2 + 0.01, PI / 2 - 0.01)
        reproject()
        invalidate()
    }

    override fun computeScroll() {
        super.computeScroll()
        if (scroller.computeScrollOffset()) {
            val x = scroller.currX
            val y = scroller.currY
            // Only the change since the last frame is applied, so the fling adds up to the
            // scroller's total travel.
            rotateBy((x - lastScrollX).toFloat(), (y - lastScrollY).toFloat())
            lastScrollX = x
            lastScrollY = y
            postInvalidateOnAnimation()
        }
    }

    override fun onDetachedFromWindow() {
        // Stops the animations so they cannot keep updating the view after it leaves the window.
        cameraAnimator?.cancel()
        revealAnimator?.cancel()
        scroller.forceFinished(true)
        super.onDetachedFromWindow()
    }

    /**
     * The order of COUNTRIES sets the index used in countryXY and countryVisible; coordinates are
     * in degrees.
     */
    companion object {
        /** Country markers: approximate centre of each country, with English and Chinese names. */
        @JvmField
        val COUNTRIES: List<Country> = listOf(
            Country(35.0, 103.0, "China", "中国"),
            Country(22.3, 114.2, "Hong Kong", "香港"),
            Country(23.7, 121.0, "Taiwan", "台湾"),
            Country(36.2, 138.3, "Japan", "日本"),
            Country(36.5, 127.9, "South Korea", "韩国"),
            Country(1.35, 103.8, "Singapore", "新加坡"),
            Country(15.9, 100.9, "Thailand", "泰国"),
            Country(14.1, 108.3, "Vietnam", "越南"),
            Country(4.2, 101.9, "Malaysia", "马来西亚"),
            Country(-0.8, 113.9, "Indonesia", "印度尼西亚"),
            Country(12.9, 121.8, "Philippines", "菲律宾"),
            Country(20.6, 79.0, "India", "印度"),
            Country(61.5, 105.3, "Russia", "俄罗斯"),
            Country(48.0, 66.9, "Kazakhstan", "哈萨克斯坦"),
            Country(38.9, 35.2, "Turkey", "土耳其"),
            Country(23.4, 53.8, "UAE", "阿联酋"),
            Country(31.0, 34.9, "Israel", "以色列"),
            Country(51.2, 10.5, "Germany", "德国"),
            Country(46.2, 2.2, "France", "法国"),
            Country(55.4, -3.4, "United Kingdom", "英国"),
            Country(52.1, 5.3, "Netherlands", "荷兰"),
            Country(40.5, -3.7, "Spain", "西班牙"),
            Country(41.9, 12.6, "Italy", "意大利"),
            Country(60.1, 18.6, "Sweden", "瑞典"),
            Country(51.9, 19.1, "Poland", "波兰"),
            Country(48.4, 31.2, "Ukraine", "乌克兰"),
            Country(46.8, 8.2, "Switzerland", "瑞士"),
            Country(37.1, -95.7, "United States", "美国"),
            Country(56.1, -106.3, "Canada", "加拿大"),
            Country(23.6, -102.6, "Mexico", "墨西哥"),
            Country(-14.2, -51.9, "Brazil", "巴西"),
            Country(-38.4, -63.6, "Argentina", "阿根廷"),
            Country(-35.7, -71.5, "Chile", "智利"),
            Country(-25.3, 133.8, "Australia", "澳大利亚"),
            Country(-40.9, 174.9, "New Zealand", "新西兰"),
            Country(-30.6, 22.9, "South Africa", "南非"),
            Country(26.8, 30.8, "Egypt", "埃及"),
            Country(9.1, 8.7, "Nigeria", "尼日利亚"),
            Country(-0.02, 37.9, "Kenya", "肯尼亚"),
            Country(23.9, 45.1, "Saudi Arabia", "沙特阿拉伯"),
            Country(32.4, 53.7, "Iran", "伊朗"),
            Country(30.4, 69.3, "Pakistan", "巴基斯坦"),
            Country(46.9, 103.8, "Mongolia", "蒙古"),
        )
    }
}
