/*
 * Holds one barcode row for a product: its code, multiplier, price level, price, name and a
 * CodeTango string. Both constructors strip "+" from CodeTango when the trimmed text ends with
 * one, and they record that in hasPlusSuffix. toParameters() appends one "+" again, so the value
 * written through getInsertSql() keeps the suffix. The struct constructor rounds the multiplier
 * and price and resets a price level outside 1 to 4. fieldTypes() lists the columns that
 * constructor reads.
 */
package app.gastro.set;

import java.util.ArrayList;
import java.util.HashMap;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.param.NamedValue;
import app.param.ParamFactory;
import udr.model.DataException;
import udr.model.UdrStruct;

public class ProductBarcode implements Cloneable {
    private int productId;
    private String code;
    private boolean isDefault;
    private Decimal multiplier;
    private String productName;
    private int priceLevel;
    private Decimal price;
    private String codeTango;
    /**
     * True only when CodeTango ended in "+". ProductBarcodeList uses it to keep such a barcode out
     * of its items.
     */
    private boolean hasPlusSuffix;

    public ProductBarcode(int productId, String code, Decimal multiplier, String productName, int priceLevel, Decimal price, String tangoCode) {
        this.productId = productId;
        this.code = code;
        this.isDefault = false;
        this.multiplier = multiplier;
        this.productName = productName;
        this.priceLevel = priceLevel;
        this.price = price;
        // A null code becomes an empty string, so the trim and endsWith calls below cannot fail.
        this.codeTango = tangoCode == null ? "" : tangoCode;

        // replace removes every "+", not only the last one, so "A+B+" is stored as "AB" and
        // written back as "AB+".
        if (this.codeTango.trim().endsWith("+")) {
            this.codeTango = this.codeTango.replace("+", "");
            this.hasPlusSuffix = true;
        }
    }

    public ProductBarcode(UdrStruct struct) throws DataException {
        this.productId = struct.getInt("ProductId");
        this.code = struct.getString("Code");
        this.isDefault = struct.getBoolean("IsDefault");
        // Rounded half-up to three decimals, so 1.2345 becomes 1.235.
        this.multiplier = Decimals.ofBigDecimal(struct.getBigDecimal("Multiplier")).roundHalfUp(3);
        this.productName = struct.getString("ProductName");
        this.priceLevel = struct.getInt("PriceLevel");
        this.codeTango = struct.getString("CodeTango") == null ? "" : struct.getString("CodeTango");

        if (this.codeTango.trim().endsWith("+")) {
            this.codeTango = this.codeTango.replace("+", "");
            this.hasPlusSuffix = true;
        }

        // This assigns the field, so a stored level such as 0 or 7 becomes 1. The other
        // constructor does not apply this check.
        if (priceLevel < 1 || priceLevel > 4) {
            priceLevel = 1;
        }

        // Price is optional; when present it is rounded half-up to two decimals, and when absent
        // it is zero.
        this.price = (struct.has("Price"))
            ? (Decimals.ofBigDecimal(struct.getBigDecimal("Price")).roundHalfUp(2))
            : (Decimals.ZERO);
    }

    public static HashMap<String, UdrStruct.UdrType> fieldTypes() {
        HashMap<String, UdrStruct.UdrType> hashMap = new HashMap<>();
        hashMap.put("ProductId", UdrStruct.UdrType.INTEGER);
        hashMap.put("Code", UdrStruct.UdrType.STRING);
        hashMap.put("IsDefault", UdrStruct.UdrType.BOOLEAN);
        hashMap.put("Multiplier", UdrStruct.UdrType.BIGDECIMAL);
        hashMap.put("ProductName", UdrStruct.UdrType.STRING);
        hashMap.put("PriceLevel", UdrStruct.UdrType.INTEGER);
        hashMap.put("Price", UdrStruct.UdrType.BIGDECIMAL);
        hashMap.put("CodeTango", UdrStruct.UdrType.STRING);

        return hashMap;
    }

    /**
     * Builds the copy through the field constructor. The copy therefore starts with isDefault
     * false, and because codeTango is already stripped, its plus flag is false. The Decimal
     * references are shared.
     */
    @Override
    public ProductBarcode clone() {
        return new ProductBarcode(this.productId, this.code, this.multiplier, this.productName, this.priceLevel, this.price, this.codeTango);
    }

    public String getCode() {
        return this.code;
    }

    public boolean isDefault() {
        return this.isDefault;
    }

    public int getProductId() {
        return this.productId;
    }

    public boolean isPlusSuffixed() {
        return this.hasPlusSuffix;
    }

    public void setProductId(int pid) {
        this.productId = pid;
    }

    /**
     * The named placeholders match the names used in toParameters(); OR REPLACE overwrites a row
     * that conflicts with this one.
     */
    public String getInsertSql() {
        return "INSERT OR REPLACE INTO Barcode (ProductId, Code, IsDefault, Multiplier, ProductName, PriceLevel, Price, CodeTango) "
                + "VALUES (:ProductId, :Code, :IsDefault, :Multiplier, :ProductName, :PriceLevel, :Price, :CodeTango)";
    }

    /**
     * Returns one parameter for each placeholder in getInsertSql(), in column order.
     */
    public ArrayList<NamedValue> toParameters() {
        ArrayList<NamedValue> arrayList = new ArrayList<>();
        arrayList.add(ParamFactory.intParam("ProductId", this.productId));
        arrayList.add(ParamFactory.stringParam("Code", this.code));
        // The boolean is stored as 1 or 0.
        arrayList.add(ParamFactory.intParam("IsDefault", this.isDefault ? 1 : 0));
        arrayList.add(ParamFactory.numberParam("Multiplier", this.multiplier));
        arrayList.add(ParamFactory.stringParam("ProductName", this.productName));
        arrayList.add(ParamFactory.intParam("PriceLevel", this.priceLevel));
        arrayList.add(ParamFactory.numberParam("Price", this.price));
        // Restores the "+" stripped on load, so "12" with the flag set is written as "12+".
        arrayList.add(ParamFactory.stringParam("CodeTango", this.hasPlusSuffix ? this.codeTango + "+" : this.codeTango));
        return arrayList;
    }
}
