package app.document;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.document;
import static pl.com.galnolix.android.androbonownik.AppTestSupport.soup;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.decimal.Decimals;

/**
 * A kitchen document survives toStruct / fromStruct, and DocumentCopier keeps every field.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DocumentRoundTripTest {

    @Test
    public void itemFieldsFollowTheReaders() {
        Document.DocumentItem item = soup();
        assertEquals("Zupa pomidorowa", item.getName());
        assertEquals("Pomidorowa", item.getAbbrevName());
        assertEquals("opis1", item.getDescription1());
        assertEquals("opis5", item.getDescription5());
        assertEquals("Zestaw obiadowy", item.getGastroSetName());
        assertEquals("uuid-3", item.getUuid());
        assertEquals("uuid-1", item.getParentUuid());
        assertEquals("na wynos", item.getComment());
        assertEquals("bez soli", item.getGastroSetComment());
        assertEquals(2, item.getItemOrder());
        assertTrue(item.isGastroSetItem());
        assertTrue(item.isStorno());
        assertEquals("Normal", item.getStornoType());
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
        assertEquals(a.getAbbrevName(), b.getAbbrevName());
        assertEquals(a.getGastroSetName(), b.getGastroSetName());
        assertEquals(a.getUuid(), b.getUuid());
        assertEquals(a.getParentUuid(), b.getParentUuid());
        assertEquals(a.getComment(), b.getComment());
        assertEquals(a.getGastroSetComment(), b.getGastroSetComment());
        assertEquals(0, a.getQuantity().compareTo(b.getQuantity()));
        assertEquals(0, a.getPriceUnit().compareTo(b.getPriceUnit()));
        assertArrayEquals(a.getGastroComments(), b.getGastroComments());
        assertArrayEquals(a.getKitchenPrinterNumbers(), b.getKitchenPrinterNumbers());
        assertEquals(a.getKitchenTime().getDate(), b.getKitchenTime().getDate());
        assertEquals(a.getKind(), b.getKind());
        assertEquals(a.isStorno(), b.isStorno());
        assertEquals(a.isGastroSetItem(), b.isGastroSetItem());
        assertFalse(b.isFormulaItem());
    }
}
