package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import app.dialog.BaseApplication;
import pl.com.galnolix.android.androbonownik.R;

/**
 * <p>
 *     A dialog allowing an operator to customize the set of tables by changing their numbers.
 * </p>
 */
public class CustomTableNumberDialog extends TableNumberDialog {

    /** 
     * <p>
     *     An event listener invoked after the OK button of the table number edit dialog has been clicked. 
     * </p>
     * <p>
     *     When invoked it validates the entered number and, if it is valid and unique,
     *     puts it at the edited position of the table numbers.
     * </p>
     */
    private class TableNumberEditClickListener implements View.OnClickListener {
        /**
         * Position and row view of the cell being edited, plus the edit dialog, which is closed
         * only on valid input.
         */
        private final int position;
        private final EditText editText;
        private final View itemView;
        private final Dialog dialog;
        
        TableNumberEditClickListener(Dialog d, EditText et, int p, View v) {
            dialog = d;
            editText = et;    
            position = p;
            itemView = v;
        }

        @Override
        public void onClick(View v) {
        	String txt = editText.getText().toString();
        	
        	// Rejects empty input and leading zeros, so "0" and "07" fail. With the 3-character
        	// filter, accepted values stay at most 999.
        	if (txt.startsWith("0") || txt.isEmpty()) {
    			editText.setError(BaseApplication.getInstance().getText(R.string.pl_com_galnolix_android_androbiller_tableNoDialog_numberRangeError));
    		} else {
	            // The cell's own current number counts as available, so confirming it unchanged is
	            // allowed.
	            if (isAvailableAt(Integer.parseInt(txt), position)) {
	                ((TextView)itemView.findViewById(R.id.row_tableno_tvTableNo)).setText(editText.getText().toString());
	                Integer newNo = Integer.parseInt(txt);
	                // The list is kept ascending, so the edited number may move to another cell.
	                // This edits the caller's list in place, which must be mutable.
	                tableNumbers.set(position, newNo);
		            Collections.sort(tableNumbers);
	                adapter.notifyDataSetChanged();
	                dialog.dismiss();
	    
	                // redraw the items.
	                adapter.clear();
	                adapter.addAll(tableNumbers);
	            } else {
	    			editText.setError(BaseApplication.getInstance().getText(R.string.pl_com_galnolix_android_androbiller_tableNoDialog_numberAlreadyExist));
	            }
    		}
        }
    }
    
    private class TableNumberItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
            int no = tableNumbers.get(position);
            final EditText editText = new EditText(activity);
            // At most 3 digits can be typed.
            editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(3)});
            
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
            dialog.setTitle(R.string.pl_com_galnolix_android_androbiller_tableNoDialog_setTableNumber);
            editText.setText(String.valueOf(no), TextView.BufferType.EDITABLE);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            dialog.setCancelable(true);
            dialog.setNegativeButton(R.string.app_cancel, null);
            // Empty placeholder; the real handler is attached after show.
            dialog.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setView(editText);
    
            AlertDialog alertDialog = dialog.create();
            // ensure the keyboard will show up afterwards:
            alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    
            // The positive button's listener is replaced after show, so invalid input keeps the
            // dialog open with an error.
            alertDialog.show();
            // setup the custom OnClickListener hence preventing the dismissal of the dialog by the system's listener:
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new TableNumberEditClickListener(alertDialog, editText, position, view)
            );
        }
    }
    
    private TableNumberAdapter adapter;
    /**
     * Snapshot taken at construction, used on OK to detect whether anything changed.
     */
    private List<Integer> originalNumbers = new LinkedList<>();
    
    private CustomTableNumberDialog(List<Integer> tableNumbers, Activity currentActivity) {
        // No order type, no title (-1), no highlighting, no people count.
        super(tableNumbers, currentActivity, false, -1, false, false);
        originalNumbers.addAll(tableNumbers);
    }

    /**
     * <p>
     *     Creates a {@link CustomTableNumberDialog} instance for a given set of table numbers.
     * </p>
     * 
     * @param tableNumbers The set of table numbers to be customized.
     * @param currentActivity An <code>Activity</code> to which the dialog is supposed to belong.
     * @param mayCancel Tells whether the dialog may be canceled.
     * @return The instance created.
     */
    public static CustomTableNumberDialog create(List<Integer> tableNumbers, Activity currentActivity, boolean mayCancel) {
        CustomTableNumberDialog ctnd = new CustomTableNumberDialog(tableNumbers, currentActivity);
        
        // No dialog is shown for an empty list.
        if (tableNumbers.size() != 0) {
            ctnd.show(mayCancel);
        }
        
        return ctnd;
    }

    /**
     * <p>
     *     Tells whether the edited table number may appear at a given position which means it must be unique in the table set. 
     * </p>
     *  
     * @param no The edited table number.
     * @param no_pos The position within the table set to insert the edited table number.
     * @return Whether the edited number does not conflict with any other one within the table set.
     */
    private boolean isAvailableAt(int no, int no_pos) {
        // Example: with [3, 5, 7], setting position 1 to 5 passes; setting it to 7 fails.
        return !tableNumbers.contains(no) || tableNumbers.get(no_pos) == no;
    }

    @Override
    protected void show(boolean mayCancel) {
    	AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle(R.string.pl_com_galnolix_android_androbiller_tableNoDialog_tableCustomNumbers);
        
        final LayoutInflater inflater = activity.getLayoutInflater();
        final View tableNoScroll = inflater.inflate(
            R.layout.dialog_tablenumber, 
            (ViewGroup) activity.findViewById(R.id.lt_tableno_root) 
        );
        final GridView gridView = (GridView)tableNoScroll.findViewById(R.id.dialog_tablenumber);
        final RadioGroup dgOrderType = (RadioGroup)tableNoScroll.findViewById(R.id.orderType);
        if (!showOrderType) {
            dgOrderType.setVisibility(View.GONE);
        }
        
        adapter = new TableNumberAdapter(activity, tableNumbers);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new TableNumberItemClickListener());
        
        dialog.setView(tableNoScroll);
        dialog.setPositiveButton(R.string.app_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Element-wise, in order. Because edits re-sort, renumbering that ends with the
                // same numbers counts as unchanged and saves nothing.
                if (originalNumbers.equals(tableNumbers)) {
                    return;
                }

                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
                // Stored in List.toString form, e.g. "[1, 2, 5]".
                editor.putString("tbNumbers", tableNumbers.toString());
                editor.putBoolean("tbNumbersWasCustomDefined", true);
                editor.apply();
            }
        });

        if (mayCancel) {
            dialog.setCancelable(true);
            dialog.setNegativeButton(R.string.app_cancel, null);
        } else {
            dialog.setCancelable(false);
        }

        // Stored in the base field so inherited code refers to this dialog.
        super.dialog = dialog.show();
        super.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setVisibility(View.VISIBLE);
    }
}
