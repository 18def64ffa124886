/*
 * Holds one cached terminal record, which findCachedInfo returns only for an id that matches the
 * stored terminal id, ignoring case.
 */
package pl.com.galnolix.receiptexport;

public class TerminalHolder {

    static String terminalId = "TPK";
    private static TerminalInfo cachedInfo;


    static TerminalInfo findCachedInfo(String id) {
        if (id.equalsIgnoreCase(terminalId)) {
            return cachedInfo;
        }
        return null;
    }



}
