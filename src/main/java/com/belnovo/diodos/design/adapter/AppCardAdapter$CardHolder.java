/*
 * Looks up the icon, name, package-name and checkbox views of one app card once, so binding does
 * not repeat findViewById. The casts assume item_app_card holds these ids with these view types; a
 * wrong type throws ClassCastException when the holder is created.
 */
package com.belnovo.diodos.design.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.meta.R;
import com.google.android.material.checkbox.MaterialCheckBox;

public final class AppCardAdapter$CardHolder extends RecyclerView.ViewHolder {

	public final ImageView iconView;
	public final TextView appName;
	public final TextView packageName;
	public final MaterialCheckBox checkbox;

	public AppCardAdapter$CardHolder(View v) {
		super(v);
		iconView = (ImageView) v.findViewById(R.id.icon_view);
		appName = (TextView) v.findViewById(R.id.app_name);
		packageName = (TextView) v.findViewById(R.id.package_name);
		checkbox = (MaterialCheckBox) v.findViewById(R.id.checkbox);
	}
}
