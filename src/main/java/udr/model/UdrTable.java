/*
 * An indexed sequence of values that share one UdrType tag. getRecord casts each value to
 * UdrStruct, so it fits STRUCT tables.
 */
package udr.model;

import udr.model.UdrStruct.UdrType;

public interface UdrTable
{
	int getCount();
	
	Object get(int index);
	
    UdrType getValuesType();

    default UdrStruct getRecord(int index) { return (UdrStruct) get(index); }

    default UdrStruct getRow(int index) { return getRecord(index); }

    default Object getItem(int index) { return get(index); }
}
