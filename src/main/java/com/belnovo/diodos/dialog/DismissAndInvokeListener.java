/*
 * Closes a bottom sheet dialog on click and then runs a no-argument callback stored in a field of
 * the given SheetPayload. Case 0 uses value and every other classId uses callback.
 * Whichever field is used must hold a Function0, or the cast throws.
 */
package com.belnovo.diodos.dialog;

import android.view.View;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import kotlin.jvm.functions.Function0;

public final class DismissAndInvokeListener implements View.OnClickListener {
    public final int classId;
    public final BottomSheetDialog dialog;
    public final SheetPayload payload;

    public DismissAndInvokeListener(BottomSheetDialog bottomSheetDialog, SheetPayload payload, int classId) {
        this.classId = classId;
        this.dialog = bottomSheetDialog;
        this.payload = payload;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                // Dismissing first means the callback runs after the sheet has started closing.
                this.dialog.dismiss();
                ((Function0) this.payload.value).invoke();
                return;
            default:
                this.dialog.dismiss();
                ((Function0) this.payload.callback).invoke();
                return;
        }
    }
}
