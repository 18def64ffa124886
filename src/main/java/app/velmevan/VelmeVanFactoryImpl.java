/*
 * Converts UDR identifiers to and from text of the form tag|value and creates int, int-array,
 * string and null identifiers. format chooses the tag from the identifier's concrete class, and
 * parse matches the tag back, ignoring case, to the matching create method. Int arrays are written
 * as colon-terminated numbers. toInt, getIntArray and getStringValue check the concrete class and
 * throw DataException on a mismatch, as format and parse do for an unknown class or tag.
 */
package app.velmevan;

import udr.model.DataException;
import udr.model.UdrFactory;
import udr.model.UdrIdentifier;

/**
 * Fabryka identyfikatorów oparta o
 * wewnętrzne identyfikatory UDR:
 * 	- identyfikatory tekstowe
 * 	- identyfikatory liczbowe
 *  - identyfikatory tablicowe
 *  - identyfikator zerowy
 */
class VelmeVanFactoryImpl implements VelmeVanFactory {
	public UdrIdentifier parse(String strValue) throws DataException {
		UdrIdentifier result = null;
		
		// Rozdzielamy nazwę klasy i wartość
		String valueParts[] = strValue.split("\\|", -1);
		
		// The limit -1 keeps trailing empty parts, so "tag|" gives two parts with an empty value;
		// any '|' inside the value gives three or more parts and is rejected.
		if(valueParts.length != 2) {
			throw new DataException("Nieprawidłowa format identyfikatora: " + strValue);
		}
		
		String className = valueParts[0];
		String value = valueParts[1];
		
		try {
		// Tags are compared ignoring case, so a lower-cased tag still resolves.
		if(className.compareToIgnoreCase(intIdClassName) == 0) {
			// A non-numeric value raises NumberFormatException, reported below as DataException.
			result = createIntId(new Integer(value).intValue());
		} else if(className.compareToIgnoreCase(intArrayIdClassName) == 0) {
			// format writes {1, 2} as "1:2:", and split drops the trailing empty string, giving
			// {1, 2}; an empty value becomes an empty array instead of one empty element, which
			// would fail to parse.
			String splittedValues[] = value.length() == 0 ? new String[0] : value.split(":");
			int intValues[] = new int[splittedValues.length];
			
			for(int i = 0; i < splittedValues.length; i++) {
				intValues[i] = new Integer(splittedValues[i]).intValue();	
			}
			
			result = createIntArrayId(intValues);
		} else if(className.compareToIgnoreCase(stringIdClassName) == 0) {
			result = createStringId(value);
		} else if(className.compareToIgnoreCase(nullIdClassName) == 0) {
			result = createNullId();
		} else {
			throw new DataException("Nieprawidłowa nazwa klasy: " + className);
		}
		} catch(NumberFormatException e) {
			// Reached for non-numeric text and for numbers outside the int range.
			throw new DataException("Nieprawidłowa wartość identyfikatora: " + strValue);
		}
		
		return result;
	}
	
	public String format(UdrIdentifier id) throws DataException {
		String className;
		String value;
		
		if(id instanceof StringVelmeVan) {
			className = stringIdClassName;
			value = getStringValue(id);
		} else if(id instanceof IntVelmeVan) {
			className = intIdClassName;
			value = new Integer(toInt(id)).toString();
		} else if(id instanceof IntArrayVelmeVan) {
			className = intArrayIdClassName;
			int intArray[] = getIntArray(id);
			value = "";
			
			// Every element is followed by a colon, so an empty array formats to an empty value
			// and parses back to an empty array.
			for(int i = 0; i < intArray.length; i++) {
				value += intArray[i];
				value += ":";
			}
		} else if(id.isNull()) {
			className = nullIdClassName;
			value = "<null>";
		} else {
			throw new DataException("Nieprawidłowa klasa identyfikatora: " + id.getClass());
		}
		
		String result = new String(className + "|" + value);
		return result;
	}
	
	public int toInt(UdrIdentifier id) throws DataException {
		int result = 0;
		
		if(id instanceof IntVelmeVan) {
			result = ((IntVelmeVan) id).getValue();
		} else {
			throw new DataException("Nieprawidłowa klasa identyfikatora: " + 
					id.getClass() + ", oczekiwana: " + VelmeVanFactoryImpl.class);
		}
		
		return result;
	}
	
	public UdrIdentifier createIntArrayId(int[] dane) {
		UdrIdentifier result = new IntArrayVelmeVan(dane);
		return result;
	}
	
	public UdrIdentifier createIntId(int dane) {
		UdrIdentifier result = new IntVelmeVan(dane);
		return result;
	}
	
	/**
	 * Produces the same kind of identifier as createIntArrayId with a two-element array.
	 */
	public UdrIdentifier createIntPairId(int liczba1, int liczba2) {
		int values[] = new int[2];
		
		values[0] = liczba1;
		values[1] = liczba2;
		
		UdrIdentifier result = new IntArrayVelmeVan(values);
		return result;
	}
	
	public int[] getIntArray(UdrIdentifier id) throws DataException {
		int result[] = null;
		
		if(id instanceof IntArrayVelmeVan) {
			IntArrayVelmeVan idImpl = (IntArrayVelmeVan) id;
			result = idImpl.getValues(); 
		} else {
			throw new DataException("Nieprawidłowa klasa identyfikatora: " + 
					id.getClass() + ", oczekiwana: " + VelmeVanFactoryImpl.class);
		}
		
		return result;
	}
	
	/**
	 * Tworzy identyfikator tekstowy. 
	 */
	public UdrIdentifier createStringId(String tekst) {
		UdrIdentifier result = new StringVelmeVan(tekst);
		return result;
	}
	
	/**
	 * Tworzy identyfikator zerowy.
	 */
	public UdrIdentifier createNullId() {
		UdrIdentifier result = UdrFactory.createIdentifier();
	
		return result;
	}
	
	/**
	 * Pozwala odczytać wartość tekstową z identyfikatora tekstowego.
	 */
	public String getStringValue(UdrIdentifier id) throws DataException {
		String result = null;
		
		if(id instanceof StringVelmeVan) {
			result = ((StringVelmeVan) id).getValue();
		} else {
			throw new DataException("Nieprawidłowa klasa identyfikatora: " + 
					id.getClass() + ", oczekiwana: " + VelmeVanFactoryImpl.class);
		}
		
		return result;
	}
	
	/**
	 * Tags that format writes before '|' and parse matches; changing them stops earlier formatted
	 * text from parsing.
	 */
	private String stringIdClassName = "pl.com.galnolix.udridfactory.TVelmeVanForString";
	private String intIdClassName = "pl.com.galnolix.udridfactory.TVelmeVanForInt";
	private String intArrayIdClassName = "pl.com.galnolix.udridfactory.TVelmeVanForIntTab";
	private String nullIdClassName = "pl.com.galnolix.udr.TNullIdentifier";
}
