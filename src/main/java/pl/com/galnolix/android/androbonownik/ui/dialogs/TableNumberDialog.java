package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import order.type.OrderType;
import app.util.TextUtils;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.jsonutil.ViewUtils;

/**
 * Shows a grid of table numbers and lets a caller block in waitForResult until the user picks a
 * table, confirms or cancels. The result is -1 on cancel, 1 when there are no numbers, and the
 * picked number otherwise.
 */
public class TableNumberDialog {

    /**
     * <p>
     *     Internal state of the dialog which corresponds to what the user has done in the dialog UI.
     * </p>
     */
    private enum DialogState {
        /**
         * waitForResult keeps polling only while the state is stWaiting; moving to either other
         * state releases it.
         */
        stWaiting, stCancelled, stSelected;
    }
    
    /**
     * <p>
     *     A default implementation of the adapter for the dialog's view showing several table numbers.
     * </p>
     * <p>
     *     You may want to override it to change the view's items's look.
     * </p>
     */
    protected class TableNumberAdapter extends ArrayAdapter<Integer> {
        private final Context context;

        /**
         * Each number is added to the adapter's own list, so later changes to tableNumbers show
         * only after the adapter is cleared and refilled. A null entry throws NullPointerException
         * on intValue().
         */
        TableNumberAdapter(Context context, List<Integer> tableNumbers) {
            super(context, R.layout.rowlayout_tableno);
            this.context = context;
            
            for (Integer tn : tableNumbers) {
                add(tn.intValue());
            }
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            
            //reuse view.
            if (rowView == null) {
                // Inflate only when no recycled view is offered. attachToRoot is false because the
                // GridView adds the row itself.
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.rowlayout_tableno, parent, false);
            }

            //update the background appropriately.
            rowView.setBackgroundResource(highlightSelection? 
                R.drawable.background_item_selector :
                R.drawable.listsitem_border
            );
            
            TextView tvName = (TextView)rowView.findViewById(R.id.row_tableno_tvTableNo);
            tvName.setText(String.valueOf(getItem(position)));
            
            return rowView;
        }
    }
    
    /** The Numbers of tables to select from to be shown in the grid. */
    final List<Integer> tableNumbers;
    final protected Activity activity;
    /** 
     * <p>
     *     The ultimate table number selected by the user, 
     *     or a negative number preceding user seection.
     * </p>
     */
    private int selectedTableNo = -2;
    /** The dialog being shown. */
    protected AlertDialog dialog;
    /** The current state of the dialog. */
    private DialogState state = DialogState.stWaiting;
    /** Is the number of people seating at the table selected supposed to be asked for? */
    protected boolean showPeopleCount;
    /** Is the type of the order being taken supposed to be asked for? */
    protected boolean showOrderType;
    /**
     * Assigned only in show(). create() skips show() only when neither order type nor people count
     * is asked, so the getters never read them unset.
     */
    private RadioGroup orderTypeGroup;
    private EditText peopleEditText;
    private LinearLayout peopleLayout;

    private int titleRes;
    
    /**
     * create() always passes true here; CustomTableNumberDialog passes false.
     */
    private boolean highlightSelection;
    
    /** 
     * <p>
     *     Constructor instantiating the dialog.
     * </p>
     * 
     * @param tableNumbers Table numbers to be selected from. 
     */
    TableNumberDialog(List<Integer> tableNumbers, Activity currentActivity, boolean selectOrderType, int titleResId, boolean highlightSelection, boolean selectPeopleCount) {
        activity = currentActivity;
        this.tableNumbers = tableNumbers;
        showOrderType = selectOrderType;
        showPeopleCount = selectPeopleCount;
        titleRes = titleResId;
        this.highlightSelection = highlightSelection;
    }

    /**
     * -1 marks the cancelled result; the state change releases waitForResult.
     */
    private void cancel() {
        selectedTableNo = -1;
        setState(DialogState.stCancelled);
    }
    
    /**
     * -1 is RadioGroup's value for no checked button.
     */
    private boolean hasCheckedOrderType(RadioGroup orderTypeGroup) {
    	return (orderTypeGroup.getCheckedRadioButtonId() != -1);
    }
	    
	/**
	 * Always passes when the people count isn't asked; otherwise the text must pass
	 * ViewUtils.isPositiveInt.
	 */
	private boolean isPeopleCountValid() {
		return !showPeopleCount || ViewUtils.isPositiveInt(peopleEditText.getText());
	}

    /**
     * selectedTableNo is left as it is: the grid pick, or 1 when there were no tables. Dismisses
     * through the field, not the parameter.
     */
    private void confirm(DialogInterface dialog, int id) {
        setState(DialogState.stSelected);
        TableNumberDialog.this.dialog.dismiss();
    }

    /**
     * Enables or disables OK after each change; the show listener disables it at first. A picked
     * table (or an empty list), a valid people count and, if asked, a checked order type are
     * needed. Takeaway enables OK even without a table.
     */
    private void updateOkButton() {
    	boolean enabled = false;
    	if ((selectedTableNo > 0 || tableNumbers.isEmpty()) && isPeopleCountValid()) {
	    	if (!showOrderType || hasCheckedOrderType(orderTypeGroup)) {
	    		enabled = true;
	    	}
    	} else {
    		if (orderTypeGroup.getCheckedRadioButtonId() == R.id.takeaway) {
    			enabled = true;
    		}
    	}
    	dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
    }
    
	private void onOrderTypeChanged(RadioGroup group, int checkedId) {
		updateOkButton();
	}

    /**
     * Runs on show, so OK starts disabled until updateOkButton lets it through.
     */
    private void disableOkButton(DialogInterface dialog) {
    	TableNumberDialog.this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Synchronized because waitForResult reads the state from another thread while UI listeners
     * write it.
     */
    private synchronized void setState(DialogState state) {
        this.state = state;
    }
    
    private synchronized DialogState getState() {
        return state;
    }
    
    /** 
     * <p>
     *     Instantiates a dialog.
     *     Optionally returns the selected table right away not showing the dialog at all.
     *     If this happens this happens when there are no table numbers to select from
     *     and it is not required to ask for the type of the order or for the number of people seating at the table.
     * </p>
     * 
     * @param tableNumbers A list of table numbers an operator will select from.
     * @param currentActivity An activity the dialog is supposed to belong to.
     * @param mayCancel A flag telling if the dialog may be cancelled.
     * @param showOrderType Is an operator supposed to choose the type of the order to be accomplished through the dialog?
     * @return An instance of the {@link TableNumberDialog} made.
     */
    public static TableNumberDialog create(
        List<Integer> tableNumbers, 
        Activity currentActivity, 
        boolean mayCancel, 
        boolean showOrderType, 
        boolean showPeopleCount,
        int titleRes
    ) {
        // Grid selection is always highlighted for dialogs made here.
        TableNumberDialog td = new TableNumberDialog(tableNumbers, currentActivity, showOrderType, titleRes, true, showPeopleCount);
        
        if (tableNumbers.isEmpty()) {
            // With no tables to choose from, 1 stands as the table number.
            td.selectedTableNo = 1;
            if (!showOrderType && !showPeopleCount) {
                // Nothing to ask, so no dialog: waitForResult returns 1 after its first 50 ms
                // sleep.
                td.setState(DialogState.stSelected);
            } else {
                td.show(mayCancel);
            }
        } else {
            td.show(mayCancel);            
        }

        return td;
    }
    
    /** 
     * <p>
     *     Returns the type of the order.
     * </p>
     * 
     * @return The type of order if it has been asked for during dialog execution, the <code>null</code> value otherwise.
     */
    public OrderType getOrderType() {
		// null when the order type isn't asked or no button is checked.
		OrderType ot = null;
    	if (showOrderType) {
    		switch (orderTypeGroup.getCheckedRadioButtonId()) {
    			case R.id.dineIn:
    				ot = OrderType.EAT_IN;
    				break;
    			case R.id.takeaway:
    				ot = OrderType.TAKEAWAY;
    				break;
    		}
    	}
    	return ot;
    }

    /** 
     * <p>
     *     Returns the number of the people at the table.
     * </p>
     * 
     * @return The number of people if it has been asked for during dialog execution, the <code>null</code> value otherwise.
     */
    public Integer getPeopleCount() {
    	if (showPeopleCount) {
    		try {
    			// Empty, non-numeric or out-of-int-range text yields null through the catch.
    			return Integer.parseInt(peopleEditText.getText().toString());
    		} catch (Exception ex) {
    			return null;
    		}
    	} else {
    		return null;
    	}
    }

    /**
     * <p>
     *     Shows the dialog.
     * </p>
     * @param mayCancel Tells whether the dialog may be cancelled.
     */
    protected void show(boolean mayCancel) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

        // -1 means no title; CustomTableNumberDialog passes -1.
        if (titleRes > -1) {
        	builder.setTitle(titleRes); 
        }
        
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View tableNoScroll = inflater.inflate(
            R.layout.dialog_tablenumber, 
            (ViewGroup) activity.findViewById(R.id.lt_tableno_root)
        );
        
        if (mayCancel) {
            builder.setCancelable(true);
            // The cancel-labelled button and the OnCancelListener both end in cancel(), so a
            // waiting caller gets -1 either way.
            builder.setNegativeButton(R.string.app_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
	                cancel();
				}
            });
        } else {
            builder.setCancelable(false);
        }
        
        // A confirm button is added only when more than a table must be entered; otherwise a grid
        // tap ends the dialog.
        if (showOrderType || showPeopleCount) {
	        builder.setPositiveButton("Zapisz", 
	        	(dialog, which) -> {
	        		confirm(dialog, which);
	        	}
	        );
        }
        
        // Looked up even when hidden, so updateOkButton can always read the radio group.
        orderTypeGroup = (RadioGroup)tableNoScroll.findViewById(R.id.orderType);
        peopleEditText = (EditText)tableNoScroll.findViewById(R.id.peopleAtTable);
        peopleLayout = (LinearLayout)tableNoScroll.findViewById(R.id.peopleAtTableLayout);
        
        final GridView gridView = (GridView)tableNoScroll.findViewById(R.id.dialog_tablenumber);
        gridView.setAdapter(new TableNumberAdapter(activity, tableNumbers));
        
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Checking the item and activating the view together let the selector background
                // show the pick.
                if (highlightSelection) {
                    //mark the selected row in the ListView setting the corresponding property.
                    gridView.setItemChecked(position, true);
                    view.setActivated(true);
                }
                
                // set the selected table number.
                selectedTableNo = ((Integer)parent.getItemAtPosition(position)).intValue();
                
                // With extra questions a tap only records the pick and re-checks OK; otherwise it
                // finishes the dialog at once.
                if (showOrderType || showPeopleCount) {
                	updateOkButton();
                } else {
                    //unblock the dialog.
                    setState(DialogState.stSelected);
                    dialog.dismiss();
                }
            }
        });
        
        if (!showOrderType) {
        	orderTypeGroup.setVisibility(View.GONE);
        }
        if (!showPeopleCount) {
        	peopleLayout.setVisibility(View.GONE);
        } else {
        	peopleEditText.requestFocus();
        }
        
        orderTypeGroup.setOnCheckedChangeListener(
        	(group, checkedId) -> {
        		onOrderTypeChanged(group, checkedId);
        	}
        );
        
        // OK is re-evaluated after every edit of the people count.
        peopleEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				updateOkButton();
			}
		});
        
        builder.setView(tableNoScroll);
        // Assigned before show so listeners that use the dialog field see it.
        dialog = builder.create();
        // Dismissed without a choice, for example when the activity finishes, counts as cancelled.
        dialog.setOnDismissListener(d -> {
            synchronized (TableNumberDialog.this) {
                if (state == DialogState.stWaiting)
                    cancel();
            }
        });
        dialog.setOnShowListener(d -> {
        	disableOkButton(d);
		});

        dialog.show();
    }
    
    /** 
     * <p>
     *     Blocks the calling thread waiting for the user to make selection in the dialog.
     * </p>
     * @return The number of the table the operator has selected.
     */
    public int waitForResult() {
        // Sleeps at least once, then polls every 50 ms. Must not run on the UI thread: the
        // listeners that change the state run there and could never fire.
        do {
            TextUtils.sleep(50);
        } while (getState() == DialogState.stWaiting);
        return selectedTableNo;
    }
}
