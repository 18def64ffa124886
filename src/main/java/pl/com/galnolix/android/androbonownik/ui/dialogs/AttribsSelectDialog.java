/*
 * Shows a multi-choice list of attributes and lets another thread block until the user confirms or
 * gives up. show builds the instance with a preselected set and opens the dialog. The dialog's
 * listeners then edit the shared selected set and move the state out of stWaiting. awaitResult
 * polls that state and builds a SelectionResult from the set, in the order of the full item list.
 * Cancel, the negative button or a dismissal without OK empties the set, so a cancelled result
 * carries no items.
 */
package pl.com.galnolix.android.androbonownik.ui.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.util.TextUtils;
import pl.com.galnolix.android.androbonownik.R;

public class AttribsSelectDialog {

    public enum ResultType {
        rtSelected,
        rtCancelled
    }

    private enum SelectionState {
        stWaiting,
        stCancelled,
        stSelected
    }

    /**
     * Inner, non-static result holder; in this class only awaitResult creates it, so type and
     * items come from the same finished state.
     */
    public class SelectionResult {
        // rezultat operacji
        public final ResultType type;
        // wybrane atrybuty
        public final String[] items;

        private SelectionResult(ResultType type, String[] items) {
            this.type = type;
            this.items = items;
        }
    }

    // lista elementów do wyboru
    private final String[] items;

    // wybrane elementy
    private final HashSet<String> selected = new HashSet<>();

    // Aktywność macierzysta okna
    private final Activity activity;

    // aktualny stan okna
    private SelectionState state = SelectionState.stWaiting;

    // Konstruktor okna
    private AttribsSelectDialog(
            String[] allItems,
            String[] preSelected,
            Activity activity
    ) {
        this.items = allItems;
        this.activity = activity;

        // Duplicates in preSelected collapse in the set. Entries absent from allItems stay in the
        // set but are neither checked in the list nor returned. preSelected must not be null.
        Collections.addAll(selected, preSelected);
    }

    // Konwersja zbioru zaznaczonych elementów do tablicy stanów dla dialogu
    private boolean[] toCheckedArray(String[] items, HashSet<String> selected) {
        // Maps each item to whether the set holds it; e.g. items {A,B,C} with selected {C,X} gives
        // {false,false,true}.
        boolean[]result = new boolean[items.length];
        for (int i=0; i<items.length; i++)
            result[i] = selected.contains(items[i]);
        return result;
    }

    // Konwersja zbioru zaznaczonych elementów do tablicy
    private String[] selectedItems () {
        // Walks this.items rather than the set, so the output follows list order and drops extras:
        // items {A,B,C} with selected {C,A,X} returns {A,C}.
        List<String> items = new ArrayList<>();
        for (String item : this.items)
            if (selected.contains(item))
                items.add(item);
        return items.toArray(new String[]{});
    }

    private class ItemCheckListener implements DialogInterface.OnMultiChoiceClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
            // which indexes the items array given to setMultiChoiceItems; the bound check ignores
            // any position outside it.
            if (which < items.length) {
                if (isChecked)
                    selected.add(items[which]);
                else
                    selected.remove(items[which]);
            }
        }
    }

    private class PositiveClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only OK sets stSelected; the dismissal that follows the click finds the state no
            // longer stWaiting and keeps the selection.
            setState(SelectionState.stSelected);
        }
    }

    private class NegativeClickListener implements DialogInterface.OnClickListener {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The set is cleared before the state changes, and awaitResult reads it only after
            // seeing a non-waiting state, so it gets an empty array.
            selected.clear();
            setState(SelectionState.stCancelled);
        }
    }

    private class CancelListener implements DialogInterface.OnCancelListener {
        @Override
        public void onCancel(DialogInterface dialog) {
            selected.clear();
            setState(SelectionState.stCancelled);
        }
    }

    /**
     * Synchronized so the polling thread sees the value written by the listeners.
     */
    private synchronized SelectionState getState() {
        return state;
    }

    // Ustawia aktualny stan okna
    private synchronized void setState(SelectionState state) {
        this.state = state;
    }

    // Wyświetla okno
    private void showDialog(boolean cancelable) {
        // tworzymy okno
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.attribsDialog_selectAttribs);

        // ustawiamy obsługę okna
        if (cancelable) {
            builder.setCancelable(true);
            builder.setNegativeButton(R.string.app_cancel, new NegativeClickListener());
            builder.setOnCancelListener(new CancelListener());
        }
        else
            builder.setCancelable(false);

        // ustawiamy obsługę przycisku zatwierdzenia wyboru
        builder.setPositiveButton(R.string.app_ok, new PositiveClickListener());

        // przygotowujemy tablicę stanu pól wyboru w oknie
        final boolean[] checkedArray = toCheckedArray(items, selected);

        // wyświetlamy listę elementów do wyboru
        builder.setMultiChoiceItems(items, checkedArray, new ItemCheckListener());
        // Dismissed without a choice, for example when the activity finishes, counts as cancelled.
        builder.setOnDismissListener(d -> {
            // Locks the same monitor as getState and setState, so the check and the change act as
            // one step and cannot overwrite a stSelected already set by OK.
            synchronized (AttribsSelectDialog.this) {
                if (state == SelectionState.stWaiting) {
                    selected.clear();
                    state = SelectionState.stCancelled;
                }
            }
        });
        builder.show();
    }

    // Wyświetla okno
    public static AttribsSelectDialog show(
            String[] allItems,
            String[] preSelected,
            Activity activity,
            boolean cancelable) {

        // Call from the UI thread, since the dialog is created and shown here; the returned
        // instance is then used for awaitResult.
        AttribsSelectDialog result = new AttribsSelectDialog(allItems, preSelected, activity);
        result.showDialog(cancelable);
        return result;
    }

    // Zwraca wybrane atrybuty
    public SelectionResult awaitResult() {
        // czekamy na zdarzenia interfejsu
        while (true) {
            TextUtils.sleep(10);
            if (getState() != SelectionState.stWaiting)
                break;
        }
        // Every non-selected end state, whether from cancel, the negative button or a dismissal,
        // maps to rtCancelled.
        ResultType result = (getState() == SelectionState.stSelected) ? ResultType.rtSelected : ResultType.rtCancelled;
        String[] selItems = selectedItems();
        return new SelectionResult(result, selItems);
    }
}
