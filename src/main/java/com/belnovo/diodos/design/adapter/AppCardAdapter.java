/*
 * Shows app entries (label, package name, icon) as cards in a RecyclerView, with each card's
 * checkbox ticked when its package name is in the shared selection set. The apps list starts empty
 * and is replaced by assigning the public field. onCreateViewHolder inflates a card and wraps it
 * in a CardHolder. onBindViewHolder fills that holder and attaches a click listener built from the
 * adapter, the entry and the holder.
 */
package com.belnovo.diodos.design.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.BaseActivity;
import com.belnovo.diodos.fragment.SharedThreeValueClickListener;
import com.belnovo.diodos.meta.R;
import com.belnovo.diodos.store.model.AppInfo;

import java.util.List;
import java.util.Set;

import kotlin.collections.EmptyList;

public final class AppCardAdapter extends RecyclerView.Adapter {

	public final BaseActivity context;
	/**
	 * Kept by reference rather than copied, so changes made to the set elsewhere show up on the
	 * next bind.
	 */
	public final Set<String> selected;
	public List<AppInfo> apps;

	public AppCardAdapter(BaseActivity context, Set<String> selected) {
		this.context = context;
		this.selected = selected;
		this.apps = EmptyList.INSTANCE;
	}

	@Override
	public int getItemCount() {
		return apps.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		var holder2 = (AppCardAdapter$CardHolder) holder;
		var info = this.apps.get(position);
		holder2.appName.setText(info.getLabel());
		holder2.packageName.setText(info.getPackageName());
		holder2.iconView.setImageDrawable(info.getIcon());
		// The checkbox is set on every bind, ticked or not, so a recycled card never keeps the
		// state of its previous entry.
		boolean isSelect = selected.contains(info.getPackageName());
		holder2.checkbox.setChecked(isSelect);
		holder2.itemView.setOnClickListener(new SharedThreeValueClickListener(this, info, holder2, 10));
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		var inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.item_app_card, parent, false);
		return new AppCardAdapter$CardHolder(view);
	}

}
