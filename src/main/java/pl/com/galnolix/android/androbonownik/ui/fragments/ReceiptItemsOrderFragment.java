/*
 * Lets the user give each position of the current receipt a sequence number from 1 to 5 by ticking
 * one of five check boxes per row. A background task flattens the receipt into ReceiptItem
 * entries, skipping cancelled lines and replacing each gastro set line with its components, and
 * ItemsAdapter shows the result. CheckedChangeListener instances on each row write the chosen
 * number straight into the receipt line or set component and raise itemsChanged. When l() runs
 * with itemsChanged set, the receipt is marked modified and each gastro set is saved. The
 * updatingChecks flag keeps box changes made by the code from counting as a user choice.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.logging.Level;

import pl.com.galnolix.android.androbonownik.BackgroundTask;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.data.DataException;
import pl.com.galnolix.android.data.product.ProductType;
import pl.com.galnolix.android.data.receipt.Receipt;
import pl.com.galnolix.android.data.receipt.ReceiptLine;
import pl.com.galnolix.android.data.receipt.gastro.GastroSet;
import pl.com.galnolix.android.data.receipt.gastro.GastroSetItem;

/**
 * Fragment do ustalania kolejności pozycji paragonu
 * (pozycje i składniki zestawów gastronomicznych wyświetlane w RecyclerView)
 */
public class ReceiptItemsOrderFragment extends androidx.fragment.app.c_2 {

    /**
     * Taken from the application singleton when the view is set up; l() marks it modified and
     * saves its gastro sets.
     */
    private Receipt receipt;
    private ItemsAdapter adapter;
    /**
     * Shown in place of the list and header when the loaded list is empty; showItems toggles this
     * view, headerLayout and recyclerView together.
     */
    private TextView emptyView;
    private ConstraintLayout headerLayout;
    private RecyclerView recyclerView;
    /**
     * True while a listener is unchecking sibling boxes, so the listeners of those boxes return at
     * once; one flag serves all rows because listeners run one at a time.
     */
    private boolean updatingChecks = false;
    /**
     * Set by every ReceiptItem.setSequence call and cleared after loading starts and in l(); it
     * decides whether l() saves anything.
     */
    private boolean itemsChanged = false;

    /**
     * Pozycja listy: linia paragonu albo składnik zestawu gastronomicznego
     */
    private class ReceiptItem {

        /**
         * When built from a non-null argument, exactly one of the two is non-null: a plain receipt
         * line or one component of a gastro set.
         */
        private final ReceiptLine orderLine;
        private final GastroSetItem receiptLine;

        ReceiptItem(GastroSetItem receiptLine) {
            this.orderLine = null;
            this.receiptLine = receiptLine;
        }

        ReceiptItem(ReceiptLine orderLine) {
            this.orderLine = orderLine;
            this.receiptLine = null;
        }

        /**
         * Set components get a "- " prefix so they read as indented under their set; if both
         * fields are null the text is "- null".
         */
        String getText() {
            if (orderLine != null) {
                return orderLine.getProduct().getName();
            } else {
                return String.format("- %s", (receiptLine != null) ? receiptLine.getComponent().getProduct().getName() : null);
            }
        }

        /**
         * Writes through to the underlying line or component, so the receipt changes at once; l()
         * later only marks it modified and saves the sets.
         */
        void setSequence(int seq) {
            itemsChanged = true;
            if (orderLine != null) orderLine.setSequence(seq);
            if (receiptLine != null) receiptLine.setSequence(seq);
        }

        /**
         * Returns -1 when neither field is set, which falls into the default branch of
         * onBindViewHolder and leaves all five boxes unticked.
         */
        int getSequence() {
            if (orderLine != null) {
                return orderLine.getSequence();
            } else {
                return (receiptLine != null) ? receiptLine.getSequence() : -1;
            }
        }

        /**
         * True when the entry wraps a set component; onBindViewHolder then draws its name in dark
         * gray.
         */
        boolean isOrderLine() {
            return receiptLine != null;
        }

    }

    /**
     * Wyświetla okno pomocy
     */
    private void showHelpDialog() {
        // Builds a title-less dialog from the seq_help layout; a tap on its root view or outside
        // it closes it.
        final Dialog dialog = new Dialog(q());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (dialog.getWindow() != null) {
            // getWindow may return null, hence the check before the background is replaced.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        }
        dialog.setContentView(R.layout.seq_help);
        dialog.setCanceledOnTouchOutside(true);

        dialog.findViewById(R.id.seq_help_master_view).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }
        );

        dialog.show();
    }

    /**
     * Inflates fragment_sequence and keeps the empty-state text, header and RecyclerView for later
     * visibility changes; the adapter is attached only after loading finishes.
     */
    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_sequence, container, false);
        emptyView = rootView.findViewById(R.id.seq_tv_no_data);
        headerLayout = rootView.findViewById(R.id.seq_header);
        recyclerView = rootView.findViewById(R.id.seq_recyclerview);
        return rootView;
    }

    /**
     * Makes the help action visible; a(MenuItem) opens the help dialog when it is chosen.
     */
    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        menu.findItem(R.id.action_help).setVisible(true);
    }

    /**
     * Sets up the list, then hands loading to BackgroundTask: doInBackground builds the entries
     * and onPostExecute passes them to showItems.
     */
    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);

        recyclerView.setLayoutManager(new LinearLayoutManager(q()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        try {
            // Read before the task starts, so loadItems, the listeners and l() all work on the
            // same receipt object.
            receipt = TAppAndroBiller.getInstance().getReceipt();

            new BackgroundTask<>(s(), new BackgroundTask.Callback() {
                @Override
                public Object doInBackground() throws DataException {
                    return loadItems();
                }

                @Override
                public void onPostExecute(Object o) {
                    showItems((ArrayList<ReceiptItem>) o);
                }

                // Example: a plain line, a cancelled line and a gastro set of two components yield
                // three entries, the plain line and both components, but not the set line itself.
                // Each set is loaded from the application database first; a failure is logged at
                // SEVERE and rethrown, so no partial list is returned.
                public ArrayList<ReceiptItem> loadItems() throws DataException {
                    final ArrayList<ReceiptItem> list = new ArrayList<>();
                    for (int i = 0; i < receipt.getLineCount(); i++) {
                        final ReceiptLine line = receipt.getLine(i);
                        if (!line.isCancelled()) {
                            if (line.getProduct().getType() == ProductType.v06_GASTROSET) {
                                try {
                                    final GastroSet gastroSet = line.getGastroSet();
                                    gastroSet.load(TAppAndroBiller.getInstance().getDatabase());
                                    for (final GastroSetItem gastroLine : gastroSet.getItems()) {
                                        list.add(new ReceiptItem(gastroLine));
                                    }
                                } catch (DataException ex) {
                                    TAppAndroBiller.getLogger().log(Level.SEVERE, ex.getMessage(), ex);
                                    throw ex;
                                }
                            } else {
                                list.add(new ReceiptItem(line));
                            }
                        }
                    }
                    return list;
                }

                public void showItems(final ArrayList<ReceiptItem> list) {
                    // A null result leaves the views as they are.
                    if (list == null) return;

                    // An empty list hides the list and header and shows the no-data text instead.
                    if (list.size() == 0) {
                        recyclerView.setVisibility(View.GONE);
                        emptyView.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.GONE);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                        headerLayout.setVisibility(View.VISIBLE);
                    }

                    // The adapter wraps this same list, so sequence edits reach the ReceiptItem
                    // objects and through them the receipt.
                    adapter = new ItemsAdapter(list);
                    recyclerView.setAdapter(adapter);
                }
            }, null).execute();

        } catch (Exception ex) {
            // Only failures before the task starts, such as reading the receipt, land here;
            // exceptions from loadItems are thrown out of doInBackground to BackgroundTask.
            TAppAndroBiller.getAlertUi().showError(s(), a(R.string.alertUi_error), a(R.string.fragment_receiptitems_cannotShowItems), ex);
        }
        // Cleared once the task is started; loading itself calls no setSequence.
        itemsChanged = false;

    }

    class ItemViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        /**
         * The original text colours, saved at creation so a recycled row painted dark gray can be
         * restored.
         */
        final ColorStateList nameColors;
        final CheckBox seqCheckBox1, seqCheckBox2, seqCheckBox3, seqCheckBox4, seqCheckBox5;

        ItemViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.row_seq_tvName);
            this.nameColors = nameView.getTextColors();
            this.seqCheckBox1 = itemView.findViewById(R.id.row_seq_rb1);
            this.seqCheckBox2 = itemView.findViewById(R.id.row_seq_rb2);
            this.seqCheckBox3 = itemView.findViewById(R.id.row_seq_rb3);
            this.seqCheckBox4 = itemView.findViewById(R.id.row_seq_rb4);
            this.seqCheckBox5 = itemView.findViewById(R.id.row_seq_rb5);
        }
    }

    /**
     * One row per ReceiptItem in the list passed in.
     */
    private class ItemsAdapter extends RecyclerView.Adapter<ItemViewHolder> {

        final ArrayList<ReceiptItem> items;

        ItemsAdapter(ArrayList<ReceiptItem> list) {
            this.items = list;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.rowlayout_sequenceitem, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            final ReceiptItem item = items.get(position);
            // New listeners are attached on every bind because rows are recycled; each gets its
            // own box first and the other four as boxes to clear, so ticking box 2 clears 1, 3, 4
            // and 5.
            holder.seqCheckBox1.setOnCheckedChangeListener(new CheckedChangeListener(item, 1, holder.seqCheckBox1, holder.seqCheckBox2, holder.seqCheckBox3, holder.seqCheckBox4, holder.seqCheckBox5));
            holder.seqCheckBox2.setOnCheckedChangeListener(new CheckedChangeListener(item, 2, holder.seqCheckBox2, holder.seqCheckBox1, holder.seqCheckBox3, holder.seqCheckBox4, holder.seqCheckBox5));
            holder.seqCheckBox3.setOnCheckedChangeListener(new CheckedChangeListener(item, 3, holder.seqCheckBox3, holder.seqCheckBox1, holder.seqCheckBox2, holder.seqCheckBox4, holder.seqCheckBox5));
            holder.seqCheckBox4.setOnCheckedChangeListener(new CheckedChangeListener(item, 4, holder.seqCheckBox4, holder.seqCheckBox1, holder.seqCheckBox2, holder.seqCheckBox3, holder.seqCheckBox5));
            holder.seqCheckBox5.setOnCheckedChangeListener(new CheckedChangeListener(item, 5, holder.seqCheckBox5, holder.seqCheckBox1, holder.seqCheckBox2, holder.seqCheckBox3, holder.seqCheckBox4));

            holder.nameView.setText(item.getText());
            if (item.isOrderLine()) holder.nameView.setTextColor(Color.DKGRAY);
            else holder.nameView.setTextColor(holder.nameColors);

            // The listeners are already attached, so when the matching box changes state below,
            // its listener clears the other boxes a recycled row may still show and stores the
            // same sequence again.
            CheckBox chk;
            switch (item.getSequence()) {
                case 1:
                    chk = holder.seqCheckBox1;
                    break;
                case 2:
                    chk = holder.seqCheckBox2;
                    break;
                case 3:
                    chk = holder.seqCheckBox3;
                    break;
                case 4:
                    chk = holder.seqCheckBox4;
                    break;
                case 5:
                    chk = holder.seqCheckBox5;
                    break;
                // Any sequence outside 1 to 5, such as 999 after unticking or -1, shows no box
                // ticked.
                default:
                    holder.seqCheckBox1.setChecked(false);
                    holder.seqCheckBox2.setChecked(false);
                    holder.seqCheckBox3.setChecked(false);
                    holder.seqCheckBox4.setChecked(false);
                    holder.seqCheckBox5.setChecked(false);
                    return;
            }

            chk.setChecked(true);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    /**
     * Makes the five boxes of a row act as a single choice and writes that choice into the item.
     */
    private class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

        private final CheckBox checkBox;
        private final CheckBox otherCheckBoxes[];
        private final ReceiptItem item;
        private final int sequence;

        CheckedChangeListener(ReceiptItem item, int sequence, CheckBox buttonView, CheckBox... otherCheckBoxes) {
            this.checkBox = buttonView;
            this.otherCheckBoxes = otherCheckBoxes;
            this.item = item;
            this.sequence = sequence;
        }

        /**
         * Example: box 1 is ticked and the user ticks box 3. This listener sets updatingChecks and
         * unchecks box 1, whose listener sees the flag and returns. It then stores sequence 3.
         * Unticking box 3 instead stores 999.
         */
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (!updatingChecks) {
                updatingChecks = true;

                try {

                    if (isChecked) {
                        for (CheckBox chk : otherCheckBoxes) {
                            chk.setChecked(false);
                        }
                        item.setSequence(sequence);
                    } else {
                        // odznaczone pole: kolejność 999
                        item.setSequence(999);
                    }

                } finally {
                    // Reset in finally so an exception from setChecked or setSequence does not
                    // leave every later box change ignored.
                    updatingChecks = false;
                }
            }

        }
    }

    /**
     * Handles the help action and passes other items to super.
     */
    @Override
    public boolean a(MenuItem item) {
        if (item.getItemId() == R.id.action_help) {
            showHelpDialog();
            return true;
        }
        return super.a(item);
    }

    /**
     * Records the current activity with the application and, when s() is non-null, casts it to
     * BaseActivity to set the sequence title.
     */
    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        TAppAndroBiller.setCurrentActivity(s());
        if (s() != null) {
            ((BaseActivity) s()).setTitleText(a(R.string.title_activity_sequence));
            ((BaseActivity) s()).f().b();
        }
        b(true);
    }

    /**
     * Runs only after a change: marks the receipt modified and saves the gastro set of each
     * uncancelled set line, since component sequences live in the sets; plain line sequences are
     * only flagged through setModified.
     */
    @Override
    public void l() {

        if (itemsChanged) {
            receipt.setModified(true);
            for (int i = 0; i < receipt.getLineCount(); i++) {
                final ReceiptLine line = receipt.getLine(i);
                if (!line.isCancelled()) {
                    if (line.getProduct().getType() == ProductType.v06_GASTROSET) {
                        final GastroSet gastroSet = line.getGastroSet();
                        gastroSet.save();
                    }
                }
            }
        }

        // Cleared so a repeated call saves nothing unless a new change is made.
        itemsChanged = false;

        // The cast is guarded here, unlike in b(Bundle), before p() is called on the activity.
        if ((s() != null) && (s() instanceof BaseActivity)) {
            ((BaseActivity) s()).p();
        }
        super.l();
    }

}
