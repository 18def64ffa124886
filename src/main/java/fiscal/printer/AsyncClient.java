/*
 * Callback contract: fetch takes a request string and hands a result string to Callback2.
 */
package fiscal.printer;

public interface AsyncClient {
   void fetch(String request, AsyncClient.Callback2 callback);

   public interface Callback2 {
      void onResult(String result);
   }
}
