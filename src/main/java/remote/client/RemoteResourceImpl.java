/*
 * Keeps one registered session with a resource server over a socket and turns each execute call
 * into a UdrData request whose reply is awaited. init opens the socket, starts a
 * RemoteClientConnection on its own daemon thread and registers the resource; if that fails and
 * reconnect is on, a ReconnectTask keeps retrying in the background. A ConnectionListener attached
 * to each live connection starts that task again when the link drops. The volatile connection
 * field is the shared state: it is null whenever no registered connection exists, and most readers
 * copy it to a local before use.
 */
package remote.client;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import app.logging.Logger;
import app.version.Version;
import app.version.VersionFactory;
import app.xmlio.ChannelCallback;
import app.xmlio.Packet;
import app.xmlio.XmlConversionException;
import net.valvodex.message.ConnectionEvents;
import net.valvodex.message.MessageFactory;
import net.valvodex.message.RequestSender;
import udr.model.DataException;
import udr.model.UdrStruct;

class RemoteResourceImpl implements RemoteResource {

  /**
   * Written by openConnection on success and cleared by onClose, the reconnect task and close on
   * other threads; null means no registered connection, so execute fails fast.
   */
  private volatile RemoteClientConnection connection = null;
  private String userName = "", clientName = "", clientVersion = "";
  private String resourceType = "", userId = "", resourceKey = "", serverName = "", userData = "";
  private ChannelCallback context;
  private RequestSender callback;
  private boolean reconnectEnabled = true;
  private Logger logger;
  private SSLContext sslContext = null;
  private SSLSocketFactory sslSocketFactory;
  private String host = "";
  private Version appVersion;
  private Version serverVersion = VersionFactory.empty();
  private int port, timeout;
  private ConnectionEvents sessionListener = null;
  private boolean connecting = true;
  private Thread connectionThread = null;
  /**
   * Package-visible switch: when true, openConnection uses the RemoteClientConnection constructor
   * with the extra trailing true argument, and createSocket skips its connect log line.
   */
  boolean local = false;
  private boolean is_compressed = false;
  private boolean is_encrypted = false;

  private boolean useSsl = false;

  /**
   * When set, openConnection builds the connection from this path instead of from the compression
   * and encryption flags.
   */
  private String lastPath = null;

  /**
   * Together with reconnectTask, tracks the background reconnect; onClose starts a new one only
   * when none was ever created or the last thread has finished.
   */
  private Thread reconnectThread = null;
  private ReconnectTask reconnectTask = null;

  RemoteResourceImpl(
      String host,
      int port,
      String resCls,
      String usrName,
      String name,
      Logger logger,
      ChannelCallback context,
      Version appVersion,
      int timeout,
      boolean reconnect,
      boolean is_compressed,
      String key,
      boolean isEncrypted) {
    this.timeout = 60 * 1000;

    // init connects and registers before the constructor returns; with reconnect disabled, a
    // failure escapes from here as a RemoteResourceException even though the constructor declares
    // no throws.
    init(host, port, resCls, usrName, name, logger, context, appVersion, timeout, reconnect, is_compressed, key, isEncrypted);
  }

  /**
   * Wraps an optional delegate; each connection set up in this class gets one, so that losing it
   * can schedule a reconnect.
   */
  private class ConnectionListener implements ConnectionEvents {

    private ConnectionEvents delegate = null;

    public ConnectionListener(ConnectionEvents listener) {
      delegate = listener;
    }

    @Override
    public void onOpen() {
      if (delegate != null) {
        delegate.onOpen();
      }
    }

    @Override
    public void onClose() {
      // Copied once so that a concurrent clear of the field cannot cause a null dereference
      // between check and use; if close already cleared it, no reconnect is started.
      RemoteClientConnection con = connection;
      if (con != null && reconnectEnabled) {
        con.closeConnection();
        connection = null;

        // A new task is made only if none exists yet or the previous thread is no longer alive, so
        // two reconnect threads do not run at once.
        if (reconnectTask == null || (reconnectThread != null && !reconnectThread.isAlive())) {
          reconnectTask = new ReconnectTask(true);
          reconnectThread = new Thread(reconnectTask, "RemoteResourceReconnect");
          reconnectThread.setDaemon(true);
          reconnectThread.start();
          if (logger != null) {
            logger.log(Level.INFO, "[TRemoteResource:connectionLost] RemoteResourceReconnect start");
          }
        }
      }
      if (delegate != null) {
        delegate.onClose();
      }
    }

  }

  /**
   * Closes what is left of the old connection and retries openConnection until one attempt
   * succeeds or the task is cancelled; an interrupt ends it silently.
   */
  private class ReconnectTask implements Runnable {

    private boolean retry = true;
    private boolean cancelled = false;

    public ReconnectTask(boolean retry) {
      this.retry = retry;
    }

    /**
     * Synchronized so that the flag set by close or release on another thread is seen by the loop.
     */
    synchronized boolean isCancelled() {
      return cancelled;
    }

    synchronized void cancel() {
      cancelled = true;
    }

    @Override
    public void run() {
      try {
        // Timing example: after a drop, the first attempt comes 5000 + 30000 = 35000 ms later, and
        // each failed attempt is followed by another 30000 ms wait plus the connect time.
        Thread.sleep(5000);
        boolean newConn = true;
        RemoteClientConnection con = connection;
        if (con != null) {
          con.closeConnection();
        }
        connection = null;
        // cancel only sets a flag, and the flag is checked here, before the next wait; a task that
        // is already waiting still makes one more attempt.
        while (newConn && !isCancelled()) {
          Thread.sleep(30000);
          try {
            // Failures are logged and the loop continues; only a successful attempt assigns
            // connection.
            openConnection(retry);
            con = connection;
            if (con != null) {
              // The new connection gets its own listener, so a later loss triggers another
              // reconnect. onOpen is called directly because no connect event arrives for it.
              ConnectionListener listener = new ConnectionListener(sessionListener);
              con.setListener(listener);
              listener.onOpen();
            }
            newConn = false;
          } catch (RemoteResourceException e) {
            if (logger != null) {
              logger.log(Level.INFO, "[TRemoteResource:reopenConnection] Błąd podczas próby ponownego połączenia z serwerem [" + host + ":" + port + "]", e);
            }
          }
        }
      } catch (InterruptedException error) {

      }
    }
  }

  /**
   * Connects, starts the connection thread, then registers; the field is assigned only after a
   * successful register reply, so a failure leaves it unchanged and closes the half-built
   * connection.
   */
  private void openConnection(boolean retry) throws RemoteResourceException {
    connecting = false;
    Socket socket;
    RemoteClientConnection con = null;
    try {
      socket = createSocket();
      if (lastPath == null) {
        if (local) {
          con = new RemoteClientConnection(
              socket,
              logger,
              context,
              false,
              timeout,
              is_compressed,
              is_encrypted,
              true
          );
        } else {
          con = new RemoteClientConnection(
              socket,
              logger,
              context,
              false,
              timeout,
              is_compressed,
              is_encrypted
          );
        }
      } else {
        con = new RemoteClientConnection(
            socket,
            logger,
            context,
            false,
            timeout,
            lastPath
        );
      }

      // The connection runs on its own daemon thread, named after the resource key, so it does not
      // keep the JVM alive.
      connectionThread = new Thread(con, resourceKey + ", TRunRemoteClientConnection");
      connectionThread.setDaemon(true);
      connectionThread.start();

      // give the connection thread time to start before registering
      try {
        Thread.sleep(500);
      } catch (InterruptedException ex) {
      }

      // The registration request carries resource type, user id, timeout, application version and
      // the key given to the factory as user data.
      UdrStruct msg = MessageFactory.createResourceRequest(resourceType, userId, timeout, appVersion, userData);
      boolean success;
      String errorMsg;
      MessageFactory.MessageType requiredType = MessageFactory.MessageType.RegisterResource;
      Packet pkt = con.sendAndReceive(MessageFactory.messageTypeName(requiredType), msg);
      // A reply of any type other than RegisterResource is treated as a protocol error.
      if (MessageFactory.parseMessageType(pkt.getDescription()) != requiredType) {
        throw new RemoteResourceException("Nieprawidłowa odpowiedź serwera, opis pakietu: " + pkt.getDescription() + " [zamiast: " + requiredType + "]");
      }
      success = MessageFactory.extractIsSuccess(pkt.getData());
      errorMsg = MessageFactory.extractErrorMessage(pkt.getData());
      // Read before the success check, so even a rejected registration replaces serverVersion.
      serverVersion = readServerVersion(pkt.getData());
      if (!success) {
        throw new RemoteResourceException("Błąd rejestracji zasobu, odpowiedź serwera: " + errorMsg);
      }

    } catch (IOException e) {
      if (con != null) {
        con.closeConnection();
      }
      throw new RemoteResourceException("Błąd tworzenia zasobu zdalnego", e);
    } catch (XmlConversionException e) {
      if (con != null) {
        con.closeConnection();
      }
      throw new RemoteResourceException("Błąd tworzenia zasobu zdalnego", e);
    } catch (DataException e) {
      if (con != null) {
        con.closeConnection();
      }
      throw new RemoteResourceException("Błąd tworzenia zasobu zdalnego", e);
    } catch (Exception e) {
      // This branch also catches the RemoteResourceExceptions thrown above, so callers see them
      // wrapped as the cause of a generic creation error.
      if (con != null) {
        con.closeConnection();
      }
      throw new RemoteResourceException("Błąd tworzenia zasobu zdalnego", e);
    }
    connection = con;
    connecting = true;
  }

  /**
   * Plain sockets connect with timeout in milliseconds, where 0 waits indefinitely; the SSL branch
   * uses the factory's connecting createSocket, which takes no timeout.
   */
  private Socket createSocket() throws IOException {
    if (logger != null && !local) {
      logger.log(Level.INFO, "Probuję nawiązać połączenie z serwerem o adresie " + host + ":" + port);
    }
    if (useSsl) {
      return sslSocketFactory.createSocket(host, port);
    } else {
      Socket socket = new Socket();
      InetSocketAddress sockAdd = new InetSocketAddress(host, port);
      socket.connect(sockAdd, timeout);
      return socket;
    }
  }

  /**
   * Falls back to an empty version when the reply has no ServerAppVersion entry or that entry is
   * not a nested struct.
   */
  private Version readServerVersion(UdrStruct queryParams) throws DataException {
    if (queryParams.containsKey("ServerAppVersion") &&
        queryParams.getValue("ServerAppVersion") instanceof UdrStruct) {
      UdrStruct bundle = queryParams.getStruct("ServerAppVersion");
      return VersionFactory.fromBundle(bundle);
    }
    return VersionFactory.empty();
  }

  /**
   * Sends udr as a UdrData request and returns the string from the connection's sendRequest;
   * execute passes that string to sendRequest below as the id whose replies it waits for.
   */
  private String buildUdrPacket(UdrStruct udr) throws RemoteResourceException {
    RemoteClientConnection conn = connection;
    if (conn == null) {
      throw new RemoteResourceException("Brak połączenia z serwerem");
    } else {
      String requestId = MessageFactory.messageTypeName(MessageFactory.MessageType.UdrData);
      return conn.sendRequest(requestId, udr);
    }
  }

  /**
   * Reads replies for requestId until one is not a Message. Message packets are questions relayed
   * to the listener, whose answer goes back under the same id; without a listener they are dropped
   * and the wait goes on. A Response returns its data; a Result always throws, carrying the server
   * error when it reports failure; any other type throws a protocol error.
   */
  private UdrStruct sendRequest(String requestId) throws Exception {
    // Final local, so the answer callback writes to the connection the question came on even if
    // the field changes meanwhile.
    final RemoteClientConnection conn = connection;
    if (conn == null) {
      throw new RemoteResourceException("Brak połączenia z serwerem");
    } else {
      Packet pkt;
      boolean end = false;
      do {
        pkt = conn.receiveResponse(requestId);
        if (MessageFactory.parseMessageType(pkt.getDescription()) == MessageFactory.MessageType.Message) {
          if (callback != null) {
            String message = MessageFactory.extractMessage(pkt.getData());
            callback.send(message, new RequestSender.ResponseCallback() {
              @Override
              public void onResult(String answer) {
                conn.sendWithId(MessageFactory.messageTypeName(MessageFactory.MessageType.Message), MessageFactory.createQuestion (answer, false), requestId);
              }
            });
          }
        } else {
          end = true;
        }
      } while (!end);

      if (MessageFactory.parseMessageType(pkt.getDescription()) == MessageFactory.MessageType.Response) {
        return pkt.getData();
      } else {
        MessageFactory.MessageType requiredType2 = MessageFactory.MessageType.Result;
        if (MessageFactory.parseMessageType(pkt.getDescription()) != requiredType2) {
          MessageFactory.MessageType requiredType1 = MessageFactory.MessageType.Response;
          throw new RemoteResourceException("Nieprawidłowa odpowiedź serwera, opis pakietu: " + pkt.getDescription() + " [zamiast: " + requiredType2 + " lub " + requiredType1 + "]");
        }
        boolean success = MessageFactory.extractIsSuccess(pkt.getData());
        String errorMsg = MessageFactory.extractErrorMessage(pkt.getData());
        if (!success) {
          throw new RemoteResourceException("Błąd podczas wykonywania zadania przez zasób serwera, odpowiedź serwera: " + errorMsg);
        }
        throw new RemoteResourceException("Brak zwrotnych danych z zasobu serwera");
      }
    }
  }

  @Override
  public void setListener(RequestSender client) {
    callback = client;
  }

  /**
   * Every failure, including a missing connection, reaches the caller as a RemoteResourceException
   * that carries the original as its cause.
   */
  @Override
  public UdrStruct execute(UdrStruct udr) throws RemoteResourceException {
    try {
      if (connection == null) {
        throw new RemoteResourceException("Brak połączenia z serwerem");
      }
      UdrStruct msg = sendRequest(buildUdrPacket(udr));
      return msg;
    } catch (XmlConversionException e) {
      throw new RemoteResourceException(e.getMessage(), e);
    } catch (DataException e) {
      throw new RemoteResourceException(e.getMessage(), e);
    } catch (Exception e) {
      throw new RemoteResourceException(e.getMessage(), e);
    }
  }

  /**
   * Cancels any reconnect, announces CloseConnection without waiting for a reply, pauses 500 ms so
   * the notice can go out, then closes the connection.
   */
  @Override
  public void close() {
    if (reconnectTask != null) {
      reconnectTask.cancel();
    }
    try {
      UdrStruct msg = MessageFactory.createEmptyMessage();
      String pkType = MessageFactory.messageTypeName(MessageFactory.MessageType.CloseConnection);
      RemoteClientConnection con = connection;
      if (con != null) //tylko poinformuj ze zamykasz polaczenie
      {
        con.sendOnly(pkType, msg);
      }
      Thread.sleep(500);
    } catch (InterruptedException ex2) {
    }
    RemoteClientConnection con = connection;
    // Cleared before closeConnection because onClose only reconnects while the field is non-null,
    // so a deliberate close does not start a reconnect.
    connection = null;
    if (con != null) //zamknij polaczenie
    {
      con.closeConnection();
    }
  }

  /**
   * Copies the settings and makes the first connection attempt; host, resourceType, userId and
   * resourceKey must be non-null because new String throws on null, while key is stored as is.
   */
  void init(
      String host,
      int port,
      String resourceType,
      String userId,
      String resourceKey,
      Logger logger,
      ChannelCallback context,
      Version appVersion,
      int timeout,
      boolean reconnect,
      boolean compressed,
      String key,
      boolean encrypted) {
    this.appVersion = appVersion;
    this.host = new String(host);
    this.timeout = timeout;
    this.is_compressed = compressed;
    this.is_encrypted = encrypted;
    // Encryption overrides compression: with encrypted true, the compressed flag is always forced
    // to false.
    if (is_encrypted) {
      this.is_compressed = false;
    }
    this.port = port;
    this.resourceType = new String(resourceType);
    this.userId = new String(userId);
    this.resourceKey = new String(resourceKey);
    this.userData = key;
    this.logger = logger;
    this.context = context;
    reconnectEnabled = reconnect;

    try {
      openConnection(false);
    } catch (RemoteResourceException e) {
      if (!reconnectEnabled) {
        // With reconnect off, the checked failure is thrown through to the constructor's caller;
        // otherwise the resource is returned unconnected, and execute throws until the background
        // task succeeds, at least 35 s later.
        throw rethrow(e);
      }
      reconnectTask = new ReconnectTask(false);
      reconnectThread = new Thread(reconnectTask, "RemoteResourceReconnect");
      reconnectThread.setDaemon(true);
      reconnectThread.start();
    }
    // Only a connection made here gets a listener with no delegate; connections made by the
    // reconnect task get theirs in ReconnectTask.run.
    if (connection != null) {
      connection.setListener(new ConnectionListener(null));
    }
  }

  /**
   * Cancels any reconnect, then asks the server to release the resource and waits for a
   * ReleaseResource reply. Every failure, including a null connection, is rethrown as a
   * RemoteResourceException that holds only the message, without the cause.
   */
  @Override
  public void release() {
    try {
      if (reconnectTask != null) {
        reconnectTask.cancel();
      }
      UdrStruct msg = MessageFactory.createEmptyMessage();
      MessageFactory.MessageType requiredType = MessageFactory.MessageType.ReleaseResource;
      String pkType = MessageFactory.messageTypeName(requiredType);
      Packet pkt = connection.sendAndReceive(pkType, msg);
      boolean success;
      String errorMsg;
      if (MessageFactory.parseMessageType(pkt.getDescription()) != requiredType) {
        throw new RemoteResourceException("Nieprawidłowa odpowiedź serwera, opis pakietu: " + pkt.getDescription() + " [zamiast: " + requiredType + "]");
      }
      success = MessageFactory.extractIsSuccess(pkt.getData());
      errorMsg = MessageFactory.extractErrorMessage(pkt.getData());
      if (!success) {
        throw new RemoteResourceException("Błąd odblokowania zasobu, odpowiedź serwera: " + errorMsg);
      }
    } catch (XmlConversionException e) {
      throw rethrow(new RemoteResourceException(e.getMessage()));
    } catch (DataException e) {
      throw rethrow(new RemoteResourceException(e.getMessage()));
    } catch (Exception e) {
      throw rethrow(new RemoteResourceException(e.getMessage()));
    }
  }

  // throws a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at each call site and the cast is erased, so the checked
    // exception passes through undeclared; the return type only lets callers write throw
    // rethrow(...).
    throw (T) thrown;
  }
}
