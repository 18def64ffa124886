package app.xml2;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.helpers.DefaultHandler;

/**
 * Extends DefaultHandler so an exporter can also act as a SAX handler while reading its source.
 */
public abstract class XmlExporter extends DefaultHandler {
    // zwraca dokument generowany ze źródła
    public abstract XmlNode getRoot();

    // zapisuje dokument ze źródła do strumienia
    public abstract void write(XmlNode root, OutputStream destination, String encoding) throws IOException;
}
