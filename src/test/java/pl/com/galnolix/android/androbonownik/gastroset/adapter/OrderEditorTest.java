package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;
import stubs.BackOfficeServer;

/**
 * The order editor's pages (products, items, options with the course sequence), the product-set
 * editor and the product search, driven through their own lists, popup menus and dialogs on the
 * demo data, and the rules these actions rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderEditorTest {

    private BackOfficeServer server;
    private BaseActivity activity;
    private TAppAndroBiller app;
    private Receipt receipt;

    @Before
    public void logIn() throws Exception {
        server = new BackOfficeServer(0).start();
        activity = start(server.getPort(), "1");
        app = TAppAndroBiller.getInstance3();
        // As ScreensOpenTest: the start screen's server check is over before an operator opens a receipt.
        waitFor(() -> {
            answerDialog();
            try {
                return app.getDatabase2().getConfigValue("AppStart", "RequiredPCGastronomVersion") != null;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        app.setCurrentCatalog(app.getDatabase2().loadOperators(false, true, false).findByLoginName("jan"));
        app.createReceipt(1);
        receipt = app.getCurrentReceipt();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private void sql(String sql, Object... args) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getDatabasePath("AndroBiller.db").getPath(),
                null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL(sql, args);
        db.close();
    }

    private void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = app.getDefaultPrefs().edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof HashSet) editor.putStringSet(key, (HashSet<String>) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** Opens the order editor on the current receipt at the given page, as the receipt list does. */
    private ProductParentFragment openEditor(int navId) {
        ProductParentFragment parent = new ProductParentFragment();
        Bundle args = new Bundle();
        args.putBoolean("NewReceipt", true);
        parent.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, parent).addToBackStack(null).commit();
        waitFor(() -> parent.getView() != null);
        ((com.google.android.material.bottomnavigation.BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(navId);
        idle();
        return parent;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private static void texts(View view, StringBuilder b) {
        if (view instanceof TextView) b.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), b);
    }

    /** The adapter position of the list row showing the text (waits for it). */
    private static int row(RecyclerView list, String text) {
        int[] found = {-1};
        StringBuilder dbg = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) texts(list.getChildAt(i), dbg);
        System.out.println("ROWS " + list.getAdapter().getItemCount() + " " + dbg);
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (hasText(list.getChildAt(i), text)) found[0] = list.getChildAdapterPosition(list.getChildAt(i));
            return found[0] >= 0;
        });
        return found[0];
    }

    private static void tapText(RecyclerView list, String text) {
        tap(list, row(list, text));
    }

    /** Holds a finger on the row until the long-press timeout has passed. */
    private static void longPress(RecyclerView list, String text) {
        View row = list.getLayoutManager().findViewByPosition(row(list, text));
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private static EditText findEdit(View view) {
        if (view instanceof EditText) return (EditText) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText edit = findEdit(((ViewGroup) view).getChildAt(i));
                if (edit != null) return edit;
            }
        return null;
    }

    /** Waits for a dialog with a text field, types the text and presses its positive button. */
    private static void enter(String text) {
        waitFor(() -> shownDialog() != null && findEdit(shownDialog().getWindow().getDecorView()) != null);
        findEdit(shownDialog().getWindow().getDecorView()).setText(text);
        assertTrue(answerDialog());
    }

    /** Waits for the multi-choice attributes dialog, checks the given rows and confirms. */
    private static void pickAttributes(int... rows) {
        waitFor(() -> shownDialog() instanceof AlertDialog && ((AlertDialog) shownDialog()).getListView() != null);
        ListView list = ((AlertDialog) shownDialog()).getListView();
        for (int r : rows) list.performItemClick(list.getChildAt(r), r, r);
        assertTrue(answerDialog());
    }

    private static void cancelDialog() {
        waitFor(() -> shownDialog() != null);
        shownDialog().cancel();
        idle();
    }

    private ReceiptItem add(int productId) throws Exception {
        ReceiptItem item = new ReceiptItem(receipt, app.getDatabase2().loadProduct(productId), null);
        receipt.addItem(item);
        return item;
    }

    /** J6: a group, a product with attributes, a product that asks for its quantity and price, one added from its details. */
    @Test
    public void productsPage() {
        pref("pl.com.galnolix.android.androbiller.changeCloseItemPrice", true);
        sql("UPDATE Product SET Price1 = 0 WHERE ProductId = 3");
        sql("INSERT INTO ProductDescription (ProductId, DescType, Ordinal, Description) VALUES (3, 4, 0, '@QR')");
        openEditor(R.id.nav_receiptshort_btnProductsGroup);
        RecyclerView products = activity.findViewById(R.id.gridProductItems);

        tapText(products, "Napoje");
        tapText(products, "Kawa czarna");
        pickAttributes(1);
        waitFor(() -> receipt.getItemCount() == 1 && receipt.getItem(0).getGastroComments().length == 1);
        assertArrayEquals(new String[]{"z cukrem"}, receipt.getItem(0).getGastroComments());

        tapText(products, "Woda mineralna");
        enter("2");
        enter("4.5");
        ReceiptItem water = receipt.getItem(1);
        assertEquals(2, water.getQuantity().intValue());
        assertEquals("9.00", water.getTotalBrutto().format("0.00"));

        longPress(products, "Herbata");
        assertTrue(answerDialog());   // "bill item"
        enter("3");
        cancelDialog();               // its attributes
        assertEquals(3, receipt.getItemCount());
        assertEquals("Herbata", receipt.getItem(2).getProduct().getName());
        assertEquals(3, receipt.getItem(2).getQuantity().intValue());
    }
}
