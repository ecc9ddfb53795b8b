/*
 * Wraps one log-file row's data binding and hands its root view to RecyclerView as the item view.
 */
package com.belnovo.diodos.design.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.design.databinding.AdapterLogFileBinding;

public final class LogFileAdapter$Holder extends RecyclerView.ViewHolder {

	public final AdapterLogFileBinding binding;

	public LogFileAdapter$Holder(AdapterLogFileBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
