/*
 * Holds one option of a product set: its name, price, quantity, obligatory and multi-select flags,
 * and the pricing elements a customer can pick from. It is built empty for one product, copied
 * from a set element, or read back from a record. addElement appends priced products and renumbers
 * their list positions. Each pricing element is created with this option as owner, and clone
 * rebuilds the list so that the copied elements belong to the copy.
 */
package pl.com.galnolix.android.androbonownik.order;

import java.util.HashMap;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.gastro.set.ElementList;
import app.gastro.set.GastroElement;
import app.gastro.set.GastroSetProduct;
import app.gastro.set.Product;
import udr.model.DataRecordBuilder;
import udr.model.DataException;
import udr.model.UdrStruct;
import udr.model.UdrTable;

public class ProductOption implements Cloneable {

    /**
     * Builds a new map on each call, so a caller may change it without affecting later calls; it
     * names seven columns with their types.
     */
    public static HashMap<String, UdrStruct.UdrType> getKeyTypes() {
        HashMap<String, UdrStruct.UdrType> keyTypes = new HashMap<>();
        keyTypes.put("Ordinal", UdrStruct.UdrType.INTEGER);
        keyTypes.put("Name", UdrStruct.UdrType.STRING);
        keyTypes.put("Quantity", UdrStruct.UdrType.BIGDECIMAL);
        keyTypes.put("Price", UdrStruct.UdrType.BIGDECIMAL);
        keyTypes.put("Type", UdrStruct.UdrType.INTEGER);
        keyTypes.put("IsDifferentPrice", UdrStruct.UdrType.INTEGER);
        keyTypes.put("GastroElementOrdinal", UdrStruct.UdrType.INTEGER);
        return keyTypes;
    }

    /**
     * Pricing elements in display order; null after the record constructor when the record has no
     * GastroSetProducts table.
     */
    private ElementList<ProductPricing> elements;
    private int ordinal;
    private String name;
    private Decimal quantity;
    private Decimal price;
    private boolean isObligatory;
    private boolean isMultiSelected;
    private boolean isDifferentPrice;
    private int gastroElementOrdinal;

    private final Product productItem;

    /**
     * Starts an empty option for one product with ordinal -1, quantity one, price zero, no
     * obligation, single selection and differing prices allowed; pricing elements are added later
     * through addElement.
     */
    public ProductOption(Product product){
        ordinal = -1;
        name = "";
        quantity = Decimals.ONE;
        price = Decimals.ZERO;
        isObligatory = false;
        isMultiSelected = false;
        isDifferentPrice = true;
        productItem = product;
        elements = new ElementList<>();
    }

    /**
     * Copies the element's fields and wraps each of its products in a ProductPricing owned by this
     * option, keeping their order; gastroElementOrdinal is not set and stays 0.
     */
    public ProductOption(GastroElement element){
        ordinal = element.getOrdinal();
        name = element.getName();
        quantity = element.getQuantity();
        price = element.getPrice();
        isObligatory = element.isObligatory();
        isMultiSelected = element.isMultiSelected();
        isDifferentPrice = element.isDifferentPrice();
        productItem = element.getProductItem();
        elements = new ElementList<>();
        for(GastroSetProduct pricing : element.getElements().getItems()) {
            elements.add(new ProductPricing(pricing, this));
        }
    }

    /**
     * Each key is optional: a missing or null value leaves the field at its Java default (0, null
     * or false), not at the defaults of the product constructor. productItem is set to null
     * explicitly because the field is final.
     */
    public ProductOption(UdrStruct source) throws DataException {
        if (source.containsKey("Ordinal") && source.getValue("Ordinal") != null) {
            ordinal = source.getInteger("Ordinal");
        }
        if (source.containsKey("name") && source.getValue("name") != null) {
            name = source.getString("name");
        }
        if (source.containsKey("quantity") && source.getValue("quantity") != null) {
            quantity = Decimals.ofBigDecimal(source.getBigDecimal("quantity"));
        }
        if (source.containsKey("price") && source.getValue("price") != null) {
            price = Decimals.ofBigDecimal(source.getBigDecimal("price"));
        }
        if (source.containsKey("productItem") && source.getValue("productItem") != null) {
            productItem = new Product(source.getStruct("productItem"));
        } else {
            productItem = null;
        }
        if (source.containsKey("isObligatory") && source.getValue("isObligatory") != null) {
            isObligatory = source.getBoolean("isObligatory");
        }
        if (source.containsKey("isMultiSelected") && source.getValue("isMultiSelected") != null) {
            isMultiSelected = source.getBoolean("isMultiSelected");
        }
        if (source.containsKey("isDifferentPrice") && source.getValue("isDifferentPrice") != null) {
            isDifferentPrice = source.getBoolean("isDifferentPrice");
        }
        if (source.containsKey("gastroElementOrdinal") && source.getValue("gastroElementOrdinal") != null) {
            gastroElementOrdinal = source.getInteger("gastroElementOrdinal");
        }
        if (source.containsKey("GastroSetProducts") && source.getValue("GastroSetProducts") != null) {
            UdrTable prods = source.getTable("GastroSetProducts");
            elements = new ElementList<>();
            for (int i=0; i<prods.getCount(); ++i) {
                UdrStruct prodStructure = prods.getRow(i);
                elements.add(new ProductPricing(prodStructure, this, true));
            }
        }
    }

    /**
     * Sets each element's list ordinal to its index, so positions run 0..n-1 in list order after
     * every append.
     */
    private void updateOrdinals() {
        for(int idx = 0; idx < elements.size(); ++idx) {
            elements.get(idx).setListOrdinal(idx);
        }
    }

    /**
     * Appends a pricing element for the product at the given sale price, then renumbers every
     * element; with two elements already present, the new one gets list ordinal 2.
     */
    public void addElement(Product productItem, Decimal salePrice) {
        ProductPricing element = new ProductPricing(this, productItem);
        element.setProductPrice(salePrice);
        elements.add(element);
        updateOrdinals();
    }

    @Override
    public ProductOption clone() {
        // super.clone copies every field, so the clone would share the elements list; the block
        // below gives it a new list of elements produced with the clone as owner. The catch cannot
        // trigger because the class implements Cloneable. productItem stays shared, and a null
        // list stays null.
        ProductOption cloned = null;
        try {
            cloned = (ProductOption) super.clone();
        } catch (CloneNotSupportedException e) {}
        if (elements != null) {
            cloned.elements = new ElementList<>();
            for (ProductPricing p: elements.getItems()) cloned.elements.add(p.withOwner(cloned));
        }
        return cloned;
    }

    public ElementList<ProductPricing> getElements() {
        return elements;
    }

    public String getName() {
        return name;
    }

    public Decimal getPrice() {
        return price;
    }

    public boolean isDifferentPrice() {
        return isDifferentPrice;
    }

    public boolean isMultiSelected() {
        return isMultiSelected;
    }

    public boolean isObligatory() {
        return isObligatory;
    }

    public void setPrice(Decimal price) {
        this.price = price;
    }

    public void setQuantity(Decimal quantity) {
        this.quantity = quantity;
    }

    /**
     * Writes the fields under the keys the record constructor reads, converting quantity and price
     * through Decimals.copyOf. Neither the elements nor productItem are written.
     */
    public UdrStruct toValueMap() {
        DataRecordBuilder gsElement = new DataRecordBuilder();
        gsElement.putInteger("Ordinal", ordinal);
        gsElement.putString("name", name);
        gsElement.putBigDecimal("quantity", Decimals.copyOf(quantity).toBigDecimal());
        gsElement.putBigDecimal("price", Decimals.copyOf(price).toBigDecimal());
        gsElement.putBoolean("isObligatory", isObligatory);
        gsElement.putBoolean("isMultiSelected", isMultiSelected);
        gsElement.putBoolean("isDifferentPrice", isDifferentPrice);
        gsElement.putInteger("gastroElementOrdinal", gastroElementOrdinal);
        return gsElement;
    }
}
