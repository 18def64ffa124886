/*
 * Holds Product items; the list constructor appends each product of the given list in order.
 */
package app.gastro.set;

import java.util.List;

public class ObjectList extends ElementList<Product> {

    public ObjectList() {
        super();
    }

    public ObjectList(List<Product> resultList) {
        for (Product product : resultList) {
            add(product);
        }
    }

}
