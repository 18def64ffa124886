/*
 * Represents one selectable product inside a GastroElement: its list ordinal, price, quantity,
 * product id, default flag and a back-reference to the owning element. Two constructors read it
 * from UDR records in the capitalized and the lowercase field styles. The product item is either
 * embedded in the record or attached later through setProductItem. withElement gives
 * GastroElement.clone a copy tied to a new owner.
 */
package app.gastro.set;

import app.decimal.Decimal;
import app.decimal.Decimals;
import java.math.BigDecimal;
import java.util.HashMap;
import udr.model.DataException;
import udr.model.UdrStruct;

public class GastroSetProduct implements Cloneable
{
    /**
     * Null until supplied by the record or by setProductItem; getEffectivePrice prefers it over
     * productPrice.
     */
    private Product productItem;

    private int listOrdinal;
    
    private Decimal price;
    
    private Decimal quantity;
    
    private int productId;
    
    private boolean isDefault;
    
    /**
     * The owning element. The constructors set it and withElement replaces it.
     */
    private GastroElement element;
    
    private boolean isPriceFromProduct;
    
    private Decimal productPrice;
    
    /**
     * Column types for the capitalized layout. IsDefault and IsPriceFromProduct are INTEGER,
     * matching the capitalized constructor, which treats only the value 1 as true.
     */
    public static HashMap<String, UdrStruct.UdrType> fieldTypes()
    {
        HashMap<String, UdrStruct.UdrType> result = new HashMap<>();
        
        result.put( "ListOrdinal", UdrStruct.UdrType.INTEGER );
        result.put( "Price", UdrStruct.UdrType.BIGDECIMAL );
        result.put( "Quantity", UdrStruct.UdrType.BIGDECIMAL );
        result.put( "ElementProductId", UdrStruct.UdrType.INTEGER );
        result.put( "IsDefault", UdrStruct.UdrType.INTEGER );
        result.put( "IsPriceFromProduct", UdrStruct.UdrType.INTEGER );
        result.put( "ProductPrice", UdrStruct.UdrType.BIGDECIMAL );
        
        return result;
    }
    
    /**
     * ListOrdinal, Price, Quantity and ElementProductId are read without a presence check. The
     * flags and ProductPrice are optional, and a flag is true only when its value is 1.
     */
    GastroSetProduct(UdrStruct record, GastroElement element) throws DataException
    {
        this.productItem = null;
        this.listOrdinal = record.getInteger("ListOrdinal");
        this.price = Decimals.ofBigDecimal(record.getBigDecimal("Price"));
        this.quantity = Decimals.ofBigDecimal(record.getBigDecimal("Quantity"));
        this.productId = record.getInteger("ElementProductId");
        
        Integer val = record.hasField("IsDefault") ? record.getInteger("IsDefault") : null;
        this.isDefault = val != null && val == 1;
        this.element = element;
        
        Integer val2 = record.hasField("ispricefromproduct") ? record.getInteger("ispricefromproduct") : null;
        this.isPriceFromProduct = val2 != null && val2 == 1;
        
        BigDecimal productPrice0 = record.hasField("ProductPrice") ? record.getBigDecimal("ProductPrice") : null;
        // Kept null when absent, so getEffectivePrice can return null for a product without a
        // loaded item.
        this.productPrice = productPrice0 != null ? Decimals.ofBigDecimal(productPrice0) : null;
        
        if( record.hasField("productItem") && record.getValue("productItem") != null )
        {
            this.productItem = new Product(record.getStruct("productItem"), true);
        }
    }
    
    /**
     * Reads lowercase fields with boolean flags, each only when present and non-null. When
     * loadFields is false nothing is read: element stays null and every value keeps its Java
     * default.
     */
    GastroSetProduct(UdrStruct record, GastroElement element, boolean loadFields) throws DataException
    {
        productItem = null;
        if (loadFields){
            if( record.hasField("listOrdinal") && record.getValue("listOrdinal") != null )
            {
                listOrdinal = record.getInteger("listOrdinal");
            }
            if( record.hasField("price") && record.getValue("price") != null )
            {
                price = Decimals.ofBigDecimal(record.getBigDecimal("price"));
            }
            if( record.hasField("productPrice") && record.getValue("productPrice") != null )
            {
                productPrice = Decimals.ofBigDecimal(record.getBigDecimal("productPrice"));
            }
            if( record.hasField("isPriceFromProduct") && record.getValue("isPriceFromProduct") != null )
            {
                isPriceFromProduct = record.getBoolean("isPriceFromProduct");
            }
            if( record.hasField("quantity") && record.getValue("quantity") != null )
            {
                quantity = Decimals.ofBigDecimal(record.getBigDecimal("quantity"));
            }
            if( record.hasField("isDefault") && record.getValue("isDefault") != null )
            {
                isDefault = record.getBoolean("isDefault");
            }
            if( record.hasField("productId") && record.getValue("productId") != null )
            {
                productId = record.getInteger("productId");
            }
            if( record.hasField("productItem") && record.getValue("productItem") != null )
            {
                productItem = new Product(record.getStruct("productItem"), true);
            }
            this.element = element;
        }
    }

    /**
     * Object.clone copies every field, so the copy shares productItem and the Decimal values with
     * this product and only the owner changes. Cloneable is implemented, so the catch is not
     * reached.
     */
    public GastroSetProduct withElement(GastroElement element) 
    {
        GastroSetProduct cloned = null;
        try 
        {
            cloned = (GastroSetProduct) super.clone();
        } 
        catch(CloneNotSupportedException e)
        {
        }
        cloned.element = element;
        return cloned;
    }
    
    public int getListOrdinal() 
    {
        return listOrdinal;
    }

    public GastroElement getElement() 
    {
        return element;
    }

    public Decimal getPrice() 
    {
        return price;
    }

    public int getProductId() 
    {
        return productId;
    }

    public Product getProductItem() 
    {
        return productItem;
    }
    
    /**
     * Returns price1 of the loaded product when there is one, otherwise the ProductPrice read from
     * the record. It does not consult price or isPriceFromProduct.
     */
    public Decimal getEffectivePrice()
    {
        Product productItem = this.productItem;
        if( productItem != null )
        {
            return productItem.getPrice1();
        }
        return productPrice;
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

    /**
     * Package-private; GastroSet.resolveProductItems uses it to attach products loaded by id.
     */
    void setProductItem(Product productItem) {
        this.productItem = productItem;
    }
}
