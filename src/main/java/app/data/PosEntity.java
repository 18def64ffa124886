/*
 * Maps one row of the Pos table to an object and back. The constructor reads the row through
 * UdrStruct using the same column names that columnTypes pairs with their types. toParameters
 * turns the fields back into named values whose names match the :placeholders in the SQL from
 * getInsertSql and getUpdateSql, so each statement runs with the parameter list of the same
 * object. The database, not this class, supplies the Creation and LastUpdate timestamps.
 */
package app.data;

import java.util.ArrayList;
import java.util.HashMap;

import app.gastro.set.SearchableEntity;
import app.param.NamedValue;
import app.param.ParamFactory;
import udr.model.DataException;
import udr.model.UdrStruct;

public class PosEntity implements SearchableEntity {
    private int id;
    private int number;
    private final int type, posGroupId;
    private String name;
    private final boolean active;
    private final String externalId;
    
    public PosEntity(UdrStruct r) throws DataException{
        this.id = r.getInt("PosId");
        this.number = r.getInt("Number");
        this.type = r.getInt("Type");
        this.posGroupId = r.getInt("PosGroupId");
        this.name = r.getString("Name");
        this.active = r.getBoolean("IsActive");
        this.externalId = r.getString("ExternalId");
    }

    
    /**
     * Keys are the seven column names the constructor reads, each typed to match the getter it
     * uses, e.g. IsActive as BOOLEAN for getBoolean.
     */
    public static HashMap<String, UdrStruct.UdrType> columnTypes(){
        HashMap<String, UdrStruct.UdrType> map = new HashMap<>();
        
        map.put("PosId", UdrStruct.UdrType.INTEGER);
        map.put("Number", UdrStruct.UdrType.INTEGER);
        map.put("Type", UdrStruct.UdrType.INTEGER);
        map.put("PosGroupId", UdrStruct.UdrType.INTEGER);
        map.put("Name", UdrStruct.UdrType.STRING);
        map.put("IsActive", UdrStruct.UdrType.BOOLEAN);
        map.put("ExternalId", UdrStruct.UdrType.STRING);
        
        return map;
    }
    
    /**
     * Ustaw nowe id obiektu.
     * @param id 
     */
    @Override
    public void setId(int id) {
        // Replaces the id that toParameters sends as :PosId, which is the only key the update
        // statement matches on.
        this.id = id;
    }
    
    @Override
    public String getUpdateSql() {
        // LastUpdate is stamped by the database with GETDATE.
        return "UPDATE Pos SET PosGroupId = :PosGroupId, Type = :Type, Name = :Name, "
                + "Number = :Number, IsActive = :IsActive, ExternalId = :ExternalId, LastUpdate = GETDATE() "
                + "WHERE PosId = :PosId";
    }

    /**
     * Zwraca zapytanie SQL pozwalające dopisać element do bazy danych.
     *
     * @param addId
     * @return zapytanie SQL
     */
    @Override
    public String getInsertSql(boolean addId) {
        // With addId true, the column list and values gain PosId and :PosId, giving nine columns.
        // With false they start at PosGroupId and the row gets no PosId from this statement,
        // although toParameters still supplies a :PosId value.
        return "INSERT INTO Pos ("+(addId?"PosId, ":"")+"PosGroupId, Type, Name, Number, IsActive, ExternalId, Creation, LastUpdate) VALUES ("
                +(addId?":PosId, ":"")
                + ":PosGroupId, "
                + ":Type, "
                + ":Name, "
                + ":Number, "
                + ":IsActive, "
                + ":ExternalId, "
                + "GETDATE(), "
                + "GETDATE())";
    }
    
    //<editor-fold defaultstate="collapsed" desc="Implementacje metod zgdónie z SearchableEntity">
    
    @Override
    public ArrayList<NamedValue> toParameters() {
        ArrayList<NamedValue> params = new ArrayList<>();
        
        params.add(ParamFactory.intParam("PosId",id));
        params.add(ParamFactory.intParam("PosGroupId",posGroupId));
        params.add(ParamFactory.intParam("Type",type));
        params.add(ParamFactory.stringParam("Name",name));
        params.add(ParamFactory.intParam("Number",this.number));
        params.add(ParamFactory.stringParam("ExternalId", externalId));
        // The flag goes out as the integer 1 for active and 0 for inactive rather than as a
        // boolean.
        params.add(ParamFactory.intParam("IsActive",active?1:0));
        
        return params;
    }
    
    //</editor-fold>

    /**
     * Zwraca nazwę stanowiska
     * @return 
     */
    
    public String getName(){
        return this.name;
    }
    
    /**
     * Zwraca numer stanowiska
     * @return 
     */
    
    public int getNumber(){
        return this.number;
    }

    @Override
    public int getId() {
        return id;
    }
    
    public int getType(){
        return this.type;
    }
    
}
