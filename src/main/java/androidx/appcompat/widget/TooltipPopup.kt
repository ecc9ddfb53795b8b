/*
 * One class whose constructors give the same untyped fields different roles: a tooltip window, a
 * chart value-to-pixel transformer, a Room query helper, a streaming HTTP callback, a main-screen
 * navigation host, a checkbox list and a card of controls. Each method casts the fields to the
 * types that its matching constructor stored, so a method works only on an instance built by that
 * constructor and otherwise throws ClassCastException. For navigation, setupModernBottomNavigation
 * stores the controller that the refresh and update methods later read, and switchFragment checks
 * the activity before performFragmentSwitch, which records the visible fragment. For streaming,
 * OkHttp calls back into onResponse, which retries once on a 400 and otherwise turns body lines
 * into events on a channel.
 */
package androidx.appcompat.widget

import android.content.Context
import android.graphics.Matrix
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.os.Bundle
import android.os.CancellationSignal
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.NavUtilsMerged
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.commit
import androidx.room.CoroutinesRoom
import androidx.room.RoomSQLiteQuery

import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.SharedFunction
import com.belnovo.diodos.agent.AiAgentFragment
import com.belnovo.diodos.agent.AiAgentSettingsActivity
import com.belnovo.diodos.agent.api.AiApiException
import com.belnovo.diodos.agent.api.AiStreamEvent
import com.belnovo.diodos.agent.api.OpenAiConfig
import com.belnovo.diodos.agent.api.openai.OpenAiResponsesClient
import com.belnovo.diodos.agent.api.openai.StreamingAssistantMessageParser
import com.belnovo.diodos.converter.URIProducer
import com.belnovo.diodos.databinding.FlyDesignMainBindingBinding
import com.belnovo.diodos.fragment.ConfigFragment
import com.belnovo.diodos.fragment.ConnectionsFragment
import com.belnovo.diodos.fragment.DashboardNewFragment
import com.belnovo.diodos.fragment.JsScriptManagerFragment
import com.belnovo.diodos.fragment.MediaTestFragment
import com.belnovo.diodos.fragment.ProxyFragment
import com.belnovo.diodos.fragment.SettingsFragment
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.navigation.ModernBottomNavigationController
import com.belnovo.diodos.navigation.NavigationItem
import com.belnovo.diodos.navigation.NavigationItemManager
import com.belnovo.diodos.service.data.Database_Impl
import com.belnovo.diodos.service.data.ImportedDao_Impl
import com.belnovo.diodos.service.data.ImportedQueryCallable
import com.belnovo.diodos.service.data.`PendingDao_Impl$1`
import com.belnovo.diodos.service.data.`PendingDao_Impl$2`
import com.belnovo.diodos.service.data.`PendingDao_Impl$3`
import com.belnovo.diodos.view.BlurEngineLayout
import com.github.mikephil.charting.utils.MPPointD
import com.github.mikephil.charting.utils.ViewPortHandler
import com.google.android.material.card.MaterialCardView
import com.google.zxing.BinaryBitmap

import java.io.IOException
import java.util.UUID

import kotlin.jvm.internal.Ref.BooleanRef
import kotlin.jvm.internal.Ref.ObjectRef

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.trySendBlocking

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Implements OkHttp's Callback so the streaming instance can be enqueued directly and can enqueue
 * itself again for a retry.
 */
@Suppress("UNCHECKED_CAST")
class TooltipPopupMerged : Callback {
    /**
     * Holds the tooltip's WindowManager.LayoutParams, the chart's one-element float array, the
     * streaming tool list, the settings listener, or the NavigationItemManager that
     * setupModernBottomNavigation requires.
     */
    @JvmField var mLayoutParams: Any? = null
    /**
     * Holds the tooltip Rect, the chart's scratch Matrix for inversions, the streaming
     * ProducerScope, the settings item set, or the navigation controller once
     * setupModernBottomNavigation has run.
     */
    @JvmField var mTmpDisplayFrame: Any? = null
    /**
     * Holds the tooltip's IntArray, the chart's two-float touch buffer, the stream line parser,
     * the settings checkbox rows, or, in navigation, the fragment last shown in the container.
     */
    @JvmField var mTmpAnchorPos: Any? = null
    /**
     * Holds the tooltip's IntArray, a chart Matrix, the ObjectRef that points at the live
     * streaming Call, or the select-all CheckBox read by updateSelectAllState.
     */
    @JvmField var mTmpAppPos: Any? = null
    /**
     * Set once by every constructor: the context or activity, the chart's value Matrix, the Room
     * database, or the streaming retry flag.
     */
    @JvmField val mContext: Any?
    @JvmField var mContentView: Any? = null
    /**
     * Set once by every constructor: the main-screen binding, the chart's ViewPortHandler, the
     * tooltip TextView, or the streaming message list.
     */
    @JvmField val mMessageView: Any?

    constructor(activity: MainActivity, binding: FlyDesignMainBindingBinding) {
        // Navigation-host instance. The other fields start null, so the controller-based methods
        // do nothing until setupModernBottomNavigation stores a controller.
        this.mContext = activity
        this.mMessageView = binding
    }

    /**
     * What the navigation host asks of the main screen; SharedFunction kind 0 carries each
     * request out on the activity.
     */
    sealed class Request {
        data class SwitchToFragment(val navigationItem: NavigationItem, val index: Int) : Request()
        object RefreshNavigation : Request()
        object ToggleService : Request()
    }

        /**
         * Builds a new fragment for a navigation item id, and any unknown id falls back to
         * DashboardNewFragment. Several fragments get "hosted_in_main" set to true in their
         * arguments, and the streaming test also gets "auto_start_test" set to false.
         */
        fun createFragmentForNavigationItem(item: NavigationItem): Fragment {
            return when (item.id) {
                "config" -> ConfigFragment()
                "ai_agent" -> AiAgentFragment().apply {
                    arguments = Bundle().apply { putBoolean("hosted_in_main", true) }
                }
                "dashboard" -> DashboardNewFragment()
                "streaming_detection" -> MediaTestFragment().apply {
                    arguments = Bundle().apply {
                        putBoolean("hosted_in_main", true)
                        putBoolean("auto_start_test", false)
                    }
                }
                "proxy" -> ProxyFragment()
                "settings" -> SettingsFragment()
                "javascript_override" -> JsScriptManagerFragment().apply {
                    arguments = Bundle().apply { putBoolean("hosted_in_main", true) }
                }
                "connections" -> ConnectionsFragment().apply {
                    arguments = Bundle().apply { putBoolean("hosted_in_main", true) }
                }
                else -> DashboardNewFragment()
            }
        }

    /**
     * Binds the UUID as text to the single placeholder. The same `ImportedDao_Impl$11` class
     * serves three queries: this one passes 2, queryAllUUIDs passes 1 and queryByUUID passes 0.
     * CoroutinesRoom.execute runs the query outside a transaction, and the signal lets coroutine
     * cancellation cancel it.
     */
    suspend fun exists(uuid: UUID): Any? {
        val query = RoomSQLiteQuery.acquire("SELECT EXISTS(SELECT 1 FROM imported WHERE uuid = ?)", 1)
        query.bindString(1, uuid.toString())
        val signal = CancellationSignal()
        return CoroutinesRoom.execute(mContext as Database_Impl, false, signal, ImportedQueryCallable(ImportedDao_Impl(mContext as Database_Impl), query, 2))
    }

    /**
     * Converts a touch point to chart values through the shared two-float buffer, so the point
     * goes through the same inverse chain as pixelsToValue before it is copied out as doubles.
     */
    fun getValuesByTouchPoint(x: Float, y: Float, outputPoint: MPPointD) {
        val points = mTmpAnchorPos as FloatArray
        points[0] = x
        points[1] = y
        pixelsToValue(points)
        outputPoint.x = points[0].toDouble()
        outputPoint.y = points[1].toDouble()
    }

    /**
     * A network failure first sends an Error event, then closes the channel with the exception as
     * its cause, so collectors see both.
     */
    override fun onFailure(call: Call, e: IOException) {
        val channel = mTmpDisplayFrame as ProducerScope<AiStreamEvent>
        channel.trySend(AiStreamEvent.Error(e))
        channel.close(e)
    }

    /**
     * Handles both the first response and the single retry, because the retry is enqueued with
     * this same instance.
     */
    override fun onResponse(call: Call, response: Response) {
        val successful = response.isSuccessful
        val channel = mTmpDisplayFrame as ProducerScope<AiStreamEvent>
        val body = response.body
        if (!successful) {
            // Reading the body as a string uses it up, so the error text is read once and used for
            // the log, for learning and for the final error.
            val errorBody = try {
                body?.string() ?: ""
            } catch (e: IOException) {
                ""
            }
            val code = response.code
            Log.e("OpenAiResponses", "API error: $code - $errorBody")
            // Only HTTP 400 can trigger a retry. Any other failing code goes straight to the error
            // event.
            if (code == 400) {
                val retried = mContext as BooleanRef
                // The flag is a shared BooleanRef, so at most one retry happens across the
                // original call and its retry.
                if (!retried.element) {
                    val client = mContentView as OpenAiResponsesClient
                    // Retry once with the request parameters learned from the error
                    if (NavUtilsMerged.learn(client.config, errorBody)) {
                        // The flag is set before enqueueing, so a second 400 from the retry falls
                        // through to the error path.
                        retried.element = true
                        // Rebuilds the request from the same messages and tools. The configuration
                        // that learn updated is used again through the client.
                        val request = client.request(
                            client.buildRequestBody(mMessageView as List<Nothing>, mLayoutParams as List<Nothing>),
                            true
                        )
                        // The retry's Call is stored in the shared ObjectRef, so that reference
                        // always points at the call now in flight.
                        val httpClient = client.httpClient
                        val retryCall = httpClient.newCall(request)
                        (mTmpAppPos as ObjectRef<Call>).element = retryCall
                        retryCall.enqueue(this)
                        // Returns without closing the channel, because the retry's callback will
                        // send the events and close it.
                        return
                    }
                }
            }
            // For example, a 500 reply sends an Error whose message carries "500 - " and the body
            // text. The channel then closes without a cause.
            channel.trySend(AiStreamEvent.Error(AiApiException("OpenAI API error: $code - $errorBody", null)))
            channel.close()
            return
        }
        try {
            // `use` closes the reader, and so the response stream, even when parsing throws.
            body?.byteStream()?.bufferedReader()?.use { reader ->
                val parser = mTmpAnchorPos as StreamingAssistantMessageParser
                // Each line goes to the parser, which can return no events or several, and every
                // returned event is sent in order.
                reader.lineSequence().forEach { line ->
                    for (event in parser.parseLine(line)) {
                        channel.trySendBlocking(event)
                    }
                }
            }
            // Done is sent only after the whole body has been read without an exception.
            channel.trySendBlocking(AiStreamEvent.Done)
        } catch (e: Exception) {
            // Any exception while streaming becomes an Error event, and Done is not sent.
            channel.trySend(AiStreamEvent.Error(e))
        } finally {
            // The channel is closed on every successful-status path, whether or not the stream
            // finished.
            channel.close()
        }
    }

    /**
     * Maps a path from chart values to screen pixels: first the value matrix, then the viewport's
     * touch (zoom/pan) matrix, then the content offset matrix. The order matches
     * pointValuesToPixel.
     */
    fun pathValueToPixel(path: Path) {
        path.transform(mContext as Matrix)
        path.transform((mMessageView as ViewPortHandler).mMatrixTouch)
        path.transform(mContentView as Matrix)
    }

    /**
     * Shows a fragment in the container. Known fragment types are kept alive under a fixed tag and
     * toggled with hide/show, and all others replace the container's content.
     */
    fun performFragmentSwitch(activity: FragmentActivity, fragment: Fragment) {
        val fragmentManager = activity.supportFragmentManager

        // The tag identifies each main tab. A null tag selects the plain replace path below.
        val fragmentTag = when (fragment) {
            is DashboardNewFragment -> "main:dashboard"
            is ConfigFragment -> "main:config"
            is ProxyFragment -> "main:proxy"
            is SettingsFragment -> "main:settings"
            is MediaTestFragment -> "main:streaming_detection"
            is ConnectionsFragment -> "main:connections"
            is JsScriptManagerFragment -> "main:javascript_override"
            is AiAgentFragment -> "main:ai_agent"
            else -> null
        }
        
        // The blur layout is told before the transition starts, once more when the commit runs,
        // and once more from a posted task.
        val blurLayout = activity.findViewById<BlurEngineLayout?>(R.id.design_main)
        blurLayout?.refreshBlurDuringContentTransition()

        // The untagged path. The fragment is recorded as current before the commit, and because it
        // is replaced without a tag, later lookups by tag never find it.
        if (fragmentTag == null) {
            mTmpAnchorPos = fragment
            val transaction = fragmentManager.beginTransaction()
            // The four animations are enter, exit, pop-enter and pop-exit.
            transaction.setCustomAnimations(
                R.anim.slide_in_right,
                R.anim.slide_out_left,
                R.anim.slide_in_left,
                R.anim.slide_out_right
            )
            transaction.replace(R.id.fragment_container, fragment, null)
            transaction.runOnCommit {
                blurLayout?.refreshBlurDuringContentTransition()
            }
            // commitAllowingStateLoss still commits after the state is saved, and such a commit
            // can be lost when the activity is restored.
            transaction.commitAllowingStateLoss()
            // post queues the refresh behind the work already waiting on the main thread, which
            // includes the asynchronous commit.
            activity.findViewById<View?>(R.id.fragment_container)?.post {
                blurLayout?.refreshBlurDuringContentTransition()
            }
            return
        }

        // Reuses an existing tagged instance, so each tab keeps one fragment and the passed
        // fragment is dropped when one already exists.
        var targetFragment = fragmentManager.findFragmentByTag(fragmentTag)
        if (targetFragment == null) {
            // Fragment will be created if needed
            targetFragment = fragment
        }

        // Takes the tracked fragment when it is still added and visible. Otherwise it takes the
        // last visible fragment in the container.
        val containerFragment = mTmpAnchorPos as Fragment?
        val previousFragment = if (containerFragment?.takeIf { it.isAdded && !it.isHidden } != null) {
            containerFragment
        } else {
            fragmentManager.fragments.lastOrNull {
                val candidate = it
                candidate.id == R.id.fragment_container && candidate.isAdded && !candidate.isHidden
            }
        }

        // Switching to the fragment already shown only updates the record, with no transaction.
        if (previousFragment === targetFragment) {
            mTmpAnchorPos = targetFragment
            return
        }

        val currentFragment = previousFragment
        val transaction = fragmentManager.beginTransaction()
        // Reordering lets the hide, add/show and lifecycle changes be applied together as one
        // change.
        transaction.setReorderingAllowed(true)
        transaction.setCustomAnimations(
            R.anim.slide_in_right,
            R.anim.slide_out_left,
            R.anim.slide_in_left,
            R.anim.slide_out_right
        )

        if (currentFragment != null) {
            // Hiding keeps the view and state. For example, going from dashboard to proxy hides
            // the dashboard and caps it at STARTED, while proxy is added as "main:proxy".
            transaction.hide(currentFragment)
            // Pause the hidden fragment instead of destroying it
            transaction.setMaxLifecycle(currentFragment, androidx.lifecycle.Lifecycle.State.STARTED)
        }

        // Going back to dashboard finds it by tag and shows it, instead of adding a second copy.
        if (targetFragment.isAdded) {
            transaction.show(targetFragment)
        } else {
            transaction.add(R.id.fragment_container, targetFragment, fragmentTag)
        }

        // Raises the target to RESUMED, which undoes the STARTED cap it got if it was hidden
        // earlier.
        transaction.setMaxLifecycle(targetFragment, androidx.lifecycle.Lifecycle.State.RESUMED)
        transaction.runOnCommit {
            blurLayout?.refreshBlurDuringContentTransition()
        }
        transaction.commitAllowingStateLoss()
        activity.findViewById<View?>(R.id.fragment_container)?.post {
            blurLayout?.refreshBlurDuringContentTransition()
        }

        mTmpAnchorPos = targetFragment
    }

    /**
     * Converts pixels to values in place, pair by pair, by applying the inverses in the reverse
     * order of pointValuesToPixel. The inverses are offset, then touch, then value, and each is
     * written into the scratch matrix.
     */
    fun pixelsToValue(pixels: FloatArray) {
        (mTmpDisplayFrame as Matrix).reset()
        (mContentView as Matrix).invert((mTmpDisplayFrame as Matrix))
        (mTmpDisplayFrame as Matrix).mapPoints(pixels)
        (mMessageView as ViewPortHandler).mMatrixTouch.invert((mTmpDisplayFrame as Matrix))
        (mTmpDisplayFrame as Matrix).mapPoints(pixels)
        (mContext as Matrix).invert((mTmpDisplayFrame as Matrix))
        (mTmpDisplayFrame as Matrix).mapPoints(pixels)
    }

    /**
     * Converts [x0, y0, x1, y1, …] from values to pixels in place, using the same matrix order as
     * pathValueToPixel.
     */
    fun pointValuesToPixel(points: FloatArray) {
        (mContext as Matrix).mapPoints(points)
        (mMessageView as ViewPortHandler).mMatrixTouch.mapPoints(points)
        (mContentView as Matrix).mapPoints(points)
    }

    /**
     * Moves the origin to the content area's bottom-left corner.
     */
    fun prepareMatrixOffset() {
        (mContentView as Matrix).reset()
        val c = (mMessageView as ViewPortHandler).mContentRect
        val xOffset = c.left
        val chartHeight = (mMessageView as ViewPortHandler).mChartHeight
        // This reduces to c.bottom. For example, chartHeight 800 and bottom 760 give yOffset 760.
        val yOffset = chartHeight - (chartHeight - c.bottom)
        (mContentView as Matrix).postTranslate(xOffset, yOffset)
    }

    fun prepareMatrixValuePx(xChartMin: Float, deltaX: Float, deltaY: Float, yChartMin: Float) {
        // Pixels per value unit. For example, a 600-pixel-wide content area with deltaX 30 gives
        // 20 pixels per unit.
        val scaleX = (mMessageView as ViewPortHandler).mContentRect.width() / deltaX
        val scaleY = (mMessageView as ViewPortHandler).mContentRect.height() / deltaY
        
        // A zero delta makes the scale infinite, so it is replaced with 0. All values then
        // collapse onto the minimum instead of mapping to infinity.
        val scaleXFixed = if (scaleX.isInfinite()) 0f else scaleX
        val scaleYFixed = if (scaleY.isInfinite()) 0f else scaleY
        
        (mContext as Matrix).reset()
        (mContext as Matrix).postTranslate(-xChartMin, -yChartMin)
        (mContext as Matrix).postScale(scaleXFixed, -scaleYFixed)
    }

    /**
     * Returns every UUID, oldest createdAt first. The query takes no arguments, hence the bind
     * count of 0.
     */
    suspend fun queryAllUUIDs(): Any? {
        val query = RoomSQLiteQuery.acquire("SELECT uuid FROM imported ORDER BY createdAt", 0)
        val signal = CancellationSignal()
        return CoroutinesRoom.execute(mContext as Database_Impl, false, signal, ImportedQueryCallable(ImportedDao_Impl(mContext as Database_Impl), query, 1))
    }

    /**
     * Compares the UUID's string form against the uuid column.
     */
    suspend fun queryByUUID(uuid: UUID): Any? {
        val query = RoomSQLiteQuery.acquire("SELECT * FROM imported WHERE uuid = ?", 1)
        query.bindString(1, uuid.toString())
        val signal = CancellationSignal()
        return CoroutinesRoom.execute(mContext as Database_Impl, false, signal, ImportedQueryCallable(ImportedDao_Impl(mContext as Database_Impl), query, 0))
    }

    /**
     * Rebuilds or relabels the bottom navigation from the enabled items. The card background is
     * refreshed even when no controller exists yet.
     */
    fun refreshBottomNavigation() {
        (mTmpDisplayFrame as ModernBottomNavigationController?)?.let { controller ->
            val selectedId = controller.navigationItems.getOrNull(controller.currentSelectedIndex)?.id

            val enabledItems = controller.navigationItemManager.getEnabledNavigationItems()
            val filteredItems: List<NavigationItem> =
                if (controller.isNavigationTextEnabled() && enabledItems.size > 5) {
                    ModernBottomNavigationController.trimNavigationItems(enabledItems)
                } else {
                    enabledItems
                }

            // The views are reused only when the item signature is unchanged and views already
            // exist. Otherwise they are rebuilt.
            if (controller.navigationSignatureOf(filteredItems) == controller.lastNavigationSignature &&
                controller.navigationViews.isNotEmpty()
            ) {
                // Same set of items: keep the views and only refresh labels and colors
                controller.navigationItems = filteredItems
                // Labels are reset by index, and runCatching keeps one bad title resource from
                // stopping the loop.
                controller.navigationViews.forEachIndexed { index, view ->
                    val item = controller.navigationItems.getOrNull(index)
                    if (item != null) {
                        view.findViewById<TextView>(R.id.nav_label)?.let { label ->
                            runCatching { label.setText(item.titleRes) }
                        }
                    }
                }
                controller.updateNavigationBarTheme()
                controller.updateServiceToggleAppearance() // 更新服务按钮外观
                controller.pillDrawable?.updateColors()
            } else {
                controller.navigationItems = filteredItems
                controller.createNavigationViews()
                // Keeps the selection by id across the rebuild. For example, "proxy" moving from
                // index 3 to 2 stays selected at 2, and a removed item falls back to 0.
                val newIndex = selectedId?.let { id ->
                    val idx = controller.navigationItems.indexOfFirst { it.id == id }
                    if (idx >= 0) idx else 0
                } ?: 0
                // Set to -1 first, so the stored index never equals newIndex when updateSelection
                // runs.
                controller.currentSelectedIndex = -1
                controller.updateSelection(newIndex, false)
                controller.updateNavigationBarTheme()
                controller.updateServiceToggleAppearance() // 更新服务按钮外观
            }
            
            // 刷新文本可见性
            controller.refreshNavigationTextVisibility()
        }

        // 刷新导航栏显示
        updateNavigationCardBackground()
    }

    /**
     * Replaces any earlier bottom navigation view, so repeated calls do not stack bars.
     */
    fun setupModernBottomNavigation() {
        val binding = mMessageView as FlyDesignMainBindingBinding
        // 在设置新导航前，先完全移除旧的导航视图
        binding.root.findViewById<View?>(R.id.bottom_navigation)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
        }
        
        val context = mContext as MainActivity
        // 获取新的导航视图
        val view = LayoutInflater.from(context).inflate(R.layout.view_modern_bottom_navigation, null, false)
        // Stored here because updateNavigationCardBackground looks up the capsule inside this
        // view.
        mContentView = view
        // Pinned to the bottom of the CoordinatorLayout, full width, with its height set by its
        // content.
        view.layoutParams = CoordinatorLayout.LayoutParams(
            CoordinatorLayout.LayoutParams.MATCH_PARENT,
            CoordinatorLayout.LayoutParams.WRAP_CONTENT
        ).apply { gravity = Gravity.BOTTOM }
        
        // 添加到容器中
        binding.root.findViewById<androidx.coordinatorlayout.widget.CoordinatorLayout>(R.id.design_main)?.addView(view)
        
        // 初始化导航控制器
        val navigationContainer = view.findViewById<LinearLayout>(R.id.navigation_container)
        val selectionIndicator = view.findViewById<View>(R.id.selection_indicator)
        val navigationCapsule = view.findViewById<LinearLayout>(R.id.navigation_capsule)
        
        // Setup cannot continue without an item manager, so a missing one throws here.
        val navigationItemManager = mLayoutParams as NavigationItemManager?
            ?: throw UninitializedPropertyAccessException(
                "lateinit property navigationItemManager has not been initialized"
            )
        
        val controller = ModernBottomNavigationController(
            context = context,
            navigationContainer = navigationContainer,
            navigationItemManager = navigationItemManager,
            capsuleContainer = navigationCapsule  // 传递导航胶囊引用
        )
        // Stored so that the refresh, selection and service-toggle methods can reach the
        // controller.
        mTmpDisplayFrame = controller
        
        // 设置导航项选择监听器
        controller.onItemSelectedListener = { item, index ->
            SharedFunction(0, context).invoke(Request.SwitchToFragment(item, index))
        }
        
        // 设置服务切换监听器
        controller.onServiceToggleListener = { _ ->
            SharedFunction(0, context).invoke(Request.ToggleService)
        }
        
        // 检查是否有导航切换请求和源导航项
        val handoffTargetItemId = context.intent?.getStringExtra("switch_to_navigation_item")

        // The source item is used only for a handoff to a target: first from the intent, then from
        // the pending static values, and otherwise null.
        val effectiveSourceItemId: String?
        if (handoffTargetItemId != null) {
            val intent = context.intent
            val handoffSourceItemIdFromIntent = intent?.getStringExtra("navigation_handoff_source_item_id")
            val handoffTargetItemIdFromIntent = intent?.getStringExtra("navigation_handoff_target_item_id")
            // 仅当跳转意图匹配时，避免沿用上一次导航会话的源标识。
            if (!handoffSourceItemIdFromIntent.isNullOrEmpty() &&
                handoffTargetItemIdFromIntent == handoffTargetItemId &&
                handoffSourceItemIdFromIntent != handoffTargetItemId
            ) {
                // The intent's source is accepted only when the intent's target id equals the
                // requested target and the source differs from it. For example, source "proxy"
                // with target "dashboard" passes, and source "dashboard" with target "dashboard"
                // does not.
                effectiveSourceItemId = handoffSourceItemIdFromIntent
                // 消化待处理的跳转状态，防止后续导航复用陈旧状态。
                if (pendingSourceItemId == handoffSourceItemIdFromIntent &&
                    pendingTargetItemId == handoffTargetItemId
                ) {
                    // The pending pair is cleared only when it names the same source and target as
                    // the intent.
                    pendingSourceItemId = null
                    pendingTargetItemId = null
                }
            } else {
                // The fallback applies the same three checks to the pending static pair.
                val pendingSourceItemId = kotlin.pendingSourceItemId
                val pendingTargetItemId = kotlin.pendingTargetItemId
                if (!pendingSourceItemId.isNullOrEmpty() &&
                    pendingTargetItemId == handoffTargetItemId &&
                    pendingSourceItemId != handoffTargetItemId
                ) {
                    // 消化待处理的跳转状态，防止后续导航复用陈旧状态。
                    kotlin.pendingSourceItemId = null
                    kotlin.pendingTargetItemId = null
                    effectiveSourceItemId = pendingSourceItemId
                } else {
                    effectiveSourceItemId = null
                }
            }
        } else {
            // Without a handoff request, initialize gets null for both the source and the target.
            effectiveSourceItemId = null
        }
        
        // 初始化导航控制器与初始化标签
        controller.initialize(effectiveSourceItemId, if (effectiveSourceItemId != null) handoffTargetItemId else null)
        
        // 更新导航栏背景
        updateNavigationCardBackground()
    }

    /**
     * Switches fragments while guarding against a finished activity and saved state. Any exception
     * falls back to a plain untagged replace.
     */
    fun switchFragment(activity: androidx.fragment.app.FragmentActivity, fragment: Fragment) {
        try {
            // 检查Activity是否已经销毁
            if (activity.isDestroyed || activity.isFinishing) {
                android.util.Log.w("ModernFlyMainDesign", "Activity is destroyed or finishing, skipping fragment switch")
                return
            }

            // 检查 FragmentManager 是否已保存状态
            if (activity.supportFragmentManager.isStateSaved) {
                // The switch waits for the activity's next resume, and the wait is dropped if the
                // activity is destroyed first.
                android.util.Log.w("ModernFlyMainDesign", "FragmentManager state is saved, deferring fragment switch")
                activity.lifecycle.addObserver(object : androidx.lifecycle.LifecycleEventObserver {
                    override fun onStateChanged(source: androidx.lifecycle.LifecycleOwner, event: androidx.lifecycle.Lifecycle.Event) {
                        if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME || event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) {
                            source.lifecycle.removeObserver(this)
                            if (event == androidx.lifecycle.Lifecycle.Event.ON_RESUME) {
                                switchFragment(activity, fragment)
                            }
                        }
                    }
                })
                return
            }

            performFragmentSwitch(activity, fragment)
        } catch (e: Exception) {
            android.util.Log.e("ModernFlyMainDesign", "Error switching fragment", e)
            // 回退到简单的fragment切换
            try {
                // The activity is checked again before the fallback, because the failure may have
                // come from a teardown.
                if (!activity.isDestroyed && !activity.isFinishing) {
                    val fragmentManager = activity.supportFragmentManager
                    fragmentManager.commit(allowStateLoss = true) {
                        replace(R.id.fragment_container, fragment)
                    }
                }
            } catch (fallbackException: Exception) {
                android.util.Log.e("ModernFlyMainDesign", "Fallback fragment switch also failed", fallbackException)
            }
        }
    }

    /**
     * Selects by index and passes true, whereas updateNavigationSelection selects by id and passes
     * false.
     */
    fun updateBottomNavigation(index: Int) {
        try {
            val controller = mTmpDisplayFrame as ModernBottomNavigationController?
            if (controller != null) {
                controller.updateSelection(index, true)
            } else {
                Log.w("ModernFlyMainDesign", "NavigationController not initialized, skipping selection update")
            }
        } catch (e: Exception) {
            Log.e("ModernFlyMainDesign", "Error updating bottom navigation", e)
        }
    }

    /**
     * Only a MaterialCardView capsule gets the navigation background color. A LinearLayout is left
     * as it is, and other types are logged.
     */
    fun updateNavigationCardBackground() {
        try {
            // 获取导航胶囊并更新背景
            val navigationCard = (mContentView as View?)?.findViewById<View>(R.id.navigation_capsule)
            if (navigationCard != null) {
                when (navigationCard) {
                    is MaterialCardView -> {
                        val backgroundColor = ContextCompat.getColor(
                            mContext as MainActivity,
                            R.color.modern_nav_background
                        )
                        navigationCard.setCardBackgroundColor(backgroundColor)
                    }
                    is LinearLayout -> {
                        // LinearLayout 不需要设置背景，跳过
                    }
                    else -> {
                        android.util.Log.w("ModernNavigation", "Unknown navigation_capsule type: ${navigationCard.javaClass.simpleName}")
                    }
                }
            } else {
                android.util.Log.w("ModernNavigation", "Could not find navigation_capsule to update background")
            }
        } catch (e: Exception) {
            android.util.Log.e("ModernNavigation", "Error updating navigation card background", e)
        }
    }

    /**
     * Does nothing when no controller has been set up.
     */
    fun updateNavigationSelection(itemId: String) {
        (mTmpDisplayFrame as ModernBottomNavigationController?)?.setSelectedItem(itemId, false)
    }

    /**
     * Syncs the select-all box with the rows, and it is checked only when every row is checked.
     */
    fun updateSelectAllState() {
        val rows = mTmpAnchorPos as ArrayList<Pair<CheckBox, Any?>>
        // `all` is true for an empty list, so this early return keeps an empty list from checking
        // the box.
        if (rows.isEmpty()) {
            return
        }
        val allChecked = rows.all { it.first.isChecked }
        // Detach the listener so that syncing the checkbox does not trigger select-all
        (mTmpAppPos as CheckBox?)?.setOnCheckedChangeListener(null)
        (mTmpAppPos as CheckBox?)?.isChecked = allChecked
        (mTmpAppPos as CheckBox?)?.setOnCheckedChangeListener(selectAllListener())
    }

    /**
     * The select-all box flips every row and the picked set together. Setting a row's isChecked
     * also fires that row's own listener, which calls updateSelectAllState.
     */
    private fun selectAllListener() = CompoundButton.OnCheckedChangeListener { _, isChecked ->
        val items = mTmpDisplayFrame as MutableSet<Any?>
        (mTmpAnchorPos as ArrayList<Pair<CheckBox, Any?>>).forEach { (checkBox, id) ->
            checkBox.isChecked = isChecked
            if (isChecked) items.add(id) else items.remove(id)
        }
    }

    /**
     * Both flags are set before the appearance refresh, so the toggle is drawn from the new state.
     */
    fun updateServiceToggleState(isServiceRunning: Boolean, isServiceStarting: Boolean) {
        // 更新服务切换按钮的状态
        (mTmpDisplayFrame as ModernBottomNavigationController?)?.let { controller ->
            controller.isServiceRunning = isServiceRunning
            controller.isServiceStarting = isServiceStarting
            controller.updateServiceToggleAppearance()
        }
    }

    /**
     * Settings instance. The item set is copied with toMutableSet, so changes here do not reach
     * the caller's set, and the row list starts empty.
     */
    constructor(
        activity: AiAgentSettingsActivity,
        contentView: String,
        messageView: String,
        items: Set<*>,
        listener: (List<String>) -> Unit
    ) {
        this.mContext = activity
        this.mContentView = contentView
        this.mMessageView = messageView
        this.mLayoutParams = listener
        this.mTmpDisplayFrame = items.toMutableSet()
        this.mTmpAnchorPos = ArrayList<Any?>()
    }

    /**
     * Chart transformer. mContext holds the value matrix, mContentView the offset matrix,
     * mTmpDisplayFrame the scratch matrix for inversions, and mTmpAnchorPos the touch buffer.
     */
    constructor(viewPortHandler: ViewPortHandler) {
        this.mContext = Matrix()
        this.mContentView = Matrix()
        this.mLayoutParams = FloatArray(1)
        this.mTmpDisplayFrame = Matrix()
        this.mTmpAnchorPos = FloatArray(2)
        this.mTmpAppPos = Matrix()
        Matrix()
        this.mMessageView = viewPortHandler
    }

    /**
     * Query instance. The query methods cast mContext to this database, and the other fields hold
     * objects built from it.
     */
    constructor(database: Database_Impl) {
        this.mMessageView = URIProducer(20)
        this.mContext = database
        this.mContentView = `PendingDao_Impl$1`(this, database, 1)
        this.mLayoutParams = `PendingDao_Impl$2`(this, database, 1)
        this.mTmpDisplayFrame = `PendingDao_Impl$3`(database, 1)
        this.mTmpAnchorPos = `PendingDao_Impl$3`(database, 2)
        this.mTmpAppPos = `PendingDao_Impl$3`(database, 3)
    }

    /**
     * Tooltip instance. The message TextView comes from the inflated layout, so it lives inside
     * mContentView.
     */
    constructor(context: Context) {
        this.mContext = context
        val contentView = LayoutInflater.from(context).inflate(R.layout.abc_tooltip, null)
        this.mContentView = contentView
        this.mMessageView = contentView.findViewById<TextView>(R.id.message)
        val layoutParams = WindowManager.LayoutParams()
        this.mLayoutParams = layoutParams
        layoutParams.setTitle("TooltipPopup")
        layoutParams.packageName = context.packageName
        // A sub-panel window sits over its parent window, and the two flags keep it from taking
        // focus or touches.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL
        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT
        layoutParams.format = PixelFormat.TRANSLUCENT
        layoutParams.windowAnimations = R.style.Animation_AppCompat_Tooltip
        layoutParams.flags =
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or 
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        this.mTmpDisplayFrame = Rect()
        this.mTmpAnchorPos = IntArray(2)
        this.mTmpAppPos = IntArray(2)
    }

    constructor(
        context: MaterialCardView,
        titleView: TextView,
        controlButtons: LinearLayout,
        statusIndicator: ImageView,
        boostButton: TextView,
        resetButton: TextView,
        clearButton: TextView
    ) {
        this.mContext = context
        this.mMessageView = titleView
        this.mContentView = controlButtons
        this.mLayoutParams = statusIndicator
        this.mTmpDisplayFrame = boostButton
        this.mTmpAnchorPos = resetButton
        this.mTmpAppPos = clearButton
    }

    /**
     * Streaming instance. The retry flag and the call reference are shared objects, so whoever
     * passed them in sees the retry state and the current Call.
     */
    constructor(
        retried: BooleanRef,
        client: OpenAiResponsesClient,
        messages: List<*>,
        tools: List<*>,
        channel: ProducerScope<*>,
        parser: StreamingAssistantMessageParser,
        currentCall: ObjectRef<*>
    ) {
        this.mContext = retried
        this.mContentView = client
        this.mMessageView = messages
        this.mLayoutParams = tools
        this.mTmpDisplayFrame = channel
        this.mTmpAnchorPos = parser
        this.mTmpAppPos = currentCall
    }

}
