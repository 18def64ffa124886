package pl.com.galnolix.android.androbonownik.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashMap;

import app.data.DataRepository;
import app.data.DataRepository.DocumentType;
import app.db.SqlUtils;
import app.filter.criteria.ProductFilter;
import app.gastro.set.ObjectList;
import app.gastro.set.Operator;
import app.gastro.set.OperatorList;
import app.gastro.set.Product;
import app.gastro.set.ProductGroupList;
import app.param.NamedValue;
import app.param.ParamFactory;
import pl.com.galnolix.android.androbonownik.receipt.Receipt;
import pl.com.galnolix.android.androbonownik.receipt.ReceiptItem;
import pricing.discount.DiscountCalculator.DiscountMode;
import udr.model.ResultCursor;
import udr.model.UdrStruct;

/**
 * A fresh database made from the raw scripts: Config values, operators and shifts, the product
 * query with its filters, and a receipt saved and read back with its items and descriptions.
 */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

    private LocalDatabase database;

    @Before
    public void openDatabase() {
        Context context = RuntimeEnvironment.getApplication();
        context.deleteDatabase("AndroBiller.db");
        // The same order as the application's start: open, then upgrade with a second helper.
        database = new LocalDatabase(new DatabaseHelper(context, null));
        new DatabaseHelper(context, null).upgradeDatabase();
    }

    @After
    public void closeDatabase() {
        database.closeDatabase();
    }

    @Test
    public void freshInstallRunsUpgradeScripts() {
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), null);
        assertTrue(helper.columnExists("CustomerCardFormat", "Name"));
        assertTrue(helper.tableExists("PosKuponDRS"));
        assertTrue(helper.columnExists("Phrase", "PriceLevel"));
        assertTrue(helper.columnExists("Receipt", "KaucjaDRSReturned"));
        assertTrue(helper.columnExists("ReceiptItem", "ItemUuid"));
    }

    @Test
    public void configValues() throws Exception {
        assertNull(database.getConfigValue("AndroBiller", "Initialized"));
        database.setConfigValue("AndroBiller", "Initialized", "Local");
        assertEquals("Local", database.getConfigValue("AndroBiller", "Initialized"));
        database.setConfigValue("AndroBiller", "Initialized", "Sync");
        assertEquals("Sync", database.getConfigValue("AndroBiller", "Initialized"));
        DataRepository repository = database;
        assertEquals("Sync", repository.getConfigValue("AndroBiller", "Initialized"));

        // SqlUtils.query binds both of two names where one is the other's prefix, and a null value as SQL NULL.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), null);
        SQLiteDatabase db = helper.getWritableDatabase();
        HashMap<String, UdrStruct.UdrType> types = new HashMap<>();
        types.put("ParamValue", UdrStruct.UdrType.STRING);
        ArrayList<NamedValue> params = new ArrayList<>();
        params.add(ParamFactory.stringParam("Par", "Initialized"));
        params.add(ParamFactory.stringParam("ParGroup", "AndroBiller"));
        ResultCursor cursor = SqlUtils.query(db, "SELECT ParamValue FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:Par", params, types);
        assertTrue(cursor.next());
        assertEquals("Sync", cursor.row().getString("ParamValue"));
        cursor.close();
        params.add(ParamFactory.stringParam("Value", null));
        cursor = SqlUtils.query(db, "SELECT COALESCE(:Value, ParamValue) AS ParamValue FROM Config WHERE ParamGroup=:ParGroup AND ParamName=:Par", params, types);
        assertTrue(cursor.next());
        assertEquals("Sync", cursor.row().getString("ParamValue"));
        cursor.close();
        helper.close();

        database.setConfigValueOnly("AndroBiller", "Initialized");
        assertNull(database.getConfigValue("AndroBiller", "Initialized"));
    }

    @Test
    public void operatorsAndShifts() throws Exception {
        OperatorList operators = database.loadOperators(true, true, false);
        assertEquals(3, operators.size());
        Operator jan = operators.findByLoginName("jan");
        assertNotNull(jan);
        assertNotNull(operators.findByIdCard("0002"));
        assertFalse(database.hasNoOpenShift(jan.getOperatorId()));
        assertTrue(database.hasNoOpenShift(99));
        assertNotNull(database.loadOperatorProfiles().findById(jan.getProfileId()));
        assertEquals(2, database.loadActivePos(true).size());
    }

    @Test
    public void productQueryWithFilters() throws Exception {
        DataRepository.ProductField[] fields = {DataRepository.ProductField.ifAll};
        ObjectList mains = database.loadProducts(fields, DataRepository.ProductField.ifName, false,
                ProductFilter.forProductGroup(3));
        assertEquals(2, mains.size());
        assertEquals("Kotlet schabowy", mains.get(0).getName());
        ObjectList coffee = database.loadProducts(fields, DataRepository.ProductField.ifName, false,
                ProductFilter.nameLike("Kawa%"));
        assertEquals(1, coffee.size());
        Product set = database.loadProduct(8);
        assertEquals(3, set.getGastroSetList().size());
        assertEquals(3, database.loadProduct(6).getGastroAttribs().length);
        ProductGroupList groups = database.loadProductGroups(true, true, true, false, true);
        assertEquals(4, groups.size());

        // Type code 99 read after an unknown code still reads as 99.
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), null);
        helper.getWritableDatabase().execSQL("UPDATE Product SET ProductType = ? WHERE ProductId = ?", new Object[]{42, 4});
        helper.getWritableDatabase().execSQL("UPDATE Product SET ProductType = ? WHERE ProductId = ?", new Object[]{99, 6});
        helper.close();
        assertEquals(42, database.loadProduct(4).getProductType().getCode());
        assertEquals(99, database.loadProduct(6).getProductType().getCode());
    }

    @Test
    public void receiptWithItemsAndDescriptions() throws Exception {
        Receipt receipt = new Receipt(5, 1, 1, 1, 1, DiscountMode.DISCOUNT_IN_VALUE_1, DocumentType.dtFrozenReceipt);
        ReceiptItem soup = new ReceiptItem(receipt, database.loadProduct(4), null);
        receipt.addItem(soup);
        ReceiptItem cutlet = new ReceiptItem(receipt, database.loadProduct(6), null);
        receipt.addItem(cutlet);

        int receiptId = database.saveReceipt(receipt, true, false);
        assertTrue(receiptId > 0);
        assertEquals(1, database.countReceipts(null, true, DocumentType.dtFrozenReceipt));

        Receipt loaded = database.loadReceipt(receiptId, 1);
        assertEquals(2, loaded.getItemCount());
        assertEquals(5, loaded.getGastroTableNumber());
        assertEquals(receipt.getTotalBrutto().format("0.00"), loaded.getTotalBrutto().format("0.00"));

        // Each item record carries its own UUID.
        UdrStruct second = database.loadReceiptItemRecord(1, receiptId, cutlet.getReceiptItemId(), false);
        assertEquals(cutlet.getUuid(), second.getString("UUID"));
        UdrStruct first = database.loadReceiptItemRecord(1, receiptId, soup.getReceiptItemId(), false);
        assertEquals(soup.getUuid(), first.getString("UUID"));

        database.saveDescription(receiptId, 1, 10, "przy oknie");
        assertEquals(1, database.queryReceipts().size());
    }
}
