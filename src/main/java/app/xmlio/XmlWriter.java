/*
 * Wraps Android's XmlPull serializer to write indented UTF-8 XML to an OutputStream. The
 * constructor already starts the document. Calls to writeStartTag and writeEndTag must then pair
 * up in nesting order, and finishDocument closes the document.
 */
package app.xmlio;

import android.util.Xml;

import java.io.IOException;
import java.io.OutputStream;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlSerializer;

class XmlWriter {

    private final XmlSerializer m_serializer;
    private OutputStream m_output = null;

    /**
     * The XML declaration is begun as soon as the object is built.
     */
    public XmlWriter(OutputStream outstream) throws IOException, SAXException {
        m_serializer = Xml.newSerializer();
        m_serializer.setOutput(outstream, "UTF-8");
        m_serializer.startDocument("UTF-8", null);
        m_serializer.setFeature("http://xmlpull.org/v1/doc/features.html#indent-output", true);
    }

    public void writeEndTag(String name) throws SAXException {
        try {
            m_serializer.endTag("", name);
        } catch (Exception e) {
            throw new SAXException(e);
        }
    }

    /**
     * Failures are only printed, never thrown, so callers such as writeDocument cannot see them.
     */
    public void finishDocument() {
        try {
            m_serializer.endDocument();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attributes are written by qualified name in no namespace, in the order they were added;
     * their types are ignored.
     */
    public void writeStartTag(String name, AttributesImpl attr) throws SAXException {
        try {
            m_serializer.startTag("", name);
            // wypisujemy atrybuty
            int len = attr.getLength();
            int i = 0;
            while (i < len) {
                String qN = attr.getQName(i);
                String val = attr.getValue(i);
                m_serializer.attribute("", qN, val);
                i ++;
            }
        } catch (Exception e) {
            throw new SAXException(e);
        }

    }

}
