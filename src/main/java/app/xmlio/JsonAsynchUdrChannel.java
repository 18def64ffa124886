/*
 * Carries UDR structures as JSON packets over a byte stream. send writes one object with
 * PacketDesc, PacketId and Data keys as UTF-8, and receive reads back one brace-balanced object
 * and rebuilds the struct. Each field is stored under a key made of a type code, an underscore and
 * the field name, with the value as text. Nested structs and tables recurse through toJsonObject
 * and toJsonArray outbound and through toUdrStruct and toUdrTable inbound, with codeFromType and
 * typeFromCode as the shared mapping. Identifier fields go through the resolver set by
 * setResolver.
 */
package app.xmlio;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import app.datetime.DateUtils;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.UdrFactory;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;
import udr.model.UdrTable;

class JsonAsynchUdrChannel implements Channel
{
	private OutputStream outStream = null;
	private InputStream inStream = null;
	private ChannelCallback resolver = null;
	private TraceLog traceLog = null;
	
	/**
	 * With compression the input is inflated here, but the output must already be a
	 * DeflaterOutputStream; that check's exception is caught below and rewrapped with the creation
	 * message.
	 */
	public JsonAsynchUdrChannel(InputStream inStream,
                                OutputStream outStream,
                                boolean compression) throws XmlConversionException
	{
		if (compression)
			this.inStream = new InflaterInputStream(inStream);
		else
			this.inStream = inStream;
		
		try
		{
			if (compression && !(outStream instanceof DeflaterOutputStream))
				throw new XmlConversionException("Przy włączonej kompresji, outStream musi być instancją DeflaterOutputStream");
			
			this.outStream = outStream;
		}
		catch (Throwable e)
		{
			throw new XmlConversionException("Błąd podczas tworzenia JsonAsynchUdrChannel", e);
		}
	}
	
	/**
	 * Splits a key at its first underscore into type code and field name, and converts the value
	 * to the matching Java type. Example: key AI_items gives field items and code AI, with type
	 * TABLE from A and item type INTEGER from I. Key NX_note has the N dropped and gives type
	 * STRING with a null value, whatever the JSON held. Values may already be the target Java type
	 * or text as written by putField.
	 */
	private UdrStruct.UdrField decodeValue (String name, Object value) throws DataException
	{
		try
		{
			// A key with no underscore gives delim -1, and substring(0, -1) throws, which the
			// catch below turns into a DataException.
			int delim = name.indexOf("_");
			String fieldName = name.substring(delim + 1);
			String typeCode = name.substring(0, delim);
			boolean nullFlag = false;
			
			if (name.startsWith("N"))
			{
				typeCode = typeCode.substring(1);
				nullFlag = true;
			}
			
			// Only the first character picks the field type; for tables the remaining characters
			// name the item type.
			UdrType type = typeFromCode(typeCode.substring(0, 1));
			Object fieldValue = null;
			
			switch (type)
			{
			case BIGDECIMAL:
				if (nullFlag == false)
				{
					if (value instanceof BigDecimal)
						fieldValue = (BigDecimal)value;
					else
						fieldValue = new BigDecimal((String)value);
				}
				else
					fieldValue = null;

				break;
				
			case BOOLEAN:
				if (nullFlag == false)
				{
					if (value instanceof Boolean)
						fieldValue = (Boolean)value;
					else
					{
						// Only the text true, in any letter case, gives true; any other text gives
						// false.
						boolean boolValue = ((String)value).equalsIgnoreCase("true") ? true : false;
						fieldValue = (Boolean)boolValue;
					}
				}
				else
					fieldValue = null;
				
				break;
				
			case DATE:
				if (nullFlag == false)
				{
					if (value instanceof Date)
						fieldValue = (Date)value;
					else
					{
						// The text is in the compact form that putField writes with
						// DateUtils.formatCompact.
						fieldValue = DateUtils.parseCompact((String)value).getDate();
					}
				}
				else
					fieldValue = null;
				
				break;
			
			case INTEGER:
				if (nullFlag == false)
				{
					if (value instanceof Integer)
						fieldValue = (Integer)value;
					else
						fieldValue = Integer.parseInt((String)value);
				}
				else
					fieldValue = null;
				
				break;
				
			case STRING:
				if (nullFlag == false)
					fieldValue = (String)value;
				else
					fieldValue = null;
				
				break;
				
			case TABLE:
				if (nullFlag == false)
				{
					UdrType fieldType = typeFromCode(typeCode.substring(1));
					
					if (value instanceof UdrTable)
						fieldValue = (UdrTable)value;
					else
						fieldValue = toUdrTable((JSONArray)value, fieldType);
				}
				else
					fieldValue = null;
				
				break;
				
			case STRUCT:
				if (nullFlag == false)
				{
					if (value instanceof UdrStruct)
						fieldValue = (UdrStruct)value;
					else
						fieldValue = toUdrStruct((JSONObject)value);
				}
				else
					fieldValue = null;
				
				break;
				
			case IDENTIFIER:
				if (nullFlag == false)
				{
					if (value instanceof UdrIdentifier)
						fieldValue = (UdrIdentifier)value;
					else
						fieldValue = resolver.resolveIdentifier((String)value);
				}
				else
					fieldValue = null;
				
				break;
				
			case BYTEA:
				if (nullFlag == false)
				{
					if (value instanceof byte[])
						fieldValue = (byte[])value;
					else
						fieldValue = Base64.decode((String) value, Base64.DEFAULT);
				}
				else
					fieldValue = null;
				
				break;
			}
			
			return UdrFactory.createField(fieldName, type, fieldValue);
		}
		catch (Throwable e)
		{
			throw new DataException(e.getMessage(), e);
		}
	}
	
	/**
	 * Builds a struct with one field per string key of the object, decoding each key and value
	 * with decodeValue.
	 */
	private UdrStruct toUdrStruct(JSONObject source) throws DataException, JSONException
	{
		DataRecordBuilder struct = new DataRecordBuilder();
		Iterator<?> nameIter = source.keys();
		
		while (nameIter.hasNext())
		{
			Object nameObj = nameIter.next();
			
			if (nameObj instanceof String)
			{
				String name = (String)nameObj;
				Object value = source.get(name);
				
				UdrStruct.UdrField field = decodeValue(name, value);
				struct.addField(field);
			}
		}
		
		return struct;
	}
	
	/**
	 * Each element is expected to be a one-key object such as {"I_":"7"} from toJsonArray. Its
	 * decoded value is added and the empty field name dropped, while elements with another key
	 * count are skipped.
	 */
	private UdrTable toUdrTable(JSONArray source, UdrType type) throws DataException, JSONException
	{
		ListBuilder table = new ListBuilder(type);
		
		for (int i = 0; i < source.length(); ++i)
		{
			try
			{
				JSONObject name = (JSONObject) source.get(i);
				JSONArray nameArray = name.names();
					
				if (nameArray.length() == 1)
				{
					UdrStruct.UdrField field = decodeValue(nameArray.getString(0), name.get(nameArray.getString(0)));
					table.add(field.getValue());
				}
			}
			catch (DataException e)
			{
				throw new DataException("Blad podczas konwersji UdrTable na JSONArray", e);				
			}
		}
		
		return table;
	}
	
	/**
	 * Reads the bytes of one JSON object, up to the brace that closes it, so the next packet stays
	 * in the stream. Braces inside strings are not counted.
	 */
	private String readObjectText() throws IOException
	{
		// Counts braces outside strings and stops right after the one that brings depth back to
		// zero; for {"S_a":{}} depth goes 1, 2, 1, 0. Bytes before the first brace are kept, and
		// at end of stream whatever was read is returned, so an empty stream yields an empty
		// string.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int depth = 0;
		boolean inString = false;
		boolean escaped = false;
		int b;
		
		while ((b = inStream.read()) != -1)
		{
			bytes.write(b);
			if (inString)
			{
				if (escaped)
					escaped = false;
				else if (b == '\\')
					escaped = true;
				else if (b == '"')
					inString = false;
			}
			else if (b == '"')
				inString = true;
			else if (b == '{')
				depth++;
			else if (b == '}' && --depth == 0)
				break;
		}
		
		// Bytes are buffered and decoded once, so multibyte UTF-8 characters are not split.
		return bytes.toString("UTF-8");
	}
	
	private Packet readPacket() throws XmlConversionException
	{
		try
		{
			JSONTokener tokener = new JSONTokener(readObjectText());
			JSONObject packet = new JSONObject(tokener);
			JSONObject dataObj = null;
			
			// All three keys must be present; a missing one is reported as an incomplete packet.
			if (!packet.has("PacketDesc") ||
					!packet.has("PacketId") ||
					!packet.has("Data"))
					throw new XmlConversionException("Odebrany pakiet nie jest kompletny");
			
			String packetDesc = packet.getString("PacketDesc");
			String packetId = packet.getString("PacketId");
			dataObj = packet.getJSONObject("Data");
			
			UdrStruct struct = toUdrStruct(dataObj);
			
			return new ReceivedPacket(packetDesc, struct, packetId);
		}
		catch (Throwable e)
		{
			// org.json reports text that does not start with a brace, as with an empty read, using
			// a message containing must begin. That case gets the code-1 variant, and every other
			// failure gets the plain one.
			if (e instanceof JSONException && ((JSONException)e).getMessage().toLowerCase().contains("must begin"))
				throw new XmlConversionException("Blad podczas odczytywania obiektu UdrStruct z kanalu komunikacji JSON", e, 1);
			else
				throw new XmlConversionException("Blad podczas odczytywania obiektu UdrStruct z kanalu komunikacji JSON", e);
		}
	}

	/**
	 * Stores one field under a key made of an optional N, the type code, an underscore and the
	 * name. Example: INTEGER 5 named count becomes I_count = "5", and a null STRING named note
	 * becomes NX_note = "". A table of INTEGER named items becomes AI_items with an array value.
	 */
	private void putField(JSONObject target, String name, UdrType type, Object value) throws DataException
	{
		String typeCode = codeFromType(type);
		boolean nullFlag = value == null;
		
		try
		{
			Object jsonValue = value;
			
			switch (type)
			{
			case BIGDECIMAL:
			case INTEGER:
			case STRING:
			// default shares this branch, so any type not listed below is written with toString.
			default:
				if (value != null)
					jsonValue = value.toString();
				
				break;
				
			case DATE:
				if (value != null)
					jsonValue = DateUtils.fromMillis(((Date)value).getTime()).formatCompact();
				
				break;
			
			case BOOLEAN:
				if (value != null)
					jsonValue = ((Boolean)value).booleanValue() ? "true" : "false";
				
				break;
				
			case TABLE:
				if (value != null)
				{
					jsonValue = toJsonArray((UdrTable)value);
					// The item type code is appended only for non-null tables, since decodeValue
					// reads it only when the value is not null.
					typeCode += codeFromType(((UdrTable)value).getValuesType());
				}
				
				break;
				
			case STRUCT:
				if (value != null)
					jsonValue = toJsonObject((UdrStruct)value);
				
				break;
				
			case BYTEA:
				// NO_WRAP keeps line breaks out of the JSON string.
				if (value != null)
					jsonValue = Base64.encodeToString((byte[]) value, Base64.NO_WRAP);
				
				break;
				
			case IDENTIFIER:
				if (value != null)
					jsonValue = resolver.formatIdentifier((UdrIdentifier)value);
				
				break;
			}
			
			// A null value keeps its type in the key and writes an empty string, which decodeValue
			// ignores once it sees the N.
			if (nullFlag == true)
			{
				typeCode = "N" + typeCode;
				jsonValue = "";			
			}
			
			typeCode = typeCode + "_";	
			target.put(typeCode + name, jsonValue);
		}
		catch (Throwable e)
		{
			String message = "Blad podczas przetwarzania na JSON, nazwa: " + name + ", wartosc: " + value;
			throw new DataException(message, e);
		}
	}
	
	private JSONObject toJsonObject(UdrStruct struct) throws DataException
	{
		JSONObject obj = new JSONObject();
		
		for (Iterator<UdrStruct.UdrField> iter = struct.asIterator(); iter.hasNext(); )
		{
			UdrStruct.UdrField field = iter.next();
			try
			{
				putField(obj, field.getName(), field.getType(), field.getValue());
			}
			catch (DataException e)
			{
				throw new DataException("Blad podczas konwersji UdrStruct na JSONObject", e);
			}
		}
		
		return obj;
	}
	
	/**
	 * Wraps each item in its own object keyed by the type code and an empty name, e.g. {"I_":"3"},
	 * the shape toUdrTable expects.
	 */
	private JSONArray toJsonArray(UdrTable table) throws DataException, JSONException
	{
		JSONArray array = new JSONArray();
		
		for (int i = 0; i < table.getCount(); ++i)
		{
			JSONObject value = new JSONObject();

			try 
			{
				putField(value, "", table.getValuesType(), table.get(i));
			}
			catch (DataException e)
			{
				throw new DataException("Blad podczas konwersji UdrTable na JSONArray", e);
			}	
			
			array.put(i, value);
		}
		
		return array;
	}
	
	/**
	 * Matches one-letter codes ignoring case; any other code, including an empty one, throws, so
	 * the BIGDECIMAL initializer is never returned unmatched.
	 */
	private UdrType typeFromCode(String code) throws DataException
	{
		UdrType type = UdrType.BIGDECIMAL;
		
		if (code.equalsIgnoreCase("D"))
			type = UdrType.BIGDECIMAL;
		else
		if (code.equalsIgnoreCase("B"))
			type = UdrType.BOOLEAN;
		else
		if (code.equalsIgnoreCase("T"))
			type = UdrType.DATE;
		else
		if (code.equalsIgnoreCase("I"))
			type = UdrType.INTEGER;
		else
		if (code.equalsIgnoreCase("X"))
			type = UdrType.STRING;
		else
		if (code.equalsIgnoreCase("A"))
			type = UdrType.TABLE;
		else
		if (code.equalsIgnoreCase("S"))
			type = UdrType.STRUCT;
		else
		if (code.equalsIgnoreCase("E"))
			type = UdrType.IDENTIFIER;
		else
		if (code.equalsIgnoreCase("Y"))
			type = UdrType.BYTEA;
		else
			throw new DataException("Nieprawidlowy kod typu pola: " + code);
		
		return type;
	}
	
	/**
	 * Inverse of typeFromCode; a type without a case here yields an empty code.
	 */
	private String codeFromType(UdrType type)
	{
		String code = "";
		
		switch (type)
		{
		case BIGDECIMAL:
			code = "D";
			break;
			
		case BOOLEAN:
			code = "B";
			break;
			
		case DATE:
			code = "T";
			break;
			
		case INTEGER:
			code = "I";
			break;
			
		case STRING:
			code = "X";
			break;
			
		case TABLE:
			code = "A";
			break;
			
		case STRUCT:
			code = "S";
			break;
			
		case IDENTIFIER:
			code = "E";
			break;
			
		case BYTEA:
			code = "Y";
			break;
		}
		
		return code;
	}
	
	/**
	 * Packets are written back to back with no separator, and the receiving side splits them by
	 * brace depth in readObjectText.
	 */
	@Override
	public void send(UdrStruct message,
                     String description, 
                     String packetId,
                     long timeStamp) throws XmlConversionException
	{
		try
		{
			JSONObject obj = toJsonObject(message);
			
			JSONObject packet = new JSONObject();
			packet.put("PacketDesc", description);
			packet.put("PacketId", packetId);
			packet.put("Data", obj);
			
			String packetStr = packet.toString();
			
			outStream.write(packetStr.getBytes("UTF-8"));
			outStream.flush();
		}
		catch (Throwable e)
		{
			throw new XmlConversionException(e.getMessage(), e);
		}
		
	}

	@Override
	public void setResolver(ChannelCallback resolver)
	{
		this.resolver = resolver;
	}

	@Override
	public Packet receive() throws XmlConversionException
	{
		return readPacket();
	}
}
