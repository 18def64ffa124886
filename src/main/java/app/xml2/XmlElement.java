/*
 * Models a mutable XML tree element whose public fields hold the tag, text, attributes, parent
 * link and children. Children sit in a plain array: addChild replaces it with a copy one slot
 * longer and links the child's parent, while setChildren swaps in an array without touching
 * parents. Lookups by name scan the children in order and return the first match, and
 * getChildValue turns a missing child into an empty string.
 */
package app.xml2;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;

public final class XmlElement implements XmlNode {
    public String name = ""; // tag elementu
    public String value = ""; // dane PCDATA elementu (jeśli wystąpi)
    public Attributes attributes = null; // atrybuty elementu
    public XmlElement parent = null; // rodzic elementu, pusty dla korzenia oraz stworzonych elementów niepołączonych drzewiasto
    /**
     * Starts as an empty array so lookups on a new element find nothing instead of failing on
     * null.
     */
    public XmlElement[] children = new XmlElement[0]; // dzieci elementu

    public XmlElement() {
        this.attributes = new AttributesImpl();
    }

    public XmlElement(String name, String value) {
        this.attributes = new AttributesImpl();
        this.name = name;
        this.value = value;
    }

    @Override
    public String getChildValue(String name) {
        try {
            // A missing child and a child with empty text both give "", so callers cannot tell
            // them apart; with duplicate names only the first counts.
            return this.findChild(name).getValue();
        } catch (NoSuchFieldException e) {
            return "";
        }
    }

    @Override
    public XmlNode[] getChildren() {
        // Returns the stored array itself, so writing to its slots changes this element.
        return this.children;
    }

    @Override
    public Attributes getAttributes() {
        return this.attributes;
    }

    public void addAttribute(String name, String value) {
        // If the public field holds some other Attributes implementation, it is swapped for an
        // empty AttributesImpl before adding, which drops the earlier attributes; only the
        // qualified name and the value are filled in.
        if (!(this.attributes instanceof AttributesImpl))
            this.attributes = new AttributesImpl();

        ((AttributesImpl) this.attributes).addAttribute("", "", name, "", value);
    }

    // tworzy dziecko na konkretnym obiekcie
    public XmlElement createChild(String name, String value) {
        XmlElement node = new XmlElement(name, value);
        addChild(node);
        return node;
    }

    // dodaje dziecko sobie, powiązując je z sobą
    public void addChild(XmlElement child) {
        // Each add copies the whole array, so building n children one by one costs O(n²) element
        // copies.
        XmlElement[] newElements = new XmlElement[this.children.length + 1];
        for (int i = 0; i < this.children.length; ++i)
            newElements[i] = this.children[i];

        newElements[this.children.length] = child;
        // The parent link is overwritten, but the child stays in any earlier parent's array.
        child.parent = this;
        this.children = newElements;
    }

    // pobiera pierwsze dziecko o podanej nazwie
    public XmlNode findChild(String name) throws NoSuchFieldException {
        // Matches the tag exactly and case-sensitively; getChildValue relies on the exception
        // thrown when nothing matches.
        for (XmlElement child : this.children)
            if (child.name.equals(name))
                return child;
        throw new NoSuchFieldException("Brak elementu XML o nazwie \"" + name + "\"");
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return value;
    }

    // ustawia tablicę dzieci, bez ustawiania im rodzica
    public void setChildren(XmlElement[] children) {
        this.children = children;
    }

    @Override
    public String toString() {
        return String.format("%s = \"%s\"", name, value);
    }
}
