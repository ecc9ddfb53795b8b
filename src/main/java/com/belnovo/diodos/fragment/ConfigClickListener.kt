/*
 * Click listener whose kind picks one of the config screen's buttons. The buttons open a
 * new-profile sheet, update all URL profiles, open the script manager, or leave sort mode.
 */
package com.belnovo.diodos.fragment

import android.content.Intent
import android.view.View
import com.belnovo.diodos.MainActivityMultiAction
import com.belnovo.diodos.MainApplication
import com.belnovo.diodos.activity.JsScriptManagerActivity
import com.belnovo.diodos.meta.R
import com.belnovo.diodos.dialog.NewProfileDialogAction
import kotlinx.coroutines.launch
import com.belnovo.diodos.dialog.GroupedSheetDialog
import com.belnovo.diodos.dialog.NewProfileOptions

class ConfigClickListener(private val fragment: ConfigFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // Any kind other than 0, 1 or 2 falls to the else branch and exits sort mode.
        when (kind) {
            0 -> {
                val context = fragment.requireContext()
                // The builder and the sheet are created anew on every click. show is called only
                // after the card has been added.
                val builder = NewProfileOptions(context, MainActivityMultiAction(2, fragment), ConfigFragmentAction(fragment, 0), ConfigFragmentAction(fragment, 1), ConfigFragmentAction(fragment, 2), 4)
                val sheetDialog = GroupedSheetDialog(context, context.getString(R.string.new_profile))
                val sheet = sheetDialog.groupedSheet
                // One row per way of making a profile; each row dismisses this sheet and runs
                // its NewProfileDialogAction option.
                sheet.card {
                    item(context.getString(R.string.add_subscription_config), icon = R.drawable.ic_baseline_cloud_download, iconColor = 0xFF007AFF.toInt(), chevron = true, onClick = NewProfileDialogAction(sheetDialog, builder, 1))
                    item(context.getString(R.string.new_profile_import_file), icon = R.drawable.ic_list_import, iconColor = 0xFF34C759.toInt(), chevron = true, onClick = NewProfileDialogAction(sheetDialog, builder, 0))
                    item(context.getString(R.string.new_profile_scan_qr), icon = R.drawable.ic_baseline_image, iconColor = 0xFFFF9500.toInt(), chevron = true, onClick = NewProfileDialogAction(sheetDialog, builder, 2))
                    item(context.getString(R.string.new_profile_converter), icon = R.drawable.ic_baseline_swap_horiz, iconColor = 0xFFAF52DE.toInt(), chevron = true, onClick = NewProfileDialogAction(sheetDialog, builder, 4))
                    item(context.getString(R.string.create_profile_manually), icon = R.drawable.ic_baseline_create, iconColor = 0xFF8E8E93.toInt(), chevron = true, onClick = NewProfileDialogAction(sheetDialog, builder, 3))
                }
                sheetDialog.show()
            }
            1 -> {
                // While isUpdatingAll is set, the click does nothing. Otherwise the update is
                // launched in MainApplication.applicationScope instead of the fragment's own
                // scope.
                if (!fragment.isUpdatingAll) {
                    MainApplication.applicationScope.launch {
                        fragment.updateAllUrlProfiles()
                    }
                }
            }
            2 -> {
                fragment.startActivity(Intent(fragment.requireContext(), JsScriptManagerActivity::class.java))
            }
            else -> fragment.exitSortMode()
        }
    }
}
