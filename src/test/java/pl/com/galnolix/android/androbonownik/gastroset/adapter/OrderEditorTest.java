package pl.com.galnolix.android.androbonownik.gastroset.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;

import pl.com.galnolix.android.androbonownik.AppTestSupport;
import pl.com.galnolix.android.androbonownik.R;
import pl.com.galnolix.android.androbonownik.TAppAndroBiller;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pl.com.galnolix.android.androbonownik.ui.activities.BaseActivity;

/**
 * The order editor's pages (products, items, options with the course sequence), the product-set
 * editor, the product search and the order list's error log and notified table, driven through
 * their own lists, popup menus and dialogs on the demo data, and the rules these actions rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")   // room for every row of the demo lists
public class OrderEditorTest {

    private BaseActivity activity;
    private TAppAndroBiller app;
    private Receipt receipt;

    @Before
    public void logIn() throws Exception {
        activity = startWithServer();
        app = TAppAndroBiller.getInstance();
        createReceiptAs("jan", 1);
        receipt = app.getCurrentReceipt();
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer();
    }

    private void pref(String key, Object value) {
        android.content.SharedPreferences.Editor editor = app.getDefaultPrefs().edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof HashSet) editor.putStringSet(key, (HashSet<String>) value);
        else editor.putString(key, (String) value);
        editor.commit();
    }

    /** Opens the order editor on the current receipt at the given page, as the receipt list does. */
    private void openEditor(int navId) {
        ProductParentFragment parent = new ProductParentFragment();
        Bundle args = new Bundle();
        args.putBoolean("NewReceipt", true);
        parent.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, parent).addToBackStack(null).commit();
        waitFor(() -> parent.getView() != null);
        ((BottomNavigationView) activity.findViewById(R.id.bottom_navigation)).setSelectedItemId(navId);
        idle();
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (hasText(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    /** The adapter position of the list row showing the text (waits for it). */
    private static int row(RecyclerView list, String text) {
        int[] found = {-1};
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

    /** Waits for a dialog with a text field, types the text and presses its positive button. */
    private static void enter(String text) {
        waitFor(() -> shownDialog() != null && findView(shownDialog().getWindow().getDecorView(), EditText.class) != null);
        findView(shownDialog().getWindow().getDecorView(), EditText.class).setText(text);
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

    /** While unlicensed an order takes 3 items: the products page refuses a 4th with the licence warning. */
    @Test
    public void itemLimitWhileUnlicensed() throws Exception {
        add(4);
        add(5);
        add(7);
        openEditor(R.id.nav_receiptshort_btnProductsGroup);
        RecyclerView products = activity.findViewById(R.id.gridProductItems);
        tapText(products, "Zupy");
        messages.clear();
        tapText(products, "Zurek");
        waitFor(() -> answerDialog());
        assertEquals(activity.getString(R.string.fragment_productitems_cantAddItemToReceiptDueToSerialConditions), messages.get(0));
        assertEquals(3, receipt.getItemCount());
    }

    /** J6: the group image set from a picked file (a tile's long press in the grid) and deleted again. */
    @Test
    public void productsPageGroupImage() throws Exception {
        File catalog = new File(RuntimeEnvironment.getApplication().getFilesDir(), "images");
        catalog.mkdirs();
        File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cake.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        pref("pl.com.galnolix.android.androbiller.itemsViewType", "grid");
        pref("pl.com.galnolix.android.androbiller.itemsGroupsTileView", new HashSet<>(Arrays.asList("name", "image")));
        pref("pl.com.galnolix.android.androbiller.imagesCatalog", catalog.getPath());
        sql("UPDATE ProductGroup SET ExternalId = ? WHERE GroupId = 1", "G1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The host creates the manifest's providers at start; Robolectric does so on request.
        Robolectric.setupContentProvider(PicassoProvider.class);
        openEditor(R.id.nav_receiptshort_btnProductsGroup);
        RecyclerView products = activity.findViewById(R.id.gridProductItems);

        longPress(products, "Napoje");
        waitFor(() -> shownDialog() != null);
        shownDialog().findViewById(R.id.product_group_image_editor_btn_setImage).performClick();
        idle();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        idle();
        File image = new File(catalog, "group_G1.png");
        assertTrue(image.exists());

        longPress(products, "Napoje");
        waitFor(() -> shownDialog() != null);
        shownDialog().findViewById(R.id.product_group_image_editor_btn_deleteImage).performClick();
        idle();
        assertFalse(image.exists());
    }

    /** J7: the item menu's +1, -1, attributes, comment and storno on the items page. */
    @Test
    public void itemsPage() throws Exception {
        ReceiptItem coffee = add(1);
        add(4);
        openEditor(R.id.nav_receiptshort_btnReceiptItems);
        RecyclerView items = activity.findViewById(R.id.receiptitems_list);

        tapText(items, "Kawa czarna");
        clickPopupItem(R.id.menu_receiptitems_addQuantity);
        assertEquals(2, coffee.getQuantity().intValue());
        tapText(items, "Kawa czarna");
        clickPopupItem(R.id.menu_receiptitems_subQuantity);
        assertEquals(1, coffee.getQuantity().intValue());
        tapText(items, "Kawa czarna");
        clickPopupItem(R.id.menu_receiptitems_Attribs);
        pickAttributes(0, 2);
        waitFor(() -> coffee.getGastroComments().length == 2);
        assertArrayEquals(new String[]{"z mlekiem", "bez cukru"}, coffee.getGastroComments());
        tapText(items, "Kawa czarna");
        clickPopupItem(R.id.menu_receiptitems_EditItemComment);
        enter("bez pianki");
        waitFor(() -> "bez pianki".equals(coffee.getCommentsToItem()));

        tapText(items, "Zurek");
        clickPopupItem(R.id.menu_receiptitems_remove);
        assertEquals(1, receipt.getItemCount());
        assertEquals(1, items.getAdapter().getItemCount());
    }

    /**
     * stornoItem's rules: the ReceiptItemStorno authority, StornoSentToKitchenItem for an item sent
     * to the kitchen, the last item of an order the kitchen has, and an item once saved stays as storno.
     */
    @Test
    public void stornoRules() throws Exception {
        ReceiptItem soup = add(4), tea = add(2);
        openEditor(R.id.nav_receiptshort_btnReceiptItems);
        RecyclerView items = activity.findViewById(R.id.receiptitems_list);
        String authorities = "pl.com.galnolix.android.androbiller.authorities";

        pref(authorities, new HashSet<>(Arrays.asList("AppExit")));
        messages.clear();
        tapText(items, "Zurek");
        clickPopupItem(R.id.menu_receiptitems_remove);
        assertTrue(answerDialog());
        assertEquals(activity.getString(R.string.noPermissionToStorno), messages.get(0));

        pref(authorities, new HashSet<>(Arrays.asList("ReceiptItemStorno")));
        soup.setSentToKitchen(true);
        messages.clear();
        tapText(items, "Zurek");
        clickPopupItem(R.id.menu_receiptitems_subQuantity);   // 1 - 1: storno
        assertTrue(answerDialog());
        assertEquals(activity.getString(R.string.noPermissionToStornoAfterSentToKitchen), messages.get(0));
        assertEquals(2, receipt.countActiveItems());

        pref(authorities, new HashSet<>(Arrays.asList("ReceiptItemStorno", "StornoSentToKitchenItem")));
        receipt.setKitchenOrderNo(7);
        tapText(items, "Zurek");
        clickPopupItem(R.id.menu_receiptitems_remove);
        assertEquals(2, receipt.getItemCount());   // kept, flagged
        assertTrue(soup.isStorno());
        tapText(items, "Herbata");
        clickPopupItem(R.id.menu_receiptitems_remove);
        waitFor(() -> shownDialog() != null);
        assertEquals(activity.getString(R.string.fragment_receiptitems_cannotStornoAllItems),
                String.valueOf(shadowOf(shownDialog()).getTitle()));
        assertFalse(tea.isStorno());
    }

    /** J8: table change, takeaway, both comments, and a course set on the sequence screen. */
    @Test
    public void optionsPage() throws Exception {
        ReceiptItem soup = add(4);
        openEditor(R.id.nav_receiptshort_btnOptions);

        activity.findViewById(R.id.receiptheader_TableChange).performClick();
        waitFor(() -> shownDialog() != null && shownDialog().findViewById(R.id.dialog_tablenumber) != null);
        GridView tables = shownDialog().findViewById(R.id.dialog_tablenumber);
        tables.performItemClick(tables.getChildAt(4), 4, 4);
        waitFor(() -> receipt.getGastroTableNumber() == 5);
        activity.findViewById(R.id.takeaway).performClick();
        assertEquals(order.type.OrderType.TAKEAWAY, receipt.getDiningOption());
        ((EditText) activity.findViewById(R.id.receiptheader_etGastroComment)).setText("VIP");
        ((EditText) activity.findViewById(R.id.receiptheader_etKitchenComment)).setText("szybko");

        activity.findViewById(R.id.receiptheader_Sequence).performClick();
        waitFor(() -> shown(activity) instanceof SequenceFragment && shown(activity).getView() != null);
        assertEquals("VIP", receipt.getGastroInfo());
        assertEquals("szybko", receipt.getKitchenComment());
        RecyclerView sequence = activity.findViewById(R.id.seq_recyclerview);
        waitFor(() -> sequence.getChildCount() == 1);
        sequence.getChildAt(0).findViewById(R.id.row_seq_rb2).performClick();
        activity.onBackPressed();
        waitFor(() -> shown(activity) instanceof ProductParentFragment);
        assertEquals(2, soup.getOrderForKitchen());
    }

    /** Opens the demo set "Zestaw obiadowy" from the products page; returns its list of lines. */
    private RecyclerView openSet() {
        openEditor(R.id.nav_receiptshort_btnProductsGroup);
        RecyclerView products = activity.findViewById(R.id.gridProductItems);
        tapText(products, "Zestawy");
        tapText(products, "Zestaw obiadowy");
        waitFor(() -> shown(activity) instanceof GastrosetFragment && shown(activity).getView() != null);
        return activity.findViewById(R.id.listGastroElements);
    }

    private String setTotal() {
        return String.valueOf(((TextView) activity.findViewById(R.id.fragment_gastroset_sale_tvTotal)).getText());
    }

    /** J9: the set from the products page: another soup picked, its quantity raised from the line's menu, OK puts the set on the order. */
    @Test
    public void productSetEditor() throws Exception {
        RecyclerView lines = openSet();
        assertEquals("38.00 zł", setTotal());   // the default lines
        tapText(lines, "Rosol");                // one soup only: it replaces Zurek
        longPress(lines, "Rosol");
        clickPopupItem(R.id.menu_gastroset_product_addQuantity);
        assertEquals("48.00 zł", setTotal());
        View ok = activity.findViewById(R.id.fragment_gastroset_sale_btnOk);
        assertTrue(ok.isEnabled());
        ok.performClick();
        waitFor(() -> shown(activity) instanceof ProductParentFragment);
        assertEquals(1, receipt.getItemCount());
        assertEquals("48.00", receipt.getItem(0).getTotalBrutto().format("0.00"));
        assertEquals("[Rosol, Kotlet schabowy, Woda mineralna]", receipt.getItem(0).getGastroSet().getSelectedLines().toString());

        // J11: leaving the editor (Back pops it when the order list lies below) saves and sends the set as one
        // line with its components under it; reloaded the same
        activity.getSupportFragmentManager().popBackStack();
        waitFor(() -> !server.getReceipts().isEmpty());
        java.util.Map<String, Object> posted = server.getReceipts().get(0);
        assertEquals("48", String.valueOf(posted.get("D_TotalBrutto")));
        assertEquals(1, ((java.util.List<?>) posted.get("AS_DocItems")).size());
        Receipt reloaded = app.getDatabase2().loadReceipt(receipt.getReceiptId(), receipt.getPosId());
        assertEquals(1, reloaded.getItemCount());
        assertEquals("48.00", reloaded.getTotalBrutto().format("0.00"));
        assertEquals("[Rosol, Kotlet schabowy, Woda mineralna]", reloaded.getItem(0).getGastroSet().getSelectedLines().toString());
    }

    /** The set editor's OK needs every course valid: none priced 0, a line in each obligatory course. */
    @Test
    public void productSetRules() {
        sql("UPDATE GastroElement SET Price = ?", 0);
        openSet();
        assertEquals("0.00 zł", setTotal());
        assertFalse(activity.findViewById(R.id.fragment_gastroset_sale_btnOk).isEnabled());
        activity.onBackPressed();
        waitFor(() -> shown(activity) instanceof ProductParentFragment);

        sql("UPDATE GastroElement SET Price = ?", 5);
        RecyclerView lines = openSet();
        View ok = activity.findViewById(R.id.fragment_gastroset_sale_btnOk);
        assertTrue(ok.isEnabled());
        tapText(lines, "Kotlet schabowy");   // the main course left empty
        assertEquals("10.00 zł", setTotal());
        assertFalse(ok.isEnabled());
        tapText(lines, "Kotlet schabowy");
        tapText(lines, "Woda mineralna");    // the drink is optional
        assertEquals("10.00 zł", setTotal());
        assertTrue(ok.isEnabled());
        assertEquals(0, receipt.getItemCount());
    }

    /** J10: the header's search button, a typed name, a tap on a row of the result adds that row's product and returns to the editor. */
    @Test
    public void productSearch() {
        openEditor(R.id.nav_receiptshort_btnReceiptItems);
        activity.findViewById(R.id.receiptheader_search).performClick();
        waitFor(() -> shown(activity) instanceof ProductSearchFragment && shown(activity).getView() != null);
        ((EditText) activity.findViewById(R.id.acty_pl_etContext)).setText("ro");   // Pierogi ruskie, Rosol
        ListView found = activity.findViewById(R.id.acty_pl_lvItems);
        waitFor(() -> found.getAdapter() != null && found.getAdapter().getCount() == 2 && found.getChildCount() == 2);
        assertEquals("Rosol", String.valueOf(((TextView) found.getChildAt(1).findViewById(R.id.row_pl_tvName)).getText()));
        found.performItemClick(found.getChildAt(1), 1, 1);
        waitFor(() -> shown(activity) instanceof ProductParentFragment);
        assertEquals(1, receipt.getItemCount());
        assertEquals("Rosol", receipt.getItem(0).getProduct().getName());
    }

    /**
     * J14: on the order list, a tap on a blinking table (its kitchen order done) stores the order as
     * notified; the toolbar's error log, shown after a connection error, lists the messages and
     * "Clean" empties them.
     */
    @Test
    public void orderListMenus() throws Exception {
        receipt.setKitchenOrderStatus(Receipt.KitchenOrderStatus.ksDone);
        app.getDatabase2().saveReceipt(receipt, true, true);
        app.clearCurrentReceipt();
        app.setConnectionError(true);
        app.getMessages().add("Brak połączenia");
        ReceiptListFragment list = new ReceiptListFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, list).commit();
        waitFor(() -> list.getView() != null);
        RecyclerView orders = list.getView().findViewById(R.id.receiptList_recyclerView);
        waitFor(() -> orders.getChildCount() == 1);

        View table = orders.getChildAt(0).findViewById(R.id.rowlayout_receiptlist_layoutTable);
        assertTrue(table.hasOnClickListeners());
        table.performClick();
        assertEquals("true", app.getDatabase2().getConfigValue("NotifiedOrder", receipt.getReceiptId() + ";" + receipt.getPosId()));
        assertFalse(table.hasOnClickListeners());

        activity.invalidateOptionsMenu();
        idle();
        android.view.Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.action_showErrorLog).isVisible());
        assertTrue(menu.performIdentifierAction(R.id.action_showErrorLog, 0));
        waitFor(() -> shownDialog() != null);
        ListView errors = shownDialog().findViewById(R.id.error_list);
        assertEquals("Brak połączenia", errors.getAdapter().getItem(0));
        ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(app.getMessages().isEmpty());
    }

    /** A long press on an order row shows its menu only: the order is not opened and its edit lock not taken. */
    @Test
    public void orderRowLongPress() throws Exception {
        app.getDatabase2().saveReceipt(receipt, true, true);
        app.clearCurrentReceipt();
        ReceiptListFragment list = new ReceiptListFragment();
        activity.getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, list).commit();
        waitFor(() -> list.getView() != null);
        RecyclerView orders = list.getView().findViewById(R.id.receiptList_recyclerView);
        waitFor(() -> orders.getChildCount() == 1);

        longPress(orders, activity.getString(R.string.receipt_order_no));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(null, shownDialog());
        Thread.sleep(1000);
        idle();
        assertTrue(shown(activity) instanceof ReceiptListFragment);
        assertFalse(server.getRequests().contains("POST /receipt/editflag/post"));
    }
}
