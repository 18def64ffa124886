/*
 * Keeps one selectable product line of an option group in two copies of price, quantity, selection
 * and kitchen order: an edited copy that the setters change, and an accepted copy. The accepted
 * flag picks which copy the effective getters, getOrder, isSelected and getTotal read. commitEdits
 * copies the edited values into the accepted ones and sets the flag, and revertEdits copies them
 * back and clears it. A line is built either fresh from a ProductPricing, taking defaults from it
 * and its owning option, or read back from a UdrStruct that toData wrote under the same keys.
 */
package pl.com.galnolix.android.androbonownik.order;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.gastro.set.Product;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;
import pl.com.galnolix.android.androbonownik.database.UuidGenerator;

/**
 * Pozycja zamówienia.
 * Obiekt opisuje pozycję zamówienia.
 *
 */
public class OrderLine implements OptionNode, Cloneable {

    /**
     * Pricing this line was built for; it is never replaced, and it supplies the defaults in
     * resetState and the quantity that setSelected restores.
     */
    private final ProductPricing product;

    /**
     * Group holding this line and its siblings; it gives the option's price rules and the sibling
     * list for single-choice deselection, and it can be swapped by setGroup.
     */
    private OptionGroup group;

    /**
     * Accepted copy, read while accepted is true and set by commitEdits, resetState or the
     * constructors.
     */
    private Decimal acceptedPrice;
    private Decimal acceptedQuantity;
    private boolean acceptedSelected;
    private int acceptedOrder;

    /**
     * Edited copy, changed by the setters and read while accepted is false.
     */
    private Decimal editedPrice;
    private Decimal editedQuantity;
    private boolean editedSelected;
    private int editedOrder;

    private boolean accepted;
    private String parentUuid;

    private String uuid;
    private int receiptItemId;


    /**
     * Each key is read only when it is present and non-null, so a missing key leaves its field at
     * the Java default: null for prices, quantities and UUIDs, false, or 0. gsProduct is read
     * without that check. The pricing built here has no owner, which is why resetState falls back
     * to the group's option.
     */
    OrderLine(UdrStruct struct, OptionGroup group) throws DataException {
        this.product = new ProductPricing(struct.getStruct("gsProduct"));

        this.group = group;

        if(struct.containsKey("acceptedPrice") && struct.getValue("acceptedPrice") != null) {
            this.acceptedPrice = Decimals.ofBigDecimal(struct.getBigDecimal("acceptedPrice"));
        }
        if(struct.containsKey("acceptedQuantity") && struct.getValue("acceptedQuantity") != null) {
            this.acceptedQuantity = Decimals.ofBigDecimal(struct.getBigDecimal("acceptedQuantity"));
        }
        if(struct.containsKey("acceptedIsSelected") && struct.getValue("acceptedIsSelected") != null) {
            this.acceptedSelected = struct.getBoolean("acceptedIsSelected");
        }
        if(struct.containsKey("acceptedItemOrderForKitchen") && struct.getValue("acceptedItemOrderForKitchen") != null) {
            this.acceptedOrder = struct.getInt("acceptedItemOrderForKitchen");
        }
        if(struct.containsKey("editedPrice") && struct.getValue("editedPrice") != null) {
            this.editedPrice = Decimals.ofBigDecimal(struct.getBigDecimal("editedPrice"));
        }
        if(struct.containsKey("editedQuantity") && struct.getValue("editedQuantity") != null) {
            this.editedQuantity = Decimals.ofBigDecimal(struct.getBigDecimal("editedQuantity"));
        }
        if(struct.containsKey("editedIsSelected") && struct.getValue("editedIsSelected") != null) {
            this.editedSelected = struct.getBoolean("editedIsSelected");
        }
        if(struct.containsKey("editedItemOrderForKitchen") && struct.getValue("editedItemOrderForKitchen") != null) {
            this.editedOrder = struct.getInt("editedItemOrderForKitchen");
        }
        if(struct.containsKey("isAccepted") && struct.getValue("isAccepted") != null) {
            this.accepted = struct.getBoolean("isAccepted");
        }
        if(struct.containsKey("receiptItemId") && struct.getValue("receiptItemId") != null) {
            this.receiptItemId = struct.getInt("receiptItemId");
        }
        if(struct.containsKey("UUID") && struct.getValue("UUID") != null) {
            this.uuid = struct.getString("UUID");
        }
        if(struct.containsKey("ParentUUID") && struct.getValue("ParentUUID") != null) {
            this.parentUuid = struct.getString("ParentUUID");
        }
    }

    /**
     * Starts an unaccepted line with both copies equal, receipt id 0 and a new UUID; the pricing
     * must have an owner. The price comes from the owner option: if it allows different prices, it
     * is the unit price when isPriceFromProduct is true and the set price otherwise; if not, it is
     * the option's own price. Example: an option priced 5 with isDifferentPrice false gives 5
     * whatever the product costs.
     */
    OrderLine(ProductPricing product, OptionGroup group) {
        this.product = product;
        this.group = group;
        ProductOption po = product.getOwner();

        this.acceptedPrice = po.isDifferentPrice()
                ? product.isPriceFromProduct() ? product.getUnitPrice() : product.getPrice()
                : po.getPrice();

        this.acceptedQuantity = product.getQuantity();
        this.acceptedSelected = product.isDefault();
        this.acceptedOrder = 999;

        this.editedPrice = this.acceptedPrice;
        this.editedQuantity = this.acceptedQuantity;
        this.editedSelected = this.acceptedSelected;
        this.editedOrder = 999;

        this.receiptItemId = 0;
        this.uuid = UuidGenerator.generate();

        this.accepted = false;
    }

    @Override
    public OrderLine clone() throws CloneNotSupportedException {
        return (OrderLine) super.clone();
    }

    /**
     * Zatwierdza zmiany
     */
    public void commitEdits() {
        // From here the getters return these values until revertEdits or resetState clears the
        // flag.
        this.acceptedPrice = this.editedPrice;
        this.acceptedQuantity = this.editedQuantity;
        this.acceptedSelected = this.editedSelected;
        this.acceptedOrder = this.editedOrder;
        this.accepted = true;
    }

    /**
     * Przywraca stan edytowany do stanu zaakceptowanego
     */
    public void revertEdits() {
        this.editedPrice = this.acceptedPrice;
        this.editedQuantity = this.acceptedQuantity;
        this.editedSelected = this.acceptedSelected;
        this.editedOrder = this.acceptedOrder;
        this.accepted = false;
    }

    /**
     * Zwraca obiekt produktu, dla którego pozycja istnieje
     *
     * @return produkt
     */
    public ProductPricing getProduct() {
        return product;
    }

    /**
     * Zwraca kolejność pozycji
     *
     * @return kolejność pozycji
     */
    public int getOrder()
    {
        return (this.accepted ? acceptedOrder : editedOrder );
    }

    /**
     * Zwraca grupę, do której należy pozycja.
     *
     * @return obiekt opisujący grupę do którego należy pozycja
     */
    public OptionGroup getGroup()
    {
        return this.group;
    }

    public String getParentUuid()
    {
        return parentUuid;
    }

    /**
     * Zwraca efektywną cenę czyli taką która jest sumowana w zamówieniu.
     *
     * @return cena
     */
    public Decimal getEffectivePrice() {
        Decimal price = Decimals.ZERO;
        ProductOption po = this.group.getProduct();
        // The option comes from the current group, not from the pricing's owner, so it follows
        // setGroup. The option's own price wins unless it allows different prices.
        price = po.isDifferentPrice() ? ( this.accepted?this.acceptedPrice:this.editedPrice ) : po.getPrice();
        return price;
    }

    /**
     * Zwraca efektywną ilość, zaakceptowaną lub edytowaną.
     *
     * @return ilość
     */
    public Decimal getEffectiveQuantity()
    {
        return (this.accepted?this.acceptedQuantity:this.editedQuantity);
    }

    public int getReceiptItemId()
    {
        return receiptItemId;
    }

    public String getUuid()
    {
        return uuid;
    }

    /**
     * Zwraca zaokrągloną do 2 miejsc po przecinku wartość określoną ceną i ilością
     * W przypadku gdy pozycja nie jest wybrana zwraca 0.
     *
     * @return wartość pozycji
     */
    public Decimal getTotal() {
        // Example: quantity 3 at price 2.335 gives 7.005, which rounds half up to 7.01; an
        // unselected line counts as 0 whatever its price.
        return this.isSelected()
                ? getEffectiveQuantity().multiply(getEffectivePrice()).roundHalfUp(2)
                : Decimals.ZERO;
    }

    /**
     * Zwraca stan wybrania pozycji, zaakceptowany lub edytowany.
     *
     * @return warunek
     */
    public boolean isSelected() {
        return this.accepted?this.acceptedSelected:this.editedSelected;
    }


    /**
     * Przywraca stan pozycji do podstawowego wyznaczonego przez produkt:
     * cenę, ilość, stan wybrania i kolejność.
     *
     * @param ifSelected czy przywrócić domyślny stan wybrania produktu
     */
    public void resetState(boolean ifSelected) {
        // Lines restored from data carry a pricing without an owner, so the group's option is used
        // for them.
        ProductOption po = this.product.getOwner() != null ? this.product.getOwner() : this.group.getProduct();

        this.acceptedPrice = po.isDifferentPrice()
                ? product.isPriceFromProduct() ? product.getUnitPrice() : product.getPrice()
                : po.getPrice();

        this.acceptedQuantity = product.getQuantity();
        // Passing false leaves the line unselected instead of applying the product's default
        // selection.
        this.acceptedSelected = ifSelected ? product.isDefault() : false;
        this.acceptedOrder = 999;

        this.editedPrice = this.acceptedPrice;
        this.editedQuantity = this.acceptedQuantity;
        this.editedSelected = this.acceptedSelected;
        this.editedOrder = 999;

        // receiptItemId goes back to 0, while uuid and parentUuid keep their values.
        this.receiptItemId = 0;

        this.accepted = false;
    }

    public void setEditedOrder(int ordering)
    {
        this.editedOrder = ordering;
    }

    public void setGroup(OptionGroup group) {
        this.group = group;
    }

    public void setParentUuid(String parentUuid)
    {
        this.parentUuid = parentUuid;
    }

    public void setEditedPrice(Decimal price)
    {
        this.editedPrice = price;
    }

    public void setEditedQuantity(Decimal quantity)
    {
        // The value is stored first and then replaced below if it is not positive. Example:
        // setting 0 stores 0, setSelected(false) then sets the product quantity, and the accepted
        // quantity finally overwrites that.
        this.editedQuantity = quantity;

        // ilość niedodatnia odznacza pozycję i przywraca zaakceptowaną ilość
        if (!quantity.isPositive()) {
            setSelected(false);

            this.editedQuantity = this.acceptedQuantity;
        }
    }


    public void setReceiptItemId(int receiptItemId) {
        this.receiptItemId = receiptItemId;
    }

    public void setSelected(boolean selected) {
        this.editedSelected = selected;
        this.setEditedQuantity( this.product.getQuantity() ); // przywraca ilość z produktu

        // przy jednokrotnym wyborze odznacza pozostałe pozycje grupy
        if( this.editedSelected && !this.group.getProduct().isMultiSelected() ) {
            // Siblings get setSelected(false), which does not walk the group again, but it does
            // reset each sibling's edited quantity to its own product quantity.
            for( int i=0; i<this.group.size(); i++ ) {
                OrderLine e = this.group.get(i);
                if( e != this ) {
                    e.setSelected( false );
                }
            }
        }
    }

    public void setUuid(String uuid)
    {
        this.uuid = uuid;
    }


    @Override
    public String toString() {
        // When no product item has been loaded yet, for example before resolveProductItem, the
        // text falls back to the product id.
        Product item = this.product.getProductItem();
        return (item != null)
                ? item.getName()
                : "ProductId = " + String.valueOf(this.product.getProductId());
    }

    /**
     * Metoda pozwalająca zapisać obiekt OrderLine do danych binarnych.
     * Zapisuje całość stanu obiektu w danych binarnych
     * @return obiekt zawierający dane binarne
     */
    public UdrStruct toData() throws DataException {

        // Writes each field under the keys that the UdrStruct constructor reads. Prices,
        // quantities and uuid are dereferenced, so they must be non-null here. ParentUUID is
        // omitted when null, and the reader then leaves it null.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder();

        dataRecordBuilder.putStruct("gsProduct", this.product.toData());

        dataRecordBuilder.putDecimal("acceptedPrice", acceptedPrice.toBigDecimal());
        dataRecordBuilder.putDecimal("acceptedQuantity", acceptedQuantity.toBigDecimal());
        dataRecordBuilder.putBoolean("acceptedIsSelected", acceptedSelected);
        dataRecordBuilder.putInt("acceptedItemOrderForKitchen", acceptedOrder);

        dataRecordBuilder.putDecimal("editedPrice", editedPrice.toBigDecimal());
        dataRecordBuilder.putDecimal("editedQuantity", editedQuantity.toBigDecimal());
        dataRecordBuilder.putBoolean("editedIsSelected", editedSelected);
        dataRecordBuilder.putInt("editedItemOrderForKitchen", editedOrder);

        dataRecordBuilder.putBoolean("isAccepted", accepted);

        dataRecordBuilder.putInt("receiptItemId", receiptItemId);
        dataRecordBuilder.putString("UUID", uuid.toString());
        if(parentUuid != null) {
            dataRecordBuilder.putString("ParentUUID", parentUuid.toString());
        }

        return dataRecordBuilder;
    }
}
