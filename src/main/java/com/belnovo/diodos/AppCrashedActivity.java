/*
 * Shows a plain full-screen text view asking the user to restart the app after logging a remote
 * service crash. It closes itself three seconds later.
 */
package com.belnovo.diodos;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public final class AppCrashedActivity extends Activity {

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.e("Diodos", "AppCrashedActivity: Remote service crashed", null);
    TextView textView = new TextView(this);
    textView.setText("应用服务崩溃，请重启应用");
    textView.setTextSize(16.0f);
    textView.setPadding(32, 32, 32, 32);
    setContentView(textView);
    textView.postDelayed(this::finish, 3000L);
  }
}
