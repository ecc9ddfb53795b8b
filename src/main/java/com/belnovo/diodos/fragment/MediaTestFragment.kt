/*
 * Shows a fixed set of streaming, gaming and AI services, filtered by a chosen category, tests
 * them for availability, and turns the results into a shareable report. Every service lives in
 * allMediaServices, and mediaServices holds the subset for the current category that the list
 * adapter displays. A test run marks each shown service as testing, then updates each row as
 * MediaTestManager reports back on the UI thread. The report button maps the current rows to
 * report items and counts, then hands them to MediaTestReportGenerator. The category dialog swaps
 * currentCategory and refilters the list.
 */
package com.belnovo.diodos.fragment

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.adapter.MediaTestAdapter
import com.belnovo.diodos.adapter.STUNServerAdapter
import com.belnovo.diodos.dialog.ProxySettingsSheet
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.MediaService
import com.belnovo.diodos.model.MediaServiceCategory
import com.belnovo.diodos.model.MediaTestReport
import com.belnovo.diodos.model.MediaTestReportItem
import com.belnovo.diodos.model.MediaTestResult
import com.belnovo.diodos.util.MediaTestManager
import com.belnovo.diodos.util.MediaTestReportGenerator
import com.belnovo.diodos.util.NavigationBarUtils
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ScrollTitleTransition
import kotlinx.coroutines.launch

class MediaTestFragment : Fragment(R.layout.activity_media_test) {

    private lateinit var recyclerView: RecyclerView
    private lateinit var categoryText: TextView
    internal lateinit var mediaTestManager: MediaTestManager
    /**
     * The adapter holds this same list instance, so it is cleared and refilled in place rather
     * than replaced, followed by a notify call.
     */
    internal val mediaServices = ArrayList<MediaService>()
    /**
     * The same MediaService objects appear in both lists, so a status set during a test stays on a
     * service when the user switches category and back.
     */
    private val allMediaServices = mutableListOf<MediaService>()
    internal lateinit var adapter: MediaTestAdapter
    /**
     * Runs at construction and requires a category with id "all"; first throws
     * NoSuchElementException if none exists.
     */
    private var currentCategory = getAllCategories().first { it.id == "all" }
    private lateinit var reportGenerator: MediaTestReportGenerator
    /**
     * Nonzero only from the start of a run until the last result arrives; the report uses it to
     * compute elapsed time.
     */
    private var testStartTime = 0L

    private lateinit var titleBar: LinearLayout
    private lateinit var titleText: TextView
    private lateinit var backButton: View
    private var titleTransition: ScrollTitleTransition.Controller? = null
    /**
     * A fragment field, so it outlives view recreation; the auto_start_test argument then triggers
     * a run only once per fragment instance, not on every onViewCreated.
     */
    private var autoStartConsumed = false

    /**
     * Detaches the scroll title controller before the view is torn down, so it no longer points at
     * the destroyed RecyclerView.
     */
    override fun onDestroyView() {
        titleTransition?.detach()
        titleTransition = null
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.media_services_recycler)
        categoryText = view.findViewById(R.id.category_text)

        // 初始化标题栏
        titleBar = view.findViewById(R.id.title_bar)
        titleText = view.findViewById(R.id.title_text)
        backButton = view.findViewById(R.id.back_button)

        mediaTestManager = MediaTestManager()
        reportGenerator = MediaTestReportGenerator(requireContext())

        // A missing arguments bundle or a missing key both mean standalone mode, with the back
        // button and no scroll title transition.
        val hostedInMain = arguments?.getBoolean("hosted_in_main", false) ?: false
        applyTopBarMode(titleBar, titleText, backButton, hostedInMain)

        // Setup service list; rows start no test of their own, so no click callback is given.
        adapter = MediaTestAdapter(mediaServices, null)
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        recyclerView.adapter = adapter

        // 仅在嵌入主界面模式下启用滚动渐变效果
        if (hostedInMain) {
            val mainContainer = view.findViewById<ViewGroup>(R.id.main_container)
            val titleBarContainer = view.findViewById<View>(R.id.title_bar_container)
            // The returned controller is kept so onDestroyView can detach it; in standalone mode
            // no controller exists.
            titleTransition = STUNClient.attachToRecyclerView(
                mainContainer,
                titleBarContainer,
                titleText,
                recyclerView
            )
        } else {
            titleTransition?.detach()
            titleTransition = null
        }

        // Setup back button
        backButton.setOnClickListener {
            activity?.finish()
        }

        // Setup test button
        view.findViewById<android.widget.ImageView>(R.id.btn_start_test).setOnClickListener {
            testCurrentCategoryServices()
        }

        // Setup generate report button
        view.findViewById<android.widget.ImageView>(R.id.btn_generate_report).setOnClickListener {
            Toast.makeText(requireContext(), getString(R.string.generating_report), Toast.LENGTH_SHORT).show()

            // Launch report generation in coroutine
            viewLifecycleOwner.lifecycleScope.launch {
                // Any exception while building or generating the report ends up as a toast
                // carrying its message, instead of escaping the coroutine.
                try {
                    // Create report items from media services (status 3: available, 4: unavailable)
                    val reportItems = mediaServices.map { service ->
                        val result = when {
                            // Status 3 means available, 4 unavailable, and anything else (for
                            // example 2 while testing) is reported as not tested. Netflix's known
                            // result messages become a two-part summary; an unknown message is
                            // kept as is.
                            service.name == "Netflix" && service.status == 3 -> {
                                // Special handling for Netflix based on result message
                                when (service.result) {
                                    "完全支持" -> "✓ 支持自制剧 ✓ 支持非自制剧"
                                    "仅支持自制剧" -> "✓ 支持自制剧 ✗ 不支持非自制剧"
                                    "解锁所有内容" -> "✓ 支持自制剧 ✓ 支持非自制剧"
                                    else -> service.result ?: "未知状态"
                                }
                            }
                            service.status == 3 -> {
                                service.result ?: "可用"
                            }
                            service.status == 4 -> {
                                service.result ?: "不可用"
                            }
                            else -> {
                                getString(R.string.not_tested)
                            }
                        }
                        // The category is looked up again from the service name rather than taken
                        // from currentCategory, so each item gets its own category even under
                        // "all".
                        MediaTestReportItem(
                            serviceName = service.name,
                            message = result,
                            region = service.region,
                            categoryId = getCategoryIdFromServiceName(service.name),
                            isSuccess = service.status == 3
                        )
                    }

                    // Calculate statistics
                    val testedItems = mediaServices.filter { it.status == 3 || it.status == 4 }
                    // Untested rows are still counted in totalTests. For example, with 5 rows of
                    // which 3 are available, 1 unavailable and 1 untested, the report has
                    // totalTests 5, availableCount 3 and unavailableCount 1.
                    val availableCount = testedItems.count { it.status == 3 }
                    val unavailableCount = testedItems.count { it.status == 4 }
                    // Once every result has come in, testStartTime has been reset to 0, so the
                    // duration is 0 at that point; it is nonzero only while a run is still in
                    // progress.
                    val testDurationMs = if (testStartTime > 0) System.currentTimeMillis() - testStartTime else 0L

                    // Create report
                    val report = MediaTestReport(
                        totalServices = reportItems.size,
                        successCount = availableCount,
                        failedCount = unavailableCount,
                        testResults = ArrayList(reportItems),
                        testDuration = testDurationMs
                    )

                    // Generate report
                    val reportResult = reportGenerator.generateReport(report)

                    // Show success or error
                    if (reportResult != null) {
                        // A null result means generation failed; otherwise the bitmap and file are
                        // shown in the share dialog.
                        val (reportBitmap, reportFile) = reportResult
                        activity?.runOnUiThread {
                            // The report preview sheet offers saving to the gallery and sharing.
                            ProxySettingsSheet(requireActivity(), reportBitmap, reportFile).show()
                        }
                    } else {
                        activity?.runOnUiThread {
                            Toast.makeText(
                                requireContext(),
                                getString(R.string.report_generation_failed),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                } catch (e: Exception) {
                    activity?.runOnUiThread {
                        Toast.makeText(requireContext(), getString(R.string.report_generation_error, e.message), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }

        // Setup category selector button
        view.findViewById<android.widget.LinearLayout>(R.id.category_selector_button).setOnClickListener {
            val dialogView = layoutInflater.inflate(R.layout.dialog_category_selector, null)
            val categoryRecycler = dialogView.findViewById<RecyclerView>(R.id.category_recycler)
            val cancelButton = dialogView.findViewById<TextView>(R.id.btn_cancel)

            val dialog = AlertDialog.Builder(requireContext()).apply {
                setView(dialogView)
            }.create()
            val allCategories = getAllCategories()
            val selectedCategoryId = currentCategory.id
            // Picking a category replaces currentCategory, refilters the visible list and closes
            // the dialog; the current id is passed in so the adapter can mark it.
            // classId 1 is the adapter's category-selector mode; it reports the picked category.
            val categoryAdapter = STUNServerAdapter(allCategories, selectedCategoryId, { picked: MediaServiceCategory ->
                val newCategory = allCategories.first { it.id == picked.id }
                currentCategory = newCategory
                updateServicesForCategory()
                dialog.dismiss()
            }, 1)
            categoryRecycler.layoutManager = LinearLayoutManager(requireContext())
            categoryRecycler.adapter = categoryAdapter

            dialog.window?.apply {
                setBackgroundDrawableResource(android.R.color.transparent)
                // The attributes are changed and then assigned back to the window so the
                // wrap-content size takes effect.
                attributes?.apply {
                    width = android.view.WindowManager.LayoutParams.WRAP_CONTENT
                    height = android.view.WindowManager.LayoutParams.WRAP_CONTENT
                }?.also {
                    attributes = it
                }
                applyWindowFullscreen(requireContext())
            }

            cancelButton.setOnClickListener { dialog.dismiss() }
            dialog.show()
            // Runs after show, so it acts on a dialog that is already displayed.
            applyToDialog(dialog)
        }

        // Handle insets
        ViewCompat.setOnApplyWindowInsetsListener(
            recyclerView,
            NavigationBarUtils.createInsetsListener(recyclerView, true, 64, 24)
        )

        // Initialize all media services
        allMediaServices.clear()
        // The order here sets the display order, because filtering keeps the order of
        // allMediaServices.
        allMediaServices.addAll(listOf(
            MediaService("Netflix", getString(R.string.media_netflix_desc)),
            MediaService("Disney+", getString(R.string.media_disney_desc)),
            MediaService("YouTube Premium", getString(R.string.media_youtube_premium_desc)),
            MediaService("BBC iPlayer", getString(R.string.media_bbc_iplayer_desc)),
            MediaService("Hulu", getString(R.string.media_hulu_desc)),
            MediaService("DAZN", getString(R.string.media_dazn_desc)),
            MediaService("AbemaTV", getString(R.string.media_abematv_desc)),
            MediaService("Lemino", getString(R.string.media_lemino_desc)),
            MediaService("AnimeFesta", getString(R.string.media_animefesta_desc)),
            MediaService("Mora", getString(R.string.media_mora_desc)),
            MediaService("U-NEXT", getString(R.string.media_unext_desc)),
            MediaService("WOWOW", getString(R.string.media_wowow_desc)),
            MediaService("Hulu Japan", getString(R.string.media_hulu_japan_desc)),
            MediaService("myTVSuper", getString(R.string.media_mytvsuper_desc)),
            MediaService("Bilibili港澳台", getString(R.string.media_bilibili_hkmctw_desc)),
            MediaService("Bilibili台湾", getString(R.string.media_bilibili_taiwan_desc)),
            MediaService("Bilibili大陆限定", getString(R.string.media_bilibili_mainland_desc)),
            MediaService("Bahamut Anime", getString(R.string.media_bahamut_desc)),
            MediaService("Now E", getString(R.string.media_now_e_desc)),
            MediaService("Viu.TV", getString(R.string.media_viu_tv_desc)),
            MediaService("Princess Connect Re:Dive Japan", getString(R.string.media_princess_connect_desc)),
            MediaService("Pretty Derby Japan", getString(R.string.media_pretty_derby_desc)),
            MediaService("SD Gundam G Generation Eternal", getString(R.string.media_gundam_desc)),
            MediaService("Kancolle Japan", getString(R.string.media_kancolle_desc)),
            MediaService("Steam Currency", getString(R.string.media_steam_currency_desc)),
            MediaService("Claude AI", getString(R.string.media_claude_ai_desc)),
            MediaService("Meta AI", getString(R.string.media_meta_ai_desc)),
            MediaService("ChatGPT", getString(R.string.media_chatgpt_desc)),
            MediaService("Google Gemini", getString(R.string.media_google_gemini_desc)),
            MediaService("HBO Max", getString(R.string.media_hbo_max_desc)),
            MediaService("Paramount+", getString(R.string.media_paramount_desc)),
            MediaService("Peacock TV", getString(R.string.media_peacock_tv_desc)),
            MediaService("Pluto TV", getString(R.string.media_pluto_tv_desc)),
            MediaService("Sling TV", getString(R.string.media_sling_tv_desc)),
            MediaService("Crackle", getString(R.string.media_crackle_desc)),
            MediaService("Showmax", getString(R.string.media_showmax_desc)),
            MediaService("Starz", getString(R.string.media_starz_desc)),
            MediaService("MGM+", getString(R.string.media_mgm_desc)),
            MediaService("Bing区域", getString(R.string.media_bing_region_desc))
        ))

        // Must run after allMediaServices is filled, or the visible list would stay empty.
        updateServicesForCategory()

        // 自动触发（仅消费一次）
        if (!autoStartConsumed && arguments?.getBoolean("auto_start_test", false) == true) {
            // Set before starting, so a later view recreation within this instance does not start
            // a second run.
            autoStartConsumed = true
            testCurrentCategoryServices()
        }
    }

    private fun testCurrentCategoryServices() {
        // Every shown service is reset to status 2 with cleared result and region before any
        // results arrive, so rows from an earlier run do not mix with the new one.
        testStartTime = System.currentTimeMillis()
        // 2: testing
        mediaServices.forEach { service ->
            service.status = 2
            service.result = null
            service.region = null
        }
        adapter.notifyDataSetChanged()
        val totalServices = mediaServices.size
        // Captured by the callback and only changed inside runOnUiThread, so increments from
        // concurrent results happen on one thread.
        var completedCount = 0
        var availableCount = 0

        // 单一批量调用，收集所有服务名
        val allServicesNames = mediaServices.map { it.name }
        // A single batch call covers all shown services; the callback fires once per service name.
        // One coroutine per service; each result arrives on the main thread.
        allServicesNames.forEach { serviceName -> viewLifecycleOwner.lifecycleScope.launch {
          mediaTestManager.testService(serviceName) { result ->
            activity?.runOnUiThread {
                // Results can arrive after the view is destroyed; they are dropped then, since the
                // adapter's views are gone.
                if (view == null) return@runOnUiThread

                // Matches by name, so a result for a service no longer shown (after a category
                // change) finds nothing and is ignored.
                val service = mediaServices.find { it.name == serviceName }
                service?.let {
                    it.status = if (result.available) 3 else 4
                    it.result = result.message
                    it.region = result.region
                    // The position is looked up again for each result, because results can arrive
                    // in any order.
                    val position = mediaServices.indexOf(it)
                    adapter.notifyItemChanged(position)

                    completedCount++
                    if (result.available) availableCount++

                    if (completedCount >= totalServices) {
                        // When the last of the totalServices results arrives, the run counts as
                        // finished; with 3 services, the third callback clears testStartTime.
                        testStartTime = 0L
                    }
                }
            }
          }
        } }
    }

    /** Shows the result of one service's own test: status 3 when available, otherwise 4. */
    internal fun onServiceTested(service: MediaService, result: MediaTestResult) {
        activity?.runOnUiThread {
            if (view == null) return@runOnUiThread
            service.status = if (result.available) 3 else 4
            service.result = result.message
            service.region = result.region
            val position = mediaServices.indexOf(service)
            if (position >= 0) adapter.notifyItemChanged(position)
        }
    }

    private fun updateServicesForCategory() {
        mediaServices.clear()
        // Keeps only services whose name is in the category's list, in master-list order; names
        // listed but not present are ignored.
        mediaServices.addAll(allMediaServices.filter { service ->
            currentCategory.services.contains(service.name)
        })
        adapter.notifyDataSetChanged()
        categoryText.text = requireContext().getString(currentCategory.nameResId)
    }
}
