/*
 * Abstract AppCompat base for activities that receive theme-change callbacks; it declares no
 * members of its own.
 */
package com.belnovo.diodos.activity;

import androidx.appcompat.app.AppCompatActivity;

import com.belnovo.diodos.util.ThemeManager.OnThemeChangeListener;

public abstract class GroupedPageActivity extends AppCompatActivity
    implements OnThemeChangeListener {
}
