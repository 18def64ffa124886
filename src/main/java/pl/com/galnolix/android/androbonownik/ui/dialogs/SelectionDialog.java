/*
 * Shows an AlertDialog holding a RecyclerView of icon-and-text items, either as a list or as a
 * two-column staggered grid. show() builds a new dialog around the adapter created in the
 * constructor. A tap or long tap calls onItemPressed with the position: true dismisses the dialog
 * and false scrolls back to the top. Cancelling by back, by touching outside or with the cancel
 * button calls onCancelled. The window stays non-focusable until it has copied the activity's
 * system UI visibility.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;
import java.util.Arrays;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.commonui.RecyclerTouchListener;

/**
 * Prosty dialog bazujący na RecyclerView.
 */
public class SelectionDialog {
	
	
	private final Activity activity;			// referencja na aktywność z bazowym oknem ekranu
	private final String title;					// ewntualny tytuł okna dialogowego
	private final boolean useGrid;				// zamiast trybu ListLyaout używa GridLayout
	private final SelectionCallback callback;
	/**
	 * Built once in the constructor and reused by every show() call.
	 */
	private final RecyclerView.Adapter adapter;
	/**
	 * Assigned in show() and read by the touch listener to scroll back to the top.
	 */
	private RecyclerView listView;
	
	
	/**
	 * Both constructors set icon to null, so the row image comes from iconResId; a non-zero
	 * textResId takes precedence over text.
	 */
	public static class Item {
		
		final String text;
		final int textResId;
		final int iconResId;
		final Drawable icon;
		
		public Item(int iconResId, int textResId) {
			super();
			
			this.iconResId = iconResId;
			this.icon = null;
			this.textResId = textResId;
			this.text = "";
		}
		
		public Item(int iconResId, String text) {
			super();
			
			this.iconResId = iconResId;
			this.icon = null;
			this.textResId = 0;
			this.text = text;
		}
		
	}
	
	public interface SelectionCallback {
		
		/**
		 * Zdarzenie wybrania pozycji listy
		 * 
		 * @param view
		 * @param itemIdx
		 * @return true - zamykamy okno dialogowe
		 */
		boolean onItemPressed(View view, int itemIdx);
		
		void onCancelled();
		
	}

	private class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.ItemViewHolder> {

		final ArrayList<Item> items;
		
		class ItemViewHolder extends RecyclerView.ViewHolder {
			
			final TextView textView;
			final ImageView iconView;
			
			ItemViewHolder(View v) {
				super(v);
				
				textView = (TextView)v.findViewById(R.id.row_dialogsel_tvText);
				iconView = (ImageView)v.findViewById(R.id.row_dialogsel_img);
				
			}
		}

		/**
		 * With no items the list holds a single error entry, so the callback can still receive
		 * index 0.
		 */
		ItemAdapter(Item... _items) {
			super();

			// If no items passed on construction we force single error message
			if (_items.length == 0) {
				items = new ArrayList<>();
				items.add(new Item(0, R.string.app_err_UnexpectedError));
			}
			else {
				items = new ArrayList<>(Arrays.asList(_items));
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder (ItemViewHolder viewHolder, int position) {

			Item item = items.get(position);
			
			if (item.textResId != 0)
				viewHolder.textView.setText(item.textResId);
			else
				viewHolder.textView.setText(item.text);
			
			// When neither icon source is set nothing is called, so a recycled holder keeps its
			// previous image.
			if (item.icon != null)
				viewHolder.iconView.setImageDrawable(item.icon);
			else if (item.iconResId != 0)
				viewHolder.iconView.setImageResource(item.iconResId);
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			
            // create a new view
            View v = (View) LayoutInflater.from(parent.getContext())
            		.inflate(R.layout.rowlayout_dialogsel_stringlist, parent, false);
        
            ItemViewHolder vh = new ItemViewHolder(v);

            return vh;
		}
		
	}

	
	public SelectionDialog(Activity activity, String title, boolean useGrid, SelectionCallback callback, Item... items) {
		super();

		this.activity = activity;
		this.title = title; 
		
		this.adapter = new ItemAdapter(items);
		this.callback = callback;
		this.useGrid = useGrid;
	}
	
	public void show() {
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder.setTitle(title);
		builder.setCancelable(true);
		
		View view = activity.getLayoutInflater().inflate(R.layout.lt_dialogselection_list, (ViewGroup) activity.findViewById(R.id.lt_dialogselection_root));

		// Runs on back press or an outside touch, which setCancelable(true) allows.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {

				callback.onCancelled();
			}
		});

		// Prepare listview control holding array data buffer
		listView = (RecyclerView) view.findViewById(R.id.lt_dialogSelection_ListView);
		if (useGrid)
			listView.setLayoutManager(new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
		else
			listView.setLayoutManager(new LinearLayoutManager(activity));
		listView.setItemAnimator(new DefaultItemAnimator());
		listView.setAdapter(adapter);

		builder.setView(view);
		
		final Dialog dialog = builder.create();
		
		// Okno bez fokusu do czasu przeniesienia flag widocznosci UI z aktywnosci
		if (dialog.getWindow() != null)
			dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
		// The cancel button reports onCancelled itself, because dismiss() does not trigger the
		// OnCancelListener; the callback therefore fires once per cancel path.
		final Button cancelButton = (Button) view.findViewById(R.id.dlg_mem_btnCancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {

	    			callback.onCancelled();
	            	dialog.dismiss();
	            }
	        });
        
        // Prepare touch listeners
        listView.addOnItemTouchListener(new RecyclerTouchListener(activity, listView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            	
            	// The callback decides whether the dialog closes; when it returns false, the list
            	// is returned to its first item.
            	if (callback.onItemPressed(view, position)) {
            		dialog.dismiss();
            	}
            	else {
            		// Wymuszamy przewiniecie listy do góry
            		if (listView.getLayoutManager() != null)
            			listView.getLayoutManager().scrollToPosition(0);
            	}
            }

            // Long presses are handled exactly like taps.
            @Override
            public void onItemLongClick(View view, int position) {
            	
            	if (callback.onItemPressed(view, position)) {
            		dialog.dismiss();
            	}
            	else {
            		// Wymuszamy przewiniecie listy do góry
            		if (listView.getLayoutManager() != null)
            			listView.getLayoutManager().scrollToPosition(0);
            	}
            }
        }
        ));
        
        // Pokazujemy okno dialogowe		
		dialog.show();
		
		//Dopiero teraz ustawiamy flagi Imersive jeśli takie było main activity w momencie wywołania dialogu
		dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
		// Focus is allowed only after the window carries the activity's system UI visibility, so
		// the order of these two calls matters.
		dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		
        // Wymuszamy zastosowanie zmienionych flag okna
        WindowManager wm = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);
        if (wm != null) {
            // The window is already added by show(), so its changed attributes must be pushed
            // through the WindowManager to take effect.
            wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());
        }
		
	}
	
}
