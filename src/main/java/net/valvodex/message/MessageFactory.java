/*
 * Builds and reads UdrStruct messages whose fields are addressed by fixed string keys. The create
 * methods fill a fresh DataRecordBuilder, and the extract methods read the same keys back.
 * readIteratorStructs pages rows out of a shared list of registered cursors, removing each cursor
 * once it is drained or fails. messageTypeName and parseMessageType convert MessageType to and
 * from its text form.
 */
package net.valvodex.message;

import app.logging.Logger;
import app.version.Version;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.logging.Level;

import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.ResultCursor;
import udr.model.UdrStruct;
import udr.model.UdrTable;

public class MessageFactory {
    private static Long defaultIteratorId = new Long(0L);

    public enum MessageType {
        None, RegisterResource, PingRequest, PingResponse, LockResource, ReleaseResource, UdrData, CloseConnection, Result, Response, Message, IteratorData, NextIteratorData, IteratorResponse, StopServer
    }

    public static UdrStruct createEmptyMessage() {
        return new DataRecordBuilder();
    }

    /**
     * Both numbers are unboxed before wrapping, so a null iteratorId or maxCount throws
     * NullPointerException; extractIteratorId reads IteratorId back as a long.
     */
    public static UdrStruct createIteratorResult(Long iteratorId, Integer maxCount, UdrTable data) {
        DataRecordBuilder msg = new DataRecordBuilder();
        msg.setDecimal("IteratorId", new BigDecimal(iteratorId));
        msg.setInt("MaxCount", new Integer(maxCount));
        msg.setTable("Data", data);
        msg.setBoolean("IsSuccess", new Boolean(true));
        
        return msg;
    }
    
    public static UdrStruct createQuestion(String question, boolean needAnswer) {
	DataRecordBuilder msg = new DataRecordBuilder();
		
	msg.setString("Message", new String(question));
	msg.setBoolean("NeedAnswer", new Boolean(needAnswer));

	return msg;
    }

    public static UdrStruct createTimestampRequest() {
	DataRecordBuilder msg = new DataRecordBuilder();
		
	// The Id is the current time in milliseconds, written as a decimal string.
	msg.setString("Id", Long.toString(System.currentTimeMillis()));
	return msg;
    }

    public static UdrStruct createOrgRequest(String orgId) {
	DataRecordBuilder msg = new DataRecordBuilder();

	msg.setString("OrgId", new String(orgId));
	return msg;
    }
    
    public static UdrStruct createResourceRequest(String resourceType, String resourceName, int resourceTimeout, Version appVersion, String resourceDescription) {
	DataRecordBuilder msg = new DataRecordBuilder();
		
	msg.setString("ResourceName", resourceName);
	msg.setString("ResourceType", resourceType);
	msg.setInt("ResourceTimeout", resourceTimeout);
        msg.setString("ResourceDescription", resourceDescription);
        // AppVersion is written only when a version is given; the other four fields are always
        // set.
        if (appVersion != null) {
            msg.setStruct("AppVersion", appVersion.toBundle());
        }
		
	return msg;
    }

    public static UdrStruct createEmptyResponse() {
        return new DataRecordBuilder();
    }

    /**
     * Same field layout as createIteratorResult, with MaxCount 0, no Data table and an Exception
     * struct holding the error text.
     */
    public static UdrStruct createExceptionResponse(Long iteratorId, DataException ex) {
        DataRecordBuilder error = new DataRecordBuilder();

        error.setString("Message", ex.getMessage());

        Throwable cause = ex.getCause();
        String causeMsg = "";
        // Each pass appends a line separator, so causeMsg is non-empty exactly when ex has a
        // cause; CauseMessage then holds only the direct cause's message, not the whole chain.
        while (cause != null) {
            causeMsg += cause.getMessage();
            causeMsg += System.getProperty("line.separator");
            cause = cause.getCause();
        }
        
        if (causeMsg.length() > 0) {
            error.setString("CauseMessage", ex.getCause().getMessage());
        }
        
        DataRecordBuilder response = new DataRecordBuilder();
        response.setDecimal("IteratorId", new BigDecimal(iteratorId));
        response.setInt("MaxCount", new Integer(0));
        response.setStruct("Exception", error);
        response.setBoolean("IsSuccess", new Boolean(true));

        return response;
    }
    
    /**
     * Returns at most whatToSend rows from the cursor whose holder id equals iteratorId, and
     * mutates the shared list. With 5 rows left and whatToSend 3, the first call returns 3 rows
     * and keeps the cursor, and the second returns 2 rows, then closes and removes it. With
     * exactly 3 rows left, the second call returns an empty table before removal. A whatToSend of
     * zero or less still reads one row.
     */
    public static UdrTable readIteratorStructs(ArrayList<IteratorHolder> iterators, Long iteratorId, int whatToSend, Logger logger) throws DataException {
        ListBuilder results = null;
        ResultCursor iterator = null;
        int messagesToSend = whatToSend;
        int index = 0;
        
        results = new ListBuilder(UdrStruct.UdrType.STRUCT);
        int whatSended = 0;
        
        // No break, so if ids repeat the last matching holder wins; a holder with a null id throws
        // NullPointerException here.
        for (int i = 0; i < iterators.size(); i++) {
            IteratorHolder mni = iterators.get(i);
            
            if (mni.getIteratorId().compareTo(iteratorId) == 0) {
                iterator = mni.getIterator();
                index = i;
            }
        }
        
        if (iterator == null) {
            throw new DataException("Nie można przygotować tablicy structur - brak iteratora w liście.");
        }

        try {
            while (iterator.next()) {
                results.add(iterator.current());
                whatSended++;
                
                if (whatSended >= messagesToSend)
                    break;
            }
            
            // A short read means next() returned false, so the cursor is drained and no further
            // call can use it.
            if (whatSended < messagesToSend) {
                iterator.close();
                iterators.remove(index);
            }
        } catch (Throwable t) {
            logger.log(Level.SEVERE, "Wystąpił błąd przy pobieraniu danych z  iteratora [Id = " + iteratorId + "], Błędny iterator został usunięty z listy");
            logger.log(Level.SEVERE, "sql=" + iterator.getDescription());
            logger.logException(Level.SEVERE, t.getMessage(), t);

            iterator.close();
            iterators.remove(index);

            throw new DataException(t.getMessage(), t);
        }
        
        return results;
    }

    /**
     * Pairs a cursor with the id that readIteratorStructs looks up.
     */
    public static interface IteratorHolder {
        Long getIteratorId();
        ResultCursor getIterator();
    }
    
    public static String extractMessage(UdrStruct dataSet) {
        return dataSet.getString("Message");
    }

    public static Boolean extractNeedAnswer(UdrStruct dataSet) throws DataException {
        return dataSet.getBoolean("NeedAnswer");
    }
    
    public static Long extractIteratorId(UdrStruct dataSet) throws DataException {
        // longValue drops any fractional part of the stored decimal.
        return dataSet.getDecimal("IteratorId").longValue();
    }

    /**
     * Reads the same Message key as extractMessage; for a createExceptionResponse reply, the text
     * sits in the nested Exception struct, so that struct is what must be passed.
     */
    public static String extractErrorMessage(UdrStruct dataSet) {
        return dataSet.getString("Message");
    }

    public static Boolean extractIsSuccess(UdrStruct dataSet) throws DataException {
        return dataSet.getBoolean("IsSuccess");
    }

    /**
     * Matches case-insensitively against messageTypeName, so "releaseResource" and
     * "ReleaseResource" both yield ReleaseResource. The first constant in declaration order wins,
     * and a null argument throws NullPointerException.
     */
    public static MessageType parseMessageType(String messageType) throws Exception {
        for (int i = 0; i < MessageType.values().length; i++) {
            if (messageType.equalsIgnoreCase(messageTypeName(MessageType.values()[i]))) {
                return MessageType.values()[i];
            }
        }

        throw new Exception("Nierozpoznany typ danych: " + messageType);
    }

    /**
     * Cases not listed fall back to the constant's own name; ReleaseResource alone maps to a
     * lower-case first letter.
     */
    public static String messageTypeName(MessageType messageType) {
        String type = "";

	switch (messageType) {
	case RegisterResource:
            type = "RegisterResource";
            break;
	case PingRequest:
            type = "PingRequest";
            break;
	case PingResponse:
            type = "PingResponse";
            break;
	case LockResource:
            type = "LockResource";
            break;
	case ReleaseResource:
            type = "releaseResource";
            break;
	case UdrData:
            type = "UdrData";
            break;
	case CloseConnection:
            type = "CloseConnection";
            break;
        case StopServer:
            type = "StopServer";
            break;
	default:
            type = messageType.toString();
            break;
	}
		
	return type;
    }
}
