/*
 * Gathers many unrelated callbacks behind one type whose behaviour depends entirely on what the
 * single delegate field holds: a Galois field, an OkHttp pool or client, a continuation, a dialog,
 * a navigation controller, a decoder thread, a swipe behaviour, a weak editor reference, a flow
 * block or a rect. Each constructor fills delegate with one such object, and each method casts it
 * back to the type it expects. A method may therefore only be called on an instance built for it,
 * and any other pairing fails at the cast. Companion helpers fetch a Netflix title page through
 * the OkHttpClient held in a pool's delegate, classify the HTML, and merge two probe results into
 * one MediaTestResult. Another helper checks three Room table schemas.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package okhttp3

import android.graphics.RectF
import android.os.Build
import android.os.Looper
import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.accessibility.AccessibilityManagerCompat
import androidx.core.view.accessibility.AccessibilityViewCommand
import androidx.room.util.TableInfo
import androidx.room.RoomOpenHelper
import androidx.sqlite.db.SupportSQLiteDatabase
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.MediaTestResult
import com.belnovo.diodos.navigation.ModernBottomNavigationController
import com.belnovo.diodos.util.NetflixDetector
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.BlurredFrameLayout
import com.belnovo.diodos.view.LiquidNavigationBubbleView
import com.google.android.material.behavior.SwipeDismissBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.internal.MaterialCheckable
import com.google.android.material.shape.CornerSize
import com.google.android.material.shape.RelativeCornerSize
import com.google.android.material.shape.ShapeAppearanceModel
import com.google.zxing.common.reedsolomon.GenericGF
import com.google.zxing.common.reedsolomon.GenericGFPoly
import com.google.zxing.common.reedsolomon.ReedSolomonException
import com.google.zxing.pdf417.decoder.ec.ModulusGF
import com.journeyapps.barcodescanner.DecoderThread
import io.github.rosemoe.sora.lang.analysis.AnalyzeManager
import io.github.rosemoe.sora.lang.styling.Styles
import io.github.rosemoe.sora.widget.CodeEditor
import java.io.IOException
import java.lang.ref.WeakReference
import java.net.Socket
import java.util.Arrays
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.SafeCollector
import okhttp3.internal.cache.CacheStrategy
import okhttp3.internal.closeQuietly
import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.connection.RealCall
import okhttp3.internal.connection.RealConnection
import okhttp3.internal.connection.RealConnectionPool
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ConnectionPoolMerged : Callback, AccessibilityViewCommand, OnApplyWindowInsetsListener,
    ShapeAppearanceModel.CornerSizeUnaryOperator, Flow<Any?> {
  @JvmField
  var delegate: Any? = null

  /**
   * Stores the object as given; the caller picks the type that matches the methods it will later
   * call.
   */
  constructor(delegate: Any?) {
    this.delegate = delegate
  }

  /**
   * Keeps the view's overlay, not the view itself.
   */
  constructor(view: View) {
    delegate = view.overlay
  }

  // The kind selects which backing store the delegate holds.
  constructor(kind: Int) {
    // 22 gives a 16-slot array of nulls, 26 a concurrent map with initial capacity 16, 28 an
    // insertion-ordered set (the store that connected() removes routes from), and every other
    // value the shared PDF417 Galois field.
    delegate = when (kind) {
      22 -> arrayOfNulls<Any>(16)
      26 -> ConcurrentHashMap<Any, Any>(16)
      28 -> LinkedHashSet<Any>()
      else -> ModulusGF.PDF417_GF
    }
  }

  /**
   * Builds a RealConnectionPool on the shared TaskRunner; evictAll() later casts delegate back to
   * this type, and keepAliveDuration is read in timeUnit.
   */
  constructor(maxIdleConnections: Int, keepAliveDuration: Long, timeUnit: TimeUnit) {
    delegate = RealConnectionPool(TaskRunner.INSTANCE, maxIdleConnections, keepAliveDuration, timeUnit)
  }

  /**
   * Leaves delegate null, so every method fails at its cast until a caller assigns the field.
   */
  constructor()

  /**
   * Turns an absolute corner size into a fraction of the delegate rect's height; for example, a
   * 12px corner on a rect 48px high becomes RelativeCornerSize(0.25). Sizes that are already
   * relative pass through untouched.
   */
  override fun apply(size: CornerSize): CornerSize {
    return if (size !is RelativeCornerSize) {
      val bounds = delegate as RectF
      RelativeCornerSize(size.getCornerSize(bounds) / bounds.height())
    } else {
      size
    }
  }

  /**
   * Runs delegate as a suspending block with the collector as its receiver, wrapped in a
   * SafeCollector tied to the caller's coroutine context so that emissions are checked against
   * that context. The finally block releases the intercepted continuation even when the block
   * throws or is cancelled.
   */
  override suspend fun collect(collector: FlowCollector<Any?>) {
    val safeCollector = SafeCollector(collector, coroutineContext)
    try {
      @Suppress("UNCHECKED_CAST")
      (delegate as suspend FlowCollector<Any?>.() -> Unit).invoke(safeCollector)
    } finally {
      safeCollector.releaseIntercepted()
    }
  }

  /**
   * Locks on this instance and removes the route from the set made by the kind-28 constructor;
   * removing a route that is absent changes nothing.
   */
  @Synchronized
  fun connected(route: Route) {
    @Suppress("UNCHECKED_CAST")
    (delegate as LinkedHashSet<Route>).remove(route)
  }

  @Throws(ReedSolomonException::class)
  fun decodeWithECCount(received: IntArray, twoS: Int): Int {
    if (received.isEmpty()) {
      throw IllegalArgumentException()
    }
    // Received word as polynomial coefficients, leading zeros stripped
    var coefficients = received
    val length = received.size
    // Stripping leading zeros makes the coefficient count match the true degree; for example,
    // [0,0,5,3] becomes [5,3], and an all-zero word becomes [0]. The copy is only evaluated, and
    // corrections are later written into received.
    if (length > 1 && received[0] == 0) {
      var firstNonZero = 1
      while (firstNonZero < length && received[firstNonZero] == 0) {
        firstNonZero++
      }
      if (firstNonZero == length) {
        coefficients = intArrayOf(0)
      } else {
        coefficients = IntArray(length - firstNonZero)
        System.arraycopy(received, firstNonZero, coefficients, 0, coefficients.size)
      }
    }
    val syndromeCoefficients = IntArray(twoS)
    var noError = true
    val field = delegate as GenericGF
    // Syndrome i is stored at index twoS-1-i, so index 0 holds the highest-degree coefficient, the
    // same layout the received word uses.
    for (i in 0 until twoS) {
      // Evaluate the received polynomial at alpha^(generatorBase + i)
      val point = field.expTable[field.generatorBase + i]
      // At point 0 only the constant term survives; at point 1 the value is the XOR of all
      // coefficients, since addition in GF(2^m) is XOR; other points use Horner's rule.
      val evaluation = when (point) {
        0 -> coefficients[coefficients.size - 1]
        1 -> {
          var sum = 0
          for (coefficient in coefficients) {
            sum = sum xor coefficient
          }
          sum
        }
        else -> {
          var value = coefficients[0]
          for (j in 1 until coefficients.size) {
            value = field.multiply(point, value) xor coefficients[j]
          }
          value
        }
      }
      syndromeCoefficients[twoS - 1 - i] = evaluation
      if (evaluation != 0) {
        noError = false
      }
    }
    if (noError) {
      return 0
    }
    // The syndrome polynomial is a GenericGFPoly over the field; its field and coefficient array
    // are read directly below.
    val syndrome = GenericGFPoly(field, syndromeCoefficients)
    if (twoS < 0) {
      throw IllegalArgumentException()
    }
    // A leading 1 followed by twoS zeros encodes x^twoS, the other starting value of the extended
    // Euclidean algorithm.
    val monomialCoefficients = IntArray(twoS + 1)
    monomialCoefficients[0] = 1
    var a = GenericGFPoly(field, monomialCoefficients)
    var b = syndrome
    // Euclidean algorithm: a must have the higher degree
    if (a.getDegree() < b.getDegree()) {
      val temp = a
      a = b
      b = temp
    }
    var rLast = a
    var r = b
    var tLast = field.zero
    var t = field.one
    // The loop runs until the remainder degree drops below twoS/2; for example, with twoS = 4 it
    // keeps dividing while deg r is at least 2. At the end, r leads to omega and t to sigma.
    while (r.getDegree() * 2 >= twoS) {
      val rLastLast = rLast
      val tLastLast = tLast
      rLast = r
      tLast = t
      // A zero previous remainder means there are too many errors to locate.
      if (rLast.isZero()) {
        throw ReedSolomonException("r_{i-1} was zero")
      }
      r = rLastLast
      // Each inner pass cancels r's leading term by subtracting scale·x^degreeDiff·rLast, and adds
      // the same monomial to the quotient q.
      val dltInverse = field.inverse(rLast.getCoefficient(rLast.getDegree()))
      var q = field.zero
      while (r.getDegree() >= rLast.getDegree() && !r.isZero()) {
        val degreeDiff = r.getDegree() - rLast.getDegree()
        val scale = field.multiply(r.getCoefficient(r.getDegree()), dltInverse)
        if (degreeDiff < 0) {
          throw IllegalArgumentException()
        }
        val monomial = if (scale == 0) {
          field.zero
        } else {
          val monomialTerms = IntArray(degreeDiff + 1)
          monomialTerms[0] = scale
          GenericGFPoly(field, monomialTerms)
        }
        q = q.addOrSubtract(monomial)
        if (degreeDiff < 0) {
          throw IllegalArgumentException()
        }
        // rLast multiplied by scale * x^degreeDiff
        val rLastField = rLast.field
        // Copying the scaled coefficients into an array degreeDiff entries longer leaves the low
        // terms zero, which multiplies by x^degreeDiff without a separate shift.
        val shifted = if (scale == 0) {
          rLastField.zero
        } else {
          val rLastCoefficients = rLast.coefficients
          val product = IntArray(degreeDiff + rLastCoefficients.size)
          for (k in rLastCoefficients.indices) {
            product[k] = rLastField.multiply(rLastCoefficients[k], scale)
          }
          GenericGFPoly(rLastField, product)
        }
        r = r.addOrSubtract(shifted)
      }
      // The next t is q·tLast + tLastLast; in characteristic 2, subtraction and addition are the
      // same operation.
      val tField = tLast.field
      val qField = q.field
      if (qField != tField) {
        throw IllegalArgumentException("GenericGFPolys do not have same GenericGF field")
      }
      // Schoolbook polynomial product, with each partial product XOR-accumulated into its degree
      // slot; a zero factor yields the zero polynomial directly.
      val qTimesTLast = if (!q.isZero() && !tLast.isZero()) {
        val qCoefficients = q.coefficients
        val tCoefficients = tLast.coefficients
        val product = IntArray(qCoefficients.size + tCoefficients.size - 1)
        for (x in qCoefficients.indices) {
          val qCoefficient = qCoefficients[x]
          for (y in tCoefficients.indices) {
            product[x + y] = product[x + y] xor qField.multiply(qCoefficient, tCoefficients[y])
          }
        }
        GenericGFPoly(qField, product)
      } else {
        qField.zero
      }
      t = qTimesTLast.addOrSubtract(tLastLast)
      // The remainder degree must fall on every outer step, or the division did not make progress.
      if (r.getDegree() >= rLast.getDegree()) {
        throw IllegalStateException("Division algorithm failed to reduce polynomial? r: $r, rLast: $rLast")
      }
    }
    // Dividing by sigma(0) normalises the locator so that its constant term is 1, and omega is
    // scaled to match; a zero constant term leaves no valid locator.
    val sigmaTildeAtZero = t.getCoefficient(0)
    if (sigmaTildeAtZero == 0) {
      throw ReedSolomonException("sigmaTilde(0) was zero")
    }
    val inverse = field.inverse(sigmaTildeAtZero)
    val sigma = t.multiply(inverse)
    val omega = r.multiply(inverse)

    // Error locations are the inverses of the roots of sigma
    val numErrors = sigma.getDegree()
    val errorLocations: IntArray
    // With one error, sigma is 1 + c·x, whose root is 1/c, so the location is c itself. Otherwise
    // every nonzero field element is tried as a root, and each root k yields location inverse(k).
    if (numErrors == 1) {
      errorLocations = intArrayOf(sigma.getCoefficient(1))
    } else {
      errorLocations = IntArray(numErrors)
      var found = 0
      var k = 1
      while (k < field.size && found < numErrors) {
        if (sigma.evaluateAt(k) == 0) {
          errorLocations[found] = field.inverse(k)
          found++
        }
        k++
      }
      // Finding fewer roots than sigma's degree means the error pattern cannot be corrected.
      if (found != numErrors) {
        throw ReedSolomonException("Error locator degree does not match number of roots")
      }
    }

    // Forney's algorithm for the error magnitudes
    val errorCount = errorLocations.size
    val errorMagnitudes = IntArray(errorCount)
    // Each magnitude is omega(Xi⁻¹) divided by the product of (1 − Xj·Xi⁻¹) over the other
    // locations; "term xor 1" is that subtraction in characteristic 2. A nonzero generatorBase
    // adds one more factor of Xi⁻¹.
    for (x in 0 until errorCount) {
      val xiInverse = field.inverse(errorLocations[x])
      var denominator = 1
      for (y in 0 until errorCount) {
        if (x != y) {
          val term = field.multiply(errorLocations[y], xiInverse)
          denominator = field.multiply(denominator, term xor 1)
        }
      }
      errorMagnitudes[x] = field.multiply(omega.evaluateAt(xiInverse), field.inverse(denominator))
      if (field.generatorBase != 0) {
        errorMagnitudes[x] = field.multiply(errorMagnitudes[x], xiInverse)
      }
    }

    for (x in errorLocations.indices) {
      val location = errorLocations[x]
      if (location == 0) {
        throw IllegalArgumentException()
      }
      // The log of a location gives its power, counted from the end of the word; for example, with
      // 26 symbols and log 3, index 22 is corrected. A negative index means the locator points
      // outside the word.
      val position = received.size - 1 - field.logTable[location]
      if (position < 0) {
        throw ReedSolomonException("Bad error location")
      }
      // The full received array is corrected, not the stripped copy, which is why positions are
      // measured from received.size.
      received[position] = received[position] xor errorMagnitudes[x]
    }
    return errorLocations.size
  }

  /**
   * Removes all idle connections from the pool.
   */
  fun evictAll() {
    // Each connection is locked while its call list is checked, so no call can attach between the
    // check and the removal. noNewExchanges stops any further reuse of the connection.
    val pool = delegate as RealConnectionPool
    val iterator = pool.connections.iterator()
    while (iterator.hasNext()) {
      val connection = iterator.next() as RealConnection
      val socket: Socket? = synchronized(connection) {
        if (connection.calls.isEmpty()) {
          iterator.remove()
          connection.noNewExchanges = true
          connection.socket
        } else {
          null
        }
      }
      // The socket is closed after its connection's lock is released, so a slow close does not
      // hold that lock.
      socket?.closeQuietly()
    }
    // Once nothing is left to expire, pending cleanup tasks are cancelled.
    if (pool.connections.isEmpty()) {
      pool.cleanupQueue.cancelAll()
    }
  }

  override fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
    // Keeps exactly one edge-to-edge callback per dialog: the previous one is removed before a new
    // one is built from the latest insets.
    val dialog = delegate as BottomSheetDialog
    val edgeToEdgeCallback = dialog.edgeToEdgeCallback
    if (edgeToEdgeCallback != null) {
      dialog.behavior.callbacks.remove(edgeToEdgeCallback)
    }
    val callback = BottomSheetDialog.EdgeToEdgeCallback(dialog.bottomSheet, insets)
    dialog.edgeToEdgeCallback = callback
    val callbacks = dialog.behavior.callbacks
    if (!callbacks.contains(callback)) {
      callbacks.add(callback)
    }
    // The insets are returned unconsumed, so child views still receive them.
    return insets
  }

  fun onDragFrame(dragPosition: Float, dragProgress: Float, stretchX: Float, stretchY: Float) {
    // Places the liquid bubble under the finger for one drag frame. It returns early, drawing
    // nothing, when the navigation root, the blurred bar or any tab view is missing.
    val controller = delegate as ModernBottomNavigationController
    val navigationRoot = controller.findNavigationRoot() ?: return
    val blurLayout = controller.findBlurContainer() as? BlurredFrameLayout ?: return
    val context = controller.context
    val density = context.resources.displayMetrics.density
    val containerLocation = controller.containerLocation
    val navigationContainer = controller.navigationContainer
    navigationContainer.getLocationOnScreen(containerLocation)
    val rootLocation = controller.rootLocation
    navigationRoot.getLocationOnScreen(rootLocation)
    // This is the nav container's offset inside the root; it later moves the bubble rect from
    // container coordinates into the root overlay's coordinates.
    val navX = (containerLocation[0] - rootLocation[0]).toFloat()
    val navY = (containerLocation[1] - rootLocation[1]).toFloat()
    val count = (controller.navigationViews as List<*>).size
    // Horizontal bubble center, interpolated between neighbouring tabs
    val centerX = if (count == 0) {
      0f
    } else if (count != 1 && !(dragPosition <= 0f)) {
      val lastIndex = count - 1
      if (dragPosition >= lastIndex) {
        controller.tabCenterOf(lastIndex)
      } else {
        // Interpolates linearly between neighbouring centres; for example, position 1.25 with
        // centres 100 and 200 gives 125.
        val index = dragPosition.toInt()
        val start = controller.tabCenterOf(index)
        (controller.tabCenterOf(index + 1) - controller.tabCenterOf(index)) * (dragPosition - index) + start
      }
    } else {
      controller.tabCenterOf(0)
    }
    val centerY = navigationContainer.height / 2f
    val firstView = (controller.navigationViews as List<*>).firstOrNull() as View? ?: return
    val itemWidth = firstView.width.toFloat()
    // With labels shown, the bubble spans one item's width and is 56dp tall; without them, it is a
    // 40dp by 40dp box.
    val halfWidth = if (controller.isNavigationTextEnabled()) itemWidth / 2f else density * 20f
    val halfHeight = if (controller.isNavigationTextEnabled()) density * 28f else density * 20f
    val bubbleRect = controller.bubbleRect
    bubbleRect.set(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight)
    val pillDrawable = controller.pillDrawable
    // A pill drawable that is mid-drag copies the rect while it is still in container coordinates,
    // because the offset into root coordinates happens further down.
    if (pillDrawable != null && pillDrawable.dragging) {
      pillDrawable.dragRectF.set(bubbleRect)
      pillDrawable.dragProgress = 1f.coerceIn(0f, 1f)
      pillDrawable.invalidateSelf()
    }
    var bubbleView = controller.bubbleView
    // The bubble view is created once and added to the root's overlay. Overlay children are not
    // laid out by their parent, so layout() is called by hand to cover the whole root.
    if (bubbleView == null) {
      bubbleView = LiquidNavigationBubbleView(context)
      controller.bubbleView = bubbleView
      navigationRoot.overlay.add(bubbleView)
    }
    bubbleView.layout(0, 0, navigationRoot.width, navigationRoot.height)
    bubbleRect.offset(navX, navY)
    val navigationViews = controller.navigationViews
    val selectedIndex = controller.currentSelectedIndex
    val navigationTextEnabled = controller.isNavigationTextEnabled()
    val isDarkMode = ThemeManager.getCurrentIsDarkMode(context)
    try {
      ThemeManager.getCurrentIsDarkMode(context)
    } catch (e: Exception) {
      // ignored
    }
    // The theme colour falls back to BLUE when no id is stored or the id matches no entry; CUSTOM
    // reads its own stored light colour instead.
    val sharedPreferences = context.getSharedPreferences("ui_theme_preferences", 0)
    val colorId = sharedPreferences.getString("theme_color_id", null)
    var themeColor = ThemeColorManager.ThemeColor.BLUE
    if (colorId != null) {
      val match = ThemeColorManager.ThemeColor.values().firstOrNull { it.id == colorId }
      if (match != null) {
        themeColor = match
      }
    }
    val lightColor = themeColor.lightColor
    val accentColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM) {
      sharedPreferences.getInt("theme_color_custom_light", lightColor)
    } else {
      lightColor
    }
    // Without labels, the fill is the accent's RGB at alpha 0x20; for example, 0xFF2196F3 becomes
    // 0x202196F3. With labels, it is a fixed white or black at alpha 0x1A, depending on dark mode.
    val restFillColor = if (!navigationTextEnabled) {
      (0xffffff and accentColor) or 0x20000000
    } else if (isDarkMode) {
      0x1AFFFFFF
    } else {
      0x1A000000
    }
    // On API 33 and above, a change of anchor root discards the renderer, so that it is rebuilt
    // against the new backdrop.
    if (bubbleView.backdropAnchor !== navigationRoot && Build.VERSION.SDK_INT >= 33) {
      bubbleView.renderer?.release()
      bubbleView.renderer = null
    }
    bubbleView.backdropAnchor = navigationRoot
    val bar = bubbleView.bar
    // The old bar's consumer is cleared only if it still points at this bubble, so that a consumer
    // set elsewhere survives; after that, the bar and the bubble are linked both ways.
    if (bar !== blurLayout && bar?.backdropConsumer === bubbleView) {
      bubbleView.bar?.backdropConsumer = null
    }
    bubbleView.bar = blurLayout
    blurLayout.backdropConsumer = bubbleView
    bubbleView.items = navigationViews
    bubbleView.bubble.set(bubbleRect)
    bubbleView.progress = dragProgress.coerceIn(0f, 1f)
    bubbleView.stretchX = stretchX
    bubbleView.stretchY = stretchY
    bubbleView.navX = navX
    bubbleView.navY = navY
    bubbleView.selectedIndex = selectedIndex
    bubbleView.restFillColor = restFillColor
    bubbleView.active = true
    bubbleView.invalidate()
    // Records on the controller that the bubble effect is now showing.
    controller.bubbleEffectApplied = true
  }

  @Suppress("UNCHECKED_CAST")
  override fun onFailure(call: Call, e: IOException) {
    // The continuation is resumed only while it is still active, because resuming one that is
    // already cancelled or completed would throw.
    val continuation = delegate as CancellableContinuation<String?>
    if (continuation.isActive) {
      continuation.resumeWith(Result.failure(e))
    }
  }

  fun onPreviewError() {
    // Holding the decoder's lock keeps running stable while the failure message is posted; when
    // the thread has stopped, the error is dropped.
    synchronized((delegate as DecoderThread).LOCK) {
      val decoderThread = delegate as DecoderThread
      if (decoderThread.running) {
        decoderThread.handler.obtainMessage(R.id.zxing_preview_failed).sendToTarget()
      }
    }
  }

  @Suppress("UNCHECKED_CAST")
  override fun onResponse(call: Call, response: Response) {
    val continuation = delegate as CancellableContinuation<String?>
    // The body is read only for a successful status; otherwise the result is null. use() closes
    // the response on both paths.
    val text = try {
      response.use { if (it.isSuccessful) it.body?.string() else null }
    } catch (e: IOException) {
      if (continuation.isActive) {
        continuation.resumeWith(Result.failure(e))
      }
      // The early return ensures that a read failure resumes the continuation exactly once.
      return
    }
    if (continuation.isActive) {
      continuation.resumeWith(Result.success(text))
    }
  }

  override fun perform(view: View, arguments: AccessibilityViewCommand.CommandArguments?): Boolean {
    // Accessibility dismiss action: it moves the view one full width off screen, hides it, and
    // tells the listener. It returns false when the behaviour refuses to dismiss this view.
    val behavior = delegate as SwipeDismissBehavior<*>
    if (behavior.canSwipeDismissView(view)) {
      val isRtl = ViewCompat.getLayoutDirection(view) == 1
      val swipeDirection = behavior.swipeDirection
      ViewCompat.offsetLeftAndRight(
          view,
          if (swipeDirection == 0 && isRtl || swipeDirection == 1 && !isRtl) -view.width else view.width)
      view.alpha = 0f
      behavior.listener?.onDismiss(view)
      return true
    }
    return false
  }

  @Suppress("UNCHECKED_CAST")
  fun setStyles(manager: AnalyzeManager, styles: Styles) {
    // A weak reference lets the editor be collected. Styles are applied only when the manager is
    // still the editor's current analyzer, so results from a replaced analyzer are dropped.
    val editorReference = delegate as WeakReference<CodeEditor>
    val editor = editorReference.get()
    if (editor != null && manager === editor.editorLanguage.analyzeManager) {
      val action = Runnable { editor.setStyles(styles) }
      val currentEditor = editorReference.get()
      if (currentEditor != null) {
        // Run directly on the main thread, otherwise post to the editor
        if (Looper.getMainLooper().thread === Thread.currentThread()) {
          action.run()
        } else {
          currentEditor.postInLifecycle(action)
        }
      }
    }
  }

  companion object {
        @JvmStatic
        fun analyzeNetflixResults(
            pool: ConnectionPoolMerged,
            originalResult: NetflixDetector.NetflixTestResult,
            nonOriginalResult: NetflixDetector.NetflixTestResult
        ): MediaTestResult {
            // The region comes from the original probe, then the non-original one, and "Unknown"
            // only when both lack it.
            val region = originalResult.region ?: nonOriginalResult.region ?: "Unknown"
            val originalSuccess = originalResult.success
            return if (!originalSuccess && !nonOriginalResult.success) {
                // Each failure text is a fixed message prefix followed by the first error message
                // available, or a fixed fallback when there is none.
                val errorMessage = originalResult.errorMessage ?: nonOriginalResult.errorMessage ?: "\u672a\u77e5\u9519\u8bef"
                MediaTestResult(false, false, "\u68c0\u6d4b\u5931\u8d25: $errorMessage", null, 248)
            } else if (!originalSuccess && nonOriginalResult.success) {
                if (nonOriginalResult.playable) {
                    MediaTestResult(true, true, "NETFLIX_NON_ORIGINAL_SUPPORT", region, 240)
                } else {
                    MediaTestResult(false, false, "NETFLIX_NOT_SUPPORTED", region, 240)
                }
            } else if (originalSuccess && !nonOriginalResult.success) {
                val errorMessage = nonOriginalResult.errorMessage ?: "\u975e\u81ea\u5236\u5267\u68c0\u6d4b\u5931\u8d25"
                MediaTestResult(false, false, "\u68c0\u6d4b\u5931\u8d25: $errorMessage", region, 240)
            } else {
                val nonOriginalPlayable = nonOriginalResult.playable
                val originalPlayable = originalResult.playable
                when {
                    originalPlayable && nonOriginalPlayable ->
                        MediaTestResult(true, true, "NETFLIX_FULL_SUPPORT", region, 240)
                    originalPlayable && !nonOriginalPlayable ->
                        MediaTestResult(true, false, "NETFLIX_PARTIAL_SUPPORT", region, 240)
                    !originalPlayable && nonOriginalPlayable ->
                        MediaTestResult(true, true, "NETFLIX_NON_ORIGINAL_SUPPORT", region, 240)
                    else -> MediaTestResult(false, false, "NETFLIX_NOT_SUPPORTED", region, 240)
                }
            }
        }

        @JvmStatic
        fun testNetflixContent(
            pool: ConnectionPoolMerged,
            url: String,
            videoId: String,
            testName: String
        ): NetflixDetector.NetflixTestResult {
            return try {
                val builder = Request.Builder()
                builder.url(url)
                val headers = builder.headers as Headers.Builder
                headers.set(
                    "User-Agent",
                    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/125.0.0.0 Safari/537.36"
                )
                headers.set(
                    "Accept",
                    "text/html,application/xhtml+xml,application/xml;q=0.9,image/avif,image/webp,image/apng,*/*;q=0.8,application/signed-exchange;v=b3;q=0.7"
                )
                headers.set("Accept-Language", "en-US,en;q=0.9")
                headers.set("Sec-CH-UA", "\"Google Chrome\";v=\"125\", \"Chromium\";v=\"125\", \"Not.A/Brand\";v=\"24\"")
                headers.set("Sec-CH-UA-Mobile", "?0")
                headers.set("Sec-CH-UA-Platform", "\"Windows\"")
                headers.set("Sec-Fetch-Dest", "document")
                headers.set("Sec-Fetch-Mode", "navigate")
                headers.set("Sec-Fetch-Site", "none")
                headers.set("Upgrade-Insecure-Requests", "1")
                val request = builder.build()
                val client = pool.delegate as OkHttpClient
                val response = client.newCall(request).execute()
                response.use {
                    val html = response.body?.string() ?: ""
                    val hasUnavailableSignal = hasNetflixUnavailableSignal(html)
                    val hasPageErrorSignal = hasNetflixPageErrorSignal(html)
                    // Malformed embedded JSON is treated as absent context, so the HTML-based
                    // signals below can still decide.
                    val reactContext = try {
                        parseReactContext(html)
                    } catch (e: Exception) {
                        null
                    }
                    // The region comes from the embedded context when present, and otherwise from
                    // the regex scan of the raw HTML.
                    val region = reactContext?.region ?: extractRegionFromHtml(html)
                    val videoPlayable = isVideoPlayable(reactContext?.graphqlData, videoId)
                    // The page counts as title content only when "netflix" appears anywhere,
                    // ignoring case, together with the video id in one of the listed forms.
                    val hasTitleContent = html.contains("netflix", ignoreCase = true) &&
                        (html.contains(videoId) ||
                            html.contains("/title/$videoId") ||
                            html.contains("videoId\":$videoId") ||
                            html.contains("videoId\\\":$videoId"))
                    val code = response.code
                    // The order of checks matters. Playable graphql data wins outright, then
                    // unavailability markers, then a 403 or 404 status, then a successful page
                    // that has title content and no error markers. A successful page matching none
                    // of these yields an undetermined failure, and any other status a failure
                    // naming the HTTP code.
                    when {
                        videoPlayable -> NetflixDetector.NetflixTestResult(testName, region, true)
                        hasUnavailableSignal -> NetflixDetector.NetflixTestResult(testName, region, false)
                        code == 403 || code == 404 -> NetflixDetector.NetflixTestResult(testName, region, false)
                        response.isSuccessful && !hasPageErrorSignal && hasTitleContent ->
                            NetflixDetector.NetflixTestResult(testName, region, true)
                        response.isSuccessful -> NetflixDetector.NetflixTestResult(
                            testName, false, false, region,
                            "Netflix\u9875\u9762\u7ed3\u6784\u53d8\u5316\uff0c\u65e0\u6cd5\u5224\u5b9a"
                        )
                        else -> NetflixDetector.NetflixTestResult(testName, false, false, region, "HTTP $code")
                    }
                }
            } catch (e: Exception) {
                NetflixDetector.NetflixTestResult(testName, false, false, null, e.message)
            }
        }

        @JvmStatic
        fun extractRegionFromHtml(text: String): String? {
            // The patterns are tried in order and the first match wins; each accepts only an
            // uppercase two-letter code, and null is returned when none matches.
            val regionRegexes = listOf(
                """data-country=["']([A-Z]{2})["']""".toRegex(),
                """"countryCode"\s*:\s*"([A-Z]{2})"""".toRegex(),
                """"requestCountry"\s*:\s*\{[^}]*"id"\s*:\s*"([A-Z]{2})"""".toRegex()
            )
            for (regex in regionRegexes) {
                val match = regex.find(text)
                if (match != null) {
                    val result = match.groupValues.getOrNull(1)?.uppercase()
                    if (result != null) return result
                }
            }
            return null
        }

        @JvmStatic
        fun isVideoPlayable(bridgeObject: JSONObject?, videoId: String): Boolean {
            if (bridgeObject == null) return false

            val showSnippetKey = "Show:{\"videoId\":$videoId}"
            val movieSnippetKey = "Movie:{\"videoId\":$videoId}"
            // The graphql data is keyed by snippet type and id; for example, id 123 is looked up
            // as Show:{"videoId":123}, then as Movie:{"videoId":123}.
            val videoSnippet = bridgeObject.optJSONObject(showSnippetKey) ?: bridgeObject.optJSONObject(movieSnippetKey) ?: return false

            val mediaTracks = videoSnippet.opt("mediaTracks")
            // Media tracks count only when they form a non-empty object or array; a missing value,
            // or one of any other type, means not playable.
            if (mediaTracks is JSONObject) return mediaTracks.length() > 0
            if (mediaTracks is JSONArray) return mediaTracks.length() > 0

            return false
        }

        @JvmStatic
        fun hasNetflixUnavailableSignal(html: String): Boolean {
            // The page is lowercased once, so each marker must itself be written in lowercase to
            // match as a plain substring.
            val lower = html.lowercase()
            val unavailableMarkers = listOf(
                "oh no!",
                "not available in your country",
                "isn't available to watch in your country",
                "isn't available in your country",
                "not available in your region",
                "isn't available in your region",
                "currently isn't available",
                "isn't available to watch",
                "not available to watch",
                "unavailable in your area",
                "locally-unavailable",
                "nses-nti"
            )
            return unavailableMarkers.any { lower.contains(it) }
        }

        @JvmStatic
        fun hasNetflixPageErrorSignal(html: String): Boolean {
            // The title markers match only when the whole title element is exactly one of these
            // texts.
            val lower = html.lowercase()
            val pageErrorMarkers = listOf(
                "<title>netflix - error</title>",
                "<title>netflix - oops</title>",
                "<title>netflix - 出错了</title>",
                "error-page",
                "serviceerrormessage",
                "nses-403",
                "nses-404",
                "nses-500"
            )
            return pageErrorMarkers.any { lower.contains(it) }
        }

        @JvmStatic
        fun onValidateSchema(database: SupportSQLiteDatabase): RoomOpenHelper.ValidationResult {
            val importedColumns = HashMap<String, TableInfo.Column>(11)
            // Each column reads as name, SQL type, not-null, primary-key position (0 for none),
            // default value, and created-from; uuid is the only key column.
            importedColumns["uuid"] = TableInfo.Column("uuid", "TEXT", true, 1, null, 1)
            importedColumns["name"] = TableInfo.Column("name", "TEXT", true, 0, null, 1)
            importedColumns["type"] = TableInfo.Column("type", "TEXT", true, 0, null, 1)
            importedColumns["source"] = TableInfo.Column("source", "TEXT", true, 0, null, 1)
            importedColumns["interval"] = TableInfo.Column("interval", "INTEGER", true, 0, null, 1)
            importedColumns["upload"] = TableInfo.Column("upload", "INTEGER", true, 0, null, 1)
            importedColumns["download"] = TableInfo.Column("download", "INTEGER", true, 0, null, 1)
            importedColumns["total"] = TableInfo.Column("total", "INTEGER", true, 0, null, 1)
            importedColumns["expire"] = TableInfo.Column("expire", "INTEGER", true, 0, null, 1)
            importedColumns["iconUrl"] = TableInfo.Column("iconUrl", "TEXT", true, 0, null, 1)
            importedColumns["createdAt"] = TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1)
            val importedForeignKeys = HashSet<TableInfo.ForeignKey>(0)
            val importedIndices = HashSet<TableInfo.Index>(0)
            val importedInfo = TableInfo("imported", importedColumns, importedForeignKeys, importedIndices)
            val importedExisting = TableInfo.read(database, "imported")
            if (importedInfo != importedExisting) {
                return RoomOpenHelper.ValidationResult(
                    false,
                    "imported(com.belnovo.diodos.service.data.Imported).\n Expected:\n$importedInfo\n Found:\n$importedExisting"
                )
            }
            // The pending table must match imported column for column.
            val pendingColumns = HashMap<String, TableInfo.Column>(11)
            pendingColumns["uuid"] = TableInfo.Column("uuid", "TEXT", true, 1, null, 1)
            pendingColumns["name"] = TableInfo.Column("name", "TEXT", true, 0, null, 1)
            pendingColumns["type"] = TableInfo.Column("type", "TEXT", true, 0, null, 1)
            pendingColumns["source"] = TableInfo.Column("source", "TEXT", true, 0, null, 1)
            pendingColumns["interval"] = TableInfo.Column("interval", "INTEGER", true, 0, null, 1)
            pendingColumns["upload"] = TableInfo.Column("upload", "INTEGER", true, 0, null, 1)
            pendingColumns["download"] = TableInfo.Column("download", "INTEGER", true, 0, null, 1)
            pendingColumns["total"] = TableInfo.Column("total", "INTEGER", true, 0, null, 1)
            pendingColumns["expire"] = TableInfo.Column("expire", "INTEGER", true, 0, null, 1)
            pendingColumns["iconUrl"] = TableInfo.Column("iconUrl", "TEXT", true, 0, null, 1)
            pendingColumns["createdAt"] = TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1)
            val pendingForeignKeys = HashSet<TableInfo.ForeignKey>(0)
            val pendingIndices = HashSet<TableInfo.Index>(0)
            val pendingInfo = TableInfo("pending", pendingColumns, pendingForeignKeys, pendingIndices)
            val pendingExisting = TableInfo.read(database, "pending")
            if (pendingInfo != pendingExisting) {
                return RoomOpenHelper.ValidationResult(
                    false,
                    "pending(com.belnovo.diodos.service.data.Pending).\n Expected:\n$pendingInfo\n Found:\n$pendingExisting"
                )
            }
            val selectionsColumns = HashMap<String, TableInfo.Column>(3)
            selectionsColumns["uuid"] = TableInfo.Column("uuid", "TEXT", true, 1, null, 1)
            // Primary-key positions 1 and 2 make (uuid, proxy) a composite key.
            selectionsColumns["proxy"] = TableInfo.Column("proxy", "TEXT", true, 2, null, 1)
            selectionsColumns["selected"] = TableInfo.Column("selected", "TEXT", true, 0, null, 1)
            val selectionsForeignKeys = HashSet<TableInfo.ForeignKey>(1)
            // selections.uuid references imported.uuid, and both deletes and updates cascade.
            selectionsForeignKeys.add(
                TableInfo.ForeignKey("imported", "CASCADE", "CASCADE", Arrays.asList("uuid"), Arrays.asList("uuid"))
            )
            val selectionsIndices = HashSet<TableInfo.Index>(0)
            val selectionsInfo = TableInfo("selections", selectionsColumns, selectionsForeignKeys, selectionsIndices)
            val selectionsExisting = TableInfo.read(database, "selections")
            if (selectionsInfo != selectionsExisting) {
                return RoomOpenHelper.ValidationResult(
                    false,
                    "selections(com.belnovo.diodos.service.data.Selection).\n Expected:\n$selectionsInfo\n Found:\n$selectionsExisting"
                )
            }
            return RoomOpenHelper.ValidationResult(true, null)
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun parseReactContext(html: String): NetflixDetector.ReactContextData? {
            // Returns null when the page is empty, or when the assignment prefix or the closing
            // ";</script>" is missing; malformed JSON throws JSONException to the caller.
            if (html.isEmpty()) return null
            val prefix = "netflix.reactContext = "
            val start = html.indexOf(prefix)
            if (start == -1) return null

            val contentStart = start + prefix.length
            val end = html.indexOf(";</script>", contentStart)
            if (end == -1) return null

            val raw = html.substring(contentStart, end)

            // Decode \xNN escapes
            val decoded = raw.replace(Regex("""\\x([0-9A-Fa-f]{2})""")) { matchResult ->
                Integer.parseInt(matchResult.groupValues[1], 16).toChar().toString()
            }

            val json = JSONObject(decoded)
            val models = json.optJSONObject("models")
            // graphqlData stays null if any level of the path is missing.
            val graphqlData = models?.optJSONObject("graphql")?.optJSONObject("data")

            var region: String? = null
            if (models != null) {
                // Method 1: from netflix.models.geo.data.requestCountry.id
                region = models.optJSONObject("geo")
                    ?.optJSONObject("data")
                    ?.optJSONObject("requestCountry")
                    ?.optString("id")
                    ?.takeIf { it.isNotEmpty() }
                    ?.uppercase()

                // Method 2: parse from netflix.models.serverDefs.data.originalUrl
                if (region == null) {
                    val originalUrl = models.optJSONObject("serverDefs")
                        ?.optJSONObject("data")
                        ?.optString("originalUrl")
                    if (originalUrl != null) {
                        // The first path segment's leading part becomes the region; for example,
                        // "/us-en/title/123" gives "us-en", then "us", and finally "US". Only
                        // two-letter, all-letter candidates are accepted.
                        val path = originalUrl.trim('/').split("/").firstOrNull()
                        if (path != null) {
                            val candidate = path.split("-").firstOrNull()
                            if (candidate?.length == 2 && candidate.all { it.isLetter() }) {
                                region = candidate.uppercase()
                            }
                        }
                    }
                }
            }

            return NetflixDetector.ReactContextData(graphqlData, region)
        }
    }
}
