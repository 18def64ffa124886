/*
 * DialogFragment that shows a ListAdapter in a list or grid layout chosen at construction. It
 * forwards clicks and long clicks to an ItemActionListener, passing the fragment tag as the title.
 * A true return dismisses the fragment and false moves the selection back to the first row. The
 * cancel button, back press and any dismissal report through onDismissed and the optional
 * cancelListener, and cancelReported keeps cancelListener from firing twice for one cancel.
 * onCreateDialog builds and shows a plain Dialog, copying the activity's system UI visibility
 * before the dialog gets focus.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.dialog.BaseApplication;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;

/**
 * Dialog fragment with list view.
 */
@SuppressLint("ValidFragment")
public class SelectionFragment extends DialogFragment
		implements AdapterView.OnItemClickListener, DialogInterface.OnClickListener, AdapterView.OnItemLongClickListener {

	public enum AssignMode {
		ASSIGN_FUNCTION
	}
	
	public interface ItemActionListener {
		
		boolean onItemAction(String title, AdapterView<?> parent, View view, int position, long id);

		boolean onLongItemAction(String title, AdapterView<?> parent, View view, int position, long id);
		
		void onDismissed(String title);
		
	}
	
	// Dialogs properties
	private final String title; // Dialog window title
	/**
	 * Controls both whether the cancel button gets a listener and whether back or an outside touch
	 * can cancel the dialog.
	 */
	private final boolean cancelable;
	
	// Inner components
	private View dialogView;
	private AbsListView listView;
	private final int listRes;
	private ListAdapter adapter;

	private boolean hideTitleBar;
	private final ItemActionListener listener;
	private DialogInterface.OnCancelListener cancelListener;
	/**
	 * Set by the cancel button after it calls cancelListener, so onDismiss skips a second call;
	 * onDismiss resets it.
	 */
	private boolean cancelReported;
	private final AssignMode mode;
	private final int layoutRes;
	private boolean gridMode;
	
	/**
	 * Used when the framework recreates the dialog in a restored process (a rotation keeps the
	 * retained instance). The adapter and listener are gone then, so onCreate closes it.
	 */
	public SelectionFragment() {
		this(null, false, null, null, false, null, false, null);
	}

	/**
	 * Constructor
	 * 
	 * @param title
	 * @param adapter
	 * @param listener
	 * @param cancelable
	 */
	public SelectionFragment(String title, boolean gridMode, ListAdapter adapter, ItemActionListener listener, boolean cancelable)	{
		
		this(title, gridMode, adapter, listener, cancelable, null, false, null);
	}
	
	/**
	 * Constructor
	 * 
	 * @param title
	 * @param adapter
	 * @param listener
	 * @param cancelable
	 * @param cancelListener
	 * @param hideTitlebar
	 */
	public SelectionFragment(String title, boolean gridMode,
								ListAdapter adapter, ItemActionListener listener, boolean cancelable,
								DialogInterface.OnCancelListener cancelListener, boolean hideTitlebar,
								AssignMode mode ) {

		super();
		
		this.title = title;
		this.cancelable = cancelable;
		this.adapter = adapter;
		this.listener = listener;
		this.cancelListener = cancelListener;
		this.hideTitleBar = hideTitlebar;
		this.mode = mode;
		this.gridMode = gridMode;
		
		// Calulcate rosource references
		if (gridMode) {
			this.layoutRes = R.layout.lt_dialogselection_grid;
			this.listRes = R.id.lt_dialogSelection_GridView;
		}
		else {
			this.layoutRes = R.layout.lt_dialogselection_list2;
			this.listRes = R.id.lt_dialogSelection_ListView;
		}
	}

	private String getTitle() {
		
		return this.title;
	}
	
	/**
	 * cancelListener is called and the flag set before dismiss(), because dismiss leads into
	 * onDismiss, which checks the flag.
	 */
	private void onCancelButtonClicked(View view) {

		if (this.cancelListener != null)
			this.cancelListener.onCancel(null);
		this.cancelReported = true;
		if (this.listener != null)
			this.listener.onDismissed(getTag());
		
		dismiss();
	}

	// Ukrywa pasek statusu i pasek nawigacji
	@Override
	@TargetApi(19)
	public void onResume() {
		
		// Full screen with hidden status and navigation bars applies only to Novitus-family
		// devices at KitKat or later, and is set before super.onResume.
		if (BaseApplication.getInstance().getDeviceType().isNovitusFamily()
				&& TAppAndroBiller.getInstance().isSdkAtLeast(Build.VERSION_CODES.KITKAT))
		{
			final Window window = this.getDialog().getWindow();
			
	    	window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.getDecorView().setSystemUiVisibility(
						  	  0
						    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
		                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
		                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
		                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
		                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
		                    | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
	            		);
		}
		
		super.onResume();
	}

	@Override
	public void onStart() {
	    super.onStart();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			dismiss();
		}
	}

	/**
	 * Tworzy widok wewnętrzny dialogu
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		setRetainInstance(true);
		
		// Inflated without a parent, so the dialog window supplies the layout's outer size.
		dialogView = getActivity().getLayoutInflater().inflate(layoutRes, null);
		
		// Przycisk anulowania
		if (cancelable)
			((Button)dialogView.findViewById(R.id.dlg_mem_btnCancel)).setOnClickListener(view -> onCancelButtonClicked(view));
		
		listView = ((AbsListView) dialogView.findViewById(listRes));
		listView.setAdapter(adapter);

		// Obsluga klikniec pozycji listy
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
		
		// Instancja dialogu
		Dialog dialog = new Dialog(getContext()) {
		};
		
		dialog.setCancelable(cancelable);
		
		// Back press or an outside touch then reaches onCancel, which reports onDismissed with the
		// fragment tag.
		if (cancelable)
			dialog.setOnCancelListener(this);
		
		// Only the list layout's title view is filled here; grid mode relies on updateTitleBar
		// alone.
		if (gridMode == false)
		{
			((TextView) dialogView.findViewById(R.id.selection_title)).setText(title);
		}
		
		// The fragment may not hold the dialog yet at this point, so updateTitleBar's setTitle
		// fallback takes effect only if getDialog() is non-null.
		updateTitleBar();
		
        // The window feature must be requested before content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(dialogView);
		
		WindowManager wm = (WindowManager) requireActivity().getSystemService(Activity.WINDOW_SERVICE);

		// Okno bez fokusu do czasu przeniesienia flag widocznosci UI z aktywnosci
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// Shown while not focusable; the activity's visibility flags are copied next, and only
		// then is focus allowed.
		dialog.show();

        dialog.getWindow().getDecorView().setSystemUiVisibility(requireActivity().getWindow().getDecorView().getSystemUiVisibility());
        // With hideTitleBar, FLAG_ALT_FOCUSABLE_IM is cleared together with FLAG_NOT_FOCUSABLE;
        // otherwise only FLAG_NOT_FOCUSABLE is cleared.
        dialog.getWindow().clearFlags(hideTitleBar ? WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE : WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		// Applies the changed flags to the window that show() has already added.
		wm.updateViewLayout(dialog.getWindow().getDecorView(), dialog.getWindow().getAttributes());
		
		return dialog;	
	}

	/**
	 * If hideTitleBar is set and a bar exists, the bar is hidden. Otherwise a layout title view
	 * gets the title, or the dialog title is used when there is no title view. An empty title
	 * hides the bar, while a null title is passed to setText because "".equals(null) is false.
	 */
	public void updateTitleBar() {
		
		View actionBar = (View) dialogView.findViewById(R.id.lt_dialog_mem_titleBar);
		
		if (hideTitleBar && actionBar != null)
			actionBar.setVisibility(View.GONE);
		else
		{
			// Caption of the dialog is set only if no standard dialog title border is used
			
			TextView tvTitle = (TextView) dialogView.findViewById(R.id.lt_dlgrp_title);
			
			if (tvTitle == null)
			{
				if (getDialog() != null)
					getDialog().setTitle(getTitle());
			}
			else
			{
				if ("".equals(getTitle()) == false)
					tvTitle.setText(getTitle());
				else if (actionBar != null)
					actionBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Assumes a non-null listener, which is reached only when the dialog is cancelable.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {

		listener.onDismissed(getTag());
		
		super.onCancel(dialog);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Reports any DialogInterface button click as a dismissal under the fragment tag, ignoring
		// which button was clicked.
		listener.onDismissed(getTag());
	}

	/**
	 * cancelListener is called with a null dialog on every dismissal that reaches this fragment,
	 * not only on cancellation, unless the cancel button has already called it.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {

		if (this.cancelListener != null && !this.cancelReported)
			this.cancelListener.onCancel(null);
		// Reset so a later dismissal of the same retained instance reports to cancelListener
		// again.
		this.cancelReported = false;
		
		super.onDismiss(dialog);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

		// A false return keeps the dialog open and moves the selection back to the first row.
		if (listener.onItemAction(getTag(), parent, view, position, id))
			dismiss();
		else
			listView.setSelection(0);
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

		if (listener.onLongItemAction(getTag(), parent, view, position, id))
			dismiss();
		else
			listView.setSelection(0);
		
		// Returning true consumes the long press, so no ordinary click follows it.
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A transparent window background leaves only the inflated layout's own background
		// visible.
		if(getDialog()!=null && getDialog().getWindow()!=null)
			getDialog().getWindow().setBackgroundDrawable( new ColorDrawable( android.graphics.Color.TRANSPARENT ) );
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		// For a retained instance, the dismiss message is cleared before the view is torn down, so
		// destroying the view does not send a dismissal through it.
		if(getDialog()!=null&&getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
