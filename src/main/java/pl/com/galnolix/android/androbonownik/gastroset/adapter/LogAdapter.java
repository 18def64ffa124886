/*
 * Shows log lines from a list the caller supplies, appending to that same list, with one text size
 * shared by every row. setTextSize rebinds all rows so the new size reaches the visible ones,
 * while addLog announces only the single new row.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import pl.com.galnolix.android.androbonownik.R;

public class LogAdapter extends RecyclerView.Adapter<LogAdapter.LogViewHolder> {
	private final ArrayList<String> items;
	/**
	 * Defaults to 10 and is passed to TextView.setTextSize(float), which reads the value as scaled
	 * pixels.
	 */
	private int textSize = 10;

	class LogViewHolder extends RecyclerView.ViewHolder {
		final View rootView;
		final TextView textView;

		LogViewHolder(View rootView) {
			super(rootView);
			this.rootView = rootView;
			textView = rootView.findViewById(R.id.logs_text);
		}
	}

	public LogAdapter(ArrayList<String> items) {
		this.items = items;
	}

	@Override
	public void onBindViewHolder(@NonNull LogViewHolder holder, int position) {
		String logString = items.get(position);
		holder.textView.setText(logString);
		holder.textView.setTextSize(textSize);
	}

	@NonNull
	@Override
	public LogViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
		return new LogViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_log_view, viewGroup, false));
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	/**
	 * Returns the index of the new row; a list that held 4 lines returns 4.
	 */
	int addLog(String logString) {
		items.add(logString);
		int index = items.size() - 1;
		if(index > -1) notifyItemInserted(index);
		return index;
	}

	public int getTextSize() {
		return textSize;
	}

}
