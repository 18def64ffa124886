/*
 * Contract for a channel that takes an AsyncClient listener, prepares UdrStruct requests and
 * closes.
 */
package fiscal.printer;

import udr.model.UdrStruct;

public interface PrinterChannel {
   void setListener(AsyncClient client);

   UdrStruct prepare(UdrStruct request) throws PrinterError;

   void close();
}
