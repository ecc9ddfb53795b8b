/*
 * Wraps one log-message row's generated binding and hands its root view to RecyclerView, so binds
 * reach the row through the binding.
 */
package com.belnovo.diodos.design.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.design.databinding.AdapterLogMessageBindingImpl;

public final class LogMessageAdapter$Holder extends RecyclerView.ViewHolder {

		public final AdapterLogMessageBindingImpl binding;

		public LogMessageAdapter$Holder(AdapterLogMessageBindingImpl binding) {
			super(binding.getRoot());
			this.binding = binding;
		}
	}
