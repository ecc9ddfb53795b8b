package com.belnovo.diodos.design.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belnovo.diodos.design.util.I18nKt;
import com.belnovo.diodos.meta.R;

import java.util.ArrayList;

/**
 * Supplies rows for a popup option list backed by strings, with one position marked as chosen.
 * Both colours are read once in the constructor. getView reuses a recycled row when one is given,
 * and sets its text, selected state, text colour and check icon for each position.
 */
public final class PopupListAdapter extends BaseAdapter {

	public final Context context;
	public final ArrayList<String> texts;
	/**
	 * Index of the chosen row; a value outside 0..size-1, such as -1, leaves every row
	 * unhighlighted.
	 */
	public final int selected;
	public final int colorText;
	public final int colorPrimary;

	public PopupListAdapter(
		Context originContext,
		ArrayList<String> texts,
		int selected
	) {
		super();
		this.context = originContext;
		this.texts = texts;
		this.selected = selected;
		this.colorText = ContextCompat.getColor(context, R.color.popup_menu_text);
		this.colorPrimary = I18nKt.getPrimaryColor(context);
	}

	@Override
	public int getCount() {
		return texts.size();
	}

	@Override
	public Object getItem(int position) {
		return texts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids come from the string's hash, so two equal texts share an id and distinct texts can
		// also collide.
		return texts.get(position).hashCode();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context)
				.inflate(R.layout.item_override_popup_option, parent, false);
		}
		var titleView = (TextView) convertView.findViewById(R.id.option_text);
		var checkView = (ImageView) convertView.findViewById(R.id.option_check);
		titleView.setText(texts.get(position));
		boolean selected = position == this.selected;
		convertView.setSelected(selected);
		if (selected) {
			int color = this.colorPrimary;
			titleView.setTextColor(color);
			checkView.setVisibility(View.VISIBLE);
			checkView.setColorFilter(color);
		} else {
			titleView.setTextColor(this.colorText);
			checkView.setVisibility(View.GONE);
			checkView.clearColorFilter();
		}
		return convertView;
	}
}
