package app.data;

import app.gastro.set.Product;

/**
 * Looks up a product by product id, limited to the given fields. Failures are reported as
 * DataException.
 */
public interface DataSource {
    Product loadProduct(final int productId, final DataRepository.ProductField... fields) throws DataException;
}
