/*
 * Handles the two buttons of a format-picking form dialog. Id 0 only dismisses the dialog. Any
 * other id reads the checked radio button, maps it to a SubscriptionConverter.TargetFormat, hands
 * that to the callback and then dismisses. Neither the callback nor the RadioGroup is stored here:
 * both are read by cast from the dialog's positiveText and negativeText, so those must hold a
 * format callback and a RadioGroup before a non-zero click, or the cast
 * throws.
 */
package com.belnovo.diodos.dialog

import android.view.View
import android.widget.RadioGroup
import com.belnovo.diodos.converter.SubscriptionConverter.TargetFormat
import com.belnovo.diodos.meta.R

class FormatSelectorDialogClickListener(
    private val dialog: DiodosFormDialog,
    private val id: Int,
) : View.OnClickListener {
    public override fun onClick(view: View) {
        when (id) {
            0 -> dialog.dismiss()
            else -> {
                @Suppress("UNCHECKED_CAST")
                val onFormatSelected = dialog.positiveText as (TargetFormat) -> Unit
                val checkedRadioButtonId = (dialog.negativeText as RadioGroup).getCheckedRadioButtonId()
                // The chain checks eight radio ids in turn. An id that matches none of them falls
                // back to TargetFormat.CLASH, and that includes the -1 that
                // getCheckedRadioButtonId returns when nothing is checked, so the callback always
                // receives some format.
                val targetFormat = if (checkedRadioButtonId == R.id.radio_clash) {
                    TargetFormat.CLASH
                } else {
                    if (checkedRadioButtonId == R.id.radio_clash_meta) {
                        TargetFormat.CLASH_META
                    } else {
                        if (checkedRadioButtonId == R.id.radio_surge) {
                            TargetFormat.SURGE
                        } else {
                            if (checkedRadioButtonId == R.id.radio_quantumult_x) {
                                TargetFormat.QUANTUMULT_X
                            } else {
                                if (checkedRadioButtonId == R.id.radio_v2ray) {
                                    TargetFormat.V2RAY
                                } else {
                                    if (checkedRadioButtonId == R.id.radio_shadowrocket) {
                                        TargetFormat.SHADOWROCKET
                                    } else {
                                        if (checkedRadioButtonId == R.id.radio_singbox) {
                                            TargetFormat.SING_BOX
                                        } else {
                                            if (checkedRadioButtonId == R.id.radio_base64) TargetFormat.BASE64 else TargetFormat.CLASH
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The callback runs before dismiss, so if it throws, dismiss is skipped and the
                // dialog stays open.
                onFormatSelected.invoke(targetFormat)
                dialog.dismiss()
            }
        }
    }
}
