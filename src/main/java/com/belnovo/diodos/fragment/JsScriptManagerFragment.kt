/*
 * Shows the stored scripts in a list and lets the user add, edit, enable or disable, rename,
 * re-download and delete them. onViewCreated wires the views and the adapter callbacks. Each
 * change runs as a coroutine on the view lifecycle scope: it does storage or network work on the
 * IO dispatcher, then returns to the main thread to show a toast and call loadScripts, which
 * re-reads and re-sorts the whole list. Toggling a script, or updating an enabled one, also calls
 * reapplyAllOverridesForActive on the override manager. Adding and editing share one result
 * launcher, and only an OK result triggers a reload.
 */
package com.belnovo.diodos.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belnovo.diodos.activity.JsScriptEditActivity
import com.belnovo.diodos.adapter.JsScriptAdapter
import com.belnovo.diodos.dialog.DiodosInputDialog
import com.belnovo.diodos.dialog.LanBackupDialogStyler
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.JsScript
import com.belnovo.diodos.store.UiStore
import com.belnovo.diodos.util.JsOverrideManager
import com.belnovo.diodos.util.JsScriptManager
import com.belnovo.diodos.util.STUNClient
import com.belnovo.diodos.util.ScrollTitleTransition
import com.google.android.material.bottomsheet.BottomSheetDialog
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The views and managers are lateinit fields set in onViewCreated, so no method that touches them
 * may run before that point. The coroutine helpers use viewLifecycleOwner, which likewise exists
 * only while the view does.
 */
class JsScriptManagerFragment : Fragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var emptyView: View
    private lateinit var addButton: View
    private lateinit var backButton: View
    private lateinit var titleBar: LinearLayout
    private lateinit var titleText: TextView
    private lateinit var scriptAdapter: JsScriptAdapter
    private lateinit var jsScriptManager: JsScriptManager
    private lateinit var jsOverrideManager: JsOverrideManager

    /**
     * Non-null only when the fragment runs inside the host activity. It is detached and cleared in
     * onDestroyView, so a controller tied to an old view is not kept after that view is gone.
     */
    private var titleTransition: ScrollTitleTransition.Controller? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment is started. Both adding and editing go through it, and any result other than
     * RESULT_OK, such as the user backing out, leaves the list untouched.
     */
    private val editScriptLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            loadScripts()
        }
    }
    
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.activity_js_script_manager, container, false)
    }

    /**
     * Detaches the title transition before the view hierarchy is released. Nulling the field lets
     * a later onViewCreated start from a clean state.
     */
    override fun onDestroyView() {
        titleTransition?.detach()
        titleTransition = null
        super.onDestroyView()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        recyclerView = view.findViewById(R.id.scripts_recycler_view)
        emptyView = view.findViewById(R.id.empty_view)
        addButton = view.findViewById(R.id.btn_add_script)
        backButton = view.findViewById(R.id.btn_back)
        titleBar = view.findViewById(R.id.title_bar)
        titleText = view.findViewById(R.id.title_text)
        // A missing argument bundle or a missing key both count as false. That selects the
        // standalone title bar mode and skips the scroll title transition set up below.
        val runningInHostActivity = arguments?.getBoolean("hosted_in_main", false) == true
        applyTopBarMode(titleBar, titleText, backButton, runningInHostActivity)
        
        // Fetched here because requireContext needs an attached fragment, and every later action
        // in this screen uses these two managers.
        jsScriptManager = JsScriptManager.getInstance(requireContext())
        jsOverrideManager = JsOverrideManager.getInstance(requireContext())
        
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        scriptAdapter = JsScriptAdapter(
            onScriptClick = { script ->
                // 编辑脚本直接启动编辑，无选择弹窗
                val intent = Intent(requireContext(), JsScriptEditActivity::class.java).apply {
                    // The id is sent as a string. The add button launches the same activity with
                    // no script_id extra, which is how an edit differs from a new script.
                    putExtra("script_id", script.id.toString())
                }
                editScriptLauncher.launch(intent)
            },
            onScriptToggle = { script, enabled ->
                toggleScript(script, enabled)
            },
            onScriptUpdate = { script ->
                updateScriptFromUrl(script)
            },
            onScriptDelete = { script ->
                deleteScript(script)
            },
            onScriptMenu = { script ->
                val dialog = BottomSheetDialog(requireActivity(), R.style.BottomSheetDialogTheme)
                val menuView = layoutInflater.inflate(R.layout.dialog_js_script_menu, null)
                dialog.setOnShowListener(applyBottomSheetBehavior(dialog, menuView))
                menuView.applyBottomInsets()

                val menuScriptName = menuView.findViewById<android.widget.TextView>(R.id.menu_script_name)
                val menuScriptType = menuView.findViewById<android.widget.TextView>(R.id.menu_script_type)
                val menuRename = menuView.findViewById<android.view.View>(R.id.menu_rename)
                val menuScriptUpdate = menuView.findViewById<android.view.View>(R.id.menu_script_update)
                val menuScriptDelete = menuView.findViewById<android.view.View>(R.id.menu_script_delete)

                menuScriptName.text = script.name
                menuScriptType.text = if (script.isLinkedOverride) {
                    // A linked override shows the profile it belongs to. It uses the stored
                    // profile name when present, otherwise the UUID as text, or an empty string
                    // when both are null.
                    getString(R.string.linked_override_for_profile, script.linkedProfileName ?: script.linkedProfileUuid?.toString().orEmpty())
                } else if (script.type == JsScript.ScriptType.JAVASCRIPT) {
                    getString(R.string.javascript)
                } else {
                    getString(R.string.yaml_override)
                }

                val shouldShowUpdate = !script.sourceUrl.isNullOrBlank() && !script.isLinkedOverride
                menuScriptUpdate.visibility = if (shouldShowUpdate) android.view.View.VISIBLE else android.view.View.GONE

                menuRename.setOnClickListener {
                    // The sheet is dismissed before the rename dialog opens, so only one is on
                    // screen. The dialog is prefilled with the current name and passes the entered
                    // text to performRenameScript.
                    dialog.dismiss()
                    DiodosInputDialog(requireActivity(), getString(R.string.rename_script), "", getString(R.string.enter_new_script_name), script.name, positiveText = getString(R.string.confirm), negativeText = getString(R.string.cancel), onPositiveClick = { newName ->
                        performRenameScript(script, newName)
                    }).show()
                }

                menuScriptUpdate.setOnClickListener {
                    // This row is visible only when the script has a non-blank sourceUrl and is
                    // not a linked override. The blank check inside updateScriptFromUrl still
                    // guards calls from the adapter's own update callback.
                    dialog.dismiss()
                    updateScriptFromUrl(script)
                }

                menuScriptDelete.setOnClickListener {
                    dialog.dismiss()
                    // Deleting from the menu still goes through the confirmation in deleteScript
                    // rather than deleting at once.
                    deleteScript(script)
                }

                dialog.setContentView(menuView)
                dialog.show()
            }
        )
        
        recyclerView.adapter = scriptAdapter
        
        if (runningInHostActivity) {
            val scrollView = view.findViewById<NestedScrollView>(R.id.scripts_scroll_view)
            val root = view.findViewById<ViewGroup>(R.id.root_container)
            val titleBarContainer = view.findViewById<View>(R.id.title_bar_container)
            // Only when hosted does the title react to scrolling of the nested scroll view. The
            // returned controller is kept so onDestroyView can detach it.
            titleTransition = STUNClient.attachToNestedScrollView(
                root,
                titleBarContainer,
                titleText,
                scrollView
            )
        } else {
            // In standalone mode any earlier controller is detached, so none stays attached to
            // this view.
            titleTransition?.detach()
            titleTransition = null
        }

        addButton.setOnClickListener {
            val intent = Intent(requireContext(), JsScriptEditActivity::class.java)
            editScriptLauncher.launch(intent)
        }
        
        backButton.setOnClickListener {
            // finish closes the whole activity, not just this fragment. The safe call skips it
            // when the fragment is no longer attached.
            activity?.finish()
        }
        
        recyclerView.applyNavigationBarPadding()
        // The first load runs only after the adapter and its click handlers are in place.
        loadScripts()
    }

    /**
     * Exactly one of the empty placeholder and the list is visible at a time.
     */
    private fun showEmpty(show: Boolean) {
        if (show) {
            emptyView.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyView.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }
    
    /**
     * Every change in this screen ends by calling this. It replaces the adapter's whole list and
     * calls notifyDataSetChanged instead of updating single rows.
     */
    private fun loadScripts() {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val scripts = withContext(Dispatchers.IO) {
                    // Sorts ascending by group, so disabled scripts (0) come first, then enabled
                    // ones (1), then linked overrides (2), with names compared case-insensitively
                    // inside each group. For example, disabled "beta", enabled "Alpha" and linked
                    // "aaa" come out as beta, Alpha, aaa, because the group number wins over the
                    // name.
                    jsScriptManager.getAllScripts().sortedWith(
                        compareBy<JsScript> { 
                            when {
                                it.isLinkedOverride -> 2
                                it.enabled -> 1
                                else -> 0
                            }
                        }
                            .thenBy { it.name.lowercase() }
                    )
                }
                
                // On an empty result only the list view is hidden; the adapter keeps its previous
                // scripts but they are not shown.
                if (scripts.isEmpty()) {
                    showEmpty(true)
                } else {
                    showEmpty(false)
                    scriptAdapter.scripts = scripts
                    scriptAdapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                // Any exception from reading or sorting is reported with its message, and the list
                // stays as it was.
                Toast.makeText(requireContext(), 
                    getString(R.string.load_scripts_failed, e.message),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    private fun toggleScript(script: JsScript, enabled: Boolean) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val success = withContext(Dispatchers.IO) {
                    // Linked overrides and ordinary scripts are stored through different setters,
                    // chosen by isLinkedOverride. Each returns whether the change was saved.
                    if (script.isLinkedOverride) {
                        jsScriptManager.setLinkedOverrideEnabled(script.id, enabled)
                    } else {
                        jsScriptManager.setScriptEnabled(script.id, enabled)
                    }
                }
                
                if (success) {
                    // Overrides are reapplied only after the new enabled flag has been saved, so
                    // the reapply sees it. If reapplying fails, the saved state is kept and the
                    // list is still reloaded, with a longer toast as a warning.
                    val overrideSuccess = withContext(Dispatchers.IO) {
                        jsOverrideManager.reapplyAllOverridesForActive()
                    }
                    
                    if (overrideSuccess) {
                        loadScripts()
                        val message = if (enabled) 
                            getString(R.string.script_enabled_and_applied)
                        else 
                            getString(R.string.script_disabled_and_restored)
                        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(requireContext(), 
                            getString(R.string.script_status_updated_but_override_failed),
                            Toast.LENGTH_LONG).show()
                        loadScripts()
                    }
                } else {
                    // When the save itself fails, nothing is reapplied and the list is not
                    // reloaded.
                    Toast.makeText(requireContext(), getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(), 
                    getString(R.string.operation_failed_with_error, e.message),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    private fun deleteScript(script: JsScript) {
        // Only asks for confirmation. The confirm callback starts the deletion, and cancelling
        // does nothing.
        LanBackupDialogStyler.show(
            context = requireActivity(),
            title = getString(R.string.delete_script),
            message = getString(R.string.delete_script_confirm, script.name),
            positiveText = getString(R.string.delete),
            negativeText = getString(R.string.cancel)
        ) {
            performDeleteScript(script)
        }
    }
    
    private fun performDeleteScript(script: JsScript) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val success = withContext(Dispatchers.IO) {
                    jsScriptManager.deleteScript(script.id)
                }
                // A false result from deleteScript only shows a toast and leaves the list
                // untouched.
                if (success) {
                    Toast.makeText(requireContext(), getString(R.string.script_deleted), Toast.LENGTH_SHORT).show()
                    loadScripts()
                } else {
                    Toast.makeText(requireContext(), getString(R.string.delete_failed), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(), 
                    getString(R.string.delete_failed_with_error, e.message),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    private fun updateScriptFromUrl(script: JsScript) {
        val sourceUrl = script.sourceUrl
        // This early return happens before any coroutine starts, so no downloading toast appears
        // for a script without a URL.
        if (sourceUrl.isNullOrBlank()) {
            Toast.makeText(requireContext(), getString(R.string.script_no_source_url), Toast.LENGTH_SHORT).show()
            return
        }

        viewLifecycleOwner.lifecycleScope.launch {
            Toast.makeText(requireContext(), getString(R.string.downloading), Toast.LENGTH_SHORT).show()
            try {
                val downloadedText = withContext(Dispatchers.IO) {
                    // UiStore is created inside the IO block only to read the user agent sent with
                    // the request.
                    val uiStore = UiStore(requireContext())
                    val connection = URL(sourceUrl).openConnection().apply {
                        // Timeouts are in milliseconds: 10 seconds to connect and 30 seconds for a
                        // read. Exceeding either throws, and the catch below reports it.
                        connectTimeout = 10000
                        readTimeout = 30000
                        setRequestProperty("User-Agent", uiStore.userAgent)
                    }
                    // The whole body is read into one string decoded as UTF-8. use closes both the
                    // stream and the reader even if reading throws.
                    connection.getInputStream().use { inputStream ->
                        inputStream.bufferedReader().use { reader ->
                            reader.readText()
                        }
                    }
                }

                // A blank body is treated as a failure, and the stored script keeps its old
                // content.
                if (downloadedText.isBlank()) {
                    Toast.makeText(requireContext(), getString(R.string.downloaded_content_empty), Toast.LENGTH_SHORT).show()
                    return@launch
                }

                val updateSuccess = withContext(Dispatchers.IO) {
                    // The script is read again from storage and only its content is replaced, so a
                    // rename or toggle saved since the list was loaded is kept. If the script no
                    // longer exists, the block yields false.
                    val currentScript = jsScriptManager.getScript(script.id) ?: return@withContext false
                    jsScriptManager.saveScript(currentScript.copy(content = downloadedText))
                }
                if (!updateSuccess) {
                    Toast.makeText(requireContext(), getString(R.string.script_update_failed), Toast.LENGTH_SHORT).show()
                    return@launch
                }

                // Uses the enabled flag of the list entry the user tapped, not the freshly read
                // copy. A disabled script is saved without reapplying overrides.
                if (script.enabled) {
                    withContext(Dispatchers.IO) {
                        jsOverrideManager.reapplyAllOverridesForActive()
                    }
                }

                Toast.makeText(requireContext(), getString(R.string.script_update_success), Toast.LENGTH_SHORT).show()
                loadScripts()
            } catch (e: Exception) {
                Toast.makeText(requireContext(), getString(R.string.script_update_failed_with_error, e.message), Toast.LENGTH_SHORT).show()
            }
        }
    }
    
    private fun performRenameScript(script: JsScript, newName: String) {
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val success = withContext(Dispatchers.IO) {
                    // Same read-then-copy pattern as the update, but only the name changes.
                    // newName is saved exactly as the dialog returned it; this method does no
                    // trimming or empty check.
                    val currentScript = jsScriptManager.getScript(script.id) ?: return@withContext false
                    jsScriptManager.saveScript(currentScript.copy(name = newName))
                }
                if (success) {
                    Toast.makeText(requireContext(), getString(R.string.script_renamed), Toast.LENGTH_SHORT).show()
                    loadScripts()
                } else {
                    Toast.makeText(requireContext(), getString(R.string.operation_failed), Toast.LENGTH_SHORT).show()
                }
            } catch (e: Exception) {
                Toast.makeText(requireContext(),
                    getString(R.string.operation_failed_with_error, e.message),
                    Toast.LENGTH_SHORT).show()
            }
        }
    }
}
