/*
 * Shows a two-column list of geo resources, lets the user change a resource's download URL, and
 * syncs one or all resources with live progress per row. The adapter holds the shared `resources`
 * list directly. `loadResources` refills that list from `GeoResourceService`. `syncResources`
 * marks the chosen rows as updating, updates each resource in turn on `lifecycleScope`, and
 * patches progress into the matching row. When it finishes it clears every flag and reloads. The
 * `isSyncing` flag ties the two together: reloads, edits and new syncs are ignored while a sync
 * runs. The theme listener is registered only between `onResume` and `onPause`.
 */
package com.belnovo.diodos.activity

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.PathMotionMerged
import com.belnovo.diodos.adapter.STUNServerAdapter
import com.belnovo.diodos.core.model.FetchStatus
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.GeoResource
import com.belnovo.diodos.model.GeoResourceType
import com.belnovo.diodos.service.GeoResourceService
import com.belnovo.diodos.util.ThemeManager
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

class ExternalResourcesActivity : AppCompatActivity(), ThemeManager.OnThemeChangeListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: STUNServerAdapter
    private lateinit var geoResourceService: GeoResourceService
    /**
     * The adapter is given this same list instance, so it is changed in place and followed by
     * notify calls; assigning a new list would leave the adapter showing stale rows.
     */
    private val resources = mutableListOf<GeoResource>()
    /**
     * True for a whole sync run, from before the rows are marked until the `finally` block;
     * pending progress callbacks check it and drop their updates once it is cleared.
     */
    private var isSyncing = false

    override fun attachBaseContext(newBase: Context?) {
        // A null base context is passed through unchanged, because the language and UI-scale
        // wrappers need a real context.
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        super.attachBaseContext(newBase.applyLanguage().applyUiScaleCompatible())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeManager.initializeTheme(this)

        PathMotionMerged.setAllowForceDarkCompat(window)
        PathMotionMerged.setSystemBarsTranslucentCompat(window)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor =
            resolveThemedColor(android.R.attr.navigationBarColor)
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        setContentView(R.layout.activity_external_resources)

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // The edit lambda reads `geoResourceService` only when clicked, which is after the
        // assignment at the end of `onCreate`.
        adapter = STUNServerAdapter(
            items = resources,
            onSyncClick = { resource -> syncResources(listOf(resource)) },
            onEditClick = { resource ->
                if (!isSyncing) {
                    // Bundle entries use localized title and hint strings, while other types build
                    // their title from the resource type's label.
                    val isBundle = resource.type == GeoResourceType.MRS_BUNDLE
                    LanBackupDialogStyler.show(
                        context = this,
                        title = if (isBundle) getString(R.string.mrs_bundle_edit_title) else "编辑 ${resource.type.label} URL",
                        message = if (isBundle) getString(R.string.mrs_bundle_edit_hint) else "请输入新的下载链接",
                        hint = "URL",
                        initialValue = resource.url,
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI,
                        positiveText = "确定",
                        negativeText = "取消",
                        onConfirm = { newUrl ->
                            val trimmedUrl = newUrl.trim()
                            if (trimmedUrl.isNotEmpty() && trimmedUrl != resource.url) {
                                // This coroutine is launched only when the trimmed input is
                                // non-empty and differs from the current URL, so whitespace-only
                                // or unchanged input does nothing.
                                lifecycleScope.launch {
                                    try {
                                        val result = geoResourceService.updateGeoResourceUrl(
                                            type = resource.type,
                                            newUrl = trimmedUrl
                                        )
                                        // On success the list is reloaded so the row shows the new
                                        // URL; on failure only a toast is shown and the list is
                                        // left as it was.
                                        result.fold(
                                            onSuccess = {
                                                Toast.makeText(
                                                    this@ExternalResourcesActivity,
                                                    "URL 更新成功",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                                loadResources()
                                            },
                                            onFailure = { error ->
                                                Toast.makeText(
                                                    this@ExternalResourcesActivity,
                                                    "URL 更新失败: ${error.message}",
                                                    Toast.LENGTH_SHORT
                                                ).show()
                                            }
                                        )
                                    } catch (e: Exception) {
                                        // Covers exceptions thrown by the update call itself, as
                                        // opposed to a failed `Result`, which the `onFailure`
                                        // branch handles.
                                        Toast.makeText(
                                            this@ExternalResourcesActivity,
                                            "URL 更新失败: ${e.message}",
                                            Toast.LENGTH_SHORT
                                        ).show()
                                    }
                                }
                            }
                        }
                    )
                }
            }
        )

        recyclerView.adapter = adapter

        findViewById<View>(R.id.back_button).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.update_all_button).setOnClickListener {
            // Skip an MRS bundle that has never been downloaded
            syncResources(
                resources.filter {
                    // A bundle with `lastModified` of 0 is left out. If that leaves nothing,
                    // `syncResources` receives an empty list and returns at once.
                    !(it.type == GeoResourceType.MRS_BUNDLE && it.lastModified <= 0L)
                },
            )
        }

        // Created before the first `loadResources` call, which needs the service.
        geoResourceService = GeoResourceService(this)
        loadResources()
    }

    override fun onStart() {
        super.onStart()
        // Rebuilds the activity when the UI scale has changed since the context was wrapped in
        // `attachBaseContext`.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    fun loadResources() {
        // A load requested during a sync is dropped; the sync's `finally` block calls this again
        // once `isSyncing` is false.
        if (isSyncing) return

        lifecycleScope.launch {
            try {
                val tempResources = geoResourceService.getAllGeoResources()

                // A sync may have started while the fetch was suspended; replacing the list then
                // would wipe the rows' updating flags and progress.
                if (isSyncing) return@launch

                resources.clear()
                resources.addAll(tempResources)
                // A full refresh is used because the whole list was replaced and its size may have
                // changed.
                adapter.notifyDataSetChanged()
            } catch (e: Exception) {
                Toast.makeText(
                    this@ExternalResourcesActivity,
                    getString(R.string.load_resources_failed, e.message),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    fun syncResources(targetResources: List<GeoResource>) {
        // Prevents overlapping syncs. An empty target list is ignored, so the flag is never set
        // without a matching `finally`.
        if (isSyncing || targetResources.isEmpty()) return
        isSyncing = true

        // Rows are matched to targets by type, not by object identity, because rows are replaced
        // with copies whenever their state changes.
        val targetTypes = targetResources.map { it.type }.toSet()

        // 标记部分为更新中
        for (i in resources.indices) {
            if (resources[i].type in targetTypes) {
                // Progress -1 means no value reported yet. Rows that are not targets are reset, so
                // only chosen rows show as busy.
                resources[i] = resources[i].copy(isUpdating = true, downloadProgress = -1, isVerifying = false)
            } else {
                resources[i] = resources[i].copy(isUpdating = false, downloadProgress = -1, isVerifying = false)
            }
        }
        adapter.notifyDataSetChanged()

        // Stays disabled until the `finally` block, in addition to the `isSyncing` guard.
        findViewById<View>(R.id.update_all_button).isEnabled = false

        lifecycleScope.launch {
            val errors = mutableListOf<Pair<String, String>>() // 记录更新失败项：(资源名，错误信息)
            try {
                for (resource in targetResources) {
                    // Resources are updated one after another, each awaited before the next. Every
                    // status callback posts a separate coroutine that looks up the row by type and
                    // redraws only that item.
                    val result = geoResourceService.updateGeoResource(resource) { status ->
                        lifecycleScope.launch {
                            // 检查是否还在同步中
                            if (!isSyncing) return@launch
                            val index = resources.indexOfFirst { it.type == resource.type }
                            // Updates only rows still marked updating; a callback arriving after
                            // the reset in `finally` finds `isSyncing` false and is discarded
                            // earlier.
                            if (index >= 0 && resources[index].isUpdating) {
                                resources[index] = resources[index].copy(
                                    downloadProgress = status.progress,
                                    isVerifying = status.action == FetchStatus.Action.Verifying
                                )
                                adapter.notifyItemChanged(index)
                            }
                        }
                    }

                    // A failed result is recorded and the loop continues, so one bad resource does
                    // not stop the others. If the message is null, the exception's class name is
                    // used.
                    result.exceptionOrNull()?.let { error ->
                        errors.add(Pair(resource.type.label, error.message ?: error.javaClass.simpleName))
                    }
                }

                if (errors.isNotEmpty()) {
                    // 有失败项
                    if (targetResources.size == 1) {
                        Toast.makeText(
                            this@ExternalResourcesActivity,
                            getString(
                                R.string.update_resource_failed,
                                errors[0].first,
                                errors[0].second,
                            ),
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else {
                        // For example, two failures among three targets produce "A: msg1\nB: msg2"
                        // inside the aggregate failure string.
                        val failedNames =
                            errors.joinToString("\n") { pair ->
                                "${pair.first}: ${pair.second}"
                            }
                        Toast.makeText(
                            this@ExternalResourcesActivity,
                            getString(R.string.update_all_resources_failed, failedNames),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                } else {
                    // 全部成功
                    if (targetResources.size == 1 &&
                        targetResources[0].type == GeoResourceType.MRS_BUNDLE
                    ) {
                        Toast.makeText(
                            this@ExternalResourcesActivity,
                            getString(R.string.mrs_bundle_synced),
                            Toast.LENGTH_SHORT,
                        ).show()
                    } else if (targetResources.size == 1) {
                        Toast.makeText(
                            this@ExternalResourcesActivity,
                            getString(
                                R.string.update_resource_success,
                                targetResources[0].type.label,
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    } else {
                        Toast.makeText(
                            this@ExternalResourcesActivity,
                            getString(R.string.update_all_resources_success),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine ends as cancelled instead of showing a
                // failure toast; the `finally` block still runs.
                throw e
            } catch (e: Exception) {
                // Reached when a call throws rather than returning a failed result; this ends the
                // loop, so any remaining targets are not attempted.
                if (targetResources.size == 1) {
                    Toast.makeText(
                        this@ExternalResourcesActivity,
                        getString(
                            R.string.update_resource_failed,
                            targetResources[0].type.label,
                            e.message,
                        ),
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        this@ExternalResourcesActivity,
                        getString(R.string.update_all_resources_failed, e.message),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } finally {
                // 清除更新状态并刷新列表，显示真实的更新时间
                isSyncing = false
                // Runs after success, failure or cancellation, so no row stays stuck in the
                // updating state.
                for (i in resources.indices) {
                    resources[i] = resources[i].copy(isUpdating = false, downloadProgress = -1, isVerifying = false)
                }
                adapter.notifyDataSetChanged()
                findViewById<View>(R.id.update_all_button).isEnabled = true
                // Called after `isSyncing` is cleared so the reload is not skipped; it brings in
                // the real update times written by the sync.
                loadResources()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is removed in `onPause`, so theme changes are delivered only while the
        // activity is in the foreground.
        ThemeManager.addThemeChangeListener(this)
    }

    override fun onPause() {
        super.onPause()
        ThemeManager.removeThemeChangeListener(this)
    }
}
