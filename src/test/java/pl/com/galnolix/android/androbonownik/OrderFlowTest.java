package pl.com.galnolix.android.androbonownik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.*;

import android.widget.EditText;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.com.galnolix.android.androbonownik.gastroset.adapter.LoginPasswordFragment;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.ProductParentFragment;
import pl.com.galnolix.android.androbonownik.gastroset.adapter.ReceiptListFragment;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

/**
 * Start, log in with login and password, open a new order for a table, add two products, change
 * one's quantity, leave the editor and find the order in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderFlowTest {

    @Test
    public void startLoginOrderSave() throws Exception {
        try {
            BaseActivity activity = startWithServer();
            assertTrue(messages.toString(), TAppAndroBiller.getInstance().isInitialized());
            logInWithPassword(activity, "jan", "");

            activity.findViewById(R.id.receiptList_floatingButton).performClick();
            waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.dialog_tablenumber) != null);
            GridView tables = shownDialog().findViewById(R.id.dialog_tablenumber);
            tables.performItemClick(tables.getChildAt(2), 2, 2);
            waitFor(() -> shown(activity) instanceof ProductParentFragment);
            Receipt receipt = TAppAndroBiller.getInstance().getCurrentReceipt();
            assertEquals(3, receipt.getGastroTableNumber());

            RecyclerView products = activity.findViewById(R.id.gridProductItems);
            waitFor(() -> products.getAdapter() != null && products.getChildCount() > 0);
            tap(products, 0);   // the first group
            // The group's products (view type 0) replace the groups.
            waitFor(() -> products.getAdapter().getItemViewType(0) == 0 && products.getChildCount() > 1);
            tap(products, 0);
            tap(products, 1);
            assertEquals(2, receipt.getItemCount());

            // Items page: the first item's menu, "change quantity", 3.
            activity.findViewById(R.id.nav_receiptshort_btnReceiptItems).performClick();
            RecyclerView items = activity.findViewById(R.id.receiptitems_list);
            waitFor(() -> items.getChildCount() == 2);
            tap(items, 0);
            clickPopupItem(R.id.menu_receiptitems_changeQuantity);
            ((EditText) ((ViewGroup) shownDialog().findViewById(android.R.id.custom)).getChildAt(0)).setText("3");
            assertTrue(answerDialog());
            assertEquals(3, receipt.getItem(0).getQuantity().intValue());

            // Leaving the editor saves the order; the list shows it.
            activity.onBackPressed();
            waitFor(() -> shown(activity) instanceof ReceiptListFragment);
            RecyclerView orders = activity.findViewById(R.id.receiptList_recyclerView);
            waitFor(() -> orders.getAdapter() != null && orders.getAdapter().getItemCount() == 1);
            Receipt saved = TAppAndroBiller.getInstance().getDatabase2().loadReceipt(receipt.getReceiptId(), receipt.getPosId());
            assertEquals(3, saved.getGastroTableNumber());
            assertEquals(2, saved.getItemCount());
            assertEquals(3, saved.getItem(0).getQuantity().intValue());

            // Drawer "Log out", confirmed: the back stack is cleared down to the login screen.
            MenuItem logOut = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().findItem(R.id.menu_log_out);
            assertTrue(logOut.isVisible());
            TextView header = activity.findViewById(R.id.loggedUser);
            assertFalse(header.getText().toString().isEmpty());
            activity.onNavigationItemSelected(logOut);
            waitFor(() -> answerDialog());
            waitFor(() -> shown(activity) instanceof LoginPasswordFragment);
            assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
            assertFalse(logOut.isVisible());
            // Nobody is logged in any more, and the drawer header names nobody.
            assertNull(TAppAndroBiller.getInstance().getCurrentCatalog());
            assertEquals("", header.getText().toString());
        } finally {
            stopServer();
        }
    }
}
