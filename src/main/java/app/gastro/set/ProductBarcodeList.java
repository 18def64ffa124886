/*
 * Loads barcode rows from a cursor into ProductBarcode items. Plus-suffixed barcodes are held
 * apart in plusProduct instead of being added. A clone gets a new list holding the same barcode
 * objects and the same plusProduct.
 */
package app.gastro.set;

import udr.model.DataException;
import udr.model.ResultCursor;

public class ProductBarcodeList extends ElementList<ProductBarcode> {
    /**
     * The last plus-suffixed barcode read from the cursor; it stays null when there is none.
     */
    private ProductBarcode plusProduct;


    public ProductBarcodeList() {
    }

    public ProductBarcodeList(ResultCursor resultCursor) throws DataException {

        while (resultCursor.next()) {
            ProductBarcode productBarcode = new ProductBarcode(resultCursor.getCurrent());
            // A later plus-suffixed row replaces an earlier one, so only the last one is kept.
            if (productBarcode.isPlusSuffixed()) {
                this.plusProduct = productBarcode;
            } else {
                add(productBarcode);
            }
        }
    }

    @Override
    public ProductBarcodeList clone() {
        ProductBarcodeList productBarcodeList = new ProductBarcodeList();
        for (ProductBarcode next : getItems()) {
            productBarcodeList.add(next);
        }
        productBarcodeList.plusProduct = this.plusProduct;
        return productBarcodeList;
    }
}
