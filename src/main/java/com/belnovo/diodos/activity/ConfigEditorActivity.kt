/*
 * Hosts a full-screen YAML text editor for one profile's configuration, identified by a UUID
 * passed in the launching intent. onCreate sets up the editor, wires the toolbar and quick-action
 * buttons, and then calls loadProfileAndContent. That method reads the profile and its text on the
 * IO dispatcher and hands the text to applyContent, which fills the editor and unlocks
 * interaction. The flags isContentLoaded, isLoadingContent, isSaving and interactionEnabled decide
 * which buttons work, and the update* helpers must be rerun whenever any of them changes. Search,
 * replace, go-to and cursor moves all turn the editor's line/column cursor into flat string
 * offsets through a TextSnapshot of line start offsets.
 */
package com.belnovo.diodos.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.lifecycleScope

import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.model.ProfileManager
import com.belnovo.diodos.util.ThemeManager
import kotlin.io.applyLanguageCompatible
import kotlin.io.applyUiScaleCompatible
import kotlin.resolveThemedColor
import androidx.transition.PathMotionMerged.Companion.setAllowForceDarkCompat
import androidx.transition.PathMotionMerged.Companion.setSystemBarsTranslucentCompat
import kotlin.io.shouldRecreateForScaleChange
import com.belnovo.diodos.view.InsetCodeEditor
import com.belnovo.diodos.view.SyntaxColors
import com.belnovo.diodos.view.YamlLanguage

import io.github.rosemoe.sora.event.ContentChangeEvent
import io.github.rosemoe.sora.event.SelectionChangeEvent
import io.github.rosemoe.sora.widget.schemes.EditorColorScheme

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every field is read and written on the main thread. The coroutines only leave it inside
 * withContext(Dispatchers.IO) blocks and return to it before they touch any state.
 */
class ConfigEditorActivity : AppCompatActivity() {

    internal lateinit var profileManager: ProfileManager
    /**
     * A RESULT_OK from the visual rule editor means the stored config may have changed, so the
     * text is reloaded from the service. Any other result leaves the editor as it is, including
     * unsaved edits.
     */
    internal val visualEditorLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            loadProfileAndContent()
        }
    }

    internal lateinit var rootContainer: ConstraintLayout
    private lateinit var titleBarContainer: LinearLayout
    private lateinit var backButton: FrameLayout
    internal lateinit var toolbarTitle: TextView
    private lateinit var saveButton: FrameLayout
    private lateinit var visualEditButton: FrameLayout
    internal lateinit var editor: InsetCodeEditor
    private lateinit var quickSearchButton: ImageButton
    private lateinit var quickReplaceButton: ImageButton
    private lateinit var quickUndoButton: ImageButton
    private lateinit var quickRedoButton: ImageButton
    private lateinit var quickCursorLeftButton: ImageButton
    private lateinit var quickCursorRightButton: ImageButton
    private lateinit var quickGotoButton: ImageButton
    private lateinit var loadingOverlay: View
    private lateinit var loadingMessage: TextView
    private lateinit var loadingProgressText: TextView

    /**
     * Original paddings are captured once in onCreate. Inset handling always adds system-bar sizes
     * to these base values, so repeated inset callbacks do not stack padding on top of earlier
     * padding.
     */
    private var baseEditorPaddingLeft = 0
    private var baseEditorPaddingTop = 0
    private var baseEditorPaddingRight = 0
    private var baseEditorPaddingBottom = 0
    internal var baseRootPaddingLeft = 0
    internal var baseRootPaddingTop = 0
    internal var baseRootPaddingRight = 0
    internal var baseRootPaddingBottom = 0

    internal var currentProfile: Profile? = null
    internal var profileUuid: UUID? = null
    /**
     * isContentLoaded is false until applyContent has placed text in the editor. Every action that
     * reads or changes the text checks it first.
     */
    internal var isContentLoaded = false
    /**
     * isLoadingContent guards against re-entry, so a second load request made while one is in
     * flight returns at once.
     */
    internal var isLoadingContent = false
    internal var isSaving = false
    private var finishAfterSave = false
    private var interactionEnabled: Boolean = false

    internal var editorInsetLeft: Int = 0
    internal var editorInsetRight: Int = 0
    internal var editorInsetBottom: Int = 0

    /**
     * initialContent is the baseline that hasUnsavedChanges compares against. It is set when text
     * is loaded and replaced with the saved text after each successful save.
     */
    internal var initialContent: String = ""
    private var lastSearchQuery: String = ""
    /**
     * lastSearchIndex is -1 when there is no previous match to continue from. Any content change,
     * load or save resets it, so the next search starts again from the cursor.
     */
    private var lastSearchIndex: Int = -1

    private lateinit var lightColorScheme: EditorColorScheme
    /**
     * The dark scheme is built lazily, only when dark mode is active at startup. Its colours are
     * fixed here and are not taken from SyntaxColors.
     */
    private val darkColorScheme: EditorColorScheme by lazy {
        EditorColorScheme().apply {
            setColor(EditorColorScheme.TEXT_NORMAL, 0xFFD4D4D4.toInt())
            setColor(EditorColorScheme.WHOLE_BACKGROUND, 0xFF1E1E1E.toInt())
            setColor(EditorColorScheme.LINE_NUMBER, 0xFF858585.toInt())
            setColor(EditorColorScheme.LINE_NUMBER_BACKGROUND, 0xFF1E1E1E.toInt())
            setColor(EditorColorScheme.LINE_DIVIDER, 0xFF3C3C3C.toInt())
            setColor(EditorColorScheme.SELECTED_TEXT_BACKGROUND, 0xFF264F78.toInt())
            setColor(EditorColorScheme.SELECTION_INSERT, 0xFFC6C6C6.toInt())
            setColor(EditorColorScheme.SELECTION_HANDLE, 0xFF007ACC.toInt())
            setColor(EditorColorScheme.CURRENT_LINE, 0xFF2D2D30.toInt())
            setColor(EditorColorScheme.COMPLETION_WND_BACKGROUND, 0xFF252526.toInt())
            setColor(EditorColorScheme.COMPLETION_WND_TEXT_PRIMARY, 0xFFD4D4D4.toInt())
            setColor(EditorColorScheme.COMPLETION_WND_TEXT_SECONDARY, 0xFF858585.toInt())
        }
    }

    /**
     * Wraps the base context first with the chosen language and then with the UI scale, so
     * resources in this activity resolve with both. A null context is passed through unchanged.
     */
    override fun attachBaseContext(newBase: Context?) {
        if (newBase == null) {
            super.attachBaseContext(null)
            return
        }
        val languageWrappedContext = newBase.applyLanguageCompatible().applyUiScaleCompatible()
        super.attachBaseContext(languageWrappedContext)
    }

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeManager.initializeTheme(this)
        setContentView(R.layout.activity_config_editor)

        profileManager = ProfileManager.getInstance(this)

        val rawProfileUuid = intent.getStringExtra(EXTRA_PROFILE_UUID)
        // A malformed UUID string throws from UUID.fromString. It is logged and treated exactly
        // like a missing extra.
        profileUuid = try {
            rawProfileUuid?.let(UUID::fromString)
        } catch (exception: Exception) {
            Log.w(TAG, "Invalid profile uuid: $rawProfileUuid", exception)
            null
        }

        // finish() only schedules the close, so onCreate keeps running. The rest of the setup
        // still happens, and loadProfileAndContent then returns immediately because profileUuid is
        // null.
        if (profileUuid == null) {
            Toast.makeText(this, getString(R.string.config_editor_invalid_profile), Toast.LENGTH_LONG).show()
            finish()
        }

        rootContainer = findViewById(R.id.config_editor_root)
        titleBarContainer = findViewById(R.id.title_bar_container)
        backButton = findViewById(R.id.btn_back)
        toolbarTitle = findViewById(R.id.toolbar_title)
        saveButton = findViewById(R.id.btn_save)
        visualEditButton = findViewById(R.id.btn_visual_edit)
        editor = findViewById(R.id.config_editor)
        quickSearchButton = findViewById(R.id.btn_quick_search)
        quickReplaceButton = findViewById(R.id.btn_quick_replace)
        quickUndoButton = findViewById(R.id.btn_quick_undo)
        quickRedoButton = findViewById(R.id.btn_quick_redo)
        quickCursorLeftButton = findViewById(R.id.btn_quick_cursor_left)
        quickCursorRightButton = findViewById(R.id.btn_quick_cursor_right)
        quickGotoButton = findViewById(R.id.btn_quick_goto)
        loadingOverlay = findViewById(R.id.loading_overlay)
        loadingMessage = findViewById(R.id.loading_message)
        loadingProgressText = findViewById(R.id.loading_progress_text)

        // The XML paddings must be recorded here, before the inset listener and applyEditorInsets
        // overwrite them.
        baseEditorPaddingLeft = editor.paddingLeft
        baseEditorPaddingTop = editor.paddingTop
        baseEditorPaddingRight = editor.paddingRight
        baseEditorPaddingBottom = editor.paddingBottom

        baseRootPaddingLeft = rootContainer.paddingLeft
        baseRootPaddingTop = rootContainer.paddingTop
        baseRootPaddingRight = rootContainer.paddingRight
        baseRootPaddingBottom = rootContainer.paddingBottom

        editor.setTypefaceText(Typeface.MONOSPACE)
        editor.setTextSize(14f)
        editor.setWordwrap(true)
        editor.setLineNumberEnabled(true)
        editor.setHighlightCurrentLine(true)
        // The editor's current scheme is adopted as the light scheme and overlaid with the light
        // syntax colours. An id whose colour is null keeps the editor's default.
        lightColorScheme = editor.colorScheme
        SyntaxColors.ids.forEach { id ->
            SyntaxColors.color(id, false)?.let { color -> lightColorScheme.setColor(id, color) }
        }
        editor.setEditorLanguage(YamlLanguage())
        // The scheme is chosen once at creation, so a theme change only takes effect after the
        // activity is recreated.
        editor.colorScheme = if (ThemeManager.getCurrentIsDarkMode(this)) darkColorScheme else lightColorScheme
        editor.invalidate()

        // Fires on every text change, including programmatic setText calls. onEditorContentChanged
        // ignores any change that arrives before loading has finished.
        editor.subscribeEvent(ContentChangeEvent::class.java) { _, _ ->
            onEditorContentChanged()
        }

        editor.subscribeEvent(SelectionChangeEvent::class.java) { _, _ ->
            updateQuickActionAvailability()
        }

        // Search checks only interactionEnabled here, because findInEditor checks isContentLoaded
        // itself. Search and replace open their bottom sheets through ConfigEditorClickListener.
        quickSearchButton.setOnClickListener {
            if (!interactionEnabled) {
                return@setOnClickListener
            }
            ConfigEditorClickListener(this, 0).onClick(it)
        }

        quickReplaceButton.setOnClickListener {
            if (!interactionEnabled || !isContentLoaded) {
                return@setOnClickListener
            }
            ConfigEditorClickListener(this, 2).onClick(it)
        }

        // After undo or redo the undo/redo availability and the cursor buttons are recomputed,
        // because the text length and caret position may have changed.
        quickUndoButton.setOnClickListener {
            if (!interactionEnabled) {
                return@setOnClickListener
            }
            editor.undo()
            updateUndoRedoButtons()
            updateQuickActionAvailability()
        }

        quickRedoButton.setOnClickListener {
            if (!interactionEnabled) {
                return@setOnClickListener
            }
            editor.redo()
            updateUndoRedoButtons()
            updateQuickActionAvailability()
        }

        quickCursorLeftButton.setOnClickListener {
            if (!interactionEnabled || !isContentLoaded) {
                return@setOnClickListener
            }
            moveCursorBy(-1)
        }

        quickCursorRightButton.setOnClickListener {
            if (!interactionEnabled || !isContentLoaded) {
                return@setOnClickListener
            }
            moveCursorBy(1)
        }

        quickGotoButton.setOnClickListener {
            if (!interactionEnabled || !isContentLoaded) {
                return@setOnClickListener
            }
            ConfigEditorClickListener(this, 7).onClick(it)
        }

        // The visual editor receives the same profile UUID under the same extra key, and its
        // result is handled by visualEditorLauncher.
        visualEditButton.setOnClickListener {
            if (!interactionEnabled || !isContentLoaded) {
                return@setOnClickListener
            }
            val profileUuidString = profileUuid?.toString()
            if (profileUuidString.isNullOrBlank()) {
                Toast.makeText(this, R.string.config_editor_invalid_profile, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            visualEditorLauncher.launch(
                Intent(this, ConfigVisualEditorActivity::class.java).putExtra(EXTRA_PROFILE_UUID, profileUuidString),
            )
        }

        updateQuickActionAvailability()

        // The editor's top content inset depends on the title bar's height, so insets are
        // reapplied only when that height changes, not on every layout pass.
        titleBarContainer.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
            if ((bottom - top) != (oldBottom - oldTop)) {
                applyEditorInsets()
            }
        }
        // System-bar left, right and bottom go to the editor's padding, while the top goes to the
        // root's padding. For example, base root top padding 0 and a 63px status bar give the root
        // 63px top padding. The insets are returned unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(rootContainer) { _, insets ->
            val systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            editorInsetLeft = systemInsets.left
            editorInsetRight = systemInsets.right
            editorInsetBottom = systemInsets.bottom
            applyEditorInsets()
            rootContainer.setPadding(
                baseRootPaddingLeft,
                baseRootPaddingTop + systemInsets.top,
                baseRootPaddingRight,
                baseRootPaddingBottom,
            )
            insets
        }
        // Requests an inset pass so the listener runs once even if no inset change arrives. The
        // post waits until after layout, when the title bar has a real height.
        rootContainer.requestApplyInsets()
        titleBarContainer.post { applyEditorInsets() }

        setAllowForceDarkCompat(window)
        setSystemBarsTranslucentCompat(window)
        window.setStatusBarColor(Color.TRANSPARENT)
        window.setNavigationBarColor(
            resolveThemedColor(android.R.attr.navigationBarColor)
        )
        ThemeManager.updateSystemBars(this, ThemeManager.resourcesAreDark(this))

        toolbarTitle.text = getString(R.string.config_editor_title)

        backButton.setOnClickListener {
            finish()
        }

        // Saving writes the imported copy too and returns RESULT_OK (ConfigEditorClickListener 1).
        saveButton.setOnClickListener(ConfigEditorClickListener(this, 1))

        // Back only asks for confirmation when the editor is interactive and its text differs from
        // the baseline. During loading or saving, back closes immediately.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (interactionEnabled && hasUnsavedChanges()) {
                    showUnsavedChangesDialog()
                } else {
                    finish()
                }
            }
        })

        loadProfileAndContent()
    }

    override fun onStart() {
        super.onStart()
        // Recreates the activity when the UI scale has changed, so attachBaseContext wraps the
        // context again with the new scale.
        if (shouldRecreateForScaleChange()) {
            recreate()
        }
    }

    /**
     * A user edit invalidates the search continuation point and can change undo availability,
     * cursor-button limits and the save state, so all of them are refreshed.
     */
    internal fun onEditorContentChanged() {
        if (!isContentLoaded) {
            return
        }
        lastSearchIndex = -1
        updateUndoRedoButtons()
        updateQuickActionAvailability()
        updateSaveState()
    }

    /**
     * Returns silently when there is no valid UUID or a load is already running. Otherwise it
     * locks the UI behind the loading overlay until applyContent or the failure branch finishes.
     */
    internal fun loadProfileAndContent() {
        val currentProfileUuid = profileUuid ?: return
        if (isLoadingContent) {
            return
        }

        isLoadingContent = true
        isContentLoaded = false
        showLoading(getString(R.string.config_editor_loading), true)
        setInteractionEnabled(false)

        lifecycleScope.launch {
            val profile = withContext(Dispatchers.IO) {
                profileManager.getAllProfiles().find { it.uuid == currentProfileUuid }
            }

            // A profile that is no longer in the list hides the overlay but leaves interaction
            // disabled, so the user can only go back. isLoadingContent is cleared so a later
            // reload can try again.
            if (profile == null) {
                showLoading(getString(R.string.config_editor_load_failed), false)
                setInteractionEnabled(false)
                Toast.makeText(this@ConfigEditorActivity, R.string.config_editor_load_failed, Toast.LENGTH_LONG).show()
                isLoadingContent = false
                return@launch
            }

            currentProfile = profile

            val content = withContext(Dispatchers.IO) {
                profileManager.readProfileContent(currentProfileUuid)
            }

            // A null result from the service is shown as an empty document rather than treated as
            // a failure.
            applyContent(content ?: "")
        }
    }

    internal fun applyContent(content: String) {
        // Texts longer than 50000 characters switch the overlay to the large-file message before
        // setText runs.
        if (content.length > 50000) {
            loadingMessage.text = getString(R.string.config_editor_loading_large)
            loadingProgressText.visibility = View.VISIBLE
        } else {
            loadingProgressText.visibility = View.GONE
        }
        // The text is set in a posted task, so the loading text changes above take effect before
        // it runs. Inside, the flags are updated before the update* helpers, which read them, and
        // interaction is enabled last with the caret at offset 0.
        editor.post {
            initialContent = content
            editor.setText(initialContent)
            lastSearchIndex = -1
            lastSearchQuery = ""
            showLoading(getString(R.string.config_editor_loading), false)
            isLoadingContent = false
            isContentLoaded = true
            updateSaveState()
            updateUndoRedoButtons()
            updateQuickActionAvailability()
            setSelectionIndex(createSnapshot(initialContent), 0)
            setInteractionEnabled(true)
        }
    }

    private fun showUnsavedChangesDialog() {
        AlertDialog.Builder(this)
            .setTitle(R.string.config_editor_title)
            .setMessage(R.string.config_editor_unsaved_exit)
            .setPositiveButton(R.string.action_save) { _, _ ->
                finishAfterSave = true
                saveConfig()
            }
            .setNegativeButton(R.string.action_cancel, null)
            .setNeutralButton(R.string.config_editor_exit_without_saving) { _, _ -> finish() }
            .show()
    }

    /**
     * All controls are switched wholesale first. The three update* calls then narrow this using
     * finer conditions, such as canUndo and caret position, so they must stay after the blanket
     * assignments. Failures when setting isEditable are swallowed by runCatching.
     */
    internal fun setInteractionEnabled(enabled: Boolean) {
        interactionEnabled = enabled
        editor.isEnabled = enabled
        runCatching { editor.isEditable = enabled }
        quickSearchButton.isEnabled = enabled
        quickReplaceButton.isEnabled = enabled
        quickUndoButton.isEnabled = enabled
        quickRedoButton.isEnabled = enabled
        quickCursorLeftButton.isEnabled = enabled
        quickCursorRightButton.isEnabled = enabled
        quickGotoButton.isEnabled = enabled
        quickSearchButton.alpha = if (enabled) 1.0f else 0.4f
        quickReplaceButton.alpha = if (enabled) 1.0f else 0.4f
        quickUndoButton.alpha = if (enabled) 1.0f else 0.4f
        quickRedoButton.alpha = if (enabled) 1.0f else 0.4f
        updateUndoRedoButtons()
        updateQuickActionAvailability()
        updateSaveState()
    }

    /**
     * Editor padding is fixed at 0 at the top, and the title bar's height plus the base top
     * padding is given to the editor as contentTopInset instead. For example, a 56px title bar and
     * 8px base padding give 64. Before the bar is laid out (height 0) only the base padding is
     * used.
     */
    internal fun applyEditorInsets() {
        val titleBarHeight = titleBarContainer.height
        val extraTitleBarSpace = if (titleBarHeight > 0) titleBarHeight + baseEditorPaddingTop else baseEditorPaddingTop
        editor.contentTopInset = extraTitleBarSpace

        editor.setPadding(
            baseEditorPaddingLeft + editorInsetLeft,
            0,
            baseEditorPaddingRight + editorInsetRight,
            baseEditorPaddingBottom + editorInsetBottom,
        )
    }

    /**
     * Each button needs interaction, loaded content and an available undo or redo step. A disabled
     * button is dimmed to 0.4 alpha.
     */
    internal fun updateUndoRedoButtons() {
        val canUndo = interactionEnabled && isContentLoaded && editor.canUndo()
        quickUndoButton.isEnabled = canUndo
        quickUndoButton.alpha = if (canUndo) 1.0f else 0.4f

        val canRedo = interactionEnabled && isContentLoaded && editor.canRedo()
        quickRedoButton.isEnabled = canRedo
        quickRedoButton.alpha = if (canRedo) 1.0f else 0.4f
    }

    /**
     * Cursor buttons are measured from the selection end, which is the caret when nothing is
     * selected. With text "abc" and the caret at 0, left is disabled and right enabled; at offset
     * 3 it is the reverse. Empty text disables all three buttons.
     */
    internal fun updateQuickActionAvailability() {
        val snapshot = snapshot()
        val textLength = snapshot.text.length
        val enabled = interactionEnabled && isContentLoaded && textLength > 0
        val selectionRange = getSelectionRange(snapshot)
        quickCursorLeftButton.isEnabled = enabled && selectionRange.second > 0
        quickCursorRightButton.isEnabled = enabled && selectionRange.second < textLength
        quickGotoButton.isEnabled = enabled
        quickCursorLeftButton.alpha = if (quickCursorLeftButton.isEnabled) 1.0f else 0.4f
        quickCursorRightButton.alpha = if (quickCursorRightButton.isEnabled) 1.0f else 0.4f
        quickGotoButton.alpha = if (quickGotoButton.isEnabled) 1.0f else 0.4f
    }

    /**
     * Save stays enabled even when nothing has changed; only loading, saving or locked interaction
     * disables it. The title switches to the profile name once changes exist and is not switched
     * back here.
     */
    internal fun updateSaveState() {
        val hasChanges = hasUnsavedChanges()
        saveButton.isEnabled = interactionEnabled && isContentLoaded && !isSaving
        saveButton.alpha = if (saveButton.isEnabled) 1.0f else 0.4f
        saveButton.isClickable = saveButton.isEnabled
        if (hasChanges) {
            toolbarTitle.text = currentProfile?.name ?: getString(R.string.config_editor_title)
        }
    }

    /**
     * Compares the full editor text with the baseline on each call, so the cost grows with
     * document size.
     */
    internal fun hasUnsavedChanges(): Boolean {
        if (!isContentLoaded) {
            return false
        }
        return editor.text.toString() != initialContent
    }

    /**
     * The text is captured before the coroutine starts, so what is saved is the text at the moment
     * of the click. Interaction stays disabled until the save finishes.
     */
    private fun saveConfig() {
        val currentProfileUuid = profileUuid ?: return
        if (isSaving) {
            return
        }

        isSaving = true
        setInteractionEnabled(false)
        saveButton.isClickable = false
        saveButton.isEnabled = false
        saveButton.alpha = 0.4f

        val content = editor.text?.toString() ?: ""

        lifecycleScope.launch {
            // Saving and then re-reading the profile both happen on IO. A null result covers both
            // a failed save and a profile that cannot be found after saving.
            val success = withContext(Dispatchers.IO) {
                val saved = profileManager.write(currentProfileUuid, currentProfile, content)
                if (saved) {
                    profileManager.getAllProfiles().find { it.uuid == currentProfileUuid }
                } else {
                    null
                }
            }

            // isSaving is cleared before either branch, so setInteractionEnabled and
            // updateSaveState can re-enable the save button.
            isSaving = false

            if (success == null) {
                finishAfterSave = false
                setInteractionEnabled(true)
                Toast.makeText(this@ConfigEditorActivity, R.string.config_editor_save_failed, Toast.LENGTH_LONG).show()
                return@launch
            }

            currentProfile = success
            // The baseline becomes the saved text, so hasUnsavedChanges turns false and back no
            // longer prompts.
            initialContent = content
            lastSearchIndex = -1
            setInteractionEnabled(true)
            updateSaveState()
            Toast.makeText(this@ConfigEditorActivity, R.string.config_editor_saved, Toast.LENGTH_SHORT).show()
            if (finishAfterSave) {
                finish()
            }
        }
    }

    /**
     * Hiding the overlay also clears the progress text, so a stale progress line does not show up
     * the next time loading starts. The progress line shows only when the overlay is visible and
     * has text.
     */
    internal fun showLoading(message: String, visible: Boolean) {
        loadingOverlay.visibility = if (visible) View.VISIBLE else View.GONE
        loadingMessage.text = message
        if (!visible) {
            loadingProgressText.text = ""
        }
        loadingProgressText.visibility = if (visible && loadingProgressText.text.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * Builds a fresh snapshot from the live editor text on each call. Callers take one snapshot
     * and reuse it within an action so all offsets refer to the same text.
     */
    internal fun snapshot(): TextSnapshot {
        return createSnapshot(editor.text.toString())
    }

    /**
     * The dialog is pre-filled with the last query. It always searches forward and ignores case,
     * and an empty query only shows a hint.
     */
    private fun showSearchDialog() {
        val input = EditText(this).apply {
            setSingleLine(true)
            hint = getString(R.string.config_editor_search_hint)
            setText(lastSearchQuery)
        }
        AlertDialog.Builder(this)
            .setView(input)
            .setPositiveButton(android.R.string.search_go) { _, _ ->
                val query = input.text?.toString().orEmpty()
                if (query.isNotEmpty()) {
                    findInEditor(query, forward = true, caseSensitive = false)
                } else {
                    Toast.makeText(this, R.string.config_editor_search_hint, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    internal fun findInEditor(query: String, forward: Boolean, caseSensitive: Boolean) {
        if (!isContentLoaded) {
            return
        }
        val snapshot = snapshot()
        val text = snapshot.text

        if (text.isEmpty()) {
            Toast.makeText(this, R.string.config_editor_text_empty, Toast.LENGTH_SHORT).show()
            return
        }

        // With a selection, searching starts at its start; otherwise it starts at the caret.
        val ignoreCase = !caseSensitive
        val selectionRange = getSelectionRange(snapshot)
        val startIndex = when {
            hasSelection() -> selectionRange.first
            else -> selectionRange.second
        }

        // Repeating the same query continues one character past the previous match and wraps to
        // offset 0 when nothing is found after it. For example, in "a: 1\na: 2" with query "a:"
        // and lastSearchIndex 0, the search starts at 1 and finds 5. The next one starts at 6,
        // finds nothing and wraps to 0.
        val foundIndex: Int = if (forward) {
            val sameQuery = lastSearchQuery == query
            val fromIndex = if (sameQuery && lastSearchIndex >= 0) lastSearchIndex + 1 else startIndex
            text.indexOf(query, startIndex = fromIndex.coerceAtMost(text.length), ignoreCase = ignoreCase)
                .takeIf { it != -1 }
                ?: text.indexOf(query, startIndex = 0, ignoreCase = ignoreCase)
        } else {
            // The backward search mirrors this: it looks from one before the previous match or the
            // caret, and wraps around to search from the last character.
            val sameQuery = lastSearchQuery == query
            val fromIndex = when {
                sameQuery && lastSearchIndex >= 0 -> lastSearchIndex - 1
                else -> startIndex - 1
            }
            text.lastIndexOf(query, startIndex = fromIndex, ignoreCase = ignoreCase)
                .takeIf { it != -1 }
                ?: text.lastIndexOf(query, startIndex = (text.length - 1).coerceAtLeast(0), ignoreCase = ignoreCase)
        }

        if (foundIndex >= 0) {
            editor.requestFocus()
            // The match end is clamped to the text length before both ends are converted to line
            // and column. Equal positions set a caret, and anything else selects the match.
            val endIndex = (foundIndex + query.length).coerceAtMost(text.length)
            val safeStart = foundIndex.coerceIn(0, text.length)
            val safeEnd = endIndex.coerceIn(safeStart, text.length)
            val startCursor = indexToLineColumn(snapshot, safeStart)
            val endCursor = indexToLineColumn(snapshot, safeEnd)
            if (startCursor.line == endCursor.line && startCursor.column == endCursor.column) {
                editor.setSelection(startCursor.line, startCursor.column)
            } else {
                editor.setSelectionRegion(startCursor.line, startCursor.column, endCursor.line, endCursor.column, true)
            }
            editor.ensureSelectionVisible()
            lastSearchQuery = query
            // The match offset is stored so a repeated search of the same query moves past it.
            lastSearchIndex = foundIndex
        } else {
            Toast.makeText(this, R.string.config_editor_search_not_found, Toast.LENGTH_SHORT).show()
            lastSearchIndex = -1
        }
    }

    private fun showReplaceDialog() {
        val view = layoutInflater.inflate(R.layout.dialog_config_editor_replace, null)
        val findInput = view.findViewById<EditText>(R.id.edit_find)
        val replaceInput = view.findViewById<EditText>(R.id.edit_replace)
        val caseSensitive = view.findViewById<CheckBox>(R.id.check_case_sensitive)
        // The positive button gets no listener here. It is replaced in the show listener so that
        // validation failures keep the dialog open instead of dismissing it.
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.config_editor_action_replace)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            button.setOnClickListener {
                val query = findInput.text?.toString().orEmpty()
                if (query.isEmpty()) {
                    findInput.error = getString(R.string.config_editor_search_hint)
                    return@setOnClickListener
                }
                val snapshot = createSnapshot(editor.text.toString())
                if (snapshot.text.isEmpty()) {
                    Toast.makeText(this, R.string.config_editor_text_empty, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val replacement = replaceInput.text?.toString().orEmpty()
                // The count is used only to tell whether anything matches before the dialog is
                // dismissed. It uses the same non-overlapping, case-option-aware matching as
                // replaceAll.
                val matchCount = countMatches(snapshot, query, !caseSensitive.isChecked)
                if (matchCount <= 0) {
                    Toast.makeText(this, R.string.config_editor_search_not_found, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                val updatedText = replaceAll(snapshot.text, query, replacement, !caseSensitive.isChecked)
                // Replacing the whole text fires ContentChangeEvent, which resets search state.
                // The caret is then put at the start of the new text.
                editor.setText(updatedText)
                val newSnapshot = createSnapshot(updatedText)
                val newCursorIndex = indexToLineColumn(newSnapshot, 0)
                editor.requestFocus()
                editor.setSelection(newCursorIndex.line, newCursorIndex.column)
                editor.ensureSelectionVisible()
                // The next search dialog will be pre-filled with the replacement text.
                lastSearchQuery = replacement
                lastSearchIndex = -1
                updateSaveState()
                updateUndoRedoButtons()
                updateQuickActionAvailability()
            }
        }
        dialog.show()
    }

    private fun showGotoDialog() {
        val currentSnapshot = createSnapshot(editor.text.toString())
        // The dialog is pre-filled with the caret's 1-based line and column.
        val currentCursor = indexToLineColumn(currentSnapshot, getSelectionRange(currentSnapshot).second)
        val view = layoutInflater.inflate(R.layout.dialog_config_editor_goto, null)
        val lineInput = view.findViewById<EditText>(R.id.edit_goto_line)
        val columnInput = view.findViewById<EditText>(R.id.edit_goto_column)
        lineInput.setText((currentCursor.line + 1).toString())
        columnInput.setText((currentCursor.column + 1).toString())
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.config_editor_action_goto)
            .setView(view)
            .setPositiveButton(android.R.string.ok, null)
            .setNegativeButton(android.R.string.cancel, null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val lineValue = lineInput.text?.toString()?.toIntOrNull()
                // A blank or non-numeric column falls back to 1, but the line is required. Both
                // must be positive before they are turned into 0-based values.
                val columnValue = columnInput.text?.toString()?.toIntOrNull() ?: 1
                if (lineValue == null || lineValue <= 0 || columnValue <= 0) {
                    Toast.makeText(this, R.string.config_editor_goto_invalid, Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                dialog.dismiss()
                moveCursorToLineColumn(lineValue - 1, columnValue - 1)
            }
        }
        dialog.show()
    }

    /**
     * Moves from the caret (selection end) and collapses any selection. The target is clamped to
     * [0, length], so moving left from offset 0 stays at 0.
     */
    internal fun moveCursorBy(delta: Int) {
        if (!isContentLoaded || delta == 0) {
            return
        }
        val snapshot = snapshot()
        val text = snapshot.text
        if (text.isEmpty()) {
            return
        }
        val selectionRange = getSelectionRange(snapshot)
        val cursorIndex = selectionRange.second
        val target = (cursorIndex + delta).coerceIn(0, text.length)
        editor.requestFocus()
        setSelectionIndex(snapshot, target)
        updateQuickActionAvailability()
    }

    private fun moveCursorToLineColumn(targetLine: Int, targetColumn: Int) {
        if (!isContentLoaded) {
            return
        }
        val snapshot = createSnapshot(editor.text.toString())
        if (snapshot.text.isEmpty()) {
            Toast.makeText(this, R.string.config_editor_text_empty, Toast.LENGTH_SHORT).show()
            return
        }
        val targetIndex = lineColumnToIndex(snapshot, targetLine, targetColumn)
        editor.requestFocus()
        setSelectionIndex(snapshot, targetIndex)
        updateQuickActionAvailability()
    }

    internal fun hasSelection(): Boolean {
        val cursor = editor.cursor
        return cursor.leftLine != cursor.rightLine || cursor.leftColumn != cursor.rightColumn
    }

    /**
     * Converts the editor's left and right cursor positions into flat offsets of the given
     * snapshot. The first value is the selection start and the second is the end, or the caret.
     */
    internal fun getSelectionRange(snapshot: TextSnapshot): Pair<Int, Int> {
        val cursor = editor.cursor
        val start = lineColumnToIndex(snapshot, cursor.leftLine, cursor.leftColumn)
        val end = lineColumnToIndex(snapshot, cursor.rightLine, cursor.rightColumn)
        return start to end
    }

    /**
     * Clamps the offset to the text, converts it to line and column, places a collapsed caret
     * there and scrolls it into view.
     */
    internal fun setSelectionIndex(snapshot: TextSnapshot, index: Int) {
        val safeIndex = index.coerceIn(0, snapshot.text.length)
        val cursor = indexToLineColumn(snapshot, safeIndex)
        editor.setSelection(cursor.line, cursor.column)
        editor.ensureSelectionVisible()
    }

    /**
     * Counts non-overlapping matches by resuming after each match. For example, "aaa" with query
     * "aa" gives 1. An empty query returns 0 rather than looping forever at offset 0.
     */
    private fun countMatches(snapshot: TextSnapshot, query: String, ignoreCase: Boolean): Int {
        if (query.isEmpty()) {
            return 0
        }
        var count = 0
        var index = 0
        while (true) {
            val found = snapshot.text.indexOf(query, index, ignoreCase)
            if (found == -1) {
                break
            }
            count++
            index = found + query.length
        }
        return count
    }

    /**
     * The empty-query guard matters because Kotlin's replace with an empty old value inserts the
     * replacement at every position.
     */
    private fun replaceAll(source: String, query: String, replacement: String, ignoreCase: Boolean): String {
        if (query.isEmpty()) {
            return source
        }
        return source.replace(query, replacement, ignoreCase)
    }

    /**
     * lineOffsets holds the start offset of each line, followed by a final entry equal to the text
     * length. Line n therefore spans lineOffsets[n] up to lineOffsets[n+1].
     */
    data class TextSnapshot(
        val text: String,
        val lineOffsets: IntArray,
    )

    data class LineColumn(val line: Int, val column: Int)

    /**
     * Hands the search sheets' find requests to the editor: next searches forward, previous
     * backward, each with the sheet's case setting.
     */
    class SearchSheetListener(val activity: ConfigEditorActivity) {
        fun onFindNext(query: String, caseSensitive: Boolean) {
            activity.findInEditor(query, forward = true, caseSensitive = caseSensitive)
        }

        fun onFindPrevious(query: String, caseSensitive: Boolean) {
            activity.findInEditor(query, forward = false, caseSensitive = caseSensitive)
        }
    }

    companion object {
        private const val TAG = "ConfigEditorActivity"
        internal const val EXTRA_PROFILE_UUID = "extra_profile_uuid"

        /**
         * For example, "ab\ncd" gives [0, 3, 5], which is two lines. "ab\n" gives [0, 3, 3], where
         * the second line is empty. Empty text gives [0, 0], a single empty line, so offsets
         * always hold at least two entries.
         */
        internal fun createSnapshot(text: String): TextSnapshot {
            val offsets = mutableListOf(0)
            for (index in text.indices) {
                if (text[index] == '\n') {
                    offsets.add(index + 1)
                }
            }
            offsets.add(text.length)
            return TextSnapshot(text, offsets.toIntArray())
        }

        private fun indexToLineColumn(snapshot: TextSnapshot, index: Int): LineColumn {
            val offsets = snapshot.lineOffsets
            if (offsets.isEmpty()) {
                return LineColumn(0, 0)
            }
            val safeIndex = index.coerceIn(0, snapshot.text.length)
            val totalLines = offsets.size - 1
            val lineIndex = (if (safeIndex == snapshot.text.length) totalLines - 1 else (0..totalLines).firstOrNull { line ->
                val next = offsets.getOrNull(line + 1) ?: return@firstOrNull false
                safeIndex < next || line == totalLines
            } ?: (totalLines - 1)).coerceIn(0, totalLines - 1)
            val startOffset = offsets[lineIndex]
            val endOffset = offsets[lineIndex + 1]
            val column = (safeIndex.coerceIn(startOffset, endOffset) - startOffset)
            return LineColumn(lineIndex, column)
        }

        private fun lineColumnToIndex(snapshot: TextSnapshot, line: Int, column: Int): Int {
            val offsets = snapshot.lineOffsets
            if (offsets.isEmpty()) {
                return 0
            }
            val totalLines = offsets.size - 1
            val safeLine = line.coerceIn(0, totalLines - 1)
            val lineStart = offsets[safeLine]
            val lineEnd = offsets[safeLine + 1]
            val lineLength = lineEnd - lineStart
            val safeColumn = column.coerceIn(0, lineLength)
            return (lineStart + safeColumn).coerceAtMost(snapshot.text.length)
        }
    }
}
