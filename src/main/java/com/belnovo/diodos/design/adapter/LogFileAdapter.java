/*
 * Lists log files in a RecyclerView, with each row drawn by a data binding that reads a LogFile.
 * The logs list starts empty and is replaced by assigning the field. Binding stores the LogFile on
 * the generated binding, marks it dirty and requests a rebind. It then attaches a click listener
 * that is given the adapter and that LogFile.
 */
package com.belnovo.diodos.design.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.belnovo.diodos.LogsActivity;
import com.belnovo.diodos.SharedFunction;
import com.belnovo.diodos.activity.SharedClickListener;
import com.belnovo.diodos.design.databinding.AdapterLogFileBinding;
import com.belnovo.diodos.design.databinding.AdapterLogFileBindingImpl;
import com.belnovo.diodos.design.model.LogFile;

import java.util.List;

import kotlin.collections.EmptyList;

public final class LogFileAdapter extends RecyclerView.Adapter {

	public final LogsActivity context;
	public final SharedFunction open;
	public List<LogFile> logs;

	public LogFileAdapter(LogsActivity context, SharedFunction open) {
		this.context = context;
		this.open = open;
		this.logs = EmptyList.INSTANCE;
	}

	@Override
	public int getItemCount() {
		return logs.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		var holder2 = (LogFileAdapter$Holder) holder;
		var logFile = logs.get(position);
		// set the bound log file and schedule a rebind
		var binding = (AdapterLogFileBindingImpl) holder2.binding;
		binding.setLogFile(logFile);
		holder2.binding.rootLayout.setOnClickListener(new SharedClickListener(this, 24, logFile));
	}

	@NonNull
	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		var inflater = LayoutInflater.from(context);
		var binding = AdapterLogFileBinding.inflate(inflater, parent, false);
		return new LogFileAdapter$Holder(binding);
	}
}
