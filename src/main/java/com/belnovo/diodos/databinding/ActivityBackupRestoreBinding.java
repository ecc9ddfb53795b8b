/*
 * Holds direct references to the views of a backup-and-restore screen: a back button, a
 * backup-scope selector with its subtitle, and rows for local, LAN and WebDAV backup, local and
 * WebDAV restore, and WebDAV settings. Every field is final and set once in the constructor, so
 * callers reach each view without repeated lookups and the references never change afterwards.
 */
package com.belnovo.diodos.databinding;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.belnovo.diodos.view.BlurEngineLayout;
import com.belnovo.diodos.view.BlurredFrameLayout;

public final class ActivityBackupRestoreBinding {
  @NonNull
  public final BlurredFrameLayout backButton;

  @NonNull
  public final LinearLayout backupScopeSelector;

  @NonNull
  public final TextView backupScopeSubtitle;

  @NonNull
  public final LinearLayout btnLanBackup;

  @NonNull
  public final LinearLayout btnLocalBackup;

  @NonNull
  public final LinearLayout btnLocalRestore;

  @NonNull
  public final LinearLayout btnWebdavBackup;

  @NonNull
  public final LinearLayout btnWebdavRestore;

  @NonNull
  public final LinearLayout btnWebdavSettings;

  public ActivityBackupRestoreBinding(@NonNull BlurEngineLayout rootView,
      @NonNull BlurredFrameLayout backButton, @NonNull LinearLayout backupScopeSelector,
      @NonNull TextView backupScopeSubtitle, @NonNull LinearLayout btnLanBackup,
      @NonNull LinearLayout btnLocalBackup, @NonNull LinearLayout btnLocalRestore,
      @NonNull LinearLayout btnWebdavBackup, @NonNull LinearLayout btnWebdavRestore,
      @NonNull LinearLayout btnWebdavSettings) {
    this.backButton = backButton;
    this.backupScopeSelector = backupScopeSelector;
    this.backupScopeSubtitle = backupScopeSubtitle;
    this.btnLanBackup = btnLanBackup;
    this.btnLocalBackup = btnLocalBackup;
    this.btnLocalRestore = btnLocalRestore;
    this.btnWebdavBackup = btnWebdavBackup;
    this.btnWebdavRestore = btnWebdavRestore;
    this.btnWebdavSettings = btnWebdavSettings;
  }
}
