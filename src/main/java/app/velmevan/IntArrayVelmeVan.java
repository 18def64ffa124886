package app.velmevan;

import java.util.Arrays;

import udr.model.UdrIdentifier;

class IntArrayVelmeVan implements UdrIdentifier {
	IntArrayVelmeVan(int[] dane) {
		values = dane.clone();
	}
	
	/**
	 * Returns a separate instance holding a copy of the same numbers.
	 */
	public UdrIdentifier copy() {
		UdrIdentifier result = new IntArrayVelmeVan(values);
		return result;
	}
	
	public boolean isNull() {
		return false;
	}
	
	int[] getValues() {
		return values.clone();
	}
	
	public int hashCode() {
		return Arrays.hashCode(values);
	}
	
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof IntArrayVelmeVan)) {
			return false;
		}
		return Arrays.equals(values, ((IntArrayVelmeVan) obj).values);
	}
	
	public String toString() {
		return Arrays.toString(values);
	}
	
	private int[] values;
}
