package udr.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.math.BigDecimal;
import java.util.Date;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.velmevan.VelmeVanFactory;
import app.velmevan.VelmeVanFactoryProvider;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UdrJsonTest {

    /**
     * A receipt-like record: scalars, a null, an identifier, a nested struct and a table of structs
     * whose rows each hold a nested list of integers.
     */
    public static DataRecordBuilder sample() throws DataException {
        VelmeVanFactory ids = VelmeVanFactoryProvider.getFactory();
        DataRecordBuilder doc = new DataRecordBuilder();
        doc.putString("Name", "Stolik 5");
        doc.putInt("Qty", 3);
        doc.putDecimal("Price", new BigDecimal("12.5000"));
        doc.putBoolean("Active", true);
        doc.putDate("When", new Date(1700000000123L));
        doc.putString("Note", null);
        doc.putIdentifier("DocId", ids.createIntArrayId(new int[]{1, 42, 0}));

        DataRecordBuilder owner = new DataRecordBuilder();
        owner.setString("Login", "kelner");
        doc.putStruct("Owner", owner);

        ListBuilder items = new ListBuilder(UdrStruct.UdrType.STRUCT);
        for (int i = 0; i < 2; i++) {
            DataRecordBuilder item = new DataRecordBuilder();
            item.setString("ItemName", "Pozycja " + i);
            ListBuilder codes = new ListBuilder(UdrStruct.UdrType.INTEGER);
            codes.add(i);
            codes.add(i + 10);
            item.putList("Codes", codes);
            items.add(item);
        }
        doc.putTable("Items", items);
        return doc;
    }

    public static void assertSample(UdrStruct s) throws DataException {
        assertEquals("Stolik 5", s.getString("Name"));
        assertEquals(Integer.valueOf(3), s.getInteger("Qty"));
        assertEquals(0, new BigDecimal("12.5").compareTo(s.getBigDecimal("Price")));
        assertTrue(s.getBoolean("Active"));
        assertEquals(1700000000123L, s.getDate("When").getTime());
        assertTrue(s.containsField("Note"));
        assertTrue(s.isNull("Note"));
        assertEquals(UdrStruct.UdrType.STRING, s.getFieldType("Note"));
        int[] id = VelmeVanFactoryProvider.getFactory().getIntArray(s.getIdentifier("DocId"));
        assertEquals(42, id[1]);
        assertEquals("kelner", s.getStruct("Owner").getString("Login"));

        UdrTable items = s.getTable("Items");
        assertEquals(UdrStruct.UdrType.STRUCT, items.getValuesType());
        assertEquals(2, items.getCount());
        UdrStruct second = items.getRecord(1);
        assertEquals("Pozycja 1", second.getString("ItemName"));
        UdrTable codes = second.getTable("Codes");
        assertEquals(UdrStruct.UdrType.INTEGER, codes.getValuesType());
        assertEquals(2, codes.getCount());
        assertEquals(11, codes.get(1));
    }

    @Test
    public void structWithTableAndNestedListSurvivesJson() throws Exception {
        String text = UdrJson.toJson(sample()).toString();

        UdrStruct back = UdrJson.toStruct(new JSONObject(text));

        assertSample(back);
    }

    @Test
    public void keysIgnoreCase() throws Exception {
        DataRecordBuilder node = new DataRecordBuilder();
        node.setInt("DescType", 7);
        node.setString("Description", "x");

        assertEquals(Integer.valueOf(7), node.getInteger("DESCTYPE"));
        assertEquals("x", node.getString("DESCRIPTION"));
        assertTrue(node.has("desctype"));
        assertFalse(node.has("Missing"));
        assertNull(node.getString("Missing"));
    }
}
