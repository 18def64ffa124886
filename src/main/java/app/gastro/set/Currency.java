/*
 * Holds one currency record with its id, name, code, rate and flags, loaded either with defaults
 * or from a UdrStruct row. Each column missing from the struct falls back to the same default the
 * no-argument constructor sets. fieldTypes() lists the column names and types that the struct
 * constructor reads.
 */
package app.gastro.set;

import java.util.HashMap;

import app.decimal.Decimal;
import app.decimal.Decimals;
import udr.model.DataException;
import udr.model.UdrStruct;

public class Currency implements Cloneable {
    private int currencyId;
    private boolean isActive;
    private String name;
    private String code;
    /**
     * Defaults to one when no rate is given.
     */
    private Decimal rate;
    private boolean isPayoutAllowed;
    private boolean isDefault;
    private String externalId;

    public Currency() {
        this.currencyId = 0;
        this.isActive = true;
        this.name = "";
        this.code = "";
        this.rate = Decimals.ONE;
        this.isPayoutAllowed = true;
        this.isDefault = false;
        this.externalId = "";
    }

    /**
     * Every column is optional, and each absent one keeps the no-argument constructor's default.
     */
    public Currency(UdrStruct udrStruct) throws DataException {
        if (udrStruct.has("CurrencyId")) {
            this.currencyId = udrStruct.getInt("CurrencyId");
        } else {
            this.currencyId = 0;
        }

        if (udrStruct.has("IsActive")) {
            this.isActive = udrStruct.getBoolean("IsActive");
        } else {
            this.isActive = true;
        }

        if (udrStruct.has("Name")) {
            this.name = udrStruct.getString("Name");
        } else {
            this.name = "";
        }

        if (udrStruct.has("Code")) {
            this.code = udrStruct.getString("Code");
        } else {
            this.code = "";
        }

        // Rounded to four decimals with CEILING mode, so 1.23451 is stored as 1.2346.
        this.rate = (udrStruct.has("Rate"))
            ? (Decimals.ofBigDecimal(udrStruct.getBigDecimal("Rate")).round(4, Decimal.Rounding.CEILING))
            : (Decimals.ONE);

        if (udrStruct.has("IsPayoutAllowed")) {
            this.isPayoutAllowed = udrStruct.getBoolean("IsPayoutAllowed");
        } else {
            this.isPayoutAllowed = true;
        }

        if (udrStruct.has("IsDefault")) {
            this.isDefault = udrStruct.getBoolean("IsDefault");
        } else {
            this.isDefault = false;
        }

        if (udrStruct.has("ExternalId")) {
            this.externalId = udrStruct.getString("ExternalId");
        } else {
            this.externalId = "";
        }
    }

    /**
     * Builds a new map on each call; the keys are the exact names the struct constructor looks up.
     */
    public static HashMap<String, UdrStruct.UdrType> fieldTypes() {
        HashMap<String, UdrStruct.UdrType> hashMap = new HashMap<>();
        hashMap.put("CurrencyId", UdrStruct.UdrType.INTEGER);
        hashMap.put("IsActive", UdrStruct.UdrType.BOOLEAN);
        hashMap.put("Name", UdrStruct.UdrType.STRING);
        hashMap.put("Code", UdrStruct.UdrType.STRING);
        hashMap.put("Rate", UdrStruct.UdrType.BIGDECIMAL);
        hashMap.put("IsPayoutAllowed", UdrStruct.UdrType.BOOLEAN);
        hashMap.put("IsDefault", UdrStruct.UdrType.BOOLEAN);
        hashMap.put("ExternalId", UdrStruct.UdrType.STRING);

        return hashMap;
    }

    /**
     * A shallow copy through Object.clone, so the copy shares the rate and string references.
     * Because the class implements Cloneable, super.clone() does not throw here.
     */
    @Override
    public Currency clone() {
        Currency currency;

        try {
            currency = (Currency) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            currency = null;
        }

        return currency;
    }

    public int getCurrencyId() {
        return this.currencyId;
    }

    public Decimal getRate() {
        return this.rate;
    }

    /**
     * Depends only on currencyId. Integer's hash of an int is the int itself, so id 3 hashes to 3.
     */
    @Override
    public int hashCode() {
        return Integer.valueOf(this.currencyId).hashCode();
    }

    /**
     * Returns the currency code, which is an empty string when it was not set.
     */
    @Override
    public String toString() {
        return code;
    }
}
