/*
 * Wraps one key/value row's data binding and hands its root view to RecyclerView, so binds reach
 * the key, value and delete views.
 */
package com.belnovo.diodos.design.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.design.databinding.AdapterEditableTextMapBinding;

public final class EditableTextMapAdapter$Holder extends RecyclerView.ViewHolder {

	public final AdapterEditableTextMapBinding binding;

	public EditableTextMapAdapter$Holder(AdapterEditableTextMapBinding binding) {
		super(binding.getRoot());
		this.binding = binding;
	}
}
