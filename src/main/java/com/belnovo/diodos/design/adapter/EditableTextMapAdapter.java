/*
 * Lists key/value string pairs as editable rows, each showing a key, a value and a delete control.
 * Rows map one-to-one onto the supplied list, which is held by reference, so the count and
 * positions follow whatever that list contains when RecyclerView asks. Creating a row inflates
 * adapter_editable_text_map through data binding and wraps it in a Holder. Binding copies the
 * pair's two strings into the row and wires the delete control to a listener given the adapter and
 * that pair.
 */
package com.belnovo.diodos.design.adapter;

import android.content.Context;
import android.view.Window;
import android.graphics.drawable.ColorDrawable;
import android.graphics.Color;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.activity.SharedClickListener;
import com.belnovo.diodos.design.databinding.AdapterEditableTextMapBinding;
import com.belnovo.diodos.design.preference.TextAdapter;
import com.belnovo.diodos.design.util.I18nKt;
import com.belnovo.diodos.design.dialog.DialogSkin;
import com.belnovo.diodos.design.databinding.DialogEditableMapTextFieldBinding;

import java.util.List;

import kotlin.Pair;

public final class EditableTextMapAdapter extends RecyclerView.Adapter {

	public final Context context;
	public final List<Pair<String, String>> values;
	public final TextAdapter<String> keyAdapter;
	public final TextAdapter<String> valueAdapter;

	public EditableTextMapAdapter(
		Context context,
		List<Pair<String, String>> values,
		TextAdapter<String> keyAdapter,
		TextAdapter<String> valueAdapter
	) {
		this.context = context;
		this.values = values;
		this.keyAdapter = keyAdapter;
		this.valueAdapter = valueAdapter;
	}

	@Override
	public int getItemCount() {
		return values.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		var item = values.get(position);
		var holder2 = (EditableTextMapAdapter$Holder) holder;
		holder2.binding.keyView.setText(item.getFirst());
		holder2.binding.valueView.setText(item.getSecond());
		// The listener captures the pair object rather than its position, so it still refers to
		// the same entry if rows shift before the click.
		var onClick = new SharedClickListener(this, 23, item);
		holder2.binding.deleteView.setOnClickListener(onClick);
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		var inflater = LayoutInflater.from(context);
		var binding = AdapterEditableTextMapBinding.inflate(inflater, parent, false);
		return new EditableTextMapAdapter$Holder(binding);
	}

	/**
	 * Asks for a new key and value in a dialog titled title; OK adds the pair at the end of the
	 * list when the key is not empty, cancel adds nothing.
	 */
	public final void requestNewEntry(Context context, CharSequence title) {
		var binding = DialogEditableMapTextFieldBinding.inflate(LayoutInflater.from(context));
		var dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setTitle(title);
		dialog.setContentView(binding.getRoot());
		var window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout((int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f),
				ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		binding.dialogNegativeButton.setOnClickListener(v -> dialog.dismiss());
		binding.dialogPositiveButton.setOnClickListener(v -> {
			String key = keyAdapter.to(String.valueOf(binding.keyView.getText()));
			String value = valueAdapter.to(String.valueOf(binding.valueView.getText()));
			if (key != null && !key.isEmpty()) {
				values.add(new Pair<>(key, value != null ? value : ""));
				notifyItemInserted(values.size() - 1);
			}
			dialog.dismiss();
		});
		dialog.show();
		DialogSkin.INSTANCE.apply(dialog, I18nKt.getPrimaryColor(context));
	}
}
