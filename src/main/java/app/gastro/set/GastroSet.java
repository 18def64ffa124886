/*
 * Holds the ordered GastroElement components of a set plus two set-level flags, recipe and fixed
 * price. A set can be loaded row by row from a query cursor, or from a UDR record whose
 * GastroSetElements table holds one struct per element; toRecord writes that record form back.
 * clone copies the flags and each element through GastroElement.clone. resolveProductItems fills
 * in products that the records did not carry by loading them from a DataSource.
 */
package app.gastro.set;

import app.data.DataSource;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.ResultCursor;
import udr.model.UdrStruct;
import udr.model.UdrTable;

public class GastroSet extends ElementList<GastroElement>
{
    private boolean isRecipe;
    
    private boolean isFixedPrice;

    /**
     * Package-private; clone uses it to start from an empty set with both flags false.
     */
    GastroSet()
    {
        isRecipe = false;
        isFixedPrice = false;
    }
    
    /**
     * Each cursor row becomes an element through the capitalized-field constructor, and all
     * elements share the given product item. The flags stay false because the cursor carries none.
     */
    public GastroSet(ResultCursor cursor, Product productItem) throws DataException
    {
        isRecipe = false;
        isFixedPrice = false;
        
        while( cursor.next() )
        {
            GastroElement element = new GastroElement(cursor.getRecord(), productItem);
            add(element);
        }
    }
    
    /**
     * Reads the set flags from isReceptura and isStalaCena, defaulting to false. Elements are
     * built with the constructor that also reads productItem from each element record.
     */
    public GastroSet(UdrStruct record) throws DataException
    {
        isRecipe = false;
        isFixedPrice = false;
        
        if( record.hasField("isReceptura") && record.getValue("isReceptura") != null )
        {
            this.isRecipe = record.getBoolean("isReceptura");
        }
        if( record.hasField("isStalaCena") && record.getValue("isStalaCena") != null )
        {
            this.isFixedPrice = record.getBoolean("isStalaCena");
        }
        if( record.hasField("GastroSetElements") && record.getValue("GastroSetElements") != null )
        {
            UdrTable recordElements = record.getTable("GastroSetElements");
            for (int i=0; i<recordElements.getCount(); i++)
            {
                GastroElement item = new GastroElement((UdrStruct) recordElements.get(i));
                items.add(item);
            }
        }
    }
    
    /**
     * Like the previous constructor, but every element gets the caller's product item instead of
     * one from its record.
     */
    public GastroSet(UdrStruct record, Product productItem) throws DataException
    {
        isRecipe = false;
        isFixedPrice = false;
        if( record.hasField("isReceptura") && record.getValue("isReceptura") != null )
        {
            this.isRecipe = record.getBoolean("isReceptura");
        }
        if( record.hasField("isStalaCena") && record.getValue("isStalaCena") != null )
        {
            this.isFixedPrice = record.getBoolean("isStalaCena");
        }
        if( record.hasField("GastroSetElements") && record.getValue("GastroSetElements") != null )
        {
            UdrTable recordElements = record.getTable("GastroSetElements");
            for (int i=0; i<recordElements.getCount(); i++)
            {
                GastroElement item = new GastroElement((UdrStruct) recordElements.get(i), productItem, true);
                items.add(item);
            }
        }
    }
    
    @Override
    public GastroSet clone()
    {
        // Each element is cloned individually, so the copy's elements have their own product
        // lists, while the Product objects remain shared.
        GastroSet cloned = new GastroSet();
        cloned.isRecipe = this.isRecipe;
        cloned.isFixedPrice = this.isFixedPrice;

        for (GastroElement el : getItems()) 
        {
            cloned.add(el.clone());
        }
        return cloned;
    }
    
    public boolean isRecipe() {
        return isRecipe;
    }

    public boolean isFixedPrice() {
        return isFixedPrice;
    }

    public void setRecipe(boolean isRecipe) {
        this.isRecipe = isRecipe;
    }

    public void setFixedPrice(boolean isFixedPrice) {
        this.isFixedPrice = isFixedPrice;
    }

    /**
     * Produces the layout that the single-argument record constructor reads back: the two flags
     * and a struct list of element records, which themselves carry no products.
     */
    public UdrStruct toRecord() throws DataException
    {
        DataRecordBuilder builder = new DataRecordBuilder();
        builder.putBoolean( "isReceptura" , isRecipe );
        builder.putBoolean( "isStalaCena" , isFixedPrice );
        ListBuilder list = new ListBuilder( UdrStruct.UdrType.STRUCT );
        for( GastroElement item : this.items )
        {
            list.add( item.toRecord() );
        }
        builder.putList( "GastroSetElements", list );
        return builder;
    }
    
    /**
     * Loads a product for every set product that has none yet, with one loadProduct call per such
     * product, so a repeated id is loaded once per occurrence. Every element must have a product
     * list; elements read from records without GastroSetProducts have none.
     */
    public void resolveProductItems(DataSource ds) throws app.data.DataException
    {
        for (int i=0; i<size(); i++)
        {
            GastroElement element = get(i);
            for (int j=0; j<element.getElements().size(); j++)
            {
                GastroSetProduct setProduct = element.getElements().get(j);
                if (setProduct.getProductItem() == null)
                {
                    Product productItem = ds.loadProduct(setProduct.getProductId());
                    setProduct.setProductItem(productItem);
                }
            }
        }
    }
}
