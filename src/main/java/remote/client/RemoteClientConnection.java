/*
 * Runs one client connection to a remote server over a socket wrapped in a Channel. Callers put
 * outgoing packets on a FIFO send queue through sendRequest, sendWithId or sendOnly. The run loop,
 * on its own thread, sends one packet per pass and records those expecting an answer in
 * awaitingResponse. It also keeps a receiver thread alive that reads one packet, routes it by
 * message type into responseQueue or answers it directly, then ends. receiveResponse polls
 * responseQueue for a matching id until a packet or the shared lastError appears, while the loop
 * pings after idle periods and expires unanswered requests.
 */
package remote.client;

import android.annotation.SuppressLint;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLSocket;

import app.logging.Logger;
import net.valvodex.message.ConnectionEvents;
import net.valvodex.message.MessageFactory;
import udr.model.DataException;
import udr.model.UdrGetter;
import udr.model.UdrStruct;
import udr.model.UdrTable;
import app.xmlio.Channel;
import app.xmlio.ChannelCallback;
import app.xmlio.Packet;
import app.xmlio.XmlConversionException;
import app.xmlio.XmlConverters;

/**
 * Połączenie klienta z serwerem zdalnym: kolejka wysyłanych pakietów, odbiór w osobnym wątku
 * oraz kontrola aktywności połączenia (PING).
 */
@SuppressLint("NewApi")
class RemoteClientConnection implements Runnable {

    /**
     * Entry of the send queue; after sending, the same object moves into awaitingResponse, where
     * sentAt is read by checkResponseTimeouts.
     */
    private class PendingPacket {
        String type = "";
        String id = "";
        UdrStruct data = null;
        boolean fireAndForget = false;
        /**
         * Zero until the run loop stamps it after a successful send; touchAwaiting moves it
         * forward to restart the timeout.
         */
        private long sentAt = 0;

        PendingPacket(String type, UdrStruct data, boolean fireAndForget, String id) {
            this.type = type;
            this.data = data;
            this.fireAndForget = fireAndForget;
            this.id = id;
        }

    }

    /**
     * Start time of the send in progress, reset to zero once channel.send returns; receiveStart
     * does the same for the blocking channel.receive.
     */
    private long sendStart = 0;
    private long receiveStart = 0;
    int receivedCount = 0;
	/**
	 * True while a receiver thread exists; the run loop starts a new one only when it is false.
	 */
	private boolean waiterRunning = false;		// synchronized
	/**
	 * Next request id; nextId turns it into "0", "1", "2" and so on.
	 */
	private long idCounter = 0;					// synchronized
	/**
	 * When true, the connect, close and loop-end info messages of initConnection, closeConnection
	 * and run are skipped.
	 */
	boolean quiet = false;

	private String address = "";
	private boolean stopRequested = false;		// synchronized
	private InputStream input = null;
	private OutputStream output = null;
	private Socket socket = null;
	private boolean compressed = false;
	private boolean secure = false;
	private Channel channel = null;
	/**
	 * Requests in awaitingResponse older than this minus 100 ms are expired; also passed to every
	 * channel.send.
	 */
	private long responseTimeoutMs = 60000;
	/**
	 * Time without received traffic before a ping is sent, and again before a missing ping reply
	 * marks the connection lost.
	 */
	private long idleTimeoutMs = 60000;
	/**
	 * With throttlePolls the run loop and receiveResponse sleep pollIntervalMs between passes
	 * instead of spinning.
	 */
	private boolean throttlePolls = true;
	private int pollIntervalMs = 10;
	/**
	 * Row count requested per chunk when answering NextIteratorData.
	 */
	private int blockSize = 100;
	/**
	 * Time of the last received packet or sent ping, read by isTimedOut.
	 */
	private long lastActivity = 0;
    private Integer port;

	private ArrayList<PendingPacket> sendQueue = new ArrayList<PendingPacket>();		// synchronized
	private ArrayList<PendingPacket> awaitingResponse = new ArrayList<PendingPacket>(); 			// synchronized
	private ArrayList<Packet> responseQueue = new ArrayList<Packet>();						// synchronized
	/**
	 * Shared by all waiters: any non-null value ends receiveResponse with this error whatever id
	 * it waits for; enqueue and pruneResponses clear it.
	 */
	private XmlConversionException lastError = null;							// synchronized
	private ArrayList<MessageFactory.IteratorHolder> pendingChunks = new ArrayList<MessageFactory.IteratorHolder>();

	private ConnectionEvents listener = null;

	private Logger logger;
	private boolean debug = false;
	/**
	 * Set by sendPing, cleared by onActivity; a second idle period with it still set means the
	 * server did not answer.
	 */
	private boolean pingPending = false;
	private boolean connectionLost = false;		// synchronized
	/**
	 * Makes closeConnection run its closing steps only once.
	 */
	private boolean closed = false;

	// === zgłoszenie braku komunikacji
	private boolean isTimedOut() {
		// Example with the default 60000 ms: no traffic since t=0, at t=60001 this returns true
		// and the loop pings, resetting lastActivity; if nothing arrives by t=120001, pingPending
		// is still set, so onClose fires and the connection is marked lost. The isConnectionLost
		// check keeps later passes from firing onClose again, and returning false sends no more
		// pings until traffic resumes.
		long locDiff = System.currentTimeMillis() - lastActivity;
		if (locDiff > idleTimeoutMs) {	// brak aktywności dłużej niż
			if (pingPending) {			// brak odpowiedzi na ping -> sygnalizuj
				if (listener != null && !isConnectionLost()) {
					listener.onClose();
				}
				setConnectionLost(true);
				return false;
			}
			return true;	// zwracam true -> wyśle PING do serwera w wątku zarządzającym połączeniem
		}
		return false;
	}

	// === obsługa listy oczekujących na odpowiedź pakietów
	private synchronized void removeAwaiting(String id) {
		// Walks backwards so removing by index skips nothing; ids are compared ignoring case and
		// every match is removed.
		for (int i = awaitingResponse.size() - 1; i >= 0; i--) {
			PendingPacket locPacket = awaitingResponse.get(i);
			if (locPacket.id.compareToIgnoreCase(id) == 0) {
				awaitingResponse.remove(i);
			}
		}
	}

	// === generowanie następnej porcji danych zestawu rekordów strumieniowanych
	private void sendIteratorChunk(String packetDesc, String id, Long iteratorId) {
		UdrStruct response = null;
		UdrTable locTable = null;
		try {
			// A DataException is turned into an exception response carrying the iterator id and
			// sent with the same packet id, so the requester's wait still ends.
			locTable = MessageFactory.readIteratorStructs(pendingChunks, iteratorId, blockSize, logger);
		} catch (DataException ex) {
			response = MessageFactory.createExceptionResponse(iteratorId, ex);
			enqueue(packetDesc, response, false, id);
			return;
		}
		response = MessageFactory.createIteratorResult(iteratorId, blockSize, locTable);
		// Sent with fireAndForget false, so after sending, this reply also enters awaitingResponse
		// and can expire there.
		enqueue(packetDesc, response, false, id);
	}

	/**
	 * Ustawia flagę stopRequested na true powodując tym zamknięcie połączenia.
	 * Obustronna komunikacja działa do momentu kiedy flag ta nie zostanie ustawiona na true.
	 */
	private synchronized void requestStop() {
		// Checked at the top of each run loop pass and on each receiveResponse poll, which then
		// throws.
		stopRequested = true;
	}

	private synchronized void setWaiterRunning(boolean value) {
		waiterRunning = value;
	}

	private synchronized void setReceiveStart(long value) {
		receiveStart = value;
	}

	private synchronized void setSendStart(long value) {
		sendStart = value;
	}


	private synchronized void setConnectionLost(boolean value) {
		connectionLost = value;
	}

	// === obsługa żądań STRUKTURA ZDALNA
	private void handleMessage(Packet locPacket) throws DataException {
		// zapytanie o generyczną strukturę zdalną -> przepychamy dalej, szukamy dokładnie odpowiednika
		if (MessageFactory.extractNeedAnswer(locPacket.getData())) {
			// Packets needing an answer close the matching request; others are stored but leave it
			// waiting with its timeout restarted, so more packets for the same id can follow.
			storeResponse(locPacket, true);
		} else {
			storeResponse(locPacket, false);
			touchAwaiting(locPacket.getId(), System.currentTimeMillis());	// abu nie przekroczyć czasu oczekiwania na  ładowanie po stronie klienta
		}
	}

	// === obsługa żądań kolejnego pakietu strumieniowanego zestawu
	private void handleNextIteratorData(Packet locPacket) throws DataException {
    	// Refreshes the request's timer first, so time spent building the chunk is not counted
    	// against it.
    	touchAwaiting(locPacket.getId(), System.currentTimeMillis());	// abu nie przekroczyć czasu oczekiwania na ładowanie po stronie klienta
    	Long locIteratorId = MessageFactory.extractIteratorId(locPacket.getData());
    	sendIteratorChunk(MessageFactory.messageTypeName(MessageFactory.MessageType.IteratorResponse), locPacket.getId(), locIteratorId);
	}

	// === pakiety
	private synchronized void enqueue(String packetDesc, UdrStruct data, boolean fireAndForget, String id) {
		// FIFO append; the run loop takes entries from the front. Clearing lastError lets a new
		// request start without a stale error.
		sendQueue.add(new PendingPacket(packetDesc, data, fireAndForget, id));
		lastError = null;
	}

	// === błędy konwersji
	private synchronized void setLastError(XmlConversionException ex) {
		lastError = ex;
	}

	// === odpowiedzi
	private synchronized void storeResponse(Packet locPacket, boolean removeFromSended) {
		if (debug) System.out.println("Jestem w funkcji setResponsePacket. Type: " + locPacket.getDescription() + ", removeFromSended:" + removeFromSended);
		// Stored even when no request with this id is waiting, for example when it already
		// expired.
		responseQueue.add(locPacket);
		if (removeFromSended) {
			removeAwaiting(locPacket.getId());
		}
	}

	private synchronized void checkResponseTimeouts() {
		for (int i = awaitingResponse.size() - 1; i >= 0; i--) {
			PendingPacket locPacket = awaitingResponse.get(i);
			// With responseTimeoutMs of 60000 a request sent at t=0 is dropped on the first pass
			// after t=59900; each expired request overwrites lastError, so only the last one is
			// reported.
			if (System.currentTimeMillis() - locPacket.sentAt > responseTimeoutMs - 100) {
				setLastError(XmlConverters.newException("Upłynął czas oczekiwania na dane [packetDesc:" + locPacket.type + " i packetId: " + locPacket.id + "]: " + responseTimeoutMs  + " ms."));
				awaitingResponse.remove(i);
			}
		}
	}

	// === odnotowanie aktywności, sygnalizacja przywrócenia połączenia
	private void onActivity() {
		// Called only after a received packet was handled, so outgoing traffic counts as activity
		// only through sendPing.
		lastActivity = System.currentTimeMillis();
		pingPending = false;
		// Fires onOpen once, on the transition from lost to live.
		if (isConnectionLost()) {
			if (listener != null) {
				listener.onOpen();
			}
			setConnectionLost(false);
		}
	}

	private synchronized void touchAwaiting(String id, Long value) {
		for (int i = awaitingResponse.size() - 1; i >= 0; i--) {
			PendingPacket locPacket = awaitingResponse.get(i);
			if (locPacket.id.compareToIgnoreCase(id) == 0) {
				// Resets the start of the timeout window; with 60000 ms each partial packet gives
				// the request another 59900 ms.
				locPacket.sentAt = value;
			}
		}
	}

	/**
	 * Metoda usuwa pakiety odpowiedzi bez identyfikatora
	 * chociaż NIE POWINNO się to zdarzyć, staram się takie przeżyć klient bez błędów i zawczasu wysterować sobie odpowiednie zachowania
	 */
	private synchronized void pruneResponses() {
		// Walks backwards so index removal skips nothing; clearing lastError here is why a send or
		// a finished wait starts with no leftover error.
		for (int i = responseQueue.size() - 1; i>= 0; i--) {
			if (responseQueue.get(i).getId().length() == 0) {
				responseQueue.remove(i);
			}
		}
		lastError = null;
	}

	RemoteClientConnection(Socket socket,
			Logger logger,
			ChannelCallback callback,
			boolean connectionLost,
			int responseTimeout,
			String dumpFile) throws IOException, XmlConversionException {
		// tutaj odpalamy jedynie dla połączeń bez kompresji i bez SSL
		this.socket = socket;
		// Starts from the caller's view of whether the connection was already lost, so onOpen
		// fires on the first received packet if it was.
		setConnectionLost(connectionLost);
		output = this.socket.getOutputStream();
		input = this.socket.getInputStream();
		secure = false;
		compressed = false;
		channel = XmlConverters.createWithDumpFile(input, output, dumpFile);
		channel.setResolver(callback);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			if (this.logger != null) {
				this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", e);
			}
		}

		// Address is kept as "host:port", used in log messages.
		address = socket.getInetAddress().getHostAddress();
    	port = socket.getPort();
		address = address + ":" + port.toString();
		this.logger = logger;
		if (this.logger != null) {
			this.logger.log(Level.INFO, "[TRunRemoteConnection:<init>] Połączenie z serwerem o adresie IP " + address);
		}

		lastActivity = System.currentTimeMillis();
	}

	RemoteClientConnection(Socket socket,
			Logger logger,
			ChannelCallback callback,
			boolean connectionLost,
			int responseTimeout,
			boolean compressed,
			boolean secure) throws IOException, XmlConversionException {
		// Both remaining constructors go through initConnection; the next one sets quiet first so
		// the connect message honours it.
		initConnection(socket, logger, callback, connectionLost, responseTimeout, compressed, secure);
	}

	RemoteClientConnection(Socket socket,
			Logger logger,
			ChannelCallback callback,
			boolean connectionLost,
			int responseTimeout,
			boolean compressed,
			boolean secure,
			boolean quiet) throws IOException, XmlConversionException {
		this.quiet = quiet;
		initConnection(socket, logger, callback, connectionLost, responseTimeout, compressed, secure);
	}

	private void initConnection(	Socket socket,
			Logger logger,
			ChannelCallback callback,
			boolean connectionLost,
			int responseTimeout,
			boolean compressed,
			boolean secure) throws IOException, XmlConversionException {
		this.logger = logger;
		this.socket = socket;
		// Compression is taken only for a plain socket and then cancelled when secure is set, so
		// compressed ends true only for a non-SSL socket with secure false.
		if (!(this.socket instanceof SSLSocket)) {
			// kompresja możliwa jedynie dla połączeń nieszyfrowanych
			this.compressed = compressed;
		}
		this.secure = secure;
		if (secure) {
			// połączenia szyfrowane są zawsze nieskompresowane
			this.compressed = false;
		}
		setConnectionLost(connectionLost);
		output = this.socket.getOutputStream();
		input = this.socket.getInputStream();
		if (this.compressed) {
			// The true argument turns on sync flush, so each flush pushes buffered compressed
			// bytes to the socket instead of holding them.
			DeflaterOutputStream deflater = new DeflaterOutputStream(output, true);
			if (this.secure) {
				channel = XmlConverters.createWithFlag(input, deflater, true);
			} else {
				channel = XmlConverters.createStrict(input, deflater);
			}
		}
		else if (this.secure) {
			channel = XmlConverters.createWithFlag(input, output, false);
		} else {
			channel = XmlConverters.create(input, output);
		}

		channel.setResolver(callback);

		try {
			Thread.sleep(500);
		} catch (InterruptedException e) {
			if (this.logger != null) {
				this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", e);
			}
		}

		address = socket.getInetAddress().getHostAddress();
		port = socket.getPort();
		address = address + ":" + port.toString();
		// logger
		if (this.socket instanceof SSLSocket) {
			if (this.logger != null && !this.quiet) {
				this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Połączenie SSL z serwerem o adresie IP " + address);
			}
		} else {
			if (this.logger != null && !this.quiet){
				this.logger.log(Level.INFO, "[TRunRemoteClientConnection:<init>] Połączenie z serwerem o adresie IP " + address);
			}
		}

		lastActivity = System.currentTimeMillis();
		// Applied last. The constructor taking a dump file does not set it, so that path keeps the
		// 60000 ms default.
		this.responseTimeoutMs = responseTimeout;
	}

	/**
	 * Sent straight through the channel, bypassing the queue, with an empty id; the receiver
	 * ignores PingResponse content, and only its arrival, through onActivity, clears pingPending.
	 */
	private void sendPing() throws XmlConversionException {
		UdrStruct request = MessageFactory.createTimestampRequest();
		pingPending = true;
		lastActivity = System.currentTimeMillis();
		channel.send(request, MessageFactory.messageTypeName(MessageFactory.MessageType.PingRequest), "", responseTimeoutMs);
	}

	/**
	 * Answers a server ping from the receiver thread, echoing the Id field of the request data.
	 */
	private void replyPing(UdrStruct locClientId) throws XmlConversionException {
		String clientId = UdrGetter.getString(locClientId, "Id");
		UdrStruct response = MessageFactory.createOrgRequest(clientId);
		channel.send(response, MessageFactory.messageTypeName(MessageFactory.MessageType.PingResponse), "", responseTimeoutMs);
	}

	// === funkcje pomocnicze
	private synchronized String nextId() {
		// Post-increment under the lock gives each caller a distinct id.
		return (new Long(idCounter++)).toString();
	}

	private synchronized boolean isWaiterRunning() {
		return waiterRunning;
	}

	private synchronized boolean isConnectionLost() {
		return connectionLost;
	}

	private synchronized PendingPacket pollSendQueue() {
		if (sendQueue.size() == 0) {
			return null;
		}
		// Takes the oldest entry, keeping send order equal to enqueue order.
		return sendQueue.remove(0);
	}

	private synchronized XmlConversionException getLastError() {
		return lastError;
	}

	/**
	 * The first packet whose id matches ignoring case is removed and returned; others stay for
	 * their own waiters, and null means nothing matched yet.
	 */
	private synchronized Packet takeResponse(String waitId) {
		try {
			if (responseQueue.size() > 1) {
				if (debug) System.out.println("Mam więcej niż 1 odpowiedź w kolejce: " + responseQueue.size());
				for (int i = 0; i < responseQueue.size(); i++) {
					Packet pool = responseQueue.get(i);
					if (debug) System.out.print(pool.getDescription() + ":" + pool.getId() + "|");
				}
				if (debug) System.out.println();
			}
			for (int i = 0; i < responseQueue.size(); i++) {
				Packet locPacket = responseQueue.get(i);
				if (debug) System.out.println("Mam jakąś odpowiedz w kolejce. Typ: " + locPacket.getDescription() + ", id:" + locPacket.getId() + ". Szukam ID=" + waitId);
				if (locPacket.getId().compareToIgnoreCase(waitId) == 0) {
					if (debug) System.out.println("Zwrocilem odpowiedz");
					return responseQueue.remove(i);
				}
			}
			return null;
		} finally {
			if (responseQueue.size() > 1) {
				if (debug) System.out.println("Po wszystkim nadal mam  więcej niż 1 odpowiedź w kolejce:" + responseQueue.size());
				for (int i = 0; i < responseQueue.size(); i++) {
					Packet pool = responseQueue.get(i);
					if (debug) System.out.print(pool.getDescription() + ":" + pool.getId() + "|");
				}
				if (debug) System.out.println();
			}
		}
	}

	private synchronized boolean isStopRequested() {
		return stopRequested;
	}

	// === interfejs komunikacyjny klienta

	/**
	 * Oczekiwanie na odpowiedź
	 */
	Packet receiveResponse(String waitId) throws XmlConversionException {

		Packet response = null;
		XmlConversionException error = null;
		// Ends when a matching packet arrives or any error is recorded; a lost or stopping
		// connection aborts the wait with an exception instead.
		while ((response = takeResponse(waitId)) == null && (error = getLastError()) == null) {
			if (isConnectionLost() || isStopRequested()) {
				// rethrow lets this checked exception escape, and the throw keyword satisfies the
				// compiler because rethrow never returns normally.
				throw rethrow(XmlConverters.newException("[TRunRemoteClientConnection:receiveStruct] Brak połączenia z zasobem zdalnym [locConnectionLostSignaled is TRUE]"));
			}
			if (throttlePolls) {
				try {
					Thread.sleep(pollIntervalMs);
				} catch (InterruptedException e) {
					if (logger != null) {
						logger.log(Level.INFO, "[TRunRemoteClientConnection:receiveStruct] Wystąpił błąd przy wywołaniu funkcji Thread.sleep ", e);
					}
					throw rethrow(XmlConverters.newException("[TRunRemoteClientConnection:receiveStruct] Przerwanie w trakcie funkcji Thread.sleep]"));
				}
			}
		}

		// Metoda wraca tylko wtedy kiedy:
		// 1. zwróciłem pakiet odpowiedzi
		// 2. zgłosić błąd
		pruneResponses();

		// A found response wins; an error recorded meanwhile is not read and was just cleared by
		// pruneResponses.
		if (response != null)
			return response;
		if (error != null)
			throw rethrow(error);

		return null;
	}

	/**
	 *  Wysłanie pakietu
	 */
	String sendRequest(String packetDesc, UdrStruct sendPacket) {
		// The first request gets "0"; receiveResponse later uses the same string to pick out the
		// reply.
		String locId = nextId();
		if (debug) System.out.println("[sendStruct]: " + packetDesc +", Id: " + locId);
		sendWithId(packetDesc, sendPacket, locId);
		return new String(locId);
	}

	/**
	 * Wysłanie żądania i oczekiwanie na odpowiedź - metoda globalna, nie wiadomo jakiego typu pakiet się pojawi w odpowiedzi
	 * z tego powodu nie da się zdefiniować jednego konkretnego stringa, trzeba nad tym popracować!!
	 * Konwencja: w odpowiedzi wysyłam pakiet o identyfikatorze dokładnie jak w zapytaniu
	 */

	Packet sendAndReceive(String packetDesc, UdrStruct sendPacket) throws XmlConversionException {
		if (debug) System.out.println("Wysyłam i czekam [sendAndReceive]: " + packetDesc);
		// Blocks the caller until the reply with the generated id, an error, or loss of
		// connection.
		return receiveResponse(sendRequest(packetDesc, sendPacket));
	}

	/**
	 * Wysłanie żądania i nierzenie sobie tym głowy (funkcja na pograniczu UDP'a)
	 */
	void sendOnly(String packetDesc, UdrStruct locStruct) {
		if (debug) System.out.println("Tylko wysyłam: " + packetDesc);
		// Empty id and fireAndForget true: the run loop sends it but never tracks it for timeout.
		enqueue(packetDesc, locStruct, true, "");
		try {
			Thread.sleep(250);
		} catch (InterruptedException e) {
			if (logger != null) {
				logger.log(Level.INFO, "[TRunRemoteClientConnection:sendStructOnly] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", e);
			}
		}
	}

	/**
	 * Wysłanie żądania z identyfikatorem
	 */
	void sendWithId(String packetDesc, UdrStruct data, String id) {
		// Drops empty-id responses before queuing; enqueue clears lastError as well.
		pruneResponses();
		enqueue(packetDesc, data, false, id);
	}

	/**
	 * Ustawienie listenera
	 */
	void setListener(ConnectionEvents locConnectionEvents) {
		listener = locConnectionEvents;
	}

	/**
	 * Zamykanie połączenia
	 */
	public void closeConnection() {
		// Later calls return at once; a CloseConnection packet can also trigger this from the
		// receiver thread.
		if (closed)
			return;

		// Stop is requested before the streams close, so the run loop and waiters end instead of
		// using a closed socket.
		requestStop();
		try {
			output.flush();
			input.close();
			output.close();
			socket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Set even when closing failed, so no retry is made.
		closed = true;
		if (logger != null && !quiet) {
			logger.log(Level.INFO, "[TRunRemoteClientConnection:closeConnection] Zamknięto połączenie z serwerem " + address + "]");
		}
	}

	/**
	 * Nieskończona pętla wysyłki i odbioru zasobów!
	 */
	@Override
	public void run() {
		// Each pass: ensure a receiver runs, send at most one queued packet, ping if idle, expire
		// old requests, then sleep.
		while (!isStopRequested()) {
			try {
				if (!isWaiterRunning()) {
					// wątek przyjmujący dane przekazuje je metodą storeResponse, odbiera je receiveResponse

					Runnable receiver = new Runnable() {
						@Override
						public void run() {
							try {
								try {
									setReceiveStart(System.currentTimeMillis());
									Packet locPacket = channel.receive();
									setReceiveStart(0);
									receivedCount++;
									MessageFactory.MessageType messageType = MessageFactory.parseMessageType(locPacket.getDescription());
									if (debug) System.out.println("Przyszlo: " + messageType + ", Id:" + locPacket.getId());
									// Responses, results, iterator data, registrations, locks and
									// unknown types go to storeResponse and close their request;
									// UdrData and PingResponse are only traced; the rest get their
									// own handling.
									switch (messageType) {
										case RegisterResource:
											storeResponse(locPacket, true);
											break;
										case UdrData:
											if (debug) System.out.println("Przyszlo: UdrData");
											break;
										case Message:
											handleMessage(locPacket);
											break;
				                        case CloseConnection:
				                            closeConnection();
				                            break;
				                        case NextIteratorData:
				                        	handleNextIteratorData(locPacket);
				                        	break;
				                        case PingRequest:
				                        	replyPing(locPacket.getData());
				                        	break;
				                        case PingResponse:
				                        	if (debug) System.out.println("Przyszlo: PingResponse");
						                    break;
										case Response:
										case Result:
				                        case IteratorResponse:
											storeResponse(locPacket, true);
											break;
				                    	case LockResource:
					                        storeResponse(locPacket, true);
				                        	break;
				                    	default:
				                    		storeResponse(locPacket, true);
				                    }
									// Reached only when handling succeeded; the thread then ends
									// and the next loop pass starts a fresh receiver.
									onActivity();
									return;
								} catch (XmlConversionException ex) {
									// Read errors become lastError, ending any current
									// receiveResponse with that error.
									setLastError(ex);
								}
								catch (Exception ignored) {
								}
								// po błędzie odczekaj, zanim zostanie uruchomiony kolejny wątek odbierający
								try {
									// Waits 5000 ms so a failing socket does not restart a
									// receiver thread every few milliseconds.
									Thread.sleep(5000);
								} catch (InterruptedException e) {}
							} finally {
								// Cleared on every exit path, including the normal return, so the
								// run loop will start the next receiver.
								setWaiterRunning(false);
							}
						}
					};

					// Flag set before start so the next pass cannot start a second receiver.
					setWaiterRunning(true);
					Thread waiter = new Thread(receiver, "PacketWaiting - RemoteResourcesClient");
					// Daemon thread, so a receiver blocked in channel.receive does not keep the
					// JVM alive.
					waiter.setDaemon(true);
					waiter.start();
				}

				PendingPacket toSend = pollSendQueue();		// zwraca null jeżeli w kolejce nic nie ma
				if (toSend != null) {

					try {
						setSendStart(System.currentTimeMillis());
						// Blocks this loop thread until written; no other packet is sent
						// meanwhile.
						channel.send(toSend.data, toSend.type, toSend.id, responseTimeoutMs);
						setSendStart(0);
						if (debug) System.out.println("Wyslane [channel.send]: " + toSend.type + ", Id:" + toSend.id);
						// Packets enqueued with fireAndForget false are tracked for timeout,
						// stamped after the send completes. Packets from sendOnly (true) are not
						// tracked.
						if (toSend.fireAndForget == false) {
							// Added under the object lock because receiver and waiter threads read
							// and change awaitingResponse through synchronized methods.
							synchronized (this) {
								toSend.sentAt = System.currentTimeMillis();
								awaitingResponse.add(toSend);
							}
						}
					} catch (XmlConversionException ex) {
						// A failed send is not retried; the packet is dropped and the error
						// reaches the next waiter.
						setLastError(ex);
					}
				}

				if (isTimedOut()) {
					try {
						// Ping failures are ignored; a missing reply is still caught by isTimedOut
						// on a later pass.
						sendPing();
					} catch (Exception ignored) {}
				}

				checkResponseTimeouts();
			} catch (RuntimeException ex) {
				// Printed and the loop continues, so one failing pass does not stop the
				// connection.
				ex.printStackTrace();
			}

			if (throttlePolls) {
				try {
					Thread.sleep(pollIntervalMs);
				} catch (InterruptedException ex) {
					if (logger != null) {
						logger.log(Level.INFO, "[TRunRemoteClientConnection:run] Wystąpił błąd przy wywołaniu funckji Thread.sleep ", ex);
					}
					// An interrupt of the loop thread is treated as a stop request.
					requestStop();
				}
			}
		}

		if (logger != null && !quiet) {
			logger.log(Level.INFO, "[TRunRemoteClientConnection:run] Koniec działania wątku połączeniowego z serwerem zdalnym [" + address + "]");
		}
	}

	// zgłoszenie wyjątku bez deklarowania go w throws
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast is erased at runtime, so the original checked exception is thrown unchanged;
		// the RuntimeException return type only lets callers write throw rethrow(...).
		throw (T) thrown;
	}
}
