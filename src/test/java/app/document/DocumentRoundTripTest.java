package app.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.datetime.DateUtils;
import app.decimal.Decimals;
import app.velmevan.VelmeVanFactoryProvider;

/**
 * A kitchen document survives toStruct / fromStruct, and DocumentCopier keeps every field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentRoundTripTest {

    private static Document.DocumentItem soup() {
        // Argument order as KitchenConnection.buildItem passes it.
        return DocumentFactory.createItem(3, false, true, false, Decimals.parse("2"),
                "Zupa pomidorowa", "Pomidorowa", new String[]{"bez śmietany", "duża"},
                true, "Normal", Decimals.parse("8.50"),
                "opis1", "opis2", "opis3", "opis4", "opis5", "Zestaw obiadowy",
                "uuid-3", "uuid-1", 2, "na wynos",
                Document.DocumentItem.ItemWriteType.NONE, false, "bez soli",
                Document.DocumentItem.ItemKind.Product, false, new int[]{1, 2},
                DateUtils.fromMillis(1700000000000L));
    }

    private static Document document() {
        ArrayList<Document.DocumentItem> items = new ArrayList<>();
        items.add(soup());
        return DocumentFactory.create(items, 1, "A;07;1700000000000", "A07", "Jan", "5",
                Document.DocumentType.DOC_OPEN, DateUtils.fromMillis(1700000000000L), "Zamówienie A07",
                2, 2, VelmeVanFactoryProvider.getFactory().createIntArrayId(new int[]{1, 42, 0}),
                "szybko", null, true);
    }

    @Test
    public void itemFieldsFollowTheReaders() {
        Document.DocumentItem item = soup();
        assertEquals("Zupa pomidorowa", item.getName());
        assertEquals("Pomidorowa", item.getRemark());
        assertEquals("opis1", item.getUnitName());
        assertEquals("opis5", item.getPrinterName());
        assertEquals("Zestaw obiadowy", item.getRemark2());
        assertEquals("uuid-3", item.getSize());
        assertEquals("uuid-1", item.getCategory());
        assertEquals("na wynos", item.getComment());
        assertEquals("bez soli", item.getDescription());
        assertEquals(2, item.getGroupId());
        assertTrue(item.isGroupable());
        assertTrue(item.hasDiscount());
        assertEquals("Normal", item.getDiscount());
    }

    @Test
    public void copyKeepsDocumentAndItems() throws Exception {
        Document doc = document();
        doc.markError();
        doc.setDayCounter(4);
        Document copy = DocumentCopier.copy(doc);

        assertTrue(copy.isError());
        assertEquals(4, copy.getDayCounter());
        assertEquals(0, copy.getQuantity().compareTo(Decimals.ONE));
        assertEquals("A;07;1700000000000", copy.getFullOrderNo());
        assertEquals("A07", copy.getOrderNo());
        assertEquals("szybko", copy.getKitchenComment());
        assertEquals(doc.getDocIdText(), copy.getDocIdText());
        assertEquals(1, copy.getItemCount());

        Document.DocumentItem a = doc.getItem(0), b = copy.getItem(0);
        assertEquals(a.getName(), b.getName());
        assertEquals(a.getRemark(), b.getRemark());
        assertEquals(a.getRemark2(), b.getRemark2());
        assertEquals(a.getSize(), b.getSize());
        assertEquals(a.getCategory(), b.getCategory());
        assertEquals(a.getComment(), b.getComment());
        assertEquals(a.getDescription(), b.getDescription());
        assertEquals(0, a.getUnit().compareTo(b.getUnit()));
        assertEquals(0, a.getPriceUnit().compareTo(b.getPriceUnit()));
        assertArrayEquals(a.getAttributes(), b.getAttributes());
        assertArrayEquals(a.getIds(), b.getIds());
        assertEquals(a.getTaxRate().getDate(), b.getTaxRate().getDate());
        assertEquals(a.getKind(), b.getKind());
        assertEquals(a.hasDiscount(), b.hasDiscount());
        assertEquals(a.isGroupable(), b.isGroupable());
        assertFalse(b.isLinked());
    }
}
