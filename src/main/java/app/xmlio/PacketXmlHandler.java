/*
 * Converts a UdrStruct tree to XML and back. On the write path, writeDocument opens a Packet
 * element and passes the root to writeElement. writeElement emits one Item element per value and
 * recurses through writeStruct and writeTable for nested data, sending every tag to an XmlWriter.
 * On the read path, a SAX parser calls startElement, which pushes one UdrField per Item onto a
 * shared stack, and endElement, which pops each field into its parent's builder. The closing
 * Packet tag marks the import finished, and only after that can getRoot, getDescription and
 * getPacketId be called.
 */
package app.xmlio;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import app.decimal.Decimals;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.ListBuilder;
import udr.model.UdrIdentifier;
import udr.model.UdrStruct;
import udr.model.UdrStruct.UdrType;
import udr.model.UdrTable;

/**
 * One instance holds the parse state (stack, started, finished, description, packetId), so it
 * serves a single document read; the write methods touch none of that state.
 */
class PacketXmlHandler extends DefaultHandler {

    // znaki sterujące zastępowane spacjami w wartościach tekstowych
    private char[] controlChars = new char[0];

    // true => rozpoczęto parsowanie dokumentu
    private boolean started = false;

    // true => zakończono parsowanie dokumentu
    private boolean finished = false;

    // stos pól pakietu
    private Stack<UdrField> stack = null;

    // opis pakietu - wypełnia się przy rozpoczęciu przetwarzania dokumentu
    private String description = "";

    // identyfikator pakietu - wypełnia się przy rozpoczęciu przetwarzania dokumentu
    private String packetId = "";

    // znaczniki używane przy tłumaczeniu na XML
    private String packetTag = "Packet";
    /**
     * These names are shared by writeElement and startElement, so changing one changes both the
     * written format and what is accepted on read; on read, tag names are matched ignoring case.
     */
    private String typeAttr = "Type";
    private String tableTypeAttr = "TableType";
    private String nameAttr = "Name";
    private String valueAttr = "Value";
    private String isNullAttr = "IsNull";
    private String itemTag = "Item";
    private String descriptionAttr = "Description";
    private String idAttr = "Id";

    // obiekt kontrolujący konwersję identyfikatorów UDR na XML i z XML na UdrIdentifier
    private ChannelCallback converter = null;

    /**
     * converter may be null; then writing or reading an IDENTIFIER value fails with DataException,
     * while all other types still work.
     */
    public PacketXmlHandler(ChannelCallback converter) {
        stack = new Stack<UdrField>();
        this.converter = converter;
        initControlChars();
    }

    /**
     * Writes one Item element carrying Type and Name, then a type-specific part. Scalars add Value
     * and IsNull attributes and no children, and a null scalar gives Value "" with IsNull "true".
     * STRUCT and TABLE nest one child Item per member between the start and end tags. Any
     * RuntimeException, such as a ClassCastException when value does not match type, is rethrown
     * as a DataException that names the field and its value.
     */
    private void writeElement(XmlWriter w, String name,
                              UdrType type, Object value)
            throws DataException, XmlConversionException, SAXException {
        AttributesImpl attr = new AttributesImpl();
        attr.clear();
        attr.addAttribute("", "", typeAttr, "CDATA", type.toString());
        attr.addAttribute("", "", nameAttr, "CDATA", name);

        try {
            switch (type) {
                case INTEGER:
                    String val, isNullStr;
                    if (value == null) {
                        isNullStr = "true";
                        val = "";
                    } else {
                        Integer i = (Integer)value;
                        val = i.toString();
                        isNullStr = "false";
                    }
                    attr.addAttribute("", "", valueAttr, "CDATA", val);
                    attr.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
                    w.writeStartTag(itemTag, attr);
                    w.writeEndTag(itemTag);
                    break;
                case DATE:
                    BigDecimal bd;
                    if (value == null) {
                        isNullStr = "true";
                        val = "";
                    } else {
                        Date date = (Date)value;
                        // A date is written as milliseconds since the epoch, so a Date whose
                        // getTime() is 1500 becomes Value "1500"; on read the text is handed
                        // unchanged to UdrField.
                        bd = new BigDecimal(date.getTime());
                        val = bd.toString();
                        isNullStr = "false";
                    }
                    attr.addAttribute("", "", valueAttr, "CDATA", val);
                    attr.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
                    w.writeStartTag(itemTag, attr);
                    w.writeEndTag(itemTag);
                    break;
                case STRING:
                    String strVal;
                    if (value == null) {
                        isNullStr = "true";
                        strVal = "";
                    } else {
                        // Only strings pass through stripControlChars, and this happens on write,
                        // so a string read back differs from the original wherever a listed
                        // control character occurred.
                        strVal = stripControlChars((String) value);
                        isNullStr = "false";
                    }
                    attr.addAttribute("", "", valueAttr, "CDATA", strVal);
                    attr.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
                    w.writeStartTag(itemTag, attr);
                    w.writeEndTag(itemTag);
                    break;
                case BOOLEAN:
                    String bv;
                    if (value == null) {
                        bv = "";
                        isNullStr = "true";
                    } else if (!((Boolean)value).booleanValue()) {
                        bv = "false";
                        isNullStr = "false";
                    } else {
                        bv = "true";
                        isNullStr = "false";
                    }
                    attr.addAttribute("", "", valueAttr, "CDATA", bv);
                    attr.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
                    w.writeStartTag(itemTag, attr);
                    w.writeEndTag(itemTag);
                    break;
                case BIGDECIMAL:
                    BigDecimal bgd;
                    String bs;
                    if (value == null) {
                        bs = "";
                        isNullStr = "true";
                    } else {
                        bgd = (BigDecimal)value;
                        // Decimals are formatted through Decimals with the pattern 0.0000 instead
                        // of BigDecimal.toString.
                        bs = Decimals.ofBigDecimal(bgd).format("0.0000");
                        isNullStr = "false";
                    }
                    attr.addAttribute("", "", valueAttr, "CDATA", bs);
                    attr.addAttribute("", "", isNullAttr, "CDATA", isNullStr);
                    w.writeStartTag(itemTag, attr);
                    w.writeEndTag(itemTag);
                    break;
                case STRUCT:
                    // A STRUCT Item gets no Value or IsNull attribute; its fields follow as child
                    // Items.
                    w.writeStartTag(itemTag, attr);
                    writeStruct(w, (UdrStruct)value);
                    w.writeEndTag(itemTag);
                    break;
                case TABLE:
                    UdrTable table = (UdrTable)value;
                    // TableType records the element type so that the reader can set up the table
                    // before any element arrives.
                    String tableType = table.getValuesType().toString();
                    attr.addAttribute("", "", tableTypeAttr, "CDATA", tableType);
                    w.writeStartTag(itemTag, attr);
                    writeTable(w, table);
                    w.writeEndTag(itemTag);
                    break;
                case IDENTIFIER:
                    String sval;
                    // An identifier is turned into text only by the converter, and it gets no
                    // IsNull attribute.
                    if (converter != null) {
                        UdrIdentifier rawId = (UdrIdentifier) value;
                        sval = converter.formatIdentifier(rawId);
                    } else {
                        throw new DataException("Obsługa Identyfikatorów wymaga dokończenia");
                    }
                    attr.addAttribute("", "", valueAttr, "CDATA", sval);
                    w.writeStartTag(itemTag, attr);
                    w.writeEndTag(itemTag);
                    break;
                default:
                    break;
            }
        } catch (RuntimeException runtimeException) {
            String errorMsg = "Błąd podczas przetwarzania na XML, nazwa: " + name
                    + ", wartość: " + value;
            throw new DataException(errorMsg, runtimeException);
        }
    }

    /**
     * Emits each field in iterator order under its own name; a DataException or SAXException from
     * any field aborts the whole write as XmlConversionException.
     */
    private void writeStruct(XmlWriter w, UdrStruct s) throws XmlConversionException {
        Iterator<UdrStruct.UdrField> iter = s.asIterator();
        while (iter.hasNext()) {
            UdrStruct.UdrField field = iter.next();
            try {
                writeElement(w, field.getName(), field.getType(), field.getValue());
            } catch (DataException e) {
                throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
            } catch (SAXException e) {
                throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
            }
        }
    }

    /**
     * Writes elements 0 to getCount()-1, each with the table's value type and an empty Name; an
     * empty table yields an Item with no children.
     */
    private void writeTable(XmlWriter w, UdrTable tbl) throws XmlConversionException {
        for (int i = 0; i < tbl.getCount(); i ++) {
            try {
                Object obj = tbl.get(i);
                writeElement(w, "", tbl.getValuesType(), obj);
            } catch (IndexOutOfBoundsException e) {
                throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
            } catch (DataException e) {
                throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
            } catch (SAXException e) {
                throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
            }
        }
    }

    /**
     * Compares str with each UdrType's toString, ignoring case, and returns the first match.
     * writeElement writes type.toString(), so every written type parses back. An unknown name
     * throws SAXException, which stops the parse.
     */
    private UdrType parseType(String str) throws SAXException {
        String names = "";
        int i = 0;
        while (i < UdrType.values().length) {
            if (UdrType.values()[i].toString().compareToIgnoreCase(str) == 0) {
                return UdrType.values()[i];
            }
            names += UdrType.values()[i].toString() + "|";
            i++;
        }
        throw new SAXException("Nierozpoznany typ danych: " + str + "");
    }

    /**
     * Fills the 28-entry table with the C0 control characters from 0x01 to 0x1f except tab (0x09),
     * line feed (0x0a) and carriage return (0x0d); NUL (0x00) is not listed. stripControlChars
     * indexes its detected flags by the positions in this table.
     */
    private void initControlChars() {
        controlChars = new char[28];
        controlChars[0] = 0x01;
        controlChars[1] = 0x02;
        controlChars[2] = 0x03;
        controlChars[3] = 0x04;
        controlChars[4] = 0x05;
        controlChars[5] = 0x06;
        controlChars[6] = 0x07;
        controlChars[7] = 0x08;
        controlChars[8] = 0x0b;
        controlChars[9] = 0x0c;
        controlChars[10] = 0x0e;
        controlChars[11] = 0x0f;
        controlChars[12] = 0x10;
        controlChars[13] = 0x11;
        controlChars[14] = 0x12;
        controlChars[15] = 0x13;
        controlChars[16] = 0x14;
        controlChars[17] = 0x15;
        controlChars[18] = 0x16;
        controlChars[19] = 0x17;
        controlChars[20] = 0x18;
        controlChars[21] = 0x19;
        controlChars[22] = 0x1a;
        controlChars[23] = 0x1b;
        controlChars[24] = 0x1c;
        controlChars[25] = 0x1d;
        controlChars[26] = 0x1e;
        controlChars[27] = 0x1f;
    }

    private String stripControlChars(String s) {
        // inicjujemy wynik kopią ciągu wejściowego
        String res = new String(s);
        // do przechowania flag kontrolek, które były wykryte
        int detected[] = new int[this.controlChars.length];
        // nie znaleziono żadnych kontrolek - ustawiamy wartości początkowe
        Arrays.fill(detected, 0);
        // flaga, czy znaleziono jakąkolwiek kontrolkę
        int foundAny = 0;
        // w pętli przeszukujemy cały ciąg znaków, czy nie zawiera znanych kontrolek
        for (int c = 0; c < s.length(); c ++) {
            // aktualnie parsowany znak
            char ch = s.charAt(c);
            // porównujemy go ze znanymi kontrolkami...
            for (int k = 0; k < this.controlChars.length; k ++) {
                if (ch == this.controlChars[k]) {
                    // bieżący znak jest jedną z kontrolek => ustawiamy znacznik
                    detected[k] = 1;
                    foundAny = 1;
                }
            }
        } // for (parsujemy ciąg znaków)
        // jeśli jakaś kontrolka wystąpiła => zastępujemy je spacjami
        if (foundAny != 0) {
            // zastępujemy zawartość
            for (int i = 0; i < detected.length; i ++) {
                if (detected[i] == 1) {
                    // to jest jedna z kontrolek → zastępujemy wystąpienia spacjami
                    res = res.replace(this.controlChars[i], ' ');
                }
            }
        }
        return res;
    }

    /**
     * Writes a whole document: a Packet element with Description and Id, the root as an Item of
     * type STRUCT with an empty Name, then the closing tag and finishDocument. SAX, data and
     * runtime errors all surface as XmlConversionException.
     */
    public void writeDocument(UdrStruct root, String pktDesc, String pktId,
                              XmlWriter writer)
            throws XmlConversionException {
        try {
            // dodajemy deklaracje atrybutów do znacznika rozpoczynającego Packet
            AttributesImpl attr = new AttributesImpl();
            attr.clear();
            attr.addAttribute("", "", descriptionAttr, "CDATA", pktDesc);
            attr.addAttribute("", "", idAttr, "CDATA", pktId);
            writer.writeStartTag(packetTag, attr);
            // zapisujemy strukturę główną w formacie XML
            writeElement(writer, "", UdrType.STRUCT, root);
            // kończymy ostatni znacznik
            writer.writeEndTag(packetTag);
            // kończymy dokument
            writer.finishDocument();
        } catch (SAXException e) {
            throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
        } catch (DataException e) {
            throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
        } catch (RuntimeException e) {
            throw new XmlConversionException("Błąd podczas konwersji UdrStruct na XML", e);
        }
    }

    /**
     * Text content is ignored because every value travels in attributes, so whitespace from
     * indented output has no effect.
     */
    @Override
    public void characters(char[] ch, int start, int length) {}

    /**
     * Closing an Item moves its value into its parent. A STRUCT parent's DataRecordBuilder
     * receives it by name and type through putValue, and a TABLE parent's ListBuilder appends it.
     */
    @Override
    public void endElement(String uri, String name, String qName) throws SAXException {
        UdrField child;
        UdrField parent;
        if (qName.equalsIgnoreCase(packetTag)) {
            finished = true;
            // The closing Packet tag sets finished and then throws, which halts the SAX parse
            // here; whoever runs the parser gets this SAXException even after a successful read
            // and can use isFinished to tell the two apart.
            throw new SAXException("Packet finished");
        } else if (qName.equalsIgnoreCase(itemTag)) {
            // The single remaining entry is the root Item; it stays on the stack because getRoot
            // reads it from there.
            if (stack.size() == 1) {
                // element główny pozostaje na stosie
            } else {
                child = stack.pop();
                parent = stack.peek();
                String fname = child.getName();
                if (parent.getType() == UdrType.STRUCT) {
                    DataRecordBuilder parentBuilder = (DataRecordBuilder)parent.getValue();
                    putValue(parentBuilder, fname, child.getValue(), child.getType());
                } else if (parent.getType() == UdrType.TABLE) {
                    ListBuilder builder = (ListBuilder)parent.getValue();
                    try {
                        builder.add(child.getValue());
                    } catch (DataException e) {
                        throw new SAXException("Błąd podczas dodawania elementu do tablicy", e);
                    }
                } else {
                    throw new SAXException("Nieprawidłowy typ przedostatniego elementu na stosie" +
                    		" wywołań: " + parent.getType().toString());
                }
            }
        }
    }

    /**
     * Calls the builder's typed put method chosen by type, so a value of another class throws
     * ClassCastException. For STRUCT, the value is the child's own DataRecordBuilder. The same
     * builder is returned.
     */
    private DataRecordBuilder putValue(
            DataRecordBuilder builder, String name,
            Object value, UdrType type) {
        Boolean b;
        BigDecimal d;
        Integer i;
        Date dt;
        String s;
        UdrTable t;
        UdrIdentifier iid;
        UdrStruct st;

        switch (type) {
            case STRING:
                s = (String)value;
                builder.putString(name, s);
                break;

            case BIGDECIMAL:
                d = (BigDecimal)value;
                builder.putBigDecimal(name, d);
                break;

            case BOOLEAN:
                b = (Boolean)value;
                builder.putBoolean(name, b);
                break;

            case INTEGER:
                i = (Integer)value;
                builder.putInteger(name, i);
                break;

            case DATE:
                dt = (Date)value;
                builder.putDate(name, dt);
                break;

            case IDENTIFIER:
                iid = (UdrIdentifier)value;
                builder.putIdentifier(name, iid);
                break;

            case STRUCT:
                st = (UdrStruct)value;
                builder.putStruct(name, st);
                break;

            case TABLE:
                t = (UdrTable)value;
                builder.putTable(name, t);
                break;

            default:
                break;
        }
        return builder;
    }

    /**
     * Valid only once isFinished is true, when a complete parse has left just the root on the
     * stack. That entry's builder is returned directly as the UdrStruct. An empty stack
     * (EmptyStackException) or a wrong value class is reported as ImportStateException.
     */
    public UdrStruct getRoot() throws ImportStateException {
        if (!this.isFinished()) {
            throw new ImportStateException("Import nie został jeszcze zakończony");
        }
        try {
            UdrField field = stack.peek();
            if (field.getType() != UdrType.STRUCT) {
                throw new ImportStateException("Błędny typ obiektu na szczycie stosu: " +
                        field.getType().toString() + ", typ oczekiwany STRUCT");
            } else {
                try {
                    DataRecordBuilder builder = (DataRecordBuilder) field.getValue();  // sprawdzenie zgodności
                    return builder;
                } catch (RuntimeException e) {
                    throw new ImportStateException("Typ obiektu na szczycie stosu niezgodny z " +
                            "zadeklarowanym", e);
                }
            }
        } catch (RuntimeException runtimeException) {
            throw new ImportStateException("Nieoczekiwany brak elementu na stosie",
                    runtimeException);
        }
    }

    /**
     * SAX getValue returns null when the Packet tag lacks the Description attribute, and that case
     * yields an empty string.
     */
    public String getDescription() throws ImportStateException {
        if (!this.isFinished()) {
            throw new ImportStateException("Import nie został jeszcze zakończony");
        }
        if (description == null) {
            return "";
        }
        // zwracamy kopię opisu
        return new String(description);
    }

    /**
     * A missing Id attribute gives null here, which is returned as an empty string.
     */
    public String getPacketId() throws ImportStateException {
        if (!this.isFinished()) {
            throw new ImportStateException("Import nie został jeszcze zakończony");
        }
        if (packetId == null) {
            return "";
        }
        // zwracamy kopię identyfikatora
        return new String(packetId);
    }

    /**
     * Both flags are required, so a closing Packet tag seen without an opening one does not count
     * as finished.
     */
    public boolean isFinished() {
        return finished && started;
    }

    public boolean isStarted() {
        return started;
    }

    /**
     * Opening Packet stores its attributes and sets started; opening Item pushes a UdrField built
     * from its attributes; other element names are ignored. ImportStateException and DataException
     * are rethrown as SAXException so that the parser stops.
     */
    @Override
    public void startElement(String uri, String name, String qName, Attributes attr)
            throws SAXException {
        UdrType type;
        UdrType tableType;
        String fname;

        try {
            if (qName.equalsIgnoreCase(packetTag)) {
                // odczytujemy opis pakietu i jego identyfikator
                description = attr.getValue(descriptionAttr);
                packetId = attr.getValue(idAttr);
                // ustawiamy markę rozpoczęcia przetwarzania dokumentu
                started = true;
            } else if (qName.equalsIgnoreCase(itemTag)) {
                type = parseType(attr.getValue(typeAttr));
                fname = attr.getValue(nameAttr);
                // STRUCT and TABLE entries are pushed by type, and endElement later treats their
                // values as a DataRecordBuilder or ListBuilder to fill.
                if (type == UdrType.TABLE) {
                    tableType = parseType(attr.getValue(tableTypeAttr));
                    stack.push(new UdrField(fname, UdrType.TABLE, tableType));
                } else if (type == UdrType.STRUCT) {
                    stack.push(new UdrField(fname, UdrType.STRUCT, null));
                } else if (type == UdrType.IDENTIFIER) {
                    if (converter != null) {
                        // mamy obiekt konwertera możemy odtworzyć identyfikator UDR
                        String value = attr.getValue(valueAttr);
                        UdrIdentifier rawIdent = converter.resolveIdentifier(value);
                        stack.push(new UdrField(fname, rawIdent));
                    } else {
                        throw new DataException("Typ UdrIdentifier nie jest obsługiwany, " +
                                "brak obiektu konwertera");
                    }
                } else {
                    // Scalars keep their raw Value and IsNull strings, and UdrField does the
                    // conversion to the typed value.
                    String value = attr.getValue(valueAttr);
                    String isnull = attr.getValue(isNullAttr);
                    stack.push(new UdrField(type, value, fname, isnull));
                }
            }
        } catch (ImportStateException e) {
            throw new SAXException(e.getMessage(), e);
        } catch (DataException e) {
            throw new SAXException(e.getMessage(), e);
        }

    }

}
