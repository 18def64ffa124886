package pl.com.galnolix.android.androbonownik.receipt;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.math.BigDecimal;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.data.DataException;
import app.data.DataRepository;
import app.data.DataRepository.DocumentType;
import app.data.DataSource;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.gastro.set.GastroSet;
import app.gastro.set.Product;
import app.gastro.set.ProductType;
import app.gastro.set.VatRate;
import pl.com.galnolix.android.androbonownik.order.OrderLine;
import pl.com.galnolix.android.androbonownik.order.ProductSet;
import pricing.discount.DiscountCalculator.DiscountMode;
import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.UdrStruct;

/**
 * Item price with quantity, discount and VAT, the receipt's VAT groups and a product set's price.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReceiptPricingTest {

    private static Receipt newReceipt() {
        return new Receipt(5, 1, 1, 1, 1, DiscountMode.DISCOUNT_IN_VALUE_1, DocumentType.dtFrozenReceipt);
    }

    private static ReceiptItem item(Receipt owner, String price, String quantity, int discountType,
                                    String discountValue, String vat) throws Exception {
        DataRecordBuilder node = new DataRecordBuilder();
        node.putDecimal("Price", new BigDecimal(price));
        node.putInt("DiscountType", discountType);
        node.putDecimal("DiscountValue", new BigDecimal(discountValue));
        node.putDecimal("VatRateValue", new BigDecimal(vat));
        ReceiptItem item = new ReceiptItem(node, owner);
        // Setting the quantity recalculates the item, as on the items page.
        item.setQuantity(Decimals.parse(quantity));
        owner.addItem(item);
        return item;
    }

    private static void assertDecimal(String expected, Decimal actual) {
        assertEquals(expected, actual.format("0.00"));
    }

    @Test
    public void itemWithoutDiscount() throws Exception {
        ReceiptItem item = item(newReceipt(), "12.30", "2", 0, "0", "23");
        assertDecimal("24.60", item.getTotalBrutto());
        assertDecimal("0.00", item.getTotalDiscount());
    }

    @Test
    public void itemWithRateDiscount() throws Exception {
        // 3 x 10.00 less 10% = 27.00, discount 3.00.
        ReceiptItem item = item(newReceipt(), "10.00", "3", 1, "10", "23");
        assertDecimal("27.00", item.getTotalBrutto());
        assertDecimal("3.00", item.getTotalDiscount());
    }

    @Test
    public void itemWithValueDiscount() throws Exception {
        // 2 x 10.00 less 5.00 = 15.00.
        ReceiptItem item = item(newReceipt(), "10.00", "2", 2, "5.00", "23");
        assertDecimal("15.00", item.getTotalBrutto());
        assertDecimal("5.00", item.getTotalDiscount());
    }

    @Test
    public void valueDiscountKeepsMinimumPrice() throws Exception {
        // A discount above the value leaves 0.01 per unit.
        ReceiptItem item = item(newReceipt(), "10.00", "2", 2, "25.00", "23");
        assertDecimal("0.02", item.getTotalBrutto());
        assertDecimal("19.98", item.getTotalDiscount());
    }

    @Test
    public void receiptVatGroups() throws Exception {
        Receipt receipt = newReceipt();
        item(receipt, "12.30", "1", 0, "0", "23");
        item(receipt, "24.60", "1", 0, "0", "23");
        item(receipt, "10.80", "2", 0, "0", "8");

        assertDecimal("58.50", receipt.getTotalBrutto());
        List<ReceiptVat> groups = receipt.getVatRateGroups(false, false);
        assertEquals(2, groups.size());
        // Sorted from the highest rate down: 36.90 / 1.23 = 30.00, 21.60 / 1.08 = 20.00.
        assertDecimal("30.00", groups.get(0).getNetto());
        assertDecimal("20.00", groups.get(1).getNetto());
        UdrStruct first = groups.get(0).toNode();
        assertEquals(0, new BigDecimal("6.90").compareTo(first.getBigDecimal("vat")));
        assertEquals(0, new BigDecimal("36.90").compareTo(first.getBigDecimal("brutto")));
    }

    private static DataRecordBuilder setProduct(int ordinal, String price, int productId, boolean isDefault) {
        DataRecordBuilder p = new DataRecordBuilder();
        p.putInt("listOrdinal", ordinal);
        p.putDecimal("price", new BigDecimal(price));
        p.putDecimal("quantity", BigDecimal.ONE);
        p.putInt("productId", productId);
        p.putBoolean("isDefault", isDefault);
        return p;
    }

    private static DataRecordBuilder element(int ordinal, String name, DataRecordBuilder... products) throws Exception {
        DataRecordBuilder e = new DataRecordBuilder();
        e.putInt("Ordinal", ordinal);
        e.putString("name", name);
        e.putDecimal("quantity", BigDecimal.ONE);
        e.putDecimal("price", BigDecimal.ZERO);
        e.putBoolean("isObligatory", true);
        e.putBoolean("isMultiSelected", false);
        e.putBoolean("isDifferentPrice", true);
        ListBuilder list = new ListBuilder(UdrStruct.UdrType.STRUCT);
        for (DataRecordBuilder p : products) list.add(p);
        e.putList("GastroSetProducts", list);
        return e;
    }

    private static GastroSet lunchSet() throws Exception {
        DataRecordBuilder set = new DataRecordBuilder();
        ListBuilder elements = new ListBuilder(UdrStruct.UdrType.STRUCT);
        elements.add(element(1, "Zupa", setProduct(0, "8.00", 4, true), setProduct(1, "9.00", 5, false)));
        elements.add(element(2, "Danie", setProduct(0, "25.00", 6, true)));
        set.putList("GastroSetElements", elements);
        return new GastroSet(set);
    }

    @Test
    public void productSetPrice() throws Exception {
        ProductSet set = new ProductSet(lunchSet(), null);
        // Default lines: soup 8.00 and main course 25.00.
        assertDecimal("33.00", set.getTotalPrice());

        // Choosing the other soup deselects the first one in a single-choice option.
        OrderLine otherSoup = set.get(0).get(1);
        otherSoup.setSelected(true);
        set.accept();
        assertEquals(2, set.getSelectedLines().size());
        assertDecimal("34.00", set.getTotalPrice());
    }

    @Test
    public void productSetPricesItsReceiptItem() throws Exception {
        DataRecordBuilder data = new DataRecordBuilder();
        data.putInt("ProductId", 8);
        data.putString("Name", "Zestaw obiadowy");
        data.putInt("ProductType", ProductType.v06_GASTROSET.getCode());
        data.putDecimal("Price1", new BigDecimal("38.00"));
        Product product = new Product(data);
        product.setVatRate(new VatRate(Decimals.parse("8")));
        product.setGastroSetList(lunchSet());

        Receipt receipt = newReceipt();
        ReceiptItem item = new ReceiptItem(receipt, product, "");
        receipt.addItem(item);
        item.getGastroSet().applyGastroSet(new DataSource() {
            @Override
            public Product loadProduct(int productId, DataRepository.ProductField... fields) throws DataException {
                DataRecordBuilder row = new DataRecordBuilder();
                row.putInt("ProductId", productId);
                row.putString("Name", "Produkt " + productId);
                row.putInt("ProductType", ProductType.v00_ARTICLE.getCode());
                row.putDecimal("Price1", new BigDecimal("10.00"));
                try {
                    Product component = new Product(row);
                    component.setVatRate(new VatRate(Decimals.parse("8")));
                    return component;
                } catch (udr.model.DataException e) {
                    throw new DataException(e.getMessage(), e);
                }
            }
        });
        item.getGastroSet().accept();

        // The set item is priced at its lines' total.
        assertDecimal("33.00", item.getTotalBrutto());
        assertDecimal("33.00", receipt.getTotalBrutto());
        assertEquals(2, item.getSubItems().size());
    }
}
