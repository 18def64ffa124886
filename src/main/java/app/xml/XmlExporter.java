/*
 * Builds an XmlElement tree from parse callbacks and writes any XmlNode tree with Android's
 * XmlSerializer. startDocument clears the tree; startElement attaches a new element to current and
 * makes it current; characters appends text; endElement trims it and steps back to the parent.
 * root keeps the first element started.
 */
package app.xml;

import android.util.Xml;

import app.xml2.XmlElement;
import app.xml2.XmlNode;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

public class XmlExporter extends app.xml2.XmlExporter {

    private XmlElement root = null;
    private XmlElement current = null;

    /**
     * Rekurencyjnie zapisuje węzeł wraz z atrybutami, tekstem i węzłami podrzędnymi.
     */
    private void writeNode(XmlSerializer serializer, XmlNode elem) throws IOException
    {
        serializer.startTag("", elem.getName());
        Attributes atts = elem.getAttributes();
        // Attributes with a null name or value are skipped; names are written by qualified name
        // with an empty namespace.
        for (int i = 0; i < atts.getLength(); ++i) {
            String key = atts.getQName(i);
            String val = atts.getValue(i);
            if (key != null && val != null)
                serializer.attribute("", key, val);
        }
        // Text is written before children, so mixed content comes out text-first.
        if (elem.getValue() != null && elem.getValue().length() != 0)
            serializer.text(elem.getValue());

        for (XmlNode child : elem.getChildren())
            writeNode(serializer, child);
        serializer.endTag("", elem.getName());
    }

    @Override
    public XmlNode getRoot() {
        return root;
    }

    @Override
    public void write(XmlNode root, OutputStream out, String encoding) throws IOException
    {
        XmlSerializer s = Xml.newSerializer();

        s.setOutput(out, encoding);
        s.startDocument(encoding, null);
        // Indentation is switched on after startDocument and before the first tag.
        s.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);

        writeNode(s, root);

        s.endDocument();
    }

    @Override
    public void characters(char[] buf, int off, int len) {
        // Only the len characters from off are taken, and they are appended because one text run
        // may arrive over several calls.
        String value = new String(buf).substring(off, off + len);
        if (value.length() > 0 && current != null)
            current.value += value;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
        if (current.value != null)
            current.value = current.value.trim();
        // Without a parent, current stays where it is, as on the root after it closes.
        if (current.parent != null)
            current = current.parent;
    }

    @Override
    public void startDocument() {
        root = null;
        current = null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) {
        XmlElement e = new XmlElement();
        e.name = localName;
        e.attributes = new AttributesImpl(atts);

        if (root == null)
            root = e;
        if (current != null)
            current.addChild(e);
        current = e;
    }
}
