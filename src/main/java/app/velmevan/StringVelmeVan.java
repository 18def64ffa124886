/*
 * Text identifier created by VelmeVanFactoryImpl.createStringId and read back through
 * getStringValue. equals compares the stored text, and hashCode reaches the same text through
 * asString and toString, so equal ids hash alike.
 */
package app.velmevan;

import udr.model.UdrIdentifier;

class StringVelmeVan implements UdrIdentifier {
	public StringVelmeVan(String strWartosc) {
		// The String copy constructor throws NullPointerException on null, so a stored value is
		// never null.
		value = new String(strWartosc);
	}
	
	public UdrIdentifier copy() {
		UdrIdentifier result = new StringVelmeVan(value);
		return result;
	}
	
	public boolean isNull() {
		return false;
	}
	
	public String asString() {
		return toString();
	}
	
	String getValue() {
		return new String(value);
	}
	
	/**
	 * Zwraca skrót wartości tekstowej identyfikatora.
	 */
	public int hashCode() {
		return asString().hashCode();
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof StringVelmeVan)) {
			return false;
		}
		return value.equals(((StringVelmeVan) obj).value);
	}
	
	public String toString() {
		return new String(value);
	}
	
	private String value = "";
}
