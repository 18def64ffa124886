/*
 * Models one component of a gastro set: its ordinal, name, quantity, price and selection rules,
 * plus the list of GastroSetProduct choices. Three constructors read it from a UDR record in two
 * field-naming styles. Each builds the product list, rejects duplicate list ordinals and passes
 * itself to every product as its owning element. clone copies the element and re-links every
 * copied product to the copy. toRecord writes the scalar fields back under the lowercase names
 * that the first and third constructors read. The nested ElementType enum converts between numeric
 * type codes and the obligatory and multi-select flags.
 */
package app.gastro.set;

import app.decimal.Decimal;
import app.decimal.Decimals;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;
import udr.model.UdrTable;

public class GastroElement implements Cloneable
{
    /**
     * Read from the Ordinal field and returned by getOrdinal.
     */
    private int gastroElementOrdinal;

    private String name;
    
    private Decimal quantity;
    
    private Decimal price;
    
    /**
     * Final, so every constructor assigns it exactly once: from the record, from the argument, or
     * as null.
     */
    private final Product productItem;
    
    private boolean isObligatory;
    
    private boolean isMultiSelected;
    
    private boolean isDifferentPrice;
    
    /**
     * Kept apart from gastroElementOrdinal. It is read from the gastroElementOrdinal or
     * GastroElementOrdinal field and returned by getGastroElementOrdinal.
     */
    private int gastroElementOrdinalValue;
    
    
    /**
     * Stays null when the first or third constructor reads a record without GastroSetProducts. The
     * second constructor always creates it.
     */
    private ElementList<GastroSetProduct> elements;
    
    /**
     * Reads lowercase-named fields, each only when present and non-null, so absent ones keep Java
     * defaults (0, false, null). name is set before the product loop so that the duplicate-ordinal
     * message can include it.
     */
    public GastroElement(UdrStruct record) throws DataException
    {
        if( record.hasField("Ordinal") && record.getValue("Ordinal") != null )
        {
            gastroElementOrdinal = record.getInteger("Ordinal");
        }
        if( record.hasField("name") && record.getValue("name") != null )
        {
            name = record.getString("name");
        }
        if( record.hasField("quantity") && record.getValue("quantity") != null )
        {
            quantity = Decimals.ofBigDecimal(record.getBigDecimal("quantity"));
        }
        if( record.hasField("price") && record.getValue("price") != null )
        {
            price = Decimals.ofBigDecimal(record.getBigDecimal("price"));
        }
        // productItem is final, hence the explicit null in the else branch.
        if( record.hasField("productItem") && record.getValue("productItem") != null )
        {
            productItem = new Product(record.getStruct("productItem"));
        }
        else
        {
            productItem = null;
        }
        if( record.hasField("isObligatory") && record.getValue("isObligatory") != null )
        {
            isObligatory = record.getBoolean("isObligatory");
        }
        if( record.hasField("isMultiSelected") && record.getValue("isMultiSelected") != null )
        {
            isMultiSelected = record.getBoolean("isMultiSelected");
        }
        if( record.hasField("isDifferentPrice") && record.getValue("isDifferentPrice") != null )
        {
            isDifferentPrice = record.getBoolean("isDifferentPrice");
        }
        if( record.hasField("gastroElementOrdinal") && record.getValue("gastroElementOrdinal") != null )
        {
            gastroElementOrdinalValue = record.getInteger("gastroElementOrdinal");
        }
        if( record.hasField("GastroSetProducts") && record.getValue("GastroSetProducts") != null )
        {
            UdrTable recordsProducts = record.getTable("GastroSetProducts");
            elements = new ElementList<>();
            for (int i=0; i<recordsProducts.getCount(); i++)
            {
                // Products are built with the lowercase-field constructor and this element as
                // their owner. A repeated list ordinal, for example two rows both with listOrdinal
                // 2, aborts the whole element with a DataException.
                GastroSetProduct item = new GastroSetProduct((UdrStruct) recordsProducts.get(i),this, true);
                if (containsOrdinal(elements, item.getListOrdinal()))
                {
                    throw new DataException(String.format("(1) Błąd w strukturze UDR zestawu. Składnik: %s, Produkt: %s - brak unikalnej kolejności produktu (kolejnosc=%d)", name, item.getProductId(), item.getListOrdinal()));
                }
                elements.add(item);
            }
        }
    }
    
    /**
     * Reads capitalized fields, all required except isDifferentPrice and GastroElementOrdinal. The
     * two selection flags are derived from the numeric Type code instead of being read.
     */
    public GastroElement(UdrStruct record, Product productItem) throws DataException
    {
        this.gastroElementOrdinal = record.getInteger("Ordinal");
        this.name = record.getString("Name");
        this.quantity = Decimals.ofBigDecimal(record.getBigDecimal("Quantity"));
        this.price = Decimals.ofBigDecimal(record.getBigDecimal("Price"));
        this.productItem = productItem;
        
        // Unknown codes fall back to v0_MANY_OBLIG, so Type 7 gives obligatory and multi-select
        // both true.
        ElementType type = ElementType.fromCode(record.getInteger("Type"));
        this.isObligatory = type.isObligatory();
        this.isMultiSelected = type.allowsMultiSelect();
        this.elements = new ElementList<>();
        // Unlike the other constructors, this one reads the product table unconditionally and
        // creates the list even when the table has no rows.
        UdrTable recordsProducts = record.getTable("GastroSetProducts");
        for (int i=0; i<recordsProducts.getCount(); i++)
        {
            GastroSetProduct item = new GastroSetProduct((UdrStruct) recordsProducts.get(i), this);
            if (containsOrdinal(elements, item.getListOrdinal()))
            {
                throw new DataException(String.format("(3) Błąd w strukturze UDR zestawu. Składnik: %s, Produkt: %s - brak unikalnej kolejności produktu (kolejnosc=%d)", name, item.getProductId(), item.getListOrdinal()));
            }
            this.elements.add(item);
        }
        
        Integer differentPrice = record.hasField("isDifferentPrice") ? record.getInteger("isDifferentPrice") : null;
        // Only the integer 1 sets the flag. 0, any other value, a null result or an absent field
        // leave it false.
        this.isDifferentPrice = differentPrice != null && differentPrice == 1;
        
        Integer val = record.hasField("GastroElementOrdinal") ? record.getInteger("GastroElementOrdinal") : null;
        // A missing or null value falls back to 0.
        this.gastroElementOrdinalValue = val != null ? val : 0;
    }
    
    /**
     * Reads the same lowercase fields as the first constructor, except that the product item comes
     * from the caller instead of the record.
     */
    public GastroElement(UdrStruct record, Product productItem, boolean loadFields) throws DataException
    {
        this.productItem = productItem;
        if( record.hasField("Ordinal") && record.getValue("Ordinal") != null )
        {
            gastroElementOrdinal = record.getInteger("Ordinal");
        }
        if( record.hasField("name") && record.getValue("name") != null )
        {
            name = record.getString("name");
        }
        if( record.hasField("quantity") && record.getValue("quantity") != null )
        {
            quantity = Decimals.ofBigDecimal(record.getBigDecimal("quantity"));
        }
        if( record.hasField("price") && record.getValue("price") != null )
        {
            price = Decimals.ofBigDecimal(record.getBigDecimal("price"));
        }
        if( record.hasField("isObligatory") && record.getValue("isObligatory") != null )
        {
            isObligatory = record.getBoolean("isObligatory");
        }
        if( record.hasField("isMultiSelected") && record.getValue("isMultiSelected") != null )
        {
            isMultiSelected = record.getBoolean("isMultiSelected");
        }
        if( record.hasField("isDifferentPrice") && record.getValue("isDifferentPrice") != null )
        {
            isDifferentPrice = record.getBoolean("isDifferentPrice");
        }
        if( record.hasField("gastroElementOrdinal") && record.getValue("gastroElementOrdinal") != null )
        {
            gastroElementOrdinalValue = record.getInteger("gastroElementOrdinal");
        }
        if( record.hasField("GastroSetProducts") && record.getValue("GastroSetProducts") != null )
        {
            UdrTable recordsProducts = record.getTable("GastroSetProducts");
            elements = new ElementList<>();
            for (int i=0; i<recordsProducts.getCount(); i++)
            {
                GastroSetProduct item = new GastroSetProduct((UdrStruct) recordsProducts.get(i),this, true);
                if (containsOrdinal(elements, item.getListOrdinal()))
                {
                    throw new DataException(String.format("(2) Błąd w strukturze UDR zestawu. Składnik: %s, Produkt: %s - brak unikalnej kolejności produktu (kolejnosc=%d)", name, item.getProductId(), item.getListOrdinal()));
                }
                elements.add(item);
            }
        }
    }
    
    /**
     * Linear scan of the list being filled, so building n products costs on the order of n squared
     * comparisons. It reads items directly because that field is visible within the package.
     */
    private boolean containsOrdinal(ElementList<GastroSetProduct> elements, int ordinal)
    {
        for( GastroSetProduct item : elements.items )
        {
            if (item.getListOrdinal() == ordinal)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies all fields through Object.clone, then rebuilds the product list so each copied
     * product points at the copy rather than the original. productItem and the Decimal values stay
     * shared.
     */
    @Override
    public GastroElement clone()
    {
        GastroElement cloned = null;
        try 
        {
            // The class implements Cloneable, so Object.clone does not throw here and the catch is
            // not reached.
            cloned = (GastroElement) super.clone();
        } 
        catch(CloneNotSupportedException e)
        {
        }
        if( this.elements != null )
        {
            cloned.elements = new ElementList<>();
            for( GastroSetProduct productLink : this.elements.getItems() )
            {
                // withElement returns a field copy of the product with its owner replaced.
                cloned.elements.add(productLink.withElement(cloned));
            }
        }
        return cloned;
    }
    
    /**
     * Returns gastroElementOrdinalValue, not the Ordinal value; getOrdinal returns that one.
     */
    public int getGastroElementOrdinal() 
    {
        return gastroElementOrdinalValue;
    }

    public ElementList<GastroSetProduct> getElements() {
        return elements;
    }

    public String getName() {
        return name;
    }

    public int getOrdinal() 
    {
        return gastroElementOrdinal;
    }

    public Product getProductItem()
    {
        return productItem;
    }
    
    public Decimal getPrice() 
    {
        return price;
    }

    public Decimal getQuantity() {
        return quantity;
    }

    public boolean isDifferentPrice() 
    {
        return isDifferentPrice;
    }

    public boolean isMultiSelected() 
    {
        return isMultiSelected;
    }

    public boolean isObligatory() {
        return isObligatory;
    }

    /**
     * Writes the scalar fields under the same lowercase names the first and third constructors
     * read. The product list and productItem are not written, so reading the result back through
     * the first constructor gives an element whose elements and productItem are null.
     */
    public UdrStruct toRecord()
    {
        DataRecordBuilder builder = new DataRecordBuilder();
        builder.putInteger( "Ordinal" , gastroElementOrdinal );
        builder.putString( "name" , name );
        builder.putBigDecimal( "quantity" , Decimals.copyOf(quantity).toBigDecimal() );
        builder.putBigDecimal( "price" , Decimals.copyOf(price).toBigDecimal() );
        builder.putBoolean( "isObligatory" , isObligatory );
        builder.putBoolean("isMultiSelected" , isMultiSelected );
        builder.putBoolean("isDifferentPrice" , isDifferentPrice );
        builder.putInteger("gastroElementOrdinal" , gastroElementOrdinalValue );
        return builder;
    }

    /**
     * <p><b>0</b> – dowolna ilość, wybór<b>wymagany</b></p>
     * <p><b>1</b> – jedna opcja, wybór <b>opcjonalny</b></p>
     * <p><b>2</b> – jedna opcja, wybór <b>wymagany</b></p>
     * <p><b>3</b> – dowolna ilość, wybór <b>opcjonalny</b></p>
     */
    public enum ElementType
    {
        /**
         * These codes are the values matched by fromCode and returned by getCode.
         */
        v0_MANY_OBLIG(0), 
        v1_ONE(1), 
        v2_ONE_OBLIG(2), 
        v3_MANY(3);

        private final int code;

        private ElementType(int code) {
            this.code = code;
        }

        /**
         * Private, so only GastroElement uses it. Returns the constant whose code matches, or
         * v0_MANY_OBLIG when none does.
         */
        private static ElementType fromCode(int code) 
        {
            for (ElementType type : ElementType.values()) {
                if (type.code == code) {
                    return type;
                }
            }

            // default 
            return v0_MANY_OBLIG;
        }
        
        /**
         * Inverse of the two flag accessors. For example, multiSelected true with obligatory false
         * gives v3_MANY (code 3), and fromFlags(x.allowsMultiSelect(), x.isObligatory()) returns x
         * for each of the four constants.
         */
        public static ElementType fromFlags(boolean multiSelected, boolean obligatory) {
        if (!multiSelected && !obligatory) {
            return v1_ONE;
        } 
        if (!multiSelected && obligatory) {
            return v2_ONE_OBLIG;
        } 
        if (multiSelected && !obligatory) {
            return v3_MANY;
        } 
        if (multiSelected && obligatory) {
            return v0_MANY_OBLIG;
        }
        return v0_MANY_OBLIG;
    }

        public int getCode() 
        {
            return code;
        }
        
        /**
         * False only for the two single-choice types, v1_ONE and v2_ONE_OBLIG.
         */
        public boolean allowsMultiSelect() 
        {
            switch (this) 
            {
                case v1_ONE:
                case v2_ONE_OBLIG:
                    return false;
                    
                default: 
                    return true;
            }
        }

        /**
         * False only for the two optional types, v1_ONE and v3_MANY.
         */
        public boolean isObligatory()
        {
            switch (this) 
            {
                case v1_ONE:
                case v3_MANY:
                    return false;
                    
                default: 
                    return true;
            }
        }
    }
}
