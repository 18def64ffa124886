/*
 * Declares a remote resource: setting a request listener, executing a structured request, closing
 * and releasing.
 */
package remote.client;

import net.valvodex.message.RequestSender;
import udr.model.UdrStruct;

public interface RemoteResource {

  void setListener(RequestSender callback);

  UdrStruct execute(UdrStruct udrStruct) throws RemoteResourceException;

  void close();

  void release();
}
