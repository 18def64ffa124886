package app.velmevan;

import udr.model.DataException;
import udr.model.UdrIdentifier;

/**
 * The text form is a class name, a pipe, then the value. parse accepts what format produces, and
 * class names match ignoring case.
 */
public interface VelmeVanFactory {
	/**
	 * Formatuje identyfikator do zapisu w formie XXX|YYY.
	 */
	public String format(UdrIdentifier id) throws DataException;
	
	/**
	 * Parsuje identyfikator z formatu generowanego przez format().
	 */
	public UdrIdentifier parse(String strValue) throws DataException;
	
	/**
	 * Zwraca identyfikator jako liczbę lub wyrzuca wyjątek jeśli
	 * identyfikator nie jest identyfikatorem liczbowym.
	 */
	public int toInt(UdrIdentifier id) throws DataException;
	
	/**
	 * Zwraca identyfikator wewnętrznej reprezentacji na podstawie tablicy liczb.
	 */
	public UdrIdentifier createIntArrayId(int[] dane);
	
	/**
	 * Zwraca identyfikator wewnętrznej reprezentacji na podstawie liczby.
	 */
	public UdrIdentifier createIntId(int dane);
	
	/**
	 * Zwraca identyfikator tablicowy wewnętrznej reprezentacji na podstawie dwóch liczb.
	 */
	public UdrIdentifier createIntPairId(int liczba1, int liczba2);
	
	/**
	 * Pozwala odczytać tablicę liczb z tablicowego identyfikatora wewnętrznej reprezentacji.
	 */
	public int[] getIntArray(UdrIdentifier id) throws DataException;	

	default UdrIdentifier create(int dane) { return createIntId(dane); }

	default UdrIdentifier toId(int dane) { return createIntId(dane); }

	default int getValue(UdrIdentifier id) throws DataException { return toInt(id); }
}
