/*
 * Integer identifier created by VelmeVanFactoryImpl and read back through its toInt. Equality
 * needs this class and the same value, the hash is the value itself, and copy makes a new instance
 * with the same int.
 */
package app.velmevan;

import udr.model.UdrIdentifier;

class IntVelmeVan implements UdrIdentifier {
	IntVelmeVan(int dane) {
		value = dane;
	}
	
	public UdrIdentifier copy() {
		UdrIdentifier result = new IntVelmeVan(value); 
		return result;
	}
	
	public boolean isNull() {
		return false;
	}
	
	int getValue() {
		return value;
	}
	
	public int hashCode() {
		return value;
	}
	
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof IntVelmeVan))
			return false;
		return value == ((IntVelmeVan) obj).value;
	}
	
	public String toString() {
		return new Integer(value).toString();
	}
	
	private int value = 0;
}
