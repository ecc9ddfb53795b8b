/*
 * Holds the views of one script row, found once by id in the constructor: name, type, enable
 * radio, status indicator, status text and icon. It also keeps the owning JsScriptAdapter in
 * adapter for code that needs the adapter from a row.
 */
package com.belnovo.diodos.adapter;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;

public final class JsScriptAdapter$ScriptViewHolder extends RecyclerView.ViewHolder {
    public final RadioButton enableRadio;
    public final FrameLayout iconContainer;
    public final ImageView iconImageView;
    public final TextView nameTextView;
    public final View statusIndicator;
    public final TextView statusText;
    public final JsScriptAdapter adapter;
    public final TextView typeTextView;

    public JsScriptAdapter$ScriptViewHolder(JsScriptAdapter jsScriptAdapter, View view) {
        super(view);
        this.adapter = jsScriptAdapter;
        this.nameTextView = view.findViewById(R.id.script_name);
        this.typeTextView = view.findViewById(R.id.script_type);
        this.enableRadio = view.findViewById(R.id.script_enable_radio);
        // Kept as a plain View, so the layout may use any widget for status_indicator.
        this.statusIndicator = view.findViewById(R.id.status_indicator);
        // The statusText field is read from the script_time id; the field and id names differ.
        this.statusText = view.findViewById(R.id.script_time);
        this.iconContainer = view.findViewById(R.id.script_icon_container);
        this.iconImageView = view.findViewById(R.id.script_icon);
    }
}
