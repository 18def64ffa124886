/*
 * Each create call returns a new app.xml XmlExporter, typed as its app.xml2 base class.
 */
package app.xml;

public class ExporterFactory {

    public app.xml2.XmlExporter create() {
        return new XmlExporter();
    }
}
