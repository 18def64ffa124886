/*
 * Lists product type codes, each with a display string resource and a stock-tracked flag, which is
 * true only for article and fuel. v99_Other covers every code that is not listed. Because enum
 * constants are single shared instances, its mutable typeCode holds the code most recently passed
 * to fromCode that mapped to it. getCode() and toString() report that stored code instead of 99.
 */
package app.gastro.set;

import pl.com.galnolix.android.androbonownik.R;

public enum ProductType {
    v00_ARTICLE(0, R.string.product_type_article, true),
    v01_PACKAGE(1, R.string.product_type_package, false),
    v02_SERVICE(2, R.string.product_type_service, false),
    v03_PREPAID(3, R.string.product_type_prepaid, false),
    v04_FUEL(4, R.string.product_type_fuel, true),
    v05_VIGNETTE(5, R.string.product_type_vignette, false),
    v06_GASTROSET(6, R.string.product_type_gastroset, false),
    v07_RECIPE(7, R.string.product_type_recipe, false),
    v08_PACKAGE_DISP(8, R.string.product_type_package_disp, false),
    v09_PACKAGE_DISP_FEE(9, R.string.product_type_package_disp_fee, false),
    v10_PACKAGE_DRS(10, R.string.product_type_package_drs, false),
    v99_Other(99, R.string.product_type_other, false);

    private final int code;
    /**
     * Not final, and it changes only on v99_Other, through fromCode.
     */
    private int typeCode;
    private final int resourceId;
    private final boolean stockTracked;

    ProductType(int code, int resourceId, boolean stockTracked) {
        this.code = code;
        this.typeCode = code;
        this.resourceId = resourceId;
        this.stockTracked = stockTracked;
    }

    /**
     * An unknown code, and 99 itself, map to v99_Other and are stored in its shared typeCode.
     * After fromCode(42), getCode() on any v99_Other reference returns 42 until another unknown
     * code or 99 is read.
     */
    public static ProductType fromCode(int ptCode) {
        for (ProductType productType : values()) {
            // Excluding 99 here sends it through the fallback, which resets typeCode back to 99.
            if (productType.code == ptCode && ptCode != 99) {
                return productType;
            }
        }

        ProductType.v99_Other.typeCode = ptCode;
        return ProductType.v99_Other;
    }

    public int getCode() {
        // Listed types return their fixed code; v99_Other returns the last stored code.
        return this.code == 99 ? this.typeCode : this.code;
    }

    @Override
    public String toString() {
        // For example, after fromCode(42) this gives "v99_Other (EProductType=42)".
        if (this.code == 99) {
            return super.toString() + " (EProductType=" + this.typeCode + ")";
        } else {
            return super.toString();
        }
    }
}
