/*
 * Static entry points that build a RemoteResourceImpl, which connects and registers before it
 * returns.
 */
package remote.client;

import app.logging.Logger;
import app.version.Version;
import app.xmlio.ChannelCallback;

public class RemoteResourceFactory {

  /**
   * Passes an empty key, which is sent as user data at registration; usrName becomes the user id
   * and name the resource key.
   */
  public static RemoteResource create(
      String host,
      int port,
      String resCls,
      String usrName,
      String name,
      Version appVersion,
      ChannelCallback context,
      Logger logger,
      int timeout,
      boolean reconnect,
      boolean is_compressed,
      boolean is_encrypted) throws RemoteResourceException {

    //wywolanie z pustym kluczem
    return new RemoteResourceImpl(
        host,
        port,
        resCls,
        usrName,
        name,
        logger,
        context,
        appVersion,
        timeout,
        reconnect,
        is_compressed,
        "",
        is_encrypted
    );
  }

  /**
   * Same as create but forwards key as the registration user data; context comes before appVersion
   * here, the reverse of create. A connect failure is thrown only when reconnect is false.
   */
  public static RemoteResource createWithKey(
      String host,
      int port,
      String resCls,
      String usrName,
      String name,
      ChannelCallback context,
      Version appVersion,
      Logger logger,
      int timeout,
      boolean reconnect,
      boolean is_compressed,
      String key,
      boolean is_encrypted) throws RemoteResourceException {

    //wywolanie z podanym kluczem
    return new RemoteResourceImpl(
        host,
        port,
        resCls,
        usrName,
        name,
        logger,
        context,
        appVersion,
        timeout,
        reconnect,
        is_compressed,
        key,
        is_encrypted
    );
  }

}
