/*
 * A single click listener class serves several dialog buttons. Each button resumes a waiting
 * coroutine's continuation with a fixed result and then dismisses the dialog. classId chooses the
 * result: 0 gives TRUE, 1 gives FALSE, 2 and 3 give null, 4 gives EditableListOverlayResult.Reset,
 * and any other value gives Apply. The value passed to resumeWith is what the suspended caller
 * gets back.
 */
package com.belnovo.diodos.design.dialog;

import android.app.Dialog;
import android.view.View;

import com.belnovo.diodos.design.preference.EditableListOverlayResult;

import kotlinx.coroutines.CancellableContinuationImpl;

public final class ResumeAndDismissClickListener implements View.OnClickListener {
    // Selects the value this button resumes the continuation with.
    public final int classId;
    public final CancellableContinuationImpl $continuation;
    public final Dialog $dialog;

    public ResumeAndDismissClickListener(CancellableContinuationImpl cancellableContinuationImpl, Dialog dialog, int classId) {
        this.classId = classId;
        this.$continuation = cancellableContinuationImpl;
        this.$dialog = dialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.classId) {
            case 0:
                // Resuming is skipped when the continuation has already completed, for example
                // after an earlier tap or a cancellation. The dialog is dismissed either way.
                if (!this.$continuation.isCompleted()) {
                    this.$continuation.resumeWith(Boolean.TRUE);
                }
                this.$dialog.dismiss();
                return;
            case 1:
                if (!this.$continuation.isCompleted()) {
                    this.$continuation.resumeWith(Boolean.FALSE);
                }
                this.$dialog.dismiss();
                return;
            case 2:
                // Cases 2 and 3 deliver the same result, null, to the waiting caller.
                if (!this.$continuation.isCompleted()) {
                    this.$continuation.resumeWith(null);
                }
                this.$dialog.dismiss();
                return;
            case 3:
                if (!this.$continuation.isCompleted()) {
                    this.$continuation.resumeWith(null);
                }
                this.$dialog.dismiss();
                return;
            case 4:
                CancellableContinuationImpl cancellableContinuationImpl = this.$continuation;
                // Reset and Apply are the only EditableListOverlayResult values this listener
                // produces. It never produces Cancel.
                EditableListOverlayResult editableListOverlayResult = EditableListOverlayResult.Reset;
                if (!cancellableContinuationImpl.isCompleted()) {
                    cancellableContinuationImpl.resumeWith(editableListOverlayResult);
                }
                this.$dialog.dismiss();
                return;
            default:
                CancellableContinuationImpl cancellableContinuationImpl2 = this.$continuation;
                EditableListOverlayResult editableListOverlayResult2 = EditableListOverlayResult.Apply;
                if (!cancellableContinuationImpl2.isCompleted()) {
                    cancellableContinuationImpl2.resumeWith(editableListOverlayResult2);
                }
                this.$dialog.dismiss();
                return;
        }
    }
}
