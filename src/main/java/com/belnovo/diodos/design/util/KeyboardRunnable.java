/*
 * Opens the soft keyboard for a text field by posting itself in two stages, so the field has focus
 * before the input method is asked to show.
 */
package com.belnovo.diodos.design.util;

import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;

/**
 * Kind 0 focuses the field and schedules kind 1 after a short delay; kind 1 shows the soft
 * keyboard for the field.
 */
public final class KeyboardRunnable implements Runnable {
  public final int kind;
  public final TextInputEditText target;

  public KeyboardRunnable(TextInputEditText target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0 -> {
        target.requestFocus();
        // The follow-up goes through the field's own message queue and gives the focus change 300
        // ms before the keyboard is requested.
        target.postDelayed(new KeyboardRunnable(target, 1), 300L);
        return;
      }
      // Every kind other than 0 takes this branch.
      default -> {
        View view = target;
        InputMethodManager imm =
            ContextCompat.getSystemService(view.getContext(), InputMethodManager.class);
        if (imm != null) imm.showSoftInput(view, 0);
        return;
      }
    }
  }
}
