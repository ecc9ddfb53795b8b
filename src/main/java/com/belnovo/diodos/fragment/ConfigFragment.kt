/*
 * Lists the user's configuration profiles in a RecyclerView grid and handles adding, importing,
 * updating, activating, deleting and reordering them. The fragment is its own CoroutineScope on
 * the main dispatcher, so launched bodies update views directly and switch to Dispatchers.IO only
 * around ProfileManager calls. onCreateView binds the views, builds the adapter with the click
 * callbacks, wires drag reordering and the buttons, and only then calls loadProfiles. Later
 * refreshes merge fresh ProfileManager data into the adapter's mutable profiles list and notify
 * only the rows that changed, using payloads to avoid flicker. Activity-result launchers are
 * registered as field initializers, so they exist before the fragment is created.
 */
package com.belnovo.diodos.fragment

import android.content.Context
import android.content.res.ColorStateList
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.cardview.widget.CardView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

import com.belnovo.diodos.MainActivity
import com.belnovo.diodos.activity.SharedCallback
import com.belnovo.diodos.adapter.ProfileAdapter
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.design.FlyMainDesign
import com.belnovo.diodos.dialog.GroupedSheetDialog
import com.belnovo.diodos.dialog.ProfileOrderManager
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.remote.Remote
import com.belnovo.diodos.util.NavigationBarInsetsListener
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.SubscriptionInfoExtractor
import com.belnovo.diodos.util.ThemeColorManager
import com.belnovo.diodos.util.ThemeManager
import com.belnovo.diodos.view.ProfileDragHelper
import com.belnovo.diodos.view.SwipeableItemView

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult

import java.net.URI
import java.util.UUID

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ConfigFragment : Fragment(), CoroutineScope {
    
    /**
     * Parent of every coroutine this fragment launches. Its children are cancelled in onDestroyView
     * and the job itself in onDestroy, which stops all pending profile work together.
     */
    private val job = Job()
    /**
     * Because the context is Dispatchers.Main, code inside launch may touch views without
     * switching threads.
     */
    override val coroutineContext: CoroutineContext = Dispatchers.Main + job
    
    private lateinit var recyclerView: RecyclerView
    internal lateinit var updateAllButton: View
    private lateinit var addButton: View
    private lateinit var jsOverrideButton: View
    private lateinit var sortModeHint: CardView
    private lateinit var finishSortButton: TextView
    private lateinit var emptyView: View
    private lateinit var loadingView: View
    private lateinit var loadingProgress: ProgressBar
    internal lateinit var topBarActionContainer: View
    
    internal lateinit var profileAdapter: ProfileAdapter
    /** Lets the split helper files ask whether onCreateView has built the adapter yet. */
    internal val isProfileAdapterReady: Boolean get() = ::profileAdapter.isInitialized
    internal lateinit var profileManager: ProfileManager
    internal lateinit var subscriptionInfoExtractor: SubscriptionInfoExtractor
    internal lateinit var notificationManager: ProfileNotificationManager
    private lateinit var profileDragHelper: ProfileDragHelper
    /**
     * Receives the pending order from drag reordering and supplies the saved order the first time
     * the list is filled.
     */
    internal lateinit var profileOrderManager: ProfileOrderManager

    internal var updateAllAnimation: Animation? = null
    private var profileGridLayoutChangeListener: View.OnLayoutChangeListener? = null
    /**
     * Guards updateAllProfiles against a second run while one is in progress. It is reset in that
     * run's finally block.
     */
    internal var isUpdatingAll = false
    private var isSortMode = false
    private var sortModeOffset = 0f
    /**
     * Tracks only the latest activation coroutine, so the previous one is cancelled when another
     * profile is clicked.
     */
    private var activationJob: Job? = null
    /**
     * Incremented on every accepted profile click. Each click captures the new value and passes it
     * to onProfileClickActivation.
     */
    internal var activationRequestSerial: Long = 0L
    /**
     * Set only when the host implements FlyMainDesign.Provider, and cleared on detach so the
     * fragment holds no host reference afterwards.
     */
    internal var mainDesign: FlyMainDesign? = null

    companion object {
        internal fun isValidUrl(url: String): Boolean {
            return try {
                val trimmedUrl = url.trim()
                trimmedUrl.startsWith("http://") || trimmedUrl.startsWith("https://") || trimmedUrl.startsWith("clash://") || trimmedUrl.startsWith("sub://")
            } catch (e: Exception) {
                false
            }
        }
        private fun generateConfigNameFromUrl(url: String): String {
            return try {
                val host = URI(url).host
                val hostSafe = host ?: "扫码配置"
                "扫码配置_${hostSafe}_${System.currentTimeMillis() / 1000}"
            } catch (e: Exception) {
                "扫码配置_${System.currentTimeMillis() / 1000}"
            }
        }
    }
    
    /**
     * A cancelled picker yields a null uri and is ignored. Otherwise the chosen document is
     * imported by handleSelectedFile, which refreshes the list when done.
     */
    internal val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        uri?.let { launch { handleSelectedFile(it) } }
    }
    
    /**
     * A cancelled scan leaves contents null, so nothing happens.
     */
    internal val qrCodeScanLauncher = registerForActivityResult(
        ScanContract()
    ) { result: ScanIntentResult ->
        if (result.contents != null) {
            handleQrCodeResult(requireContext(), result.contents)
        }
    }
    
    /**
     * Exports only if currentExportProfile was set before launching. Otherwise the created
     * document is left untouched.
     */
    internal val fileExportLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/x-yaml")
    ) { uri ->
        uri?.let {
            // The profile is read when the result arrives, not when the launcher was started.
            currentExportProfile?.let { profile ->
                launch { exportProfile(profile, it) }
            }
        }
    }
    
    internal var currentExportProfile: Profile? = null
    
    /**
     * The scanned text is used directly as the source URL, without the isValidUrl check that
     * subscriptionConverterLauncher applies.
     */
    private val configEditorLauncher = registerForActivityResult(
        ScanContract()
    ) { result: ScanIntentResult ->
        result.contents?.let { url ->
            launch {
                try {
                    Toast.makeText(requireContext(), "正在处理配置文件...", Toast.LENGTH_SHORT).show()
                    
                    // Naming happens before createProfile so the profile gets a host-based name.
                    val profileName = generateConfigNameFromUrl(url)
                    
                    if (createProfileTask(Profile.Type.URL, profileName, url)) {
                        Toast.makeText(requireContext(), "配置导入成功", Toast.LENGTH_SHORT).show()
                    }
                    
                } catch (e: Exception) {
                    Toast.makeText(requireContext(), "配置导入失败：${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Unlike configEditorLauncher, a scanned string is rejected with a toast unless it passes
     * isValidUrl.
     */
    private val subscriptionConverterLauncher = registerForActivityResult(
        ScanContract()
    ) { result: ScanIntentResult ->
        result.contents?.let { url ->
            if (isValidUrl(url)) {
                val profileName = generateConfigNameFromUrl(url)
                
                createProfile(Profile.Type.URL, profileName, url)
            } else {
                Toast.makeText(requireContext(), getString(R.string.invalid_config_url_format), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    var originalRecyclerPaddingBottom = -1
    
    /**
     * Main-looper handler for timeUpdateRunnable. The runnable is posted in onResume and removed
     * in onPause and onDestroy, so it runs only while the fragment is resumed.
     */
    internal val timeUpdateHandler = Handler(Looper.getMainLooper())
    private val timeUpdateRunnable = TimeUpdateRunnable(this)
    
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Only hosts that implement FlyMainDesign.Provider supply a design; other hosts leave
        // mainDesign null.
        if (context is FlyMainDesign.Provider) {
            mainDesign = (context as MainActivity).mainDesign
        }
    }

    override fun onDetach() {
        super.onDetach()
        mainDesign = null
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_config, container, false)
        
        emptyView = view.findViewById(R.id.empty_view)
        loadingView = view.findViewById(R.id.loading_view)
        loadingProgress = loadingView.findViewById(R.id.loading_progress)
        recyclerView = view.findViewById(R.id.profiles_recycler_view)
        addButton = view.findViewById(R.id.btn_add_profile)
        updateAllButton = view.findViewById(R.id.btn_update_all)
        jsOverrideButton = view.findViewById(R.id.btn_js_override)
        topBarActionContainer = view.findViewById(R.id.top_bar_action_blur_container)
        sortModeHint = view.findViewById(R.id.sort_mode_hint)
        finishSortButton = view.findViewById(R.id.btn_finish_sort)
        updateAllAnimation = AnimationUtils.loadAnimation(requireContext(), R.anim.rotate_animation)
        
        // Starts with one column. The real span count is set once the list has a measured width.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 1)
        
        // Reacts only to width changes, such as rotation or a window resize. Height-only layout
        // changes skip the span recalculation.
        profileGridLayoutChangeListener = View.OnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ -> 
            val newWidth = right - left
            val oldWidth = oldRight - oldLeft
            
            if (newWidth != oldWidth) {
                updateProfileGridSpanCount(newWidth)
            }
        }
        recyclerView.addOnLayoutChangeListener(profileGridLayoutChangeListener)
        // Posted so it runs after the first layout. Before that the width is 0, and
        // updateProfileGridSpanCount would return without doing anything.
        recyclerView.post {
            updateProfileGridSpanCount(recyclerView.width)
        }
        
        // The adapter calls back into this fragment for clicks, menu, update and delete on each
        // row.
        profileAdapter = ProfileAdapter(
            requireContext(),
            this,
            ::onProfileClick,
            ::onProfileMenuClick,
            ::onProfileUpdateClick,
            ::onProfileDeleteClick,
        )
        
        recyclerView.adapter = profileAdapter

        val rootView = view as ViewGroup
        val titleBar = rootView.findViewById<View>(R.id.title_bar_container)
        val title = rootView.findViewById<TextView>(R.id.config_title)
        STUNClient.attachToRecyclerView(rootView, titleBar, title, recyclerView)
        
        val hostActivity = activity
        // A host other than MainActivity, or a missing preference, counts as modern navigation.
        val isModernNavigationEnabled = if (hostActivity is MainActivity) {
            val prefs = hostActivity.getSharedPreferences("app_settings", Context.MODE_PRIVATE)
            prefs.getBoolean("use_modern_navigation", true)
        } else true
        
        if (isModernNavigationEnabled) {
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, NavigationBarInsetsListener(true, 64, 24, recyclerView))
        } else {
            ViewCompat.setOnApplyWindowInsetsListener(recyclerView, NavigationBarInsetsListener(false, 64, 12, recyclerView))
        }
        
        // Any touch-down on the list closes whichever row currently shows its swipe actions.
        // Returning false in both branches leaves scrolling and clicks to the RecyclerView.
        recyclerView.setOnTouchListener { _, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN) {
                SwipeableItemView.currentActiveItem?.hideActions()
                false
            } else {
                false
            }
        }
        
        profileManager = ProfileManager.getInstance(requireContext())
        subscriptionInfoExtractor = SubscriptionInfoExtractor(requireContext())
        notificationManager = ProfileNotificationManager(requireContext())
        profileOrderManager = ProfileOrderManager(requireContext())
        
        profileDragHelper = ProfileDragHelper(profileAdapter)
        // ItemTouchHelper drives drag reordering through profileDragHelper. Dragging is switched
        // off again by exitSortMode.
        val itemTouchHelper = ItemTouchHelper(profileDragHelper)
        itemTouchHelper.attachToRecyclerView(recyclerView)

        // Each reorder hands the full list of profile ids to profileOrderManager as a pending
        // order.
        profileAdapter.onProfileOrderChangedListener = { profiles ->
            profileOrderManager.savePendingOrder(profiles.map { it.uuid })
        }
        
        addButton.setOnClickListener {
            val popupMenu = PopupMenu(requireContext(), addButton)
            popupMenu.menuInflater.inflate(R.menu.menu_add_popup, popupMenu.menu)
            
            popupMenu.setOnMenuItemClickListener { menuItem ->
                popupMenu.dismiss()
                when (menuItem.itemId) {
                    R.id.action_subscribe -> {
                        // Both dialogs hand the user's choice to createProfile.
                        SubscribeDialog(requireContext(), this::createProfile).show()
                        true
                    }
                    R.id.action_add_manually -> {
                        ManualCreateDialog().show(childFragmentManager, "ManualCreateDialog")
                        true
                    }
                    R.id.action_import_file -> {
                        // Several YAML MIME types are offered because providers label YAML files
                        // differently.
                        filePickerLauncher.launch(arrayOf("application/x-yaml", "text/yaml", "text/x-yaml", "application/yaml"))
                        true
                    }
                    else -> false
                }
            }
            popupMenu.show()
        }
        
        updateAllButton.setOnClickListener {
            updateAllProfiles()
        }
        
        jsOverrideButton.setOnClickListener {
            startActivity(android.content.Intent(requireContext(), com.belnovo.diodos.activity.JsScriptManagerActivity::class.java))
        }
        
        finishSortButton.setOnClickListener {
            exitSortMode()
        }
        
        // Returns consumed insets, falling back to the incoming ones only when the conversion
        // yields null.
        view.setOnApplyWindowInsetsListener { _, windowInsets -> 
            WindowInsetsCompat.CONSUMED.toWindowInsets() ?: windowInsets
        }
        
        // Tints the loading spinner with the selected theme colour. Any exception is logged and
        // leaves the default tint.
        try {
            if (isAdded) {
                val context = requireContext()
                // A failure while reading the dark-mode state is ignored.
                try {
                    ThemeManager.getCurrentIsDarkMode(context)
                } catch (e: Exception) {
                }
                
                val prefs = context.getSharedPreferences("ui_theme_preferences", Context.MODE_PRIVATE)
                val selectedThemeColorId = prefs.getString("theme_color_id", null)
                // An unknown or missing theme id falls back to BLUE.
                val selectedThemeColor = ThemeColorManager.ThemeColor.values()
                    .firstOrNull { it.id == selectedThemeColorId }
                    ?: ThemeColorManager.ThemeColor.BLUE
                
                // Only CUSTOM reads a stored colour, and it falls back to the enum's own
                // lightColor if none is saved.
                val colorInt = if (selectedThemeColor == ThemeColorManager.ThemeColor.CUSTOM) {
                    prefs.getInt(
                        "theme_color_custom_light", 
                        selectedThemeColor.lightColor
                    )
                } else {
                    selectedThemeColor.lightColor
                }
                
                loadingProgress.indeterminateTintList = 
                    ColorStateList.valueOf(colorInt)
            }
        } catch (e: Exception) {
            Log.e("ConfigFragment", "Failed to apply theme color to loading indicator: ${e.message}")
        }
        
        // Must come after the adapter and managers are set, because loading fills the adapter.
        loadProfiles()
        
        return view
    }
    
    override fun onResume() {
        super.onResume()
        // Starts the periodic time updates whenever the fragment becomes visible again.
        timeUpdateHandler.post(timeUpdateRunnable)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Shown again after another tab: profiles added or deleted meanwhile (the converter, the
        // AI agent) are listed.
        if (!hidden) refreshProfilesQuietly()
    }
    
    override fun onPause() {
        super.onPause()
        timeUpdateHandler.removeCallbacks(timeUpdateRunnable)
    }
    
    /**
     * Updates every URL profile one after another, and only while the service runs. A 500 ms
     * pause follows each successful update. For example, with three profiles where the second
     * fails, pauses follow only the first and the third. The finally block clears the flag and
     * stops the button animation even when the scope is cancelled.
     */
    private fun updateAllProfiles() {
        if (isUpdatingAll) return
        
        // The list is snapshotted from the adapter, so profiles added during the run are not
        // updated.
        val urlProfiles = profileAdapter.profiles.filter { it.type == Profile.Type.URL }
        if (urlProfiles.isEmpty()) {
            Toast.makeText(requireContext(), getString(R.string.no_subscription_configs_to_update), Toast.LENGTH_SHORT).show()
            return
        }
        
        if (!Remote.broadcasts.clashRunning) {
            Toast.makeText(requireContext(), "请先启动网络服务后再更新配置", Toast.LENGTH_SHORT).show()
            return
        }
        
        isUpdatingAll = true
        updateAllAnimation?.let { updateAllButton.startAnimation(it) }
        
        launch {
            try {
                for (profile in urlProfiles) {
                    val result = UpdateProfileJob(this@ConfigFragment, profile)(this)
                    if (result) {
                        delay(500)
                    }
                }
            } finally {
                isUpdatingAll = false
                updateAllButton.clearAnimation()
            }
        }
    }

    /**
     * Performs the same reset as the finally block in updateAllProfiles.
     */
    internal fun stopUpdateAllAnimation() {
        isUpdatingAll = false
        updateAllButton.clearAnimation()
    }
    
    /**
     * A scanned subscription URL becomes a URL profile named after its host; any other text is
     * rejected with a toast.
     */
    private fun handleQrCodeResult(context: Context, contents: String) {
        val url = contents.trim()
        if (isValidUrl(url)) {
            createProfile(Profile.Type.URL, generateConfigNameFromUrl(url), url)
        } else {
            Toast.makeText(context, getString(R.string.invalid_config_url_format), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Enters sort mode, the mirror of exitSortMode: rows show their drag handles, dragging is
     * enabled, and over 350 ms the hint fades in from 88 px above while the list slides down by
     * the hint's height.
     */
    fun enterSortMode() {
        if (isSortMode) return
        isSortMode = true
        SwipeableItemView.currentActiveItem?.hideActions()

        profileAdapter.isSortMode = true
        profileAdapter.notifyDataSetChanged()

        profileDragHelper.isDragEnabled = true

        sortModeHint.alpha = 0f
        sortModeHint.translationY = -88f
        sortModeHint.visibility = View.VISIBLE
        sortModeHint.post {
            sortModeOffset = sortModeHint.height.toFloat()
            sortModeHint.animate().alpha(1f).translationY(0f).setDuration(350).setInterpolator(AccelerateInterpolator(1.2f)).start()
            recyclerView.animate().translationY(sortModeOffset).setDuration(350).setInterpolator(AccelerateInterpolator(1.2f)).start()
        }
        Toast.makeText(requireContext(), "已进入排序模式", Toast.LENGTH_SHORT).show()
    }

    /**
     * Leaves sort mode. Every row is rebound with notifyDataSetChanged, because the sort-mode look
     * applies to all rows, and further dragging is disabled. Over 350 ms the hint fades and slides
     * up 88 px before being hidden, while the list slides back to translationY 0. The list's end
     * action sets 0 again in case the animation is interrupted.
     */
    fun exitSortMode() {
        isSortMode = false
        
        profileAdapter.isSortMode = false
        profileAdapter.notifyDataSetChanged()
        
        profileDragHelper.isDragEnabled = false
        
        val hintAnimator = sortModeHint.animate().alpha(0f).translationY(-88f).setDuration(350).setInterpolator(AccelerateInterpolator(1.2f)).withEndAction { sortModeHint.visibility = View.GONE }
        
        val recyclerViewAnimator = recyclerView.animate().translationY(0f).setDuration(350).setInterpolator(AccelerateInterpolator(1.2f)).withEndAction { recyclerView.translationY = 0f }
        
        hintAnimator.start()
        recyclerViewAnimator.start()
        Toast.makeText(requireContext(), "已退出排序模式", Toast.LENGTH_SHORT).show()
    }
    
    /**
     * Switches between the empty view and the list; the loading view is not touched.
     */
    internal fun showEmpty(isEmpty: Boolean) {
        if (isEmpty) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Hiding the loading view always shows the list, even when it is empty. A caller must call
     * showEmpty afterwards to get the empty state.
     */
    internal fun showLoading(isLoading: Boolean) {
        if (isLoading) {
            loadingView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
            emptyView.visibility = View.GONE
        } else {
            loadingView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /** First non-blank line of an error message, cut to 60 characters. */
    internal fun shortError(message: String): String {
        // Takes the first line of the message. Only if that line is blank does it use the whole
        // trimmed message. For example, "timeout\nat x" gives "timeout". A 70-character line
        // becomes its first 60 characters plus an ellipsis.
        val firstLine = message.lineSequence().firstOrNull()?.trim()?.toString() ?: ""
        val text = if (firstLine.isEmpty()) message.trim() else firstLine
        return if (text.length > 60) text.take(60) + "\u2026" else text
    }

    /**
     * Maps the fetch stage by enum ordinal, so reordering FetchStatus.action would change the text
     * shown.
     */
    internal fun fetchStageText(status: FetchStatus): String {
        // Stages in the order of FetchStatus.action: download, providers, verification.
        return when (status.action.ordinal) {
            0 -> getString(R.string.floating_stage_downloading_config)
            1 -> {
                val progress = status.progress
                val max = status.max
                // The progress is clamped to max. For example, progress 7 with max 5 shows 5 of 5.
                // A negative progress or a max of 0 shows the text without counts.
                if (progress >= 0 && max > 0) {
                    getString(R.string.floating_stage_fetching_providers_progress, minOf(progress, max), max)
                } else {
                    getString(R.string.floating_stage_fetching_providers)
                }
            }
            2 -> getString(R.string.floating_stage_verifying_config)
            else -> throw NoWhenBranchMatchedException()
        }
    }

    /**
     * True only when the profile is imported and its uuid matches the active profile read on the
     * IO dispatcher. A not-imported profile returns false without a lookup, and any failure logs
     * and returns false.
     */
    internal suspend fun checkShouldShowProvidersMenu(profile: Profile): Boolean {
        return try {
            if (!profile.imported) {
                return false
            }
            val activeProfile = withContext(Dispatchers.IO) {
                profileManager.getActiveProfile()
            }
            activeProfile?.uuid == profile.uuid
        } catch (e: Exception) {
            Log.w("ConfigFragment", "Error checking providers menu visibility for ${profile.name}: ${e.message}")
            false
        }
    }

    /**
     * Reloads one profile and swaps it in at its current position. The row is notified with the
     * "profile_content" payload so it is rebound in place instead of redrawn. A profile that no
     * longer exists does nothing. A profile missing from the list triggers a full quiet refresh
     * instead.
     */
    internal suspend fun refreshUpdatedProfileQuietly(uuid: UUID) {
        try {
            val updatedProfile = withContext(Dispatchers.IO) {
                profileManager.getProfile(uuid)
            } ?: return

            // Copied first because the adapter's own list is cleared and refilled below.
            val currentProfiles = profileAdapter.profiles.toList()
            val index = currentProfiles.indexOfFirst { it.uuid == uuid }
            if (index < 0) {
                refreshProfilesQuietly()
                return
            }

            val newProfiles = ArrayList(currentProfiles)
            newProfiles[index] = updatedProfile
            val adapterProfiles = profileAdapter.profiles
            adapterProfiles.clear()
            adapterProfiles.addAll(newProfiles)
            profileAdapter.notifyItemChanged(index, "profile_content")
        } catch (e: Exception) {
            Log.e("ConfigFragment", "Failed to refresh updated profile without flicker: ${e.message}")
        }
    }

    /** Reloads the profiles into the list and returns the active one, if any. */
    internal suspend fun syncProfileActivationStatus(): Profile? {
        val profiles = withContext(Dispatchers.IO) {
            profileManager.getAllProfiles()
        }

        // Nothing stored: shows the empty view, clears the adapter and reports no active profile.
        if (profiles.isEmpty()) {
            showEmpty(true)
            profileAdapter.updateProfiles(emptyList())
            return null
        }

        showEmpty(false)
        val currentProfiles = profileAdapter.profiles.toList()
        // On the first fill the saved order is applied. Later refreshes keep whatever order is on
        // screen.
        if (currentProfiles.isEmpty()) {
            val orderedProfiles = profileOrderManager.getSavedProfileOrder(profiles)
            profileAdapter.updateProfiles(orderedProfiles)
            return orderedProfiles.firstOrNull { it.active }
        }

        // Keep the current on-screen order, append profiles that are new.
        val profilesByUuid = profiles.associateBy { it.uuid }
        // For example, current [A,B,C] and stored [C,A,D] merge to [A,C,D]. B is dropped because
        // it is no longer stored, A and C keep their on-screen order, and the new D is appended.
        val mergedProfiles = ArrayList(currentProfiles.mapNotNull { profilesByUuid[it.uuid] })
        for (profile in profiles) {
            if (mergedProfiles.none { it.uuid == profile.uuid }) {
                mergedProfiles.add(profile)
            }
        }

        // The same order requires the same uuids at every position. Any removal, insertion or move
        // falls through to a full updateProfiles.
        val sameOrder = mergedProfiles.size == currentProfiles.size &&
            mergedProfiles.indices.all { mergedProfiles[it].uuid == currentProfiles[it].uuid }

        if (sameOrder) {
            val activeChangedPositions = ArrayList<Int>()
            val contentChangedPositions = ArrayList<Int>()
            for (i in 0 until mergedProfiles.size) {
                val oldProfile = currentProfiles[i]
                val newProfile = mergedProfiles[i]
                // A change in the active flag gets a light "profile_active_state" rebind. Any
                // other difference, judged by Profile equality, gets a full rebind of that row.
                if (oldProfile.active != newProfile.active) {
                    activeChangedPositions.add(i)
                } else if (oldProfile != newProfile) {
                    contentChangedPositions.add(i)
                }
            }
            val adapterProfiles = profileAdapter.profiles
            adapterProfiles.clear()
            adapterProfiles.addAll(mergedProfiles)
            for (position in activeChangedPositions) {
                profileAdapter.notifyItemChanged(position, "profile_active_state")
            }
            for (position in contentChangedPositions) {
                profileAdapter.notifyItemChanged(position)
            }
        } else {
            profileAdapter.updateProfiles(mergedProfiles)
        }

        return mergedProfiles.firstOrNull { it.active }
    }

    
    /**
     * Returns at once; createProfileTask runs in a coroutine on this scope.
     */
    internal fun createProfile(type: Profile.Type, name: String, source: String?) {
        launch { createProfileTask(type, name, source ?: "") }
    }

    
    internal fun onProfileClick(profile: Profile) {
        // Only imported profiles can be activated.
        if (!profile.imported) {
            Toast.makeText(requireContext(), getString(R.string.profile_not_imported_submit_first), Toast.LENGTH_SHORT).show()
            return
        }
        activationRequestSerial += 1L
        val requestSerial = activationRequestSerial

        activationJob?.cancel()

        // Marks the clicked profile active on screen before anything is stored. For example, with
        // [A active, B, C] and a click on C, only positions 0 and 2 change and are rebound.
        val currentProfiles = profileAdapter.profiles.toList()
        if (currentProfiles.isNotEmpty()) {
            val changedPositions = ArrayList<Int>()
            val updatedProfiles = currentProfiles.mapIndexed { index, item ->
                val shouldBeActive = item.uuid == profile.uuid
                if (item.active != shouldBeActive) {
                    changedPositions.add(index)
                    item.copy(active = shouldBeActive)
                } else {
                    item
                }
            }
            if (changedPositions.isNotEmpty()) {
                val adapterProfiles = profileAdapter.profiles
                adapterProfiles.clear()
                adapterProfiles.addAll(updatedProfiles)
                for (position in changedPositions) {
                    profileAdapter.notifyItemChanged(position, "profile_active_state")
                }
            }
        }

        // The name is shown at once, untracked, while the activation coroutine is kept in
        // activationJob so the next click can cancel it.
        launch { setProfileName(profile) }
        activationJob = launch { onProfileClickActivation(requestSerial, profile) }
    }
    
    private fun onProfileMenuClick(profile: Profile) {
        // One sheet of four cards: activate or submit, update and edits; sort, duplicate and
        // export; rule override, view rules and providers; delete. Providers show only for the
        // active imported profile, and view rules (which previews the active profile) only on it.
        launch {
            val showProviders = ShouldShowProvidersLookup(this@ConfigFragment, profile).run()
            val sheetDialog = GroupedSheetDialog(requireContext(), profile.name)
            val sheet = sheetDialog.groupedSheet
            sheet.card(ConfigMenuCard(profile.imported, this@ConfigFragment, profile, sheetDialog))
            sheet.card(ConfigListMenuCard(this@ConfigFragment, profile.imported, sheetDialog, profile))
            sheet.card(ConfigRuleMenuCard(this@ConfigFragment, profile.active, showProviders, profile, sheetDialog))
            sheet.card { SharedCallback(this@ConfigFragment, profile, sheetDialog, 10).invoke(this) }
            sheetDialog.show()
        }
    }
    
    private fun onProfileUpdateClick(profile: Profile) {
        updateProfile(profile)
    }
    
    internal fun onProfileDeleteClick(profile: Profile) {
        // The active profile cannot be deleted; the user gets a toast instead.
        if (!profile.active) {
            confirmDeleteProfile(profile)
        } else {
            Toast.makeText(requireContext(), getString(R.string.cannot_delete_active_config), Toast.LENGTH_SHORT).show()
        }
    }

    private fun confirmDeleteProfile(profile: Profile) {
        // The deletion runs only from the dialog's confirm callback.
        LanBackupDialogStyler.show(
            requireContext(),
            "确认删除",
            "确定要删除配置文件\"${profile.name}\" 吗？",
            { deleteProfile(profile) }
        )
    }
    
    fun updateProfile(profile: Profile) {
        // Only URL profiles have a remote source to update; other types get a toast.
        if (profile.type != Profile.Type.URL) {
            Toast.makeText(requireContext(), getString(R.string.only_subscription_can_update), Toast.LENGTH_SHORT).show()
            return
        }
        launch { UpdateProfileJob(this@ConfigFragment, profile)(this) }
    }
    
    internal fun loadProfiles() {
        launch { loadProfilesTask() }
    }
    
    private fun deleteProfile(profile: Profile) {
        launch {
            try {
                // Deletes on the IO dispatcher. On success only the row is removed, with no full
                // reload.
                val success = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
                    profileManager.deleteProfile(profile.uuid)
                }
                if (success) {
                    profileAdapter.removeProfile(profile.uuid)
                    Toast.makeText(requireContext(), getString(R.string.delete_success), Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(requireContext(), getString(R.string.delete_failed_retry), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                // Rethrown so that cancelling the scope does not show a failure toast.
                if (e is kotlinx.coroutines.CancellationException) throw e
                Toast.makeText(requireContext(), "删除失败：${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    // ExternalControlActivity finds it by this name through reflection after an import; internal
    // alone would give it a module-suffixed JVM name.
    @JvmName("refreshProfilesQuietly")
    internal fun refreshProfilesQuietly() {
        launch { RefreshProfilesQuietly(this@ConfigFragment).run() }
    }

    
    override fun onDestroy() {
        super.onDestroy()
        // Releases the extractor, cancels all coroutines and stops the time updates. The animation
        // is cleared only if the view was ever built.
        if (::subscriptionInfoExtractor.isInitialized) {
            subscriptionInfoExtractor.cleanup()
        }
        job.cancel()
        timeUpdateHandler.removeCallbacks(timeUpdateRunnable)
        if (::updateAllButton.isInitialized) {
            updateAllButton.clearAnimation()
        }
        updateAllAnimation = null
    }
    
    override fun onDestroyView() {
        // The layout listener is removed before the view goes away, so it cannot fire on a
        // destroyed list.
        profileGridLayoutChangeListener?.let { listener ->
            if (::recyclerView.isInitialized) {
                recyclerView.removeOnLayoutChangeListener(listener)
            }
        }
        profileGridLayoutChangeListener = null

        super.onDestroyView()
        // Cancels outstanding coroutines, so none of them updates the detached views.
        job.cancelChildren()
    }

    /**
     * Chooses the column count for the grid. When smallestScreenWidthDp is below 600 it is always
     * one column. Otherwise the usable width is divided by the minimum column width and clamped to
     * 1..3. For example, 1500 px with a 400 px minimum gives 3, and 700 px gives 1.
     */
    internal fun updateProfileGridSpanCount(recyclerViewWidth: Int) {
        val layoutManager = recyclerView.layoutManager as? GridLayoutManager ?: return

        val availableWidth = recyclerViewWidth -
            recyclerView.paddingLeft -
            recyclerView.paddingRight

        // Before layout, or when padding fills the whole width, the span count is left unchanged.
        if (availableWidth <= 0) {
            return
        }

        val loosePhoneLayout = resources.configuration.smallestScreenWidthDp < 600
        val nextSpanCount = if (loosePhoneLayout) {
            1
        } else {
            val minColumnWidth = resources.getDimensionPixelSize(R.dimen.profile_grid_min_column_width)

            (availableWidth / minColumnWidth.coerceAtLeast(1)).coerceIn(1, 3)
        }

        if (layoutManager.spanCount != nextSpanCount) {
            // An open swipe row is closed before the span changes, because every row is laid out
            // again.
            SwipeableItemView.currentActiveItem?.hideActions()
            layoutManager.spanCount = nextSpanCount
        }
    }
    
}
