/*
 * Builds one PaymentPlan row for a receipt and the SQL to insert it. The constructor reads the
 * payment date, payment form and completion flag from a UdrStruct. The POS and receipt ids come
 * from the receipt each time parameters() runs. fieldTypes() lists the seven columns, matching the
 * placeholders in insertSql().
 */
package app.payment.model;

import java.util.ArrayList;
import java.util.HashMap;

import app.data.DataRepository.PaymentType;
import app.param.NamedValue;
import app.param.ParamFactory;
import udr.model.DataException;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;
import app.datetime.CalendarDate;
import app.datetime.DateUtils;

public class PaymentPlanInsert {
	
	/**
	 * Kept by reference, so any change to the receipt's ids made before parameters() is called
	 * shows up in the insert.
	 */
	private final ReceiptBase receipt;
	private final CalendarDate paymentDate;
	private final PaymentType formType;
	private final boolean completed;
	
	public PaymentPlanInsert(ReceiptBase receipt, UdrStruct s) throws DataException {
		this.receipt = receipt;
		this.paymentDate = DateUtils.fromJavaDate(s.getDate("PaymentDate"));
		this.formType = PaymentType.fromCode(s.getInt("PaymentFormType"));
		this.completed = s.getBoolean("Completed");
	}
	
	public static HashMap<String, UdrType> fieldTypes() {
		HashMap<String, UdrType> types = new HashMap<String, UdrType>();
		types.put("PosId", UdrType.INTEGER);
		types.put("ReceiptId", UdrType.INTEGER);
		types.put("Ordinal", UdrType.INTEGER);
		types.put("Type", UdrType.INTEGER);
		types.put("PaymentDate", UdrType.DATE);
		types.put("PaymentFormType", UdrType.INTEGER);
		types.put("Completed", UdrType.BOOLEAN);
		return types;
	}
	
	public String insertSql() {
		return "INSERT INTO PaymentPlan (PosId, ReceiptId, Ordinal, Type, PaymentDate, PaymentFormType, Completed) VALUES(:PosId, :ReceiptId, :Ordinal, :Type, :PaymentDate, :PaymentFormType, :Completed)";
	}
	
	public ArrayList<NamedValue> parameters() {
		ArrayList<NamedValue> params = new ArrayList<NamedValue>();
		params.add(ParamFactory.intParam("PosId", receipt.getPosId()));
		params.add(ParamFactory.intParam("ReceiptId", receipt.getReceiptId()));
				// Ordinal and Type are always written as 1, whatever the source record held.
				params.add(ParamFactory.intParam("Ordinal", 1));
				params.add(ParamFactory.intParam("Type", 1));
				params.add(ParamFactory.dateTimeParam("PaymentDate", this.paymentDate));
				params.add(ParamFactory.intParam("PaymentFormType", this.formType.getCode()));
				// Completed is bound as the integer 1 or 0.
				params.add(ParamFactory.intParam("Completed", this.completed ? 1 : 0));
		return params;
	}

}
