package app.xml2;

import org.xml.sax.Attributes;

// węzeł drzewa XML

public interface XmlNode {
    /**
     * XmlElement returns an empty string when no child has this name.
     */
    public String getChildValue(String name);
    public XmlNode[] getChildren();
    public Attributes getAttributes();
    public String getName();
    public String getValue(); // zwraca PCDATA elementu
}
