/*
 * Holds one field's name, type and value, built in one of three ways: a default value for the
 * type, a value parsed from text with a nil flag, or a given identifier.
 */
package app.xmlio;

import java.math.BigDecimal;
import java.util.Date;

import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.UdrFactory;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct.UdrType;

class UdrField
{
	private String name = null;
	private UdrType type;
	private Object value = null;
	
	/**
	 * Defaults are zero, false, the current time, 0, empty text, an empty list of itemType, an
	 * empty record or a new identifier; other types throw.
	 */
	UdrField(String name, UdrType type, UdrType itemType) throws ImportStateException
	{
		this.name = name;
		this.type = type;
		
		switch (this.type)
		{
		case BIGDECIMAL:
			this.value = BigDecimal.ZERO;
			break;
			
		case BOOLEAN:
			this.value = new Boolean(false);
			break;
			
		case DATE:
			this.value = new Date();
			break;
			
		case INTEGER:
			this.value = new Integer(0);
			break;
			
		case STRING:
			this.value = new String("");
			break;
			
		case TABLE:
			this.value = new ListBuilder(itemType);
			break;
			
		case STRUCT:
			this.value = new DataRecordBuilder();
			break;
			
		case IDENTIFIER:
			this.value = UdrFactory.createIdentifier();
			break;
			
		default:
			throw new ImportStateException("Typ danych: " + this.type.toString() + " nie jest obsługiwany przez ten konstruktor");
		}
	}
	
	UdrField(UdrType type, String value, String name, String nilFlag) throws ImportStateException
	{
		this.name = name;
		this.type = type;
		
		// A missing flag means not nil; only "true" in any letter case marks nil.
		if (nilFlag == null)
			nilFlag = new String("false");
		
		boolean isNil = nilFlag.compareToIgnoreCase("true") == 0;
		
		switch (this.type)
		{
		case BIGDECIMAL:
			if (isNil)
				this.value = null;
			else
				this.value = new BigDecimal(value);
			
			break;
			
		case INTEGER:
			if (isNil)
				this.value = null;
			else
				this.value = new Integer(value);
			
			break;
			
		case DATE:
			if (isNil)
				this.value = null;
			else
			{
				// The text is read as a decimal count of milliseconds and truncated by longValue,
				// so "1500.9" gives 1.5 seconds after the epoch.
				BigDecimal tempValue = new BigDecimal(value);
				this.value = new Date(tempValue.longValue());
			}

			break;
			
		case BOOLEAN:
			if (isNil)
				this.value = null;
			else
			if (value.equalsIgnoreCase("true"))
				this.value = new Boolean(true);
			else
				this.value = new Boolean(false);
			
			break;
			
		case STRING:
			if (isNil)
				this.value = null;
			else
				this.value = new String(value);
			
			break;
			
		case IDENTIFIER:
			// The nil flag is ignored here, and the text is kept as a String rather than as the
			// UdrIdentifier that the third constructor stores.
			this.value = new String(value);
			
			break;
			
		default:
			throw new ImportStateException("Typ danych: " + this.type.toString() + " nie jest obsługiwany przez ten konstruktor");
		}
	}
	
	UdrField(String name, UdrIdentifier value)
	{
		this.name = name;
		this.type = UdrType.IDENTIFIER;
		this.value = value;
	}
	
	String getName()
	{
		return this.name;
	}
	
	UdrType getType()
	{
		return this.type;
	}
	
	Object getValue()
	{
		return this.value;
	}
}
