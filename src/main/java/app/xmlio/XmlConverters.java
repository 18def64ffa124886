package app.xmlio;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import app.velmevan.VelmeVanFactoryProvider;

/**
 * Static factories for channels and for the identifier callback. Each channel reads from cin and
 * writes to cout.
 */
public class XmlConverters {

    /**
     * Tworzy kanał przetwarzający pakiety.
     * @param cin strumień, z którego czytamy strumień o protokole UDR
     * @param cout strumień, do którego przekazujemy protokołem UDR
     * @return nowy kanał
     * @throws XmlConversionException w przypadku wystąpienia błędu
     */
    public static Channel create(InputStream cin,
                                 OutputStream cout)
            throws XmlConversionException {
        return new AsynchUdrChannel(cin, cout);
    }

    /**
     * Tworzy kanał przetwarzający pakiety z ustawioną flagą kanału.
     * @param cin strumień, z którego czytamy strumień o protokole UDR
     * @param cout strumień, do którego przekazujemy protokołem UDR
     * @return nowy kanał
     * @throws XmlConversionException w przypadku wystąpienia błędu
     */
    public static Channel createStrict(InputStream cin,
                                       OutputStream cout) throws XmlConversionException {
        // Differs from create only by passing true as the channel's third argument.
        return new AsynchUdrChannel(cin, cout, true);
    }

    /**
     * Tworzy kanał przetwarzający pakiety, rejestrujący zrzuty do pliku.
     * @param cin strumień, z którego czytamy strumień o protokole UDR
     * @param cout strumień, do którego przekazujemy protokołem UDR
     * @param dumpFile nazwa pliku, do którego mają trafić zrzuty ramek
     * @return nowy kanał
     * @throws XmlConversionException w przypadku wystąpienia błędu
     */
    public static Channel createWithDumpFile(InputStream cin,
                                 OutputStream cout, String dumpFile)
            throws XmlConversionException {
        // An IOException from creating the FileDumpLog for dumpFile is rethrown as
        // XmlConversionException with the same message and cause.
        try {
            return new AsynchUdrChannel(cin, cout, new FileDumpLog(dumpFile));
        } catch (IOException e) {
            throw new XmlConversionException(e.getMessage(), e);
        }
    }

    /**
     * Returns a callback that PacketXmlHandler can take as its converter for IDENTIFIER values,
     * built on VelmeVanFactoryProvider's factory.
     */
    public static ChannelCallback createDefault() {
        return new IdentifierAdapter(VelmeVanFactoryProvider.getFactory());
    }

    /**
     * Tworzy kanał przetwarzający pakiety.
     * @param cin strumień, z którego czytamy strumień o protokole UDR
     * @param cout strumień, do którego przekazujemy protokołem UDR
     * @param json flaga przekazywana do kanału
     * @return nowy kanał
     * @throws XmlConversionException w przypadku wystąpienia błędu
     */
   public static Channel createWithFlag(InputStream cin,
                                                OutputStream cout, boolean json)
            throws XmlConversionException {
        // Uses JsonAsynchUdrChannel instead of AsynchUdrChannel, and json is passed through
        // unchanged.
        return new JsonAsynchUdrChannel(cin, cout, json);
    }

    /**
     * Tworzy obiekt wyjątku.
     * @param message komunikat błędu
     * @return nowy obiekt wyjątku
     */
    public static XmlConversionException newException(String message) {
        // Lets code outside the package build the exception despite its package-private
        // constructors. errorCode stays -1.
        return new XmlConversionException(message);
    }

}
