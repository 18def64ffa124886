/*
 * Shows the active frozen receipts of the current shift in a RecyclerView and keeps that list
 * current. A refresh task reloads the list from the database with the same filters as the first
 * load and compares it field by field with the adapter's list. It posts every view change through
 * runOnUiThread. Tapping a receipt loads it in the background and hands ProductParentFragment to
 * the chained calls on s(). Error-status receipts get a popup instead, and resend or long-press
 * actions run on worker threads behind a progress dialog and the app busy flag. The floating
 * button and the empty view start the new-receipt flow: count receipts, check the shift and
 * license, then wait for a number from NewReceiptDialog.
 */
package pl.com.galnolix.android.androbonownik.ui.fragments;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.ai;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.logging.Level;

import pl.com.galnolix.android.androbonownik.AsyncTaskRunner;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.kitchen.KitchenPrinter;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import pl.com.galnolix.android.androbonownik.ui.dialogs.ErrorLogDialog;
import pl.com.galnolix.android.androbonownik.ui.dialogs.NewReceiptDialog;
import pl.com.galnolix.android.commonui.recycler.RecyclerItemListener;
import pl.com.galnolix.android.data.DataAccessException;
import pl.com.galnolix.android.data.ReceiptFilter;
import pl.com.galnolix.android.data.receipts.Receipt;
import pl.com.galnolix.android.data.receipts.ReceiptHeader;
import pl.com.galnolix.android.data.receipts.ReceiptList;
import pl.com.galnolix.android.data.shifts.Shift;
import pl.com.galnolix.android.data.types.DocumentType;
import pl.com.galnolix.android.gui.ProgressIndicator;
import pl.com.galnolix.utils.threads.PeriodicTask;

public class ReceiptListFragment extends androidx.fragment.app.c_2 {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Created once per instance and paused by its own constructor, so no tick does work until H
     * calls setPaused(false).
     */
    private ReceiptListRefreshRunnable refreshRunnable = new ReceiptListRefreshRunnable();
    /**
     * Null until the first load in a(View, Bundle) finishes. updateEmptyView reads it, so it may
     * not run before then; the refresh tick skips its work until it is set.
     */
    private ReceiptListAdapter adapter;
    /**
     * Assigned in b(Bundle); the long-press popup reads both kitchen flags from it, so a long
     * press relies on b having run.
     */
    private SharedPreferences preferences;
    /**
     * Null until b(Bundle) copies it from the app; the same list object goes to
     * NewReceiptDialog.create and to the adapter constructor.
     */
    private List<Integer> receiptIds = null;
    /**
     * The false here is only the field default; b(Bundle) replaces it with the stored preference,
     * which defaults to true.
     */
    private boolean blinkOnNew = false;


    /**
     * Switches between the list and the "no data" text by the adapter's receipt count, e.g. 0
     * shows the text, 3 shows the list. It touches views, so callers on other threads post it
     * through runOnUiThread, as tick does.
     */
    private void updateEmptyView() {
        if (adapter.getReceiptCount() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Attached to both the floating button and the empty view, so either one starts the same
     * new-receipt flow.
     */
    private class NewReceiptClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The count query runs in doInBackground; onPostExecute then checks the shift and
            // license before any dialog is shown.
            new AsyncTaskRunner<Integer>(s(), new AsyncTaskRunner.Task<Integer>() {

                // Stores the chosen number as the new receipt id before ProductParentFragment is
                // built, with NewReceipt=true in its arguments. On any exception only the
                // cannot-create error is shown; the id already stored in the app is not reset.
                private void createReceipt(int rid) {
                    try {
                        TAppAndroBiller.getInstance().setNewReceiptId(rid);
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("NewReceipt", true);
                        ProductParentFragment frag = new ProductParentFragment();
                        frag.g(bundle);
                        s()
                                .m()
                                .a()
                                .a(
                                        R.anim.fadein,
                                        R.anim.fadeout,
                                        R.anim.fadein,
                                        R.anim.fadeout)
                                .b(R.id.content_frame, frag, ProductParentFragment.class.getName())
                                .a(ProductParentFragment.class.getName())
                                .b();
                    } catch (Exception e) {
                        TAppAndroBiller.getAlertUi().showError(
                                s(),
                                R.string.fragment_receiptlist_cannotCreateNewReceipt,
                                e);
                    }
                }

                // Runs on a worker thread, so the dialog's result can be waited for here.
                private void awaitReceiptNumber(NewReceiptDialog dlg) {
                    // Blocks this worker thread until the dialog yields a number. A negative
                    // value, e.g. -1, ends the flow silently; otherwise createReceipt is posted
                    // back with runOnUiThread, and only when s() is non-null.
                    int rid = dlg.waitForReceiptNumber();
                    if (rid >= 0) {
                        if (s() != null)
                            s().runOnUiThread(() -> createReceipt(rid));
                    }
                }

                @Override
                public void onPostExecute(Integer dbId) {
                    // A null count ends the flow with no message.
                    if (dbId != null) {
                        // isShiftClosed shows its own message when the shift is closed, so this
                        // branch adds none.
                        if (!isShiftClosed()) {
                            // With an invalid license new receipts are allowed only while fewer
                            // than 5 frozen receipts exist: a count of 4 opens the dialog, a count
                            // of 5 shows the serial-condition message.
                            if (TAppAndroBiller.getInstance().getLicense().isValid() || dbId < 5) {
                                try {
                                    // The dialog is created here, and only the wait for its result
                                    // moves to a separate thread, so this method returns without
                                    // blocking.
                                    NewReceiptDialog dlg = NewReceiptDialog.create(receiptIds, s(), true);

                                    new Thread(() -> awaitReceiptNumber(dlg), "ReceiptListFragment.NewReceipt").start();
                                } catch (Exception e) {
                                    TAppAndroBiller.getAlertUi().showError(s(), R.string.fragment_receiptlist_cannotOpenReceipt, e);
                                }
                            } else
                                TAppAndroBiller.getAlertUi().showMessage(s(), R.string.fragment_receiptlist_cannotCreateNewReceiptDueToSerialCondition);
                        }
                    }
                }

                @Override
                public Integer doInBackground() throws DataAccessException {
                    try {
                        // The count is used only as dbId in the license check in onPostExecute.
                        return TAppAndroBiller.getInstance().getDatabase().getReceiptCount(null, true, DocumentType.dtFrozenReceipt);
                    } catch (DataAccessException e) {
                        TAppAndroBiller.getLogger().log(Level.SEVERE, e.getMessage(), e);
                        // Rethrown after logging so AsyncTaskRunner also sees the failure.
                        throw e;
                    }
                }

            }, R.string.fragment_receiptlist_CreatingNewReceipt).execute();
        }

    }

    /**
     * A tap on a receipt with a connection-error status opens a repair popup; a tap on any other
     * receipt opens it; a long press offers sending.
     */
    private class ReceiptItemListener implements RecyclerItemListener {
        @Override
        public void onItemClick(View view, int position) {
            // The adapter is non-null here because this listener is only created in the same step
            // that builds the adapter.
            final ReceiptHeader item = adapter.getItem(position);
            if ((item.getStatus() == Receipt.ReceiptStatus.ksErrorGastroConnection) || (item.getStatus() == Receipt.ReceiptStatus.ksErrorKitchenConnection)) {
                ai popup = new ai(view.getContext(), view);
                MenuInflater inflater = popup.b();
                inflater.inflate(R.menu.popup_receiptlist, popup.a());
                // The gastro-error popup shows "send to all" and "edit"; the kitchen-error popup
                // shows "send to kitchen" and "edit"; "send to gastronom" is hidden in both.
                if (item.getStatus() == Receipt.ReceiptStatus.ksErrorGastroConnection) {
                    popup.a().findItem(R.id.menu_receiptlist_sendToKitchen).setVisible(false);
                    popup.a().findItem(R.id.menu_receiptlist_sendToAll).setVisible(true);
                    popup.a().findItem(R.id.menu_receiptlist_sendToGastronom).setVisible(false);
                    popup.a().findItem(R.id.menu_receiptlist_editReceipt).setVisible(true);
                    popup.a(item13 -> onErrorGastroMenu(item, item13));
                } else {
                    popup.a().findItem(R.id.menu_receiptlist_sendToKitchen).setVisible(true);
                    popup.a().findItem(R.id.menu_receiptlist_sendToAll).setVisible(false);
                    popup.a().findItem(R.id.menu_receiptlist_sendToGastronom).setVisible(false);
                    popup.a().findItem(R.id.menu_receiptlist_editReceipt).setVisible(true);
                    popup.a(item12 -> onErrorKitchenMenu(item, item12));
                }
                popup.c();
            } else {
                openReceipt(item);
            }
        }

        /**
         * Busy is set before the worker starts, and SendToKitchenRunnable clears it in its
         * finally. Returning true marks the item as handled; any other id returns false.
         */
        private boolean onErrorKitchenMenu(ReceiptHeader item,
                                           MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.menu_receiptlist_sendToKitchen) {
                TAppAndroBiller.getInstance().setBusy(true);
                new Thread(new SendToKitchenRunnable(item), "ReceiptListFragment.TSendToKitchenRunnable").start();
                return true;
            } else if (menuItem.getItemId() == R.id.menu_receiptlist_editReceipt) {
                openReceipt(item);
                return true;
            } else
                return false;
        }

        /**
         * Same pattern as onErrorKitchenMenu, but the worker resets the receipt and resends it, as
         * SendToAllRunnable does.
         */
        private boolean onErrorGastroMenu(ReceiptHeader item,
                                          MenuItem menuItem) {
            if (menuItem.getItemId() == R.id.menu_receiptlist_sendToAll) {
                TAppAndroBiller.getInstance().setBusy(true);
                new Thread(new SendToAllRunnable(item), "ReceiptListFragment.TSendToKitchenRunnable").start();
                return true;
            } else if (menuItem.getItemId() == R.id.menu_receiptlist_editReceipt) {
                openReceipt(item);
                return true;
            } else
                return false;
        }

        /**
         * Error-status receipts get no long-press popup; they are handled by a plain tap instead.
         */
        @Override
        public void onItemLongClick(View view, int position) {
            final ReceiptHeader item = adapter.getItem(position);
            if ((item.getStatus() != Receipt.ReceiptStatus.ksErrorGastroConnection) && (item.getStatus() != Receipt.ReceiptStatus.ksErrorKitchenConnection)) {
                ai popup = new ai(view.getContext(), view);
                MenuInflater inflater = popup.b();
                inflater.inflate(R.menu.popup_receiptlist, popup.a());
                // "Send to kitchen" shows when either the kitchen or the fiscal-kitchen preference
                // is on; "send to gastronom" keeps whatever visibility the menu resource gives it.
                popup.a().findItem(R.id.menu_receiptlist_sendToAll).setVisible(false);
                popup.a().findItem(R.id.menu_receiptlist_editReceipt).setVisible(false);
                popup.a().findItem(R.id.menu_receiptlist_sendToKitchen).setVisible(preferences.getBoolean("pl.com.galnolix.android.androbiller.kitchenActive", false) || preferences.getBoolean("pl.com.galnolix.android.androbiller.kitchenFiscalActive", false));
                popup.a(item1 -> onKitchenOrGastronMenu(item, item1));
                popup.c();
            }
        }

        /**
         * Each handled item sets busy before its worker starts, and each worker clears busy in its
         * finally.
         */
        private boolean onKitchenOrGastronMenu(ReceiptHeader item,
                                               MenuItem menuItem) {
            Thread t;

            if (menuItem.getItemId() == R.id.menu_receiptlist_sendToKitchen) {
                TAppAndroBiller.getInstance().setBusy(true);
                t = new Thread(new SendToKitchenRunnable(item), "ReceiptListFragment.TSendToKitchenRunnable");
                t.start();
                return true;
            } else if (menuItem.getItemId() == R.id.menu_receiptlist_sendToGastronom) {
                TAppAndroBiller.getInstance().setBusy(true);
                t = new Thread(new SendToGastronomRunnable(item), "ReceiptListFragment.TSendToGastronomRunnable");
                t.start();
                return true;
            } else {
                return false;
            }
        }

        /**
         * Loads the full receipt by id and type in the background. Busy is cleared in the finally
         * only on paths that reach the try: a null result or a closed shift leaves busy as it was.
         */
        private void openReceipt(final ReceiptHeader item) {
            new AsyncTaskRunner<Receipt>(s(),
                    new AsyncTaskRunner.Task<Receipt>() {
                        @Override
                        public void onPostExecute(Receipt result) {
                            if (result != null) {
                                if (!isShiftClosed()) {
                                    try {
                                        // If even one product id of the receipt is missing, this
                                        // throws before the current receipt is replaced. The catch
                                        // below then logs it and shows the cannot-open error.
                                        if (result
                                                .getMissingProductIds().size() != 0) {
                                            throw new Exception(
                                                    a(R.string.fragment_receiptlist_cannotOpenReceiptNotExistedProductIds));
                                        }

                                        // The current receipt is set before ProductParentFragment
                                        // is handed over, and it is set even if s() turns out to
                                        // be null.
                                        TAppAndroBiller.getInstance().setCurrentReceipt(result);
                                        if (s() != null) {
                                            s()
                                                    .m()
                                                    .a()
                                                    .a(R.anim.fadein,
                                                            R.anim.fadeout,
                                                            R.anim.fadein,
                                                            R.anim.fadeout)
                                                    .b(R.id.content_frame, new ProductParentFragment(), ProductParentFragment.class.getName())
                                                    .a(
                                                            ProductParentFragment.class.getName())
                                                    .b();
                                        }
                                    } catch (Exception e) {
                                        TAppAndroBiller.getLogger()
                                                .log(Level.SEVERE, e.getMessage(), e);
                                        TAppAndroBiller.getAlertUi().showError(
                                                s(),
                                                a(R.string.alertUi_error),
                                                a(R.string.fragment_receiptlist_cannotOpenReceipt), e);
                                    } finally {
                                        TAppAndroBiller.getInstance().setBusy(false);
                                    }
                                }
                            }
                        }

                        @Override
                        public Receipt doInBackground() throws DataAccessException {
                            try {
                                // Rethrows after logging, as the new-receipt count query does.
                                return TAppAndroBiller.getInstance().getDatabase().getReceipt(item.getId(), item.getType());
                            } catch (DataAccessException e) {
                                TAppAndroBiller.getLogger().log(Level.SEVERE, e.getMessage(), e);
                                throw e;
                            }
                        }
                    }, R.string.fragment_receiptlist_receiptOpening).execute();
        }
    }

    /**
     * Each tick reloads the list and compares it with the adapter's list. It posts a list update
     * when they differ, posts a menu refresh while errors or the menu flag exist, and forces an
     * update when the app flags the list as changed.
     */
    private class ReceiptListRefreshRunnable extends PeriodicTask {

        private ReceiptListRefreshRunnable() {
            // The 2000 is handed to PeriodicTask unchanged; the task starts paused.
            super(2000);
            setPaused(true);
        }

        /**
         * Database reads happen here directly, and every view change is posted through
         * runOnUiThread.
         */
        @Override
        protected void tick() {
            try {
                // Skips the whole tick, menu refresh included, until the first load has built the
                // adapter.
                if (adapter == null)
                    return;
                final ReceiptList newList = loadReceiptList();
                final ReceiptList receiptList = adapter.getReceiptList();
                // Unchanged lists post nothing, so the RecyclerView is not reset on every tick.
                if (isChanged(receiptList, newList)) {
                    if (s() != null)
                        s().runOnUiThread(() -> applyReceipts(newList));
                }
                // hasErrors stays true while errors remain, so a menu refresh is posted on every
                // tick until they are cleared.
                if (TAppAndroBiller.getInstance().hasErrors() || TAppAndroBiller.getInstance().isMenuRefreshNeeded()) {
                    if (s() != null)
                        s().runOnUiThread(() -> refreshMenu());
                }

                // This posts the new list even when isChanged found no difference. The flag is
                // cleared on this thread right after posting, before the posted update runs.
                if (TAppAndroBiller.getInstance().isReceiptListUpdated()) {
                    if (s() != null)
                        s().runOnUiThread(() -> updateReceipts(newList));

                    TAppAndroBiller.getInstance().setReceiptListUpdated(false);
                }
            } catch (DataAccessException e) {
                // Only a DataAccessException is caught: it is logged as a warning and the next
                // tick tries again.
                TAppAndroBiller.getLogger().log(Level.WARNING, "[TReceiptListRefreshRunnable]", e);
            }
        }

        /**
         * Posted when the app's list-updated flag is set.
         */
        private void updateReceipts(ReceiptList newList) {
            adapter.setReceiptList(newList);
            updateEmptyView();
        }

        /**
         * Posted when isChanged reports a difference.
         */
        private void applyReceipts(ReceiptList newList) {
            adapter.setReceiptList(newList);
            updateEmptyView();
        }

        /**
         * Invalidating the options menu makes a(Menu, MenuInflater) run again with the current
         * error and sync state. The flag is cleared only if it is still set.
         */
        private void refreshMenu() {
            s().invalidateOptionsMenu();
            if (TAppAndroBiller.getInstance().isMenuRefreshNeeded()) {
                TAppAndroBiller.getInstance().setMenuRefreshNeeded(false);
            }
        }

        /**
         * Compares the lists by count, then at each index by nine header fields, so the same
         * receipts in another order count as changed. For example, 3 and 3 receipts where the
         * table at index 1 goes from 4 to 5 returns true. Any exception while comparing returns
         * true, so a failed comparison leads to a reload rather than a hidden change.
         */
        private boolean isChanged(ReceiptList oldList, ReceiptList newList) {
            if (oldList.getCount() != newList.getCount())
                return true;

            try {
                for (int i = 0; i < oldList.getCount(); i++) {
                    ReceiptHeader oldItem = oldList.getHeader(i);
                    ReceiptHeader newItem = newList.getHeader(i);

                    if (!oldItem.getModificationTime().equals(newItem.getModificationTime()))
                        return true;

                    if (oldItem.getTableNumber() != newItem.getTableNumber())
                        return true;

                    if (oldItem.getStatus() != newItem.getStatus())
                        return true;

                    if (oldItem.getWaiterId() != newItem.getWaiterId())
                        return true;

                    if (!oldItem.getName().equals(newItem.getName()))
                        return true;

                    if (oldItem.getGuestCount() != newItem.getGuestCount())
                        return true;

                    // Totals are compared with compareTo rather than equals.
                    if (oldItem.getTotal().compareTo(newItem.getTotal()) != 0)
                        return true;

                    if (oldItem.getPositionCount() != newItem.getPositionCount())
                        return true;

                    if (oldItem.getColor() != newItem.getColor())
                        return true;
                }
            } catch (Exception e) {
                TAppAndroBiller.getLogger().log(Level.WARNING, "[TReceiptListRefreshRunnable.isChanged]", e);
                return true;
            }
            return false;
        }
    }

    /**
     * Resends one receipt to the kitchen printer. When no kitchen printer exists, run only closes
     * the progress dialog and clears busy.
     */
    private class SendToKitchenRunnable implements Runnable {
        private final ReceiptHeader receipt;
        private final ProgressIndicator progressHandler;

        /**
         * The progress dialog is built and shown here, on the thread that creates the runnable;
         * the worker thread only gets the ProgressIndicator.
         */
        SendToKitchenRunnable(ReceiptHeader item) {
            this.receipt = item;
            ProgressDialog dialog = new ProgressDialog(s());
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
            this.progressHandler = new ProgressIndicator(dialog, s());
        }

        @Override
        public void run() {
            KitchenPrinter printer = TAppAndroBiller.getInstance().getKitchenPrinter();
            if (printer != null) {
                try {
                    Receipt rcp = TAppAndroBiller.getInstance().getDatabase().getReceipt(receipt.getId(), receipt.getType());
                    // A receipt already in ksDone is not sent again, yet the finally still
                    // dismisses the dialog and clears busy. Otherwise the receipt is sent, marked
                    // ksWaiting and saved.
                    if (rcp.getStatus() != Receipt.ReceiptStatus.ksDone) {
                        printer.sendReceipt(rcp, s(), null, false, progressHandler);
                        rcp.setStatus(Receipt.ReceiptStatus.ksWaiting);
                        TAppAndroBiller.getInstance().saveReceipt(rcp, true);
                    }
                } catch (Throwable e) {
                    TAppAndroBiller.getLogger().log(Level.SEVERE, e.getMessage(), e);

                    TAppAndroBiller.getAlertUi().showError(
                            s(), a(R.string.alertUi_error), Thread.currentThread().getName(), e);
                } finally {
                    progressHandler.dismiss();
                    TAppAndroBiller.getInstance().setBusy(false);
                }

            } else {
                progressHandler.dismiss();
                TAppAndroBiller.getInstance().setBusy(false);
            }
        }
    }

    /**
     * Does not call the kitchen printer; it only reloads the receipt, marks it ksWaiting and saves
     * it.
     */
    private class SendToGastronomRunnable implements Runnable {
        private final ReceiptHeader receipt;
        private final ProgressIndicator progressHandler;

        /**
         * Shows its dialog on the calling thread, as SendToKitchenRunnable does.
         */
        SendToGastronomRunnable(ReceiptHeader item) {
            this.receipt = item;
            ProgressDialog dialog = new ProgressDialog(s());
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
            this.progressHandler = new ProgressIndicator(dialog, s());
        }

        @Override
        public void run() {
            try {
                // The message is set through the indicator so the worker thread can update the
                // dialog shown by the constructor.
                progressHandler.setMessage(a(R.string.app_receiptSendingToGastronom));
                Receipt rcp = TAppAndroBiller.getInstance().getDatabase().getReceipt(receipt.getId(), receipt.getType());
                rcp.setStatus(Receipt.ReceiptStatus.ksWaiting);
                TAppAndroBiller.getInstance().saveReceipt(rcp, true);
            } catch (Exception e) {
                TAppAndroBiller.getLogger().log(Level.SEVERE, e.getMessage(), e);
                TAppAndroBiller.getAlertUi().showError(
                        s(), a(R.string.alertUi_error), Thread.currentThread().getName(), e);
            } finally {
                progressHandler.dismiss();
                TAppAndroBiller.getInstance().setBusy(false);
            }
        }
    }

    /**
     * Resets the receipt to ksNotSent and saves it, then, if a kitchen printer exists, sends it
     * and saves it again as ksWaiting.
     */
    private class SendToAllRunnable implements Runnable {
        private final ReceiptHeader receipt;
        private final ProgressIndicator progressHandler;

        SendToAllRunnable(ReceiptHeader item) {
            this.receipt = item;
            ProgressDialog dialog = new ProgressDialog(s());
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.show();
            this.progressHandler = new ProgressIndicator(dialog, s());
        }

        @Override
        public void run() {
            try {
                progressHandler.setMessage(a(R.string.app_receiptSendingToGastronom));
                Receipt rcp = TAppAndroBiller.getInstance().getDatabase().getReceipt(receipt.getId(), receipt.getType());
                rcp.setStatus(Receipt.ReceiptStatus.ksNotSent);
                TAppAndroBiller.getInstance().saveReceipt(rcp, true);
                KitchenPrinter printer = TAppAndroBiller.getInstance().getKitchenPrinter();
                if (printer != null) {
                    if (rcp.getStatus() != Receipt.ReceiptStatus.ksDone) {
                        printer.sendReceipt(rcp, s(), null, false, progressHandler);
                        rcp.setStatus(Receipt.ReceiptStatus.ksWaiting);
                        TAppAndroBiller.getInstance().saveReceipt(rcp, true);
                    }
                }
            } catch (Exception e) {
                TAppAndroBiller.getLogger().log(Level.SEVERE, e.getMessage(), e);
                TAppAndroBiller.getAlertUi().showError(
                        s(), a(R.string.alertUi_error), Thread.currentThread().getName(), e);
            } finally {
                // finishReceiptSending runs on every path, success or error, before the dialog is
                // dismissed and busy cleared.
                TAppAndroBiller.getInstance().finishReceiptSending();
                progressHandler.dismiss();
                TAppAndroBiller.getInstance().setBusy(false);
            }
        }
    }

    /**
     * Inflates the layout, keeps the list, empty and swipe views, and wires swipe-to-refresh and
     * the floating button. No adapter is set here; a(View, Bundle) builds it after the first load.
     */
    @Override
    public View a(LayoutInflater inflate,
                  ViewGroup container, Bundle savedInstanceState) {
        View result = inflate.inflate(R.layout.fragment_receiptlist, container, false);

        emptyView = (TextView) result.findViewById(R.id.receiptlList_tv_nodata);
        recyclerView = (RecyclerView) result.findViewById(R.id.receiptList_recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) result.findViewById(R.id.receiptList_swipeRefreshLayout);
        // Swipe refresh goes through refreshOnUiThread, so the sync and adapter refresh run via
        // runOnUiThread.
        swipeRefreshLayout.setOnRefreshListener(() -> refreshOnUiThread());

        FloatingActionButton fab = (FloatingActionButton) result.findViewById(R.id.receiptList_floatingButton);
        fab.setOnClickListener(new NewReceiptClickListener());
        return result;
    }

    /**
     * requireNonNull throws a NullPointerException when s() is null instead of skipping the
     * refresh.
     */
    private void refreshOnUiThread() {
        Objects.requireNonNull(s()).runOnUiThread(() -> refreshReceipts());
    }

    /**
     * Synchronizes, refreshes the adapter, and only then stops the swipe spinner.
     */
    private void refreshReceipts() {
        TAppAndroBiller.getInstance().synchronizeReceipts(s(), true);
        adapter.refresh();
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * Hides search and help, shows the error-log item only while the app has errors, and shows the
     * sync item only when the toolbar-sync preference is on and sync is enabled; otherwise the
     * sync item keeps its menu-resource visibility.
     */
    @Override
    public void a(Menu menu, MenuInflater inflater) {
        super.a(menu, inflater);
        menu.findItem(R.id.action_search).setVisible(false);
        menu.findItem(R.id.action_help).setVisible(false);

        if (TAppAndroBiller.getInstance().hasErrors())
            menu.findItem(R.id.action_showErrorLog).setVisible(true);
        else
            menu.findItem(R.id.action_showErrorLog).setVisible(false);

        if (TAppAndroBiller.getInstance().getPreferences().getBoolean("pl.com.galnolix.android.androbiller.toolbarSyncButton", false)) {
            if (TAppAndroBiller.getInstance().isSyncEnabled())
                menu.findItem(R.id.action_syncReceipts).setVisible(true);
        }
    }

    /**
     * Sets up the RecyclerView and starts the first load in the background. The empty view becomes
     * a second new-receipt button at once, even before the load ends.
     */
    @Override
    public void a(View view, Bundle savedInstanceState) {
        recyclerView.setLayoutManager(new LinearLayoutManager(q()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        new AsyncTaskRunner<ReceiptList>(s(), new AsyncTaskRunner.Task<ReceiptList>() {

            @Override
            public void onPostExecute(ReceiptList result) {
                if (result != null) {
                    // The adapter is built here, after the first load. Until this point tick does
                    // nothing and updateEmptyView must not run.
                    adapter = new ReceiptListAdapter(result, receiptIds, blinkOnNew, new ReceiptItemListener());
                    updateEmptyView();

                    recyclerView.setAdapter(adapter);
                }
                // Busy is cleared whether or not the load returned a list.
                TAppAndroBiller.getInstance().setBusy(false);
            }

            @Override
            public ReceiptList doInBackground() throws DataAccessException {
                try {
                    return loadReceiptList();
                } catch (DataAccessException e) {
                    // The error is shown and logged, then rethrown so AsyncTaskRunner also sees
                    // the failure.
                    TAppAndroBiller.getAlertUi().showError(s(), a(R.string.alertUi_error),
                            a(R.string.fragment_receiptlist_cannotCreateReceiptList), e);
                    TAppAndroBiller.getLogger().log(Level.SEVERE, e.getMessage(), e);
                    throw e;
                }
            }

        }, R.string.fragment_receiptlist_loading).execute();

        emptyView.setOnClickListener(new NewReceiptClickListener());
    }

    /**
     * Always filters by frozen-receipt type and active state, and by shift id only when a current
     * shift exists; e.g. no shift gives two filters and a shift gives three. The first load and
     * every tick use this method, so they compare like with like.
     */
    private ReceiptList loadReceiptList() throws DataAccessException {
        Shift shift = TAppAndroBiller.getInstance().getCurrentShift();
        List<ReceiptFilter> filtry = new ArrayList<>();
        if (shift != null) {
            filtry.add(ReceiptFilter.byShiftId(shift.getId()));
        }
        filtry.add(ReceiptFilter.byDocumentType(DocumentType.dtFrozenReceipt));
        filtry.add(ReceiptFilter.byActive(true));
        ReceiptFilter[] filters = filtry.toArray(new ReceiptFilter[0]);
        return TAppAndroBiller.getInstance().getDatabase().getReceiptList(filters);
    }

    /**
     * The error-log item opens the log dialog and also writes a severe remote-connection message.
     * The sync item starts receipt synchronization; other items go to super.
     */
    @Override
    public boolean a(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_showErrorLog:
                ErrorLogDialog.show(this, TAppAndroBiller.getInstance().getErrorLog());
                TAppAndroBiller.getLogger().log(Level.SEVERE, a(R.string.error_check_remote_connection));
                return true;
            case R.id.action_syncReceipts:
                TAppAndroBiller.getInstance().synchronizeReceipts(s(), true);
                return true;
            default:
                return super.a(item);
        }
    }

    /**
     * Reads the preferences, receipt ids and blink flag, then starts the refresh task on its own
     * named thread. The task stays paused until H.
     */
    @Override
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);
        preferences = TAppAndroBiller.getInstance().getPreferences();
        receiptIds = TAppAndroBiller.getInstance().getReceiptIds();
        blinkOnNew = preferences.getBoolean("pl.com.galnolix.android.androbiller.blinkOnNew", true);
        new Thread(refreshRunnable, "ReceiptListFragment.TReceiptListRefreshRunnable").start();
    }

    /**
     * Sets the app's current activity to s(), sets the toolbar title and drawer when s() is a
     * BaseActivity, then unpauses the refresh task.
     */
    @Override
    public void H() {
        super.H();
        TAppAndroBiller.setCurrentActivity(s());
        if (s() != null && s() instanceof BaseActivity) {
            ((BaseActivity) s()).f().b();
            ((BaseActivity) s()).setToolbarTitle(a(R.string.title_fragment_receiptlist));
            ((BaseActivity) s()).setDrawerEnabled(true);
        }
        b(true);
        refreshRunnable.setPaused(false);
    }

    /**
     * Pauses the refresh task; H unpauses the same instance.
     */
    @Override
    public void I() {
        super.I();
        refreshRunnable.pause();
    }

    /**
     * Clears the app's current shift, so later loads drop the shift filter and isShiftClosed
     * returns false until a shift is set again.
     */
    @Override
    public void i() {
        super.i();
        TAppAndroBiller.getInstance().setCurrentShift((Shift) null);
    }

    /**
     * Busy is cleared before super runs.
     */
    @Override
    public void k() {
        TAppAndroBiller.getInstance().setBusy(false);
        super.k();
    }

    @Override
    public void l() {
        super.l();
    }

    /**
     * Clears busy and stops the refresh task after super runs; the same instance is not restarted
     * afterwards.
     */
    @Override
    public void J() {
        TAppAndroBiller.getInstance().setBusy(false);
        super.J();
        refreshRunnable.stop();
    }

    /**
     * Without a current shift it returns false. When the shift is closed it shows the message itself. A
     * database error is logged and counts as open, so the action goes ahead.
     */
    private boolean isShiftClosed() {
        try {
            Shift shift = TAppAndroBiller.getInstance().getCurrentShift();
            // The && short-circuits, so the database is asked only when a current shift exists.
            if (shift != null && TAppAndroBiller.getInstance()
                    .getDatabase()
                    .isShiftClosed(shift.getId())) {
                TAppAndroBiller.getAlertUi().showMessage(s(),
                        R.string.fragment_receiptlist_cannotCreateNewReceiptDueToClosedShift);
                return true;
            }
        } catch (DataAccessException e) {
            TAppAndroBiller.getLogger().log(Level.SEVERE, e.getMessage(), e);
        }
        return false;
    }
}
