/*
 * Lets the user pick, replace or remove a poster image, edit its slogan, and reorder or toggle the
 * dashboard items shown on the poster, writing every change to UiStore at once. onCreate binds the
 * views, rebuilds the item list from the saved order and then calls refreshPosterPreview, which
 * the picker result and the remove button also call after changing the stored URI.
 * refreshPosterPreview decodes a bitmap, restores the saved pan and zoom through a single reused
 * LiquidButtonRim, and starts a coroutine that extracts palette colors on the IO dispatcher before
 * tinting the overlay on the main thread. uiStore must be assigned before any listener or refresh
 * runs, and the coroutine job is cancelled in onDestroy.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged

import com.belnovo.diodos.adapter.PosterDisplayItemAdapter
import com.belnovo.diodos.adapter.ProvidersAdapter
import com.belnovo.diodos.design.view.LiquidButtonRim
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.PosterPaletteUtil
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.PosterDashboardController
import com.belnovo.diodos.view.SyntaxColors
import com.google.android.material.button.MaterialButton

import java.io.File

import kotlin.coroutines.CoroutineContext
import kotlin.math.max

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Settings page for the poster theme. Hosts:
 *  - poster image picker with an inline preview;
 *  - "remove poster" button (only shown while a poster is set);
 *  - slogan editor; a blank slogan hides the slogan preview;
 *  - reorderable list of the dashboard items shown on the poster.
 *
 * The [UiStore.posterThemeImageUri] pref either holds the URI of the picked
 * image or an empty string when no poster is set.
 */
class PosterThemeSettingsActivity : AppCompatActivity(), CoroutineScope {
    /**
     * A SupervisorJob keeps one failed palette coroutine from cancelling the others, and
     * cancelling it in onDestroy stops pending overlay updates from touching views that are gone.
     */
    private val job = SupervisorJob()
    /**
     * Launched blocks start on the main thread so they can touch views; blocking work is moved off
     * it with withContext(Dispatchers.IO).
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    internal lateinit var uiStore: UiStore
    private var paletteJob: Job? = null

    private lateinit var backButton: View
    private lateinit var posterPreviewImage: ImageView
    private lateinit var posterPreviewOverlay: View
    private lateinit var posterPreviewSlogan: TextView
    /**
     * Created on the first successful bitmap load and then reused by every later refresh.
     */
    private var previewTouchHandler: LiquidButtonRim? = null
    private lateinit var pickButton: MaterialButton
    private lateinit var removeButton: MaterialButton
    private lateinit var posterPreviewEmpty: View
    private lateinit var sloganEdit: EditText

    private lateinit var displayItemsRecycler: RecyclerView
    private lateinit var displayItemsAdapter: ProvidersAdapter
    /**
     * Nullable because the adapter is built before the helper; the adapter gets a lambda that
     * reads this field, so it sees the helper once it is assigned after attachToRecyclerView.
     */
    internal var displayItemsTouchHelper: ItemTouchHelper? = null
    /**
     * Passed to the adapter at construction; persistDisplayItemOrder serializes this list's order.
     */
    private val displayItems = arrayListOf<PosterDisplayItemAdapter.Entry>()

    /**
     * Registered as a property initializer, so registration happens before the activity starts, as
     * the Activity Result API requires.
     */
    private val pickPosterLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@registerForActivityResult
        // Keep read access to the picked document across restarts
        try {
            // If the provider does not offer persistable grants the exception is ignored and the
            // URI is still stored.
            contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        } catch (_: Exception) {
        }
        // Stored before the refresh because refreshPosterPreview reads the preference, not this
        // uri.
        uiStore.posterThemeImageUri = uri.toString()
        refreshPosterPreview()
    }

    /**
     * Wrap the base context with [applyLanguageCompatible] / [applyUiScaleCompatible]
     * so this page uses the in-app language and UI scale.
     */
    override fun attachBaseContext(newBase: Context?) {
        // A null base is passed through unwrapped, since the wrapping helpers need a Context.
        if (newBase == null) { super.attachBaseContext(newBase); return }
        // The language is applied first and the UI scale is then applied to that wrapped context.
        super.attachBaseContext(newBase.applyLanguageCompatible().applyUiScaleCompatible())
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        ThemeManager.handleConfigurationChanged(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout inflates with it.
        ThemeManager.initializeTheme(this)
        // System bars: transparent status bar, themed navigation bar
        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = resolveThemedColor(
            android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))
        setContentView(R.layout.activity_poster_theme_settings)
        // Created right after the layout and before every listener and refresh below that read or
        // write preferences.
        uiStore = UiStore(this@PosterThemeSettingsActivity)

        backButton = findViewById(R.id.back_button)
        posterPreviewImage = findViewById(R.id.poster_preview_image)
        posterPreviewOverlay = findViewById(R.id.poster_preview_overlay)
        posterPreviewEmpty = findViewById(R.id.poster_preview_empty)
        posterPreviewSlogan = findViewById(R.id.poster_preview_slogan)
        pickButton = findViewById(R.id.poster_pick_button)
        removeButton = findViewById(R.id.poster_remove_button)
        sloganEdit = findViewById(R.id.poster_slogan_edit)

        // Display items reorder list
        displayItemsRecycler = findViewById(R.id.poster_display_items_recycler)
        displayItemsRecycler.apply {
            layoutManager = LinearLayoutManager(this@PosterThemeSettingsActivity)
            // Rows stack vertically, and nested scrolling is disabled on the list.
            isNestedScrollingEnabled = false
        }
        // The callbacks are the helper supplier, a toggle handler that maps each known key to its
        // show preference (other keys are ignored), and an order-changed hook.
        displayItemsAdapter = ProvidersAdapter(
            displayItems,
            { displayItemsTouchHelper },
            { key: String, checked: Boolean ->
                when (key) {
                    "traffic" -> uiStore.posterThemeShowTraffic = checked
                    "proxy" -> uiStore.posterThemeShowProxy = checked
                    "ip" -> uiStore.posterThemeShowIp = checked
                    "subscription" -> uiStore.posterThemeShowSubscription = checked
                }
            },
            { persistDisplayItemOrder() })
        displayItemsRecycler.adapter = displayItemsAdapter

        // Drag flags allow only up and down; swipe flags are 0, so no swipe is ever recognized.
        val touchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            // With long-press drag off, a drag starts only through an explicit
            // ItemTouchHelper.startDrag call, which is why the adapter is given the helper
            // supplier.
            override fun isLongPressDragEnabled(): Boolean = false
            override fun onSelectedChanged(viewHolder: RecyclerView.ViewHolder?, actionState: Int) {
                if (actionState == ItemTouchHelper.ACTION_STATE_DRAG && viewHolder != null) {
                    // The dragged row is dimmed; clearView restores full alpha when the drag ends.
                    viewHolder.itemView.alpha = 0.85f
                }
            }
            override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
                super.clearView(recyclerView, viewHolder)
                viewHolder.itemView.alpha = 1.0f
            }
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                // adapterPosition is -1 while a layout change is pending, so negative positions
                // are skipped below.
                val from = viewHolder.adapterPosition
                val to = target.adapterPosition
                if (from == to || from < 0 || to < 0) return true
                val list = displayItemsAdapter.providers
                if (from >= list.size || to >= list.size) return true
                // onMove fires for each row crossed, so one step swaps neighbours: dragging
                // traffic down two rows in [traffic, proxy, ip] gives [proxy, traffic, ip], then
                // [proxy, ip, traffic].
                java.util.Collections.swap(list, from, to)
                displayItemsAdapter.notifyItemMoved(from, to)
                // The order is saved after every single step, not only when the drag ends.
                persistDisplayItemOrder()
                return true
            }
            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        })
        touchHelper.attachToRecyclerView(displayItemsRecycler)
        displayItemsTouchHelper = touchHelper

        backButton.setOnClickListener { finish() }

        pickButton.setOnClickListener {
            try {
                // Any exception from launching the picker, such as no app handling the request, is
                // shown as a toast instead of crashing.
                pickPosterLauncher.launch(arrayOf("image/*"))
            } catch (e: Exception) {
                Toast.makeText(this@PosterThemeSettingsActivity,
                    e.localizedMessage ?: "Failed to open picker", Toast.LENGTH_SHORT).show()
            }
        }
        removeButton.setOnClickListener {
            // The empty string is the no-poster marker that refreshPosterPreview checks.
            paletteJob?.cancel()
            uiStore.posterThemeImageUri = ""
            // Also wipe the cached poster snapshot and colors
            val themePrefs = UiStore(this.applicationContext)
            // The cached preview source is blanked and both cached colors are reset to 0.
            themePrefs.posterThemePreviewSourceUri = ""
            themePrefs.posterThemeCachedThemeColor = 0
            themePrefs.posterThemeCachedAccentColor = 0
            try {
                // A failed delete is ignored; File.delete returns false when the file does not
                // exist.
                val previewDir = File(this.applicationContext.filesDir, "poster_theme")
                File(previewDir, "dashboard_preview.jpg")
                    .delete()
            } catch (e: Exception) {
               // best-effort
            }
            // With the URI now empty, this refresh takes the placeholder branch.
            refreshPosterPreview()
        }
        // Slogan edit: live preview updates
        sloganEdit.doAfterTextChanged { text ->
            val slogan = text?.toString().orEmpty()
            // Every keystroke is saved, so the slogan needs no explicit save action.
            uiStore.posterThemeSlogan = slogan
            updateSloganPreview(slogan)
        }
        // setText also fires doAfterTextChanged, which saves the same slogan again and updates the
        // preview.
        sloganEdit.setText(uiStore.posterThemeSlogan)
        updateSloganPreview(uiStore.posterThemeSlogan)

        // Build display items list from saved config
        val entryNames = mapOf("traffic" to R.string.poster_theme_show_traffic, "proxy" to R.string.poster_theme_show_proxy, "ip" to R.string.poster_theme_show_ip, "subscription" to R.string.poster_theme_show_subscription)

        // Keys are trimmed, lowercased, filtered to known names and deduplicated, then missing
        // DEFAULT_ITEM_ORDER keys are appended; " IP,proxy,ip,foo" becomes [ip, proxy] plus the
        // absent defaults, and an empty pref yields just the defaults.
        val savedOrder = uiStore.posterThemeItemOrder
            .split(',')
            .map { it.trim().lowercase() }
            .filter { entryNames.containsKey(it) }
            .distinct()
            .let { entries ->
                val ordered = ArrayList(entries)
                for (key in PosterDashboardController.DEFAULT_ITEM_ORDER) { if (!ordered.contains(key)) ordered.add(key) }
                ordered
            }

        displayItems.clear()
        for (key in savedOrder) {
            // Default keys that have no display name are skipped.
            val nameRes = entryNames[key] ?: continue
            val enabled = when (key) {
                "traffic" -> uiStore.posterThemeShowTraffic
                "proxy" -> uiStore.posterThemeShowProxy
                "subscription" -> uiStore.posterThemeShowSubscription
                "ip" -> uiStore.posterThemeShowIp
                else -> true
            }
            // Each entry carries its key, its name resource and its saved visibility.
            displayItems.add(PosterDisplayItemAdapter.Entry(key, nameRes, enabled))
        }
        displayItemsAdapter.notifyDataSetChanged()
        // Writes the normalized order back, so the preference matches the list shown.
        persistDisplayItemOrder()

        refreshPosterPreview()

        // Apply liquid/skeuomorphism design to subpage buttons
        applyToActivity(this@PosterThemeSettingsActivity)

        // Tint buttons with the user's chosen theme color
        try { ThemeManager.getCurrentIsDarkMode(this) } catch (_: Exception) {}
        // The tint comes straight from the theme preferences: an unknown or absent id falls back
        // to BLUE, and CUSTOM uses the stored light color, falling back to the preset value.
        val themePrefs = getSharedPreferences("ui_theme_preferences", MODE_PRIVATE)
        val themeId = themePrefs.getString("theme_color_id", null)
        val themeColor = ThemeColorManager.ThemeColor.values().firstOrNull { it.id == themeId } ?: ThemeColorManager.ThemeColor.BLUE
        val lightColor = if (themeColor == ThemeColorManager.ThemeColor.CUSTOM)
            themePrefs.getInt("theme_color_custom_light", themeColor.lightColor) else themeColor.lightColor
        // The pick button is filled with the theme color; the remove button below gets it as text
        // and outline.
        pickButton.backgroundTintList = android.content.res.ColorStateList.valueOf(lightColor)
        pickButton.setTextColor(Color.WHITE)
        removeButton.setTextColor(lightColor)
        removeButton.strokeColor = android.content.res.ColorStateList.valueOf(lightColor)
    }

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }

    fun persistDisplayItemOrder() {
        // Keys are joined by commas, e.g. "proxy,ip,traffic,subscription", which is the format the
        // parser in onCreate reads back.
        val order = displayItems.joinToString(",") { it.key }
        uiStore.posterThemeItemOrder = order
    }

    /**
     * Refreshes the poster preview to match the current
     * [UiStore.posterThemeImageUri] and the saved pan/zoom state.
     */
    fun refreshPosterPreview() {
        val uriString = uiStore.posterThemeImageUri
        paletteJob?.cancel()
        // The empty string means no poster is set.
        if (uriString.isEmpty()) {
            // No poster: release any previously-displayed bitmap, hide the
            // overlay and show the empty placeholder.
            posterPreviewImage.setImageDrawable(null)
            // The bitmap is released and the image hidden, so a removed poster no longer shows.
            posterPreviewImage.visibility = View.GONE
            posterPreviewOverlay.background = null
            posterPreviewOverlay.visibility = View.GONE
            posterPreviewEmpty.visibility = View.VISIBLE
            // Nothing to remove while no poster is set
            removeButton.visibility = View.GONE
            pickButton.text = getString(R.string.poster_theme_pick_image)
            return
        }
        // An unparseable string shows the placeholder and hides the remove button.
        val previewUri = try { Uri.parse(uriString) } catch (_: Exception) { null }
        if (previewUri == null) {
            posterPreviewEmpty.visibility = View.VISIBLE
            removeButton.visibility = View.GONE
            return
        }
        posterPreviewEmpty.visibility = View.GONE
        posterPreviewImage.visibility = View.VISIBLE
        posterPreviewOverlay.visibility = View.VISIBLE
        removeButton.visibility = View.VISIBLE
        // With a poster set, the pick button is relabelled as a replace action.
        pickButton.text = getString(R.string.poster_theme_replace_image)

        val bitmap = try {
            // The decode target is the larger screen side but at least 1200: 1080x2400 gives 2400,
            // while 720x1000 gives 1200.
            val viewMs = max(resources.displayMetrics.widthPixels, resources.displayMetrics.heightPixels)
            val targetMax = if (viewMs < 1200) 1200 else viewMs
            decodeSampledBitmap(this@PosterThemeSettingsActivity, previewUri, targetMax)
        } catch (e: Exception) {
            Log.w("PosterTheme", "Failed to load poster", e)
            null
        }
        // On a failed decode the placeholder shows and the overlay hides, while the remove button
        // stays visible so the poster can still be cleared.
        if (bitmap == null) {
            posterPreviewImage.setImageDrawable(null)
            posterPreviewEmpty.visibility = View.VISIBLE
            posterPreviewOverlay.visibility = View.GONE
            return
        }
        posterPreviewImage.setImageBitmap(bitmap)
        // Reuse a single touch handler for pinch-zoom / drag-pan on the preview image
        val handler = previewTouchHandler
            ?: LiquidButtonRim(posterPreviewImage) { _, _ ->
                // Persist the user's pan/zoom state
                val rec = previewTouchHandler ?: return@LiquidButtonRim
                uiStore.posterThemeUserScale = rec.density
                uiStore.posterThemeUserOffsetX = rec.recordedWidth
                uiStore.posterThemeUserOffsetY = rec.recordedHeight
            }.also { previewTouchHandler = it }
        // The new bitmap is applied and clamped first, then the saved state is restored and
        // clamped again against it.
        handler.paint = bitmap
        handler.clampOffsets()
        handler.applyMatrix()
        // Restore the saved pan/zoom state
        val userScale = uiStore.posterThemeUserScale
        val userWidth = uiStore.posterThemeUserOffsetX
        val userHeight = uiStore.posterThemeUserOffsetY
        // The saved scale is limited to 1..4, so a stored 6 becomes 4 and 0.5 becomes 1.
        handler.density = userScale.coerceIn(1f, 4f)
        handler.recordedWidth = userWidth
        handler.recordedHeight = userHeight
        handler.clampOffsets()
        handler.applyMatrix()
        // Posted so the offsets are clamped and applied again after the view has been laid out.
        posterPreviewImage.post { handler.clampOffsets(); handler.applyMatrix() }
        // Each refresh starts its own coroutine; extraction runs on IO and the overlay is set back
        // on the main thread.
        paletteJob = launch {
            val colors = withContext(Dispatchers.IO) {
                try {
                    // Colors come from the URI, and the snapshot is saved with the URI string, the
                    // decoded bitmap and those colors.
                    PosterPaletteUtil.extractColors(
                        this@PosterThemeSettingsActivity, previewUri)
                        .also {
                            if (isActive) PosterPaletteUtil.saveSnapshot(
                                this@PosterThemeSettingsActivity, uriString, bitmap, it)
                        }
                } catch (e: Exception) {
                    Log.w("PosterTheme", "extractColors failed", e)
                    // A fixed color pair is used when extraction throws and is saved as the
                    // snapshot too, so a snapshot is written either way while the refresh is current.
                    val fallback = PosterPaletteUtil.PosterColors(
                        Color.parseColor("#FF334566"),
                        Color.parseColor("#FFFFFFFF"))
                    if (isActive) PosterPaletteUtil.saveSnapshot(
                        this@PosterThemeSettingsActivity, uriString, bitmap, fallback)
                    fallback
                }
            }
            // Tint the overlay with the palette's theme color adjusted to the
            // current dark/light mode.
            val isDarkMode = com.belnovo.diodos.util.ThemeManager.getCurrentIsDarkMode(this@PosterThemeSettingsActivity)
            // The palette's theme color is adjusted to the current dark or light mode before it
            // builds the overlay.
            val themedBottom = deriveThemedBottomColor(colors.theme, isDarkMode)
            posterPreviewOverlay.background = buildPosterOverlayDrawable(themedBottom)
        }
    }

    /**
     * Maximum number of display item rows that fit in the current viewport;
     * a non-blank slogan takes part of the space.
     */
    fun resolvePosterDisplayItemLimit(): Int {
        val metrics = resources.displayMetrics
        // The limit is computed from the current pixel size and density, and from whether the
        // saved slogan is non-blank.
        return SyntaxColors.computeMaxDisplayItemsForViewport(
            metrics.widthPixels, metrics.heightPixels, metrics.density,
            uiStore.posterThemeSlogan.isNotBlank())
    }

    /**
     * Show the slogan as typed. A blank slogan hides the preview.
     */
    fun updateSloganPreview(slogan: String) {
        // isBlank means a whitespace-only slogan also hides the preview.
        if (slogan.isBlank()) {
            posterPreviewSlogan.visibility = View.GONE
        } else {
            posterPreviewSlogan.visibility = View.VISIBLE
            posterPreviewSlogan.text = slogan
        }
    }
}
