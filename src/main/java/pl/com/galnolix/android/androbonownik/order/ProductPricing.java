/*
 * Holds the price data of one product inside a set option: its price within the set, the product's
 * own price, quantity, default flag, product id and list position, plus a link to the owning
 * ProductOption. It can be built from a set definition entry, from a product alone, or read back
 * from a UdrStruct written by toData. The reading constructors leave the owner null unless the
 * three-argument form gets true. withOwner copies a pricing onto another option, and
 * resolveProductItem loads the product from a DataSource when only its id is known; getUnitPrice
 * then prefers that product's price over the stored one.
 */
package pl.com.galnolix.android.androbonownik.order;

import app.data.DataSource;
import app.decimal.Decimal;
import app.decimal.Decimals;
import app.gastro.set.GastroSetProduct;
import app.gastro.set.Product;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;

public class ProductPricing implements Cloneable {

    /**
     * Option this pricing belongs to; it is null after the public UdrStruct constructor, and
     * OrderLine then uses its group's option instead.
     */
    private ProductOption owner;

    /**
     * Price of the product within the set; OrderLine uses it when the option allows different
     * prices and isPriceFromProduct is false.
     */
    private Decimal price;

    private boolean isPriceFromProduct;
    /**
     * Product price kept for use when productItem is absent; getUnitPrice prefers productItem's
     * first price whenever one is loaded.
     */
    private Decimal productPrice;
    private Decimal quantity;
    private boolean isDefault;
    private int productId;
    private int listOrdinal;

    /**
     * Filled by the constructors, or later by resolveProductItem when it is null;
     * OrderLine.toString and toData read it.
     */
    private Product productItem = null;

    ProductPricing(GastroSetProduct setProduct, ProductOption parentOption) {
        this.listOrdinal = setProduct.getListOrdinal();
        this.price = setProduct.getPrice();
        this.productPrice = setProduct.getEffectivePrice();
        this.quantity = setProduct.getQuantity();
        this.isDefault = setProduct.isDefault();
        this.owner = parentOption;
        this.productId = setProduct.getProductId();
        this.isPriceFromProduct = setProduct.isPriceFromProduct();
        this.productItem = setProduct.getProductItem();
    }

    /**
     * Each key is optional, and an absent or null one leaves its field at the default of 0, null
     * or false. The owner is never set here, so getOwner returns null.
     */
    public ProductPricing(UdrStruct struct) throws DataException {
        if (struct.containsKey("listOrdinal") && struct.getValue("listOrdinal") != null) {
            this.listOrdinal = struct.getInt("listOrdinal");
        }
        if (struct.containsKey("price") && struct.getValue("price") != null) {
            this.price = Decimals.ofBigDecimal(struct.getBigDecimal("price"));
        }
        if (struct.containsKey("productPrice") && struct.getValue("productPrice") != null) {
            this.productPrice = Decimals.ofBigDecimal(struct.getBigDecimal("productPrice"));
        }
        if (struct.containsKey("isPriceFromProduct") && struct.getValue("isPriceFromProduct") != null) {
            this.isPriceFromProduct = struct.getBoolean("isPriceFromProduct");
        }
        if (struct.containsKey("quantity") && struct.getValue("quantity") != null) {
            this.quantity = Decimals.ofBigDecimal(struct.getBigDecimal("quantity"));
        }
        if (struct.containsKey("isDefault") && struct.getValue("isDefault") != null) {
            this.isDefault = struct.getBoolean("isDefault");
        }
        if (struct.containsKey("productId") && struct.getValue("productId") != null) {
            this.productId = struct.getInt("productId");
        }
        if (struct.containsKey("productItem") && struct.getValue("productItem") != null) {
            this.productItem = new Product(struct.getStruct("productItem"), true);
        }
    }

    ProductPricing(UdrStruct struct, ProductOption owner, boolean dummy) throws DataException {
        // With dummy false nothing is read and every field, the owner included, keeps its default;
        // with true it reads the same keys as the public constructor and also sets the owner.
        if (dummy) {
            if (struct.containsKey("listOrdinal") && struct.getValue("listOrdinal") != null) {
                this.listOrdinal = struct.getInt("listOrdinal");
            }
            if (struct.containsKey("price") && struct.getValue("price") != null) {
                this.price = Decimals.ofBigDecimal(struct.getBigDecimal("price"));
            }
            if (struct.containsKey("productPrice") && struct.getValue("productPrice") != null) {
                this.productPrice = Decimals.ofBigDecimal(struct.getBigDecimal("productPrice"));
            }
            if (struct.containsKey("isPriceFromProduct") && struct.getValue("isPriceFromProduct") != null) {
                this.isPriceFromProduct = struct.getBoolean("isPriceFromProduct");
            }
            if (struct.containsKey("quantity") && struct.getValue("quantity") != null) {
                this.quantity = Decimals.ofBigDecimal(struct.getBigDecimal("quantity"));
            }
            if (struct.containsKey("isDefault") && struct.getValue("isDefault") != null) {
                this.isDefault = struct.getBoolean("isDefault");
            }
            if (struct.containsKey("productId") && struct.getValue("productId") != null) {
                this.productId = struct.getInt("productId");
            }
            if (struct.containsKey("productItem") && struct.getValue("productItem") != null) {
                this.productItem = new Product(struct.getStruct("productItem"), true);
            }
            this.owner = owner;
        }
    }

    /**
     * Konstruktor tworzący wycenę na podstawie samego produktu
     *
     * @param owner opcja produktu, do której należy wycena
     * @param productItem produkt
     */
    ProductPricing(ProductOption owner, Product productItem) {
        this.listOrdinal = 0xffffffff;
        // The price comes from the product's first price and the quantity is one. productPrice
        // stays null, so getUnitPrice depends on productItem and toData leaves productPrice out.
        this.price = productItem.getPrice1();
        this.productPrice = null;
        this.quantity = Decimals.ONE;
        this.isDefault = false;
        this.owner = owner;
        this.productId = productItem.getProductId();
        this.isPriceFromProduct = true;
        this.productItem = productItem;
    }

    /**
     * Object.clone makes a shallow copy with only the owner replaced, so every Decimal and the
     * product item are shared with the original.
     */
    public ProductPricing withOwner(ProductOption owner) {
        ProductPricing clone = null;
        try {
            clone = (ProductPricing) super.clone();
        } catch (CloneNotSupportedException ignored) {
            // clone never throws this exception
        }
        clone.owner = owner;
        return clone;
    }

    /**
     * Zwraca opcję produktu, do której należy wycena
     *
     * @return obiekt do którego należy wycena
     */
    public ProductOption getOwner() {
        return owner;
    }

    /**
     * Zwraca cenę produktu w zestawie.
     *
     * @return cena produktu
     */

    public Decimal getPrice() {
        return price;
    }

    public int getProductId() {
        return productId;
    }

    public Product getProductItem() {
        return productItem;
    }

    void resolveProductItem(DataSource dataSource) throws app.data.DataException {
        // Loads only when nothing is loaded yet, so repeated calls do not reload, and a failure in
        // the data source passes to the caller.
        if (this.productItem == null) {
            this.productItem = dataSource.loadProduct(this.productId);
        }
    }

    public Decimal getUnitPrice() {
        // Example: with a loaded product whose first price is 12 and a productPrice of 10, this
        // returns 12; with no product loaded it returns 10.
        return (this.productItem != null) ? this.productItem.getPrice1() : this.productPrice;
    }

    public Decimal getQuantity() {
        return quantity;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public boolean isPriceFromProduct() {
        return isPriceFromProduct;
    }

    public void setListOrdinal(int listOrdinal) {
        this.listOrdinal = listOrdinal;
    }

    public void setProductPrice(Decimal productPrice) {
        this.productPrice = productPrice;
    }

    /**
     * Metoda pozwalająca zapisać wycenę produktu do danych binarnych.
     *
     * @return obiekt zawierający dane binarne
     */
    public UdrStruct toData() throws DataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder();

        dataRecordBuilder.putInt("listOrdinal", this.listOrdinal);
        // Each Decimal is copied before conversion. productPrice is written only when it is set,
        // which matches the reader's optional keys. productItem is written without a check, so it
        // must be loaded before this call.
        dataRecordBuilder.putDecimal("price", Decimals.copyOf(this.price).toBigDecimal());
        if (this.productPrice != null) {
            dataRecordBuilder.putDecimal("productPrice", Decimals.copyOf(this.productPrice).toBigDecimal());
        }
        dataRecordBuilder.putBoolean("isPriceFromProduct", this.isPriceFromProduct);
        dataRecordBuilder.putDecimal("quantity", Decimals.copyOf(this.quantity).toBigDecimal());
        dataRecordBuilder.putBoolean("isDefault", this.isDefault);
        dataRecordBuilder.putInt("productId", this.productId);
        dataRecordBuilder.putStruct("productItem", this.productItem.toRecord());

        return dataRecordBuilder;
    }
}
