package udr.model;

import udr.model.UdrStruct.UdrType;

/**
 * Indexed values sharing one declared element type. Valid indexes run from 0 to getCount() - 1.
 */
public interface UdrTable
{
	int getCount();
	
	Object get(int index);
	
    UdrType getValuesType();
}
