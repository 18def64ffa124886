/*
 * Maps one operator shift row between a UdrStruct record and SQL insert and update statements. The
 * constructor reads the row's fields, turning date columns into CalendarDate and integer codes
 * into the two nested enums. fieldTypes() gives the column types used to read such a record.
 * parameters() supplies every named value that insertSql() and updateSql() reference, so either
 * statement can be bound from the same list. All fields are final, so an instance is a fixed
 * snapshot of one row.
 */
package app.payment.model;

import java.util.ArrayList;
import java.util.HashMap;

import app.param.NamedValue;
import app.param.ParamFactory;
import udr.model.DataException;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;
import app.datetime.CalendarDate;
import app.datetime.DateUtils;

public class OperatorShift {
	

	public static enum ShiftStatus {
		st00_Open(0),
    	st02_Locked(2),
    	st04_DayClosed(4),
    	st99_Unknown(99);
    	
    	private final int code;
    	private ShiftStatus(int code) {
    		this.code = code;
    	}
    	/**
    	 * Scans the constants in order and falls back to st99_Unknown, so an unmapped code such as
    	 * 1 or 3 never throws.
    	 */
    	public static ShiftStatus fromCode(int code) {
    		for (ShiftStatus typ : values()) {
    			if (typ.code == code) {
    				return typ;
    			}
    		}
    		return st99_Unknown;
    	}
    	public int getCode() {
    		return this.code;
    	}
	}
	
    public static enum OperatorType {
    	tp00_Cashier(0),
    	tp01_CashierOffline(1),
    	tp02_Supervisor(2),
    	tp03_Manager(3),
    	tp04_Service(4),
    	tp99_Unknown(99);
    	
    	private final int code;
    	private OperatorType(int code) {
    		this.code = code;
    	}
    	/**
    	 * Works the same way as ShiftStatus.fromCode: a code such as 5 yields tp99_Unknown.
    	 */
    	public static OperatorType fromCode(int code) {
    		for (OperatorType typ : values()) {
    			if (typ.code == code) {
    				return typ;
    			}
    		}
    		return tp99_Unknown;
    	}
    	public int getCode() {
    		return this.code;
    	}
	}
	
    public final int operatorId;
    public final int shiftId;
    public final CalendarDate shiftStart;
    public final CalendarDate shiftStop;
    public final ShiftStatus status;
    public final OperatorType type;
    public final String externalId;
    
    public OperatorShift(UdrStruct shift) throws DataException {
		
    	this.operatorId = shift.getInt("OperatorId");
    	this.shiftId = shift.getInt("ShiftId");
    	this.shiftStart = DateUtils.fromJavaDate(shift.getDate("ShiftStart"));
    	// ShiftStop is optional: a missing field and a null value both leave shiftStop null, which
    	// parameters() then passes on to dateTimeParam.
    	if (shift.hasField("ShiftStop") && shift.getValue("ShiftStop") != null) {
    		this.shiftStop = DateUtils.fromJavaDate(shift.getDate("ShiftStop"));
    	}
    	else {
    		this.shiftStop = null;
    	}
    	this.status = ShiftStatus.fromCode(shift.getInt("ShiftStatus"));
    	this.type = OperatorType.fromCode(shift.getInt("Type"));
    	
    	String extId = shift.getString("ExternalId");
    	// A null ExternalId is stored as an empty string, so externalId is never null.
    	this.externalId = extId == null ? "" : extId;
	}
    
    public static HashMap<String, UdrType> fieldTypes() {
		HashMap<String, UdrType> types = new HashMap<String, UdrType>();
		types.put("OperatorId", UdrType.INTEGER);
		types.put("ShiftId", UdrType.INTEGER);
		types.put("ShiftStart", UdrType.DATE);
		types.put("ShiftStop", UdrType.DATE);
		types.put("ShiftStatus", UdrType.INTEGER);
		types.put("Type", UdrType.INTEGER);
		types.put("MaxShiftId", UdrType.INTEGER);
		types.put("ExternalId", UdrType.STRING);
		return types;
	}
    
    public ArrayList<NamedValue> parameters() {
		ArrayList<NamedValue> params = new ArrayList<NamedValue>();
		
		params.add(ParamFactory.intParam("OperatorId", operatorId));
		params.add(ParamFactory.intParam("ShiftId", shiftId));
		params.add(ParamFactory.dateTimeParam("ShiftStart", shiftStart));
		params.add(ParamFactory.dateTimeParam("ShiftStop", shiftStop));
		params.add(ParamFactory.intParam("ShiftStatus", status.getCode()));
		params.add(ParamFactory.intParam("Type", type.getCode()));
		params.add(ParamFactory.stringParam("ExternalId", externalId));
		
		return params;
	}
    
    public String insertSql() {
		
    	// LastUpdate is filled by the database's GETDATE() rather than by a bound parameter, so it
    	// records the server's time of the write.
    	return  "INSERT INTO OperatorShift"
    			+ "(ShiftId, OperatorId, ShiftStart, ShiftStop, ShiftStatus, Type, ExternalId, LastUpdate)"
    			+ " VALUES "
    			+ "(:ShiftId, :OperatorId, :ShiftStart, :ShiftStop, :ShiftStatus, :Type, :ExternalId, GETDATE())";
	}
    
    public String updateSql() {
		
    	// ShiftId is used only as the key in the WHERE clause and is not changed; the ShiftId
    	// entry in the parameter list is what binds it.
    	return "UPDATE OperatorShift SET OperatorId = :OperatorId, ShiftStart = :ShiftStart, ShiftStop = :ShiftStop," + 
    			" ShiftStatus = :ShiftStatus, Type = :Type, ExternalId = :ExternalId," + 
    			" LastUpdate = GETDATE() WHERE ShiftId = :ShiftId";
	}
    
}
