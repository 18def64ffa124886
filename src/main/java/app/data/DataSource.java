package app.data;

import app.gastro.set.Product;

/**
 * Looks up a product by barcode id, limited to the given fields. Failures are reported as
 * DataException.
 */
public interface DataSource {
    Product openStream(final int barcodeId, final DataRepository.ProductField... fields) throws DataException;
}
