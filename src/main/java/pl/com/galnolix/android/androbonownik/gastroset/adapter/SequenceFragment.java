/*
 * Lets the user put each line of the current receipt into one of five kitchen sequence groups,
 * using five mutually exclusive checkboxes per row. onViewCreated builds a flat row list through a
 * BackgroundTask: each ordinary item not flagged by isStorno becomes one row, and each gastroset
 * item is applied and expanded into one row per selected set line. Checking a box writes its
 * number to the row's item, unchecking writes 999, and either write sets dataChanged. When the
 * view is destroyed after changes, the receipt is marked modified, every gastroset accepts its
 * edits, and the activity restores its undo. The updatingChecks flag, shared by binding and the
 * check listeners, stops checkbox changes made by code from being written as user choices.
 */
package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.logging.Level;

import app.dialog.BaseApplication;
import app.data.DataException;
import app.gastro.set.ProductType;
import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.application.AndroBaseApp;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.order.OrderLine;
import pl.com.galnolix.android.androbonownik.order.ProductSet;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

public class SequenceFragment extends Fragment {

    /**
     * Read in onViewCreated and used again in onDestroyView to commit the edits.
     */
    private Receipt receipt;
    private TextView emptyView;
    private ConstraintLayout headerLayout;
    private RecyclerView recyclerView;
    private SequenceAdapter adapter;

    /**
     * True while code itself is changing checkboxes, so check listeners ignore the events this
     * raises. It is set and cleared around bind-time resets and around the unchecking of sibling
     * boxes.
     */
    private boolean updatingChecks = false;
    /**
     * Set by any sequence write and checked in onDestroyView to decide whether the receipt must be
     * marked modified and its sets accepted.
     */
    private boolean dataChanged = false;

    /**
     * Wraps either a receipt item or a gastroset line. Each constructor sets exactly one of them
     * and leaves the other null.
     */
    private class SequenceItem {
        private final ReceiptItem orderItem;
        private final OrderLine gastrosetItem;

        SequenceItem(ReceiptItem item) {
            this.orderItem = item;
            this.gastrosetItem = null;
        }

        SequenceItem(OrderLine item) {
            this.orderItem = null;
            this.gastrosetItem = item;
        }

        /**
         * Returns the receipt item's kitchen order or the set line's order. The value -1, for a
         * row with neither, matches no checkbox when the row is bound.
         */
        int getSeq() {
            if (orderItem != null)
                return orderItem.getOrderForKitchen();
            if (gastrosetItem != null)
                return gastrosetItem.getOrder();
            return -1;
        }

        /**
         * Set lines get a "- " prefix so they read as sub-lines of their set. A product named
         * "Fries" shows as "- Fries".
         */
        String getLabel() {
            if (orderItem != null)
                return orderItem.getProduct().getName();
            return String.format("- %s",
                    gastrosetItem != null ? gastrosetItem.getProduct().getProductItem().getName() : null);
        }

        boolean isGastrosetItem() {
            return gastrosetItem != null;
        }

        /**
         * Marks the screen changed even if the value is unchanged. Receipt items take the value
         * directly, while set lines store it as an edited order that is only accepted later in
         * onDestroyView.
         */
        void applySequence(int seqType) {
            dataChanged = true;
            if (orderItem != null) {
                orderItem.setOrderForKitchen(seqType);
            }
            if (gastrosetItem != null) {
                gastrosetItem.setEditedOrder(seqType);
            }
        }
    }

    private class SequenceAdapter extends RecyclerView.Adapter<SequenceAdapter.ItemViewHolder> {

        class ItemViewHolder extends RecyclerView.ViewHolder {
            final CheckBox checkBox1;
            final CheckBox checkBox2;
            final CheckBox checkBox3;
            final CheckBox checkBox4;
            final CheckBox checkBox5;
            final TextView nameView;
            final ColorStateList defaultTextColors;

            ItemViewHolder(View view) {
                super(view);

                nameView = view.findViewById(R.id.row_seq_tvName);
                // The original text colors are captured before any change, so a recycled holder
                // can restore them after it showed a gray set line.
                defaultTextColors = nameView.getTextColors();
                checkBox1 = view.findViewById(R.id.row_seq_rb1);
                checkBox2 = view.findViewById(R.id.row_seq_rb2);
                checkBox3 = view.findViewById(R.id.row_seq_rb3);
                checkBox4 = view.findViewById(R.id.row_seq_rb4);
                checkBox5 = view.findViewById(R.id.row_seq_rb5);
            }
        }

        final ArrayList<SequenceItem> items;

        SequenceAdapter(ArrayList<SequenceItem> list) {
            items = list;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public SequenceAdapter.ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final View itemView = LayoutInflater
                    .from(parent.getContext())
                    .inflate(R.layout.rowlayout_sequenceitem, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final SequenceItem item = items.get(position);

            // Fresh listeners are attached on every bind. Each one knows its group number and the
            // other four boxes of the same row, so it follows the item currently bound.
            holder.checkBox1.setOnCheckedChangeListener(new SequenceCheckListener(item, 1,
                    holder.checkBox1, holder.checkBox2, holder.checkBox3, holder.checkBox4, holder.checkBox5));
            holder.checkBox2.setOnCheckedChangeListener(new SequenceCheckListener(item, 2,
                    holder.checkBox2, holder.checkBox1, holder.checkBox3, holder.checkBox4, holder.checkBox5));
            holder.checkBox3.setOnCheckedChangeListener(new SequenceCheckListener(item, 3,
                    holder.checkBox3, holder.checkBox1, holder.checkBox2, holder.checkBox4, holder.checkBox5));
            holder.checkBox4.setOnCheckedChangeListener(new SequenceCheckListener(item, 4,
                    holder.checkBox4, holder.checkBox1, holder.checkBox2, holder.checkBox3, holder.checkBox5));
            holder.checkBox5.setOnCheckedChangeListener(new SequenceCheckListener(item, 5,
                    holder.checkBox5, holder.checkBox1, holder.checkBox2, holder.checkBox3, holder.checkBox4));

            holder.nameView.setText(item.getLabel());
            if (item.isGastrosetItem()) {
                holder.nameView.setTextColor(Color.DKGRAY);
            } else {
                holder.nameView.setTextColor(holder.defaultTextColors);
            }

            // The guard is raised before the resets because the new listeners are already
            // attached. Without it, each uncheck would write 999 to the item and mark the data
            // changed on every bind.
            updatingChecks = true;
            holder.checkBox1.setChecked(false);
            holder.checkBox2.setChecked(false);
            holder.checkBox3.setChecked(false);
            holder.checkBox4.setChecked(false);
            holder.checkBox5.setChecked(false);
            // A sequence of 3 leaves only box 3 checked. Any value outside 1 to 5, such as 999 or
            // -1, leaves all five boxes unchecked.
            switch (item.getSeq()) {
                case 1: {
                    holder.checkBox1.setChecked(true);
                    break;
                }
                case 2: {
                    holder.checkBox2.setChecked(true);
                    break;
                }
                case 3: {
                    holder.checkBox3.setChecked(true);
                    break;
                }
                case 4: {
                    holder.checkBox4.setChecked(true);
                    break;
                }
                case 5: {
                    holder.checkBox5.setChecked(true);
                    break;
                }
                default: {
                    holder.checkBox1.setChecked(false);
                    holder.checkBox2.setChecked(false);
                    holder.checkBox3.setChecked(false);
                    holder.checkBox4.setChecked(false);
                    holder.checkBox5.setChecked(false);
                    break;
                }
            }
            updatingChecks = false;
        }
    }

    /**
     * Keeps the checkboxes of one row acting like a radio group that can also be fully cleared,
     * and writes the chosen group to the item.
     */
    private class SequenceCheckListener implements CompoundButton.OnCheckedChangeListener {
        private final CheckBox checkBox;
        private final CheckBox[] otherCheckBoxes;
        private final SequenceItem item;
        private final int option;

        SequenceCheckListener(SequenceItem item, int option, CheckBox checkBox, CheckBox... other) {
            this.checkBox = checkBox;
            this.otherCheckBoxes = other;
            this.item = item;
            this.option = option;
        }

        /**
         * For example, checking box 2 while box 4 is checked: box 4 is unchecked, its listener
         * returns early because of the guard, and the item gets 2. The user clearing the checked
         * box writes 999, and finally always lowers the guard, even if a write throws.
         */
        @Override
        public void onCheckedChanged(CompoundButton button, boolean isChecked) {
            // ignore changes caused by unchecking the other boxes below
            if (updatingChecks)
                return;
            updatingChecks = true;
            try {
                if (isChecked) {
                    for (CheckBox cb : otherCheckBoxes) {
                        cb.setChecked(false);
                    }
                    item.applySequence(option);
                } else {
                    item.applySequence(999);
                }
            } finally {
                updatingChecks = false;
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_help) {
            showHelp();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // recyclerView was found in onCreateView, which runs before this method.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        try {
            // The receipt is read before the task starts; compute and the later commit in
            // onDestroyView both work on this same receipt.
            receipt = TAppAndroBiller.getInstance().getCurrentReceipt();
            new BackgroundTask<>(getActivity(), new BackgroundTask.Callback2<ArrayList<SequenceItem>>() {

                @Override
                public ArrayList<SequenceItem> compute() throws DataException {
                    final ArrayList<SequenceItem> result = new ArrayList<>();
                    for (int i = 0; i < receipt.getItemCount(); i++) {
                        ReceiptItem item = receipt.getItem(i);
                        if (item.isStorno())
                            continue;
                        // A gastroset must be applied to the session before its selected lines can
                        // be listed. A DataException is logged as severe and rethrown, so no
                        // partial list is returned.
                        if (item.getProduct().getProductType() == ProductType.v06_GASTROSET) {
                            try {
                                ProductSet gastroSet = item.getGastroSet();
                                gastroSet.applyGastroSet(TAppAndroBiller.getInstance().getSession());
                                for (OrderLine line: gastroSet.getSelectedLines()) {
                                    result.add(new SequenceItem(line));
                                }
                            } catch (DataException e) {
                                BaseApplication.getLogger().log(Level.SEVERE, e.getMessage(), e);
                                throw e;
                            }
                        } else {
                            result.add(new SequenceItem(item));
                        }
                    }
                    return result;
                }

                @Override
                public void onResult(ArrayList<SequenceItem> result) {
                    // A null result leaves the screen as it is, with no adapter set.
                    if (result == null)
                        return;

                    // An empty list hides the rows and the column header and shows the empty-state
                    // text instead.
                    if (result.size() ==0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        headerLayout.setVisibility(View.VISIBLE);
                    }

                    adapter = new SequenceAdapter(result);
                    recyclerView.setAdapter(adapter);
                }
            }, null).startTask();
        } catch (Exception e) {
            // Failures while starting, such as reading the current receipt, show an error dialog
            // with the cause.
            AndroBaseApp.getProvider().showErrorWithCause(getActivity(),
                    getString(R.string.alertUi_error),
                    getString(R.string.fragment_receiptitems_cannotShowItems),
                    e);
        }

        // Cleared after setup so that only later user edits count as changes.
        dataChanged = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the toolbar title and shows the action bar only when attached to an activity.
        // setHasOptionsMenu makes the menu callbacks below run.
        TAppAndroBiller.openBaseActivityIfNotReady(getActivity());

        if (getActivity() !=null) {
            ((BaseActivity)getActivity()).setToolbarTitle(getString(R.string.title_activity_sequence));
            ((BaseActivity)getActivity()).getSupportActionBar().show();
        }
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Relies on the menu already holding action_help, because findItem returns null when the
        // item is absent.
        menu.findItem(R.id.action_help).setVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_sequence, container, false);

        emptyView = view.findViewById(R.id.seq_tv_no_data);
        headerLayout = view.findViewById(R.id.seq_header);
        recyclerView = view.findViewById(R.id.seq_recyclerview);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Non-set items were already changed directly, so only gastrosets not flagged by isStorno
        // need accept to commit their edited orders.
        if (dataChanged) {
            receipt.setModified(true);
            for (int i = 0; i < receipt.getItemCount(); i++) {
                ReceiptItem item = receipt.getItem(i);
                if (item.isStorno() || item.getProduct().getProductType() != ProductType.v06_GASTROSET)
                    continue;
                item.getGastroSet().accept();
            }
        }
        dataChanged = false;
        if (getActivity() != null && getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).restoreUndo();
        }
        super.onDestroyView();
    }

    /**
     * Shows the help layout in a dialog with no title and a transparent background. It closes on a
     * touch outside it or a tap on the master view.
     */
    private void showHelp() {
        final Dialog helpDialog = new Dialog(getContext());
        helpDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (helpDialog.getWindow() != null) {
            helpDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        helpDialog.setContentView(R.layout.seq_help);
        helpDialog.setCanceledOnTouchOutside(true);
        View masterView = helpDialog.findViewById(R.id.seq_help_master_view);
        masterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                helpDialog.dismiss();
            }
        });
        helpDialog.show();
    }
}
