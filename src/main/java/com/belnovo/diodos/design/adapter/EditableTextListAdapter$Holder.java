/*
 * Wraps one row's data binding and hands its root view to RecyclerView, so binds reach the row's
 * child views through the binding.
 */
package com.belnovo.diodos.design.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.design.databinding.AdapterEditableTextListBinding;

public final class EditableTextListAdapter$Holder extends RecyclerView.ViewHolder {

	public final AdapterEditableTextListBinding binding;

	public EditableTextListAdapter$Holder(AdapterEditableTextListBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
