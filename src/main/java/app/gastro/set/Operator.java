/*
 * Represents an operator account, either read from a UDR record or created with sentinel defaults.
 * Missing integer fields become null, and the getters map them to -1 or 0. Name and card fields
 * are normalised to non-null strings so that lookups and display can use them directly. insertSql
 * and updateSql return SQL with named parameters whose values come from toParams, so the three
 * must keep the same parameter names. getLoginHash derives a string from the login name and
 * password through CipherUtil.
 */
package app.gastro.set;

import app.crypto.CipherUtil;
import app.crypto.CryptoException;
import app.param.NamedValue;
import app.param.ParamFactory;
import app.util.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import udr.model.DataException;
import udr.model.UdrStruct;

public class Operator implements Cloneable
{
    /**
     * Null when the record has no OperatorId; getOperatorId then reports -1, the same value the
     * no-argument constructor sets.
     */
    private Integer operatorId;

    private Integer profileId;

    private Integer number;

    private String firstName;

    private String familyName;

    private String loginName;

    private String password;

    private String idCardCode;

    private Boolean isActive;

    private String description;

    /**
     * Defaults to Cashier when no type is given.
     */
    private OperatorProfile.OperatorRole type;

    /**
     * Read from BillerReceiptCount; neither insertSql nor updateSql writes it.
     */
    private Integer receiptCount;
    
    private String externalId;

    /**
     * Sentinels for an operator that is not yet stored: -1 for the ids and number, empty strings,
     * active, and the Cashier role.
     */
    public Operator()
    {
        operatorId = -1;
        profileId = -1;
        number = -1;
        firstName = "";
        familyName = "";
        loginName = "";
        password = "";
        idCardCode = "";
        isActive = true;
        description = "";
        type = OperatorProfile.OperatorRole.Cashier;
    }

    /**
     * Every field is optional. A missing field becomes null for the integers, Password and
     * ExternalId, true for IsActive, Cashier for Type, and an empty string for the other text
     * fields. A present field is taken as returned, which may itself be null.
     */
    public Operator(UdrStruct record) throws DataException
    {
        if( record.hasField("OperatorId") )
        {
            Integer operatorId0 = record.getInteger("OperatorId");
            operatorId = operatorId0;
        }
        else
        {
            operatorId = null;
        }

        if( record.hasField("ProfileId") )
        {
            Integer profileId0 = record.getInteger("ProfileId");
            profileId = profileId0;
        }
        else
        {
            profileId = null;
        }

        if( record.hasField("IsActive") )
        {
            Boolean isActive0 = record.getBoolean("IsActive");
            isActive = isActive0;
        }
        else
        {
            isActive = true;
        }

        if( record.hasField("Number") )
        {
            Integer number0 = record.getInteger("Number");
            number = number0;
        }
        else
        {
            number = null;
        }

        if( record.hasField("FirstName") )
        {
            String firstName0 = record.getString("FirstName");
            firstName = firstName0;
        }
        else
        {
            firstName = "";
        }

        if( record.hasField("FamilyName") )
        {
            String familyName0 = record.getString("FamilyName");
            familyName = familyName0;
        }
        else
        {
            familyName = "";
        }

        if( record.hasField("LoginName") )
        {
            String loginName0 = record.getString("LoginName");
            loginName = loginName0;
        }
        else
        {
            loginName = "";
        }

        if( record.hasField("Password") )
        {
            String password0 = record.getString("Password");
            password = password0;
        }
        else
        {
            password = null;
        }

        if( record.hasField("IdCardCode") )
        {
            String idCardCode0 = record.getString("IdCardCode");
            idCardCode = idCardCode0;
        }
        else
        {
            idCardCode = "";
        }
        // Also covers an IdCardCode that is present but null, so findByIdCard can call equals on
        // it.
        if (idCardCode == null)
        {
            idCardCode = "";
        }

        if( record.hasField("Description") )
        {
            String description0 = record.getString("Description");
            description = description0;
        }
        else
        {
            description = "";
        }
        
        if( record.hasField("BillerReceiptCount") )
        {
            Integer billerReceiptCount0 = record.getInteger("BillerReceiptCount");
            receiptCount = billerReceiptCount0;
        }
        else
        {
            receiptCount = null;
        }

        if( record.hasField("ExternalId") )
        {
            String externalId0 = record.getString("ExternalId");
            this.externalId = externalId0;
        }
        else
        {
            this.externalId = null;
        }
        
        if( record.hasField("Type") )
        {
            Integer type0 = record.getInteger("Type");
            this.type = OperatorProfile.OperatorRole.fromCode(type0);
        }
        else
        {
            type = OperatorProfile.OperatorRole.Cashier;
        }

        // nie pozwolimy na puste imię i nazwisko
        if (familyName == null) familyName = "";
        if (firstName == null) firstName = "";
        // For example, a null FirstName and an absent FamilyName give firstName "" and familyName
        // "-", so the full name is never built from two empty parts.
        if (familyName.isEmpty() && firstName.isEmpty()) familyName = "-";
    }

    /**
     * Runs CipherUtil.decryptBlocks over the login and password with a constant key argument, then
     * turns the resulting bytes into text with TextUtils.bytesToString.
     */
    private String hashPassword(String login, String password) throws CryptoException
    {
        byte[] r = CipherUtil.decryptBlocks(true, "PASSWORD_KEY_PLACEHOLDER", login, password);
        return TextUtils.bytesToString(r);
    }

    /**
     * Column types for the fields the record constructor reads.
     */
    public static HashMap<String, UdrStruct.UdrType> fieldTypes()
    {
        HashMap<String, UdrStruct.UdrType> result = new HashMap<>();
        
        result.put( "OperatorId", UdrStruct.UdrType.INTEGER );
        result.put( "IsActive", UdrStruct.UdrType.BOOLEAN );
        result.put( "ProfileId", UdrStruct.UdrType.INTEGER );
        result.put( "Number", UdrStruct.UdrType.INTEGER );
        result.put( "FirstName", UdrStruct.UdrType.STRING );
        result.put( "FamilyName", UdrStruct.UdrType.STRING );
        result.put( "LoginName", UdrStruct.UdrType.STRING );
        result.put( "Password", UdrStruct.UdrType.STRING );
        result.put( "IdCardCode", UdrStruct.UdrType.STRING );
        result.put( "Description", UdrStruct.UdrType.STRING );
        result.put( "BillerReceiptCount", UdrStruct.UdrType.INTEGER );
        result.put( "ExternalId", UdrStruct.UdrType.STRING );
        result.put( "Type", UdrStruct.UdrType.INTEGER );
        
        return result;
    }

    /**
     * Field-by-field copy. Every field is an Integer, String, Boolean or enum, all immutable, so
     * the copy shares no mutable state. The catch would log and return null, but Cloneable is
     * implemented, so it is not reached.
     */
    @Override
    public Operator clone()
    {
        Operator obj;
        try 
        {
            obj = (Operator) super.clone();
        } 
        catch(CloneNotSupportedException e)
        {
            e.printStackTrace();
            obj = null;
        }
        return obj;
    }

    public OperatorProfile.OperatorRole getType() 
    {
        return type;
    }

    /**
     * Recomputed on each call from the current login name and password. password is null when the
     * record had no Password field.
     */
    public String getLoginHash() throws CryptoException 
    {
        return hashPassword(loginName, password);
    }

    public int getOperatorId() 
    {
        return (operatorId != null) ? operatorId : -1;
    }

    public String getIdCardCode() 
    {
        return idCardCode;
    }

    public String getLoginName() 
    {
        return loginName;
    }

    public String getFullName()
    {
        return TextUtils.joinNames(firstName, familyName);
    }

    public int getProfileId() 
    {
        return (profileId != null) ? profileId : -1;
    }

    public int getReceiptCount()
    {
        return (receiptCount != null) ? receiptCount : 0;
    }

    /**
     * Sets the id that updateSql uses as its WHERE key and that insertSql inserts when insertPk is
     * true.
     */
    public void setOperatorId(int id)
    {
        operatorId = id;
    }

    /**
     * Zwraca zapytanie INSERT INTO do wstawienia obiektu do bazy danych.
     * @param insertPk - czy przy wstawianiu uwzględnić wstawiane wartości dla PK
     * @return zapytanie INSERT INTO z parametrami nazwanymi
     */
    public String insertSql(boolean insertPk)
    {
        // With insertPk true, the OperatorId column and the :OperatorId parameter are added.
        // IsOffline is fixed at 0, and Creation and LastUpdate take GETDATE(). Type and
        // BillerReceiptCount are not inserted.
        String q = "INSERT INTO Operator ("+((insertPk)?"OperatorId, ":"")+
                "ProfileId, IsActive, Number, FirstName, FamilyName, LoginName, IsOffline, Password, IdCardCode, Description, ExternalId, Creation, LastUpdate) VALUES ("+
                ((insertPk)?":OperatorId, ":"")+":ProfileId, :IsActive, "+
                ":Number, :FirstName, :FamilyName, :LoginName, 0, :Password, :IdCardCode, :Description, :ExternalId, GETDATE(), GETDATE())";
        return q;
    }

    /**
     * Zwraca ArrayList z obiektami NamedValue do wstawienia dynamicznych wartości zapytania.
     *
     * @return ArrayList<NamedValue>
     * @see app.param.NamedValue
     */
    public ArrayList<NamedValue> toParams()
    {
        // Always includes OperatorId, so the same list serves insertSql with or without the key
        // and also the WHERE clause of updateSql.
        ArrayList<NamedValue> params = new ArrayList<>();
        params.add(ParamFactory.integerParam("OperatorId", operatorId));
        params.add(ParamFactory.integerParam("ProfileId", profileId));
        // The boolean is stored as 1 or 0.
        params.add(ParamFactory.intParam("IsActive", isActive?1:0));
        params.add(ParamFactory.integerParam("Number", number));
        params.add(ParamFactory.stringParam("FirstName", firstName));
        params.add(ParamFactory.stringParam("FamilyName", familyName));
        params.add(ParamFactory.stringParam("LoginName", loginName));
        params.add(ParamFactory.stringParam("Password", password));
        params.add(ParamFactory.stringParam("IdCardCode", idCardCode));
        params.add(ParamFactory.stringParam("Description", description));
        params.add(ParamFactory.stringParam("ExternalId",externalId));
        return params;
    }

    /**
     * Zwraca zapytanie UPDATE do aktualizacji obiektu w bazie danych.
     *
     * @return zapytanie UPDATE z parametrami nazwanymi
     */
    public String updateSql()
    {
        // Updates every column insertSql writes except OperatorId and Creation. The row is matched
        // by :OperatorId, so operatorId must hold the stored id.
        String q = "UPDATE Operator SET "+
                "ProfileId = :ProfileId, IsActive = :IsActive, Number = :Number, "+
                "FirstName = :FirstName, FamilyName = :FamilyName, LoginName = :LoginName, IsOffline = 0, Password = :Password, IdCardCode = :IdCardCode, "+
                "Description = :Description, ExternalId = :ExternalId, LastUpdate = GETDATE() WHERE OperatorId = :OperatorId";
        return q;
    }

    @Override
    public String toString()
    {
        // For example, id 12 gives "[12] " followed by the full name; an operator without an id
        // shows [-1].
        return "["+String.valueOf(getOperatorId())+"] "+getFullName();
    }
}
