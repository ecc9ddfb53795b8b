/*
 * Packs a dozen zero-argument actions into one class. The constructor stores up to three captured
 * values and a branch id, and invoke casts those values back to the types its branch needs, then
 * runs that branch. The actions save the access-control package set, forward backup transfers,
 * check a subscription URL, build a popup menu, open a test-URL dialog, launch list and map
 * editors, redraw a view's backdrop for a lens, rename a profile and build proxy operators.
 * Callers must pair each id with values of the matching types, or the casts throw
 * ClassCastException.
 */
package com.belnovo.diodos

import android.graphics.Canvas
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import com.belnovo.diodos.activity.BackupRestoreActivity
import com.belnovo.diodos.activity.ConverterSubscriptionEditActivity
import com.belnovo.diodos.converter.FilterMode
import com.belnovo.diodos.converter.ProxyOperator
import com.belnovo.diodos.converter.SortDirection
import com.belnovo.diodos.core.model.ConfigurationOverride
import com.belnovo.diodos.design.AccessControlDesign
import com.belnovo.diodos.design.TestUrlSaveCallback
import com.belnovo.diodos.design.component.DiodosPopupMenu
import com.belnovo.diodos.design.preference.ClickablePreference
import com.belnovo.diodos.design.preference.EditableTextListImpl
import com.belnovo.diodos.design.preference.EditableTextMapImpl
import com.belnovo.diodos.design.preference.TextAdapter
import com.belnovo.diodos.design.preference.PreferenceScreen
import com.belnovo.diodos.design.view.LiquidSwitchLens
import com.belnovo.diodos.dialog.OperatorParamEditor
import com.belnovo.diodos.dialog.SpeedTestUrlOverrideDialog
import com.belnovo.diodos.manager.LanBackupTransferManager
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.model.Profile
import com.belnovo.diodos.service.store.ServiceStore
import com.belnovo.diodos.store.UiStore
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.net.URI
import kotlin.reflect.KMutableProperty0
import kotlin.requestEditTextList
import kotlin.requestEditTextMap
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import com.belnovo.diodos.dialog.GroupedSheetDialog
import com.belnovo.diodos.dialog.NewProfileOptions

class SharedAction : Function0<Any?> {
    /**
     * Picks the branch that invoke runs. Any value outside 0 to 11, negative ones included, runs
     * the sort-operator branch.
     */
    @JvmField
    val classId: Int
    /**
     * These are the three captured values. Their meaning and type change with the branch id, as
     * the casts in invoke show.
     */
    @JvmField
    val first: Any?
    @JvmField
    val second: Any?
    @JvmField
    val third: Any?

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        when (classId) {
            0 -> {
                // Stores the selected packages and closes the screen
                val store = first as ServiceStore
                // The set is written under "access_control_packages" with apply. That call updates
                // the in-memory preferences at once and saves to disk in the background, so the
                // finish below does not wait for the disk write.
                store.accessControlPackages = second as Set<String>
                (third as AccessControlActivity).finish()
                return Unit
            }
            1 -> {
                // Forwards the activity, the key bytes and the host to BackupRestoreActivity, and
                // returns whatever that call returns.
                val activity = first as BackupRestoreActivity
                val encryptionKey = second as ByteArray
                val host = third as String
                return BackupRestoreActivity.launchReceivedBackupRestore(activity, encryptionKey, host)
            }
            2 -> {
                // Forwards the activity, the chosen LAN device and the password in the same way,
                // returning that call's result.
                val activity = first as BackupRestoreActivity
                val device = second as LanBackupTransferManager.Device
                val password = third as String
                return BackupRestoreActivity.launchLanBackupSend(activity, device, password)
            }
            3 -> {
                val editText = (first as Ref.ObjectRef<*>).element as EditText?
                val activity = second as ConverterSubscriptionEditActivity
                val onInstallOnly = third as Function1<String, Any?>
                // A missing edit text yields an empty string, which fails the check below and
                // shows the toast.
                val url = editText?.text?.toString()?.trim() ?: ""
                // Only http(s) URLs with a non-blank host are accepted
                var valid = false
                if (!url.isBlank()) {
                    valid = try {
                        val uri = URI(url)
                        val host = uri.host
                        listOf("http", "https").contains(uri.scheme) && host != null && !host.isBlank()
                    } catch (e: Exception) {
                        false
                    }
                }
                // Returns true only after handing the trimmed URL to the callback. False means the
                // toast was shown and the callback was not called.
                if (valid) {
                    onInstallOnly.invoke(url)
                    return true
                }
                Toast.makeText(activity, R.string.converter_source_url_invalid, Toast.LENGTH_SHORT).show()
                return false
            }
            4 -> {
                val uiDesign = first as AccessControlDesign
                val uiActivity = third as AccessControlActivity
                val uiStore = second as UiStore
                // Anchors the popup on the design's menu view and passes it the design's requests
                // and the store.
                return DiodosPopupMenu(uiActivity, uiDesign.binding.menuView, uiStore, uiDesign.requests)
            }
            5 -> {
                val override = second as ConfigurationOverride
                // A null flag counts as off, so the dialog opens disabled unless the override was
                // explicitly set to true.
                val enabled = override.overrideTestUrl == true
                // With no stored URL, the dialog is prefilled with a fixed default.
                val testUrl = override.testUrl ?: "https://www.gstatic.com/generate_204"
                val clickable = third as ClickablePreference
                val activity = first as OverrideSettingsActivity
                // The dialog gets a callback built from the same override, clickable and activity.
                SpeedTestUrlOverrideDialog(
                    activity,
                    enabled,
                    testUrl,
                    TestUrlSaveCallback(override, clickable, activity)
                ).show()
                return Unit
            }
            6 -> {
                val nodeList = second as EditableTextListImpl
                val property = third as KMutableProperty0<List<String>?>
                val screen = first as PreferenceScreen
                // Starts the list editor in the screen's coroutine scope on the main dispatcher,
                // bound to the property it edits. invoke returns without waiting for it.
                screen.launch(Dispatchers.Main) {
                    property.set(requestEditTextList(property.get(), screen.context as BaseActivity,
                        TextAdapter.String, screen.context.getText(nodeList.title)))
                }
                return Unit
            }
            7 -> {
                val nodeMap = second as EditableTextMapImpl
                val property = third as KMutableProperty0<Map<String, String>?>
                val screen = first as PreferenceScreen
                // Works the same way as the list branch, but for the key-value map editor.
                screen.launch(Dispatchers.Main) {
                    property.set(requestEditTextMap(property.get(), screen.context as BaseActivity,
                        TextAdapter.String, TextAdapter.String, screen.context.getText(nodeMap.title)))
                }
                return Unit
            }
            8 -> {
                val lens = first as LiquidSwitchLens
                val view = second as View
                val canvas = third as Canvas
                // Rebuilds the chain on each call. Index 0 is the view itself, followed by each
                // parent up to the first one that is not a View.
                lens.ancestors.clear()
                var current: View? = view
                while (current != null) {
                    lens.ancestors.add(current)
                    val parent = current.parent
                    current = if (parent is View) parent else null
                }
                // Draws the ancestors' backgrounds from the outermost one inward, skipping the root
                for (index in lens.ancestors.lastIndex downTo 1) {
                    val ancestor = lens.ancestors[index] as View
                    val background = ancestor.background
                    if (background != null) {
                        // Shifts by the ancestor's window position minus the lens's position, so
                        // the background lands where it sits relative to the lens. An ancestor at
                        // (0, 100) and a lens at (20, 150) give a shift of (-20, -50).
                        ancestor.getLocationInWindow(lens.sourceLocation)
                        // save and restoreToCount keep each ancestor's shift from adding onto the
                        // next one.
                        val save = canvas.save()
                        canvas.translate(
                            (lens.sourceLocation[0] - lens.location[0]).toFloat(),
                            (lens.sourceLocation[1] - lens.location[1]).toFloat()
                        )
                        background.draw(canvas)
                        canvas.restoreToCount(save)
                    }
                }
                // The view's own shift is applied last, so view.draw runs in the same
                // lens-relative coordinates as the backgrounds.
                view.getLocationInWindow(lens.sourceLocation)
                canvas.translate(
                    (lens.sourceLocation[0] - lens.location[0]).toFloat(),
                    (lens.sourceLocation[1] - lens.location[1]).toFloat()
                )
                view.draw(canvas)
                return Unit
            }
            9 -> {
                val objectRef = first as Ref.ObjectRef<*>
                // Throws if the name field was never assigned.
                val nameEdit = objectRef.element
                    ?: throw UninitializedPropertyAccessException("lateinit property nameEdit has not been initialized")
                val newName = (nameEdit as EditText).text.toString().trim()
                val builder = second as NewProfileOptions
                // A name that is empty or only whitespace flags the field with the empty-name
                // message. Otherwise builder.onCreate is called with Profile.Type.FILE and the name,
                // and then the dialog is dismissed.
                if (newName.length == 0) {
                    val editText2 = objectRef.element
                        ?: throw UninitializedPropertyAccessException("lateinit property nameEdit has not been initialized")
                    NewProfileOptions.fail(editText2 as EditText, R.string.profile_name_cannot_be_empty)
                } else {
                    (builder.onCreate as (Profile.Type, String, String) -> Unit).invoke(Profile.Type.FILE, newName, "")
                    (third as GroupedSheetDialog).dismiss()
                }
                return Unit
            }
            10 -> {
                val regexEdit = first as EditText
                val caseSensitive = second as () -> Any?
                val chipGroup = third as ChipGroup
                val regions = ArrayList<String>()
                // Each common region has a chip at the same index
                OperatorParamEditor.COMMON_REGIONS.keys.forEachIndexed { index, key ->
                    val chip = chipGroup.getChildAt(index) as? Chip
                    if (chip != null && chip.isChecked) {
                        regions.add(key)
                    }
                }
                // Typed patterns are added after the chip keys. "HK, ,JP " splits into three
                // parts, trims to "HK", "" and "JP", and keeps only "HK" and "JP".
                val parts = regexEdit.text.toString().split(',')
                val trimmed = ArrayList<String>(parts.size)
                for (part in parts) {
                    trimmed.add(part.trim())
                }
                val nonEmpty = ArrayList<String>()
                for (part in trimmed) {
                    if (part.length > 0) {
                        nonEmpty.add(part)
                    }
                }
                for (part in nonEmpty) {
                    regions.add(part)
                }
                // The mode is INCLUDE when the radio getter returns true, and EXCLUDE otherwise.
                return ProxyOperator.RegionFilterOp(regions, if (caseSensitive.invoke() as Boolean) FilterMode.INCLUDE else FilterMode.EXCLUDE)
            }
            11 -> {
                val findEdit = first as EditText
                val replaceEdit = second as EditText
                val checkBox = third as CheckBox
                // The find and replace texts are passed untrimmed, exactly as typed.
                return ProxyOperator.RegexRenameOp(
                    findEdit.text.toString(),
                    replaceEdit.text.toString(),
                    checkBox.isChecked
                )
            }
            else -> {
                val sortFields = first as List<*>
                val getField = second as () -> Any?
                val reverse = third as () -> Any?
                // The index from getField picks a pair from sortFields, whose second element is
                // the sort field. An index outside the list throws IndexOutOfBoundsException.
                val index = (getField.invoke() as Number).toInt()
                val field = (sortFields[index] as Pair<*, *>).second as ProxyOperator.SortOp.SortField
                // ASC when the radio getter returns true, DESC otherwise, as with the region filter.
                return ProxyOperator.SortOp(field, if (reverse.invoke() as Boolean) SortDirection.ASC else SortDirection.DESC)
            }
        }
    }

    /**
     * This generic form is used by every branch, with the id passed last.
     */
    constructor(first: Any?, second: Any?, third: Any?, classId: Int) {
        this.classId = classId
        this.first = first
        this.second = second
        this.third = third
    }

    /**
     * Fixed to the popup-menu branch. The fields are assigned in a different order from the
     * parameters, with the design first and the activity last, as branch 4 reads them.
     */
    constructor(accessControlActivity: AccessControlActivity, accessControlDesign: AccessControlDesign, uiStore: UiStore) {
        this.classId = 4
        this.first = accessControlDesign
        this.second = uiStore
        this.third = accessControlActivity
    }
}
