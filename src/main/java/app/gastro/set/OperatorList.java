/*
 * Collects operators read from a cursor, one per row, and finds the first one whose card code or
 * login name equals a given string, returning null when none does.
 */
package app.gastro.set;

import udr.model.DataException;
import udr.model.ResultCursor;

public class OperatorList extends ElementList<Operator>
{
    public OperatorList(ResultCursor cursor) throws DataException
    {
        while( cursor.next() )
        {
            Operator operator = new Operator(cursor.getRecord());
            add(operator);
        }
    }
    
    public Operator findByIdCard(String code)
    {
        for (Operator operator : getItems())
        {
            // A null code never matches, since String.equals(null) returns false.
            if (operator.getIdCardCode().equals(code))
            {
                return operator;
            }
        }
        return null;
    }
    
    public Operator findByLoginName(String code)
    {
        for (Operator operator : getItems())
        {
            if (operator.getLoginName().equals(code))
            {
                return operator;
            }
        }
        return null;
    }
}
