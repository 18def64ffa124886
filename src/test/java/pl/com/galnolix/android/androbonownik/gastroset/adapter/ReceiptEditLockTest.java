package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.*;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.gastro.set.Operator;
import app.gastro.set.OperatorList;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

/**
 * Opening an order from the list takes its edit lock on the server: refused with the conflict
 * message while another POS holds it, opened in the editor once it is free; leaving it changed
 * saves and sends it, which ends the lock.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptEditLockTest {

    @Test
    public void openOrderTakesEditLock() throws Exception {
        try {
            BaseActivity activity = startWithServer();
            TAppAndroBiller app = TAppAndroBiller.getInstance();
            TextView click = activity.findViewById(R.id.main_tvClick);
            waitFor(() -> activity.getString(R.string.fragment_main_clickEnter).contentEquals(click.getText()));

            // jan's saved order, then locked by POS 9
            OperatorList operators = app.getDatabase2().loadOperators(true, true, false);
            for (int i = 0; i < operators.size(); i++)
                if ("jan".equals(((Operator) operators.get(i)).getLoginName())) app.setCurrentCatalog((Operator) operators.get(i));
            app.createReceipt(4);
            Receipt order = app.getCurrentReceipt();
            order.addItem(new ReceiptItem(order, app.getDatabase2().loadProduct(4), null));
            app.freezeReceipt();
            app.releaseCurrentReceipt();
            postEditFlag(server, order.getReceiptId(), order.getPosId(), 9, true);

            logInWithPassword(activity, "jan", "");
            RecyclerView list = activity.findViewById(R.id.receiptList_recyclerView);
            waitFor(() -> list.getAdapter() != null && list.getChildCount() == 1);

            tap(list, 0);
            String conflict = activity.getString(R.string.app_edit_flag_conflict_last_update);
            waitAnswering(() -> messages.contains(conflict));
            assertTrue(shown(activity) instanceof ReceiptListFragment);
            assertEquals(Integer.valueOf(9), server.getLockHolder(order.getPosId(), order.getReceiptId()));

            postEditFlag(server, order.getReceiptId(), order.getPosId(), 9, false);
            tap(list, 0);
            waitFor(() -> shown(activity) instanceof ProductParentFragment);
            assertEquals(Integer.valueOf(app.getStartingNumber()), server.getLockHolder(order.getPosId(), order.getReceiptId()));
            assertEquals(order.getReceiptId(), app.getCurrentReceipt().getReceiptId());

            // +1 on the reopened order and Back: saved, sent with the new total, lock released
            activity.findViewById(R.id.nav_receiptshort_btnReceiptItems).performClick();
            RecyclerView items = activity.findViewById(R.id.receiptitems_list);
            waitFor(() -> items.getChildCount() == 1);
            tap(items, 0);
            clickPopupItem(R.id.menu_receiptitems_addQuantity);
            activity.onBackPressed();
            waitFor(() -> server.getLockHolder(order.getPosId(), order.getReceiptId()) == null);
            assertEquals("28", String.valueOf(server.getReceipts().get(0).get("D_TotalBrutto")));
            assertEquals("28.00", app.getDatabase2().loadReceipt(order.getReceiptId(), order.getPosId()).getTotalBrutto().format("0.00"));
        } finally {
            stopServer();
        }
    }
}
