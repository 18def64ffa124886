/*
 * Generic list wrapper over an ArrayList that the subclasses in this package extend and read
 * directly through the protected items field.
 */
package app.gastro.set;

import java.util.ArrayList;
import java.util.List;

public class ElementList<T> 
{
    protected ArrayList<T> items;
    
    public ElementList()
    {
        items = new ArrayList<>();
    }
    
    public void add(T item)
    {
        items.add(item);
    }
    
    public void clear()
    {
        items.clear();
    }

    /**
     * Copies only the list. The new instance holds the same item references, so the items
     * themselves are shared with the original.
     */
    @Override
    public ElementList<T> clone() throws CloneNotSupportedException
    {
        ElementList<T> cloned = new ElementList<>();
        cloned.items = new ArrayList<>();
        for (T item : this.items)
        {
            cloned.items.add(item);
        }
        return cloned;
    }
    
    public T get(int i) 
    {
        return items.get(i);
    }

    public int size() 
    {
        return items.size();
    }

    /**
     * Returns the live backing list, so changes made through it change this object.
     */
    public List<T> getItems() 
    {
        return items;
    }
}
