/*
 * Models one VAT rate read from or written to a VatRate record, storing the percentage as a
 * fraction (23 becomes 0.23) plus two flags for special rates. The integer markers -1 and -3
 * encode undefined and exempt: setValue decodes them into the flags, and getRoundedValue,
 * getNormalizedValue and toString encode them back. The insert and update parameters and the
 * record builder all carry the whole-percent integer, and ordering compares normalized values, so
 * both special rates sort below zero and every positive rate.
 */
package app.gastro.set;

import java.util.ArrayList;
import java.util.HashMap;

import app.decimal.Decimal;
import app.decimal.Decimals;
import app.param.NamedValue;
import app.param.ParamFactory;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;

public class VatRate implements Comparable<VatRate>, Cloneable {
	private Decimal value;
	private boolean undefined;
	private boolean exempt;
	private int     vatRateId;
	private boolean active;
	private String  externalId;

	public VatRate(UdrStruct r) throws DataException {
		Decimal rate = r.has("Value") ? Decimals.ofBigDecimal(r.getDecimal("Value")) : Decimals.ZERO;
		// Only positive values are scaled, so zero and the markers -1 and -3 reach setValue
		// unchanged; 23 becomes 0.23.
		if(rate.isPositive())
			rate = rate.divide(Decimals.HUNDRED, 2);
		setValue(rate);
		// -1 stands for a rate with no stored id; a missing IsActive defaults to active.
		vatRateId = r.has("VatRateId") ? r.getInteger("VatRateId") : -1;
		active = r.has("IsActive") ? r.getBoolean("IsActive") : true;
		externalId = r.has("ExternalId") ? r.getString("ExternalId") : "";
	}

	public VatRate(UdrStruct r, boolean numericIsForbidden) throws DataException {
		// Reads Value as an integer instead of a decimal; the rest matches the first constructor.
		Decimal rate = r.has("Value") ? Decimals.ofInt(r.getInteger("Value")) : Decimals.ZERO;
		if(rate.isPositive())
			rate = rate.divide(Decimals.HUNDRED, 2);
		setValue(rate);
		vatRateId = r.has("VatRateId") ? r.getInteger("VatRateId") : -1;
		active = r.has("IsActive") ? r.getBoolean("IsActive") : true;
		externalId = r.has("ExternalId") ? r.getString("ExternalId") : "";
	}

	public VatRate(Decimal value) {
		setValue(value);
		vatRateId = -1;
		externalId = "";
		active = true;
	}

	public static HashMap<String, UdrStruct.UdrType> columnTypes() {
		HashMap<String, UdrStruct.UdrType> res = new HashMap<>();
		res.put("VatRateId", UdrStruct.UdrType.INTEGER);
		res.put("IsActive", UdrStruct.UdrType.BOOLEAN);
		res.put("Value", UdrStruct.UdrType.BIGDECIMAL);
		res.put("ExternalId", UdrStruct.UdrType.STRING);
		res.put("Letter", UdrStruct.UdrType.STRING);
		return res;
	}

	public Integer getVatRateId() {
		return vatRateId;
	}

	public Decimal getGrossValue() {
		return value.divide(Decimals.HUNDRED, 2);
	}

	public Decimal getValue() {
		return value;
	}

	public boolean isUndefined() {
		return undefined;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setVatRateId(int vatRateId) {
		this.vatRateId = vatRateId;
	}

	public void setUndefined(boolean value) {
		undefined = value;
		// Clearing exempt keeps at most one flag set.
		if(value) {
			exempt = false;
			this.value = Decimals.ZERO;
		}
	}

	// -3 and -1 are marker values for an exempt and an undefined rate
	public void setValue(Decimal value) {
		// Rounding to a whole number lets a value such as -3.00 count as the exempt marker, while
		// a fraction like 0.23 rounds to 0 and is stored as given.
		int xv = value.roundHalfUp(0).intValue();
		if(xv == -3) {
			this.value = Decimals.ZERO;
			undefined = false;
			exempt = true;
		} else {
			if(xv == -1) {
				this.value = Decimals.ZERO;
				undefined = true;
			} else {
				this.value = value;
				undefined = false;
			}
			exempt = false;
		}
	}

	public String getInsertSql(boolean forceId) {
		// With forceId the caller's VatRateId goes into the insert; otherwise that column is left
		// out.
		return "INSERT INTO VatRate ("  +(forceId ? "VatRateId, " : "")+
				"IsActive, Value, ExternalId, Creation, LastUpdate) VALUES ("+
				(forceId ? ":VatRateId, " : "")+":IsActive, :Value, :ExternalId, GETDATE(), GETDATE())";
	}

	public ArrayList<NamedValue> getSqlParameters() {
		ArrayList<NamedValue> params = new ArrayList<>();
		// Names match the placeholders in getInsertSql and getUpdateSql; VatRateId is added even
		// when the insert leaves it out.
		params.add(ParamFactory.intParam("VatRateId", vatRateId));
		params.add(ParamFactory.intParam("IsActive", active ? 1 : 0));
		params.add(ParamFactory.intParam("Value", getRoundedValue()));
		params.add(ParamFactory.stringParam("ExternalId", externalId));
		return params;
	}

	public String getUpdateSql() {
		return "UPDATE VatRate SET IsActive = :IsActive, Value = :Value, ExternalId = :ExternalId, "+
				"LastUpdate = GETDATE() WHERE VatRateId = :VatRateId";
	}

	public UdrStruct toRecord() {
		DataRecordBuilder r = new DataRecordBuilder();
		r.set("Value", getRoundedValue());
		r.set("VatRateId", vatRateId);
		r.setBoolean("IsActive", active);
		r.setString("ExternalId", externalId);
		return r;
	}

	public int getRoundedValue() {
		int r;
		if(undefined)
			r = -1;
		else if(exempt)
			r = -3;
		else
			r = value.multiply(Decimals.HUNDRED).intValue();
		return r;
	}

	public Decimal getNormalizedValue() {
		if(undefined)
			return Decimals.ofInt(-1).roundHalfUp(0);
		if(exempt)
			return Decimals.ofInt(-3).roundHalfUp(0);
		return value;
	}

	@Override public VatRate clone() {
		try {
			// Shallow copy: the Decimal value and the external id are shared with the original.
			return (VatRate) super.clone();
		} catch(CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return null;
	}

	public int compareTo(VatRate r) {
		return getNormalizedValue().compareTo2(r.getNormalizedValue());
	}

	public Decimal calculateNetValue(Decimal grossValue) {
		Decimal base = Decimals.copyOf(getGrossValue().add2(Decimals.ofInt(1)));
		// Divides gross by one plus getGrossValue at 10 decimal places; a zero gross is returned
		// as a copy without dividing.
		return grossValue.isZero() ? Decimals.copyOf(grossValue) : Decimals.copyOf(grossValue.divide(base, 10));
	}

	public String getExternalId(){
		return externalId;
	}

	@Override public String toString() {
		if(undefined)
			return "zw";
		if(exempt)
			return "zt";
		return value.format("0.00");
	}
}
