/*
 * Sends kitchen order printing to a remote printer service through a PrinterChannel. visit turns
 * the document into a printKitchenDoc request via RemoteCommandMapper, sends it with prepare, and
 * checks the response for a reported error. Messages pushed by the remote side reach
 * MessageDialogHandler and go to the status logger when one is set. When no channel is given, a
 * disconnected channel makes every request fail and makes closing a no-op.
 */
package fiscal.printer;

import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import java.util.concurrent.ConcurrentHashMap;
import udr.model.DataException;
import udr.model.DataRecordBuilder;
import udr.model.UdrStruct;

/**
 * Drukarka poprzez proxy
 */
class KitchenPrinterProxy implements FiscalPrinter {

	private PrinterChannel connection = null;
	private ConcurrentHashMap<ReceiptTrailerMarker, Integer> cardCounts = new ConcurrentHashMap<ReceiptTrailerMarker, Integer>();
	private int zeroCount = 0;
	private boolean autoCut = false;
	private int printMode = 0;
	private boolean allowCopy = false;
	private int zeroFlags = 0;
	private boolean groupShifting = false;
	private boolean flexExempted = false;
	private boolean suppressOwnerLine = false;
	private boolean suppressPumpLine = false;
	private boolean metrologOpen = false;
	private boolean fieldTestMode = false;
	private boolean internalTestMode = false;
	private boolean autoTraining = false;
	private boolean txCounted = false;
	private boolean logging = false;
	private boolean nullTerminated = false;
	private boolean readOnly = false;
	private boolean plainLines = false;
	private boolean acceptNonZero = false;
	private boolean acceptNull = false;
	private boolean emitDecimalComma = false;

	private DiscountMode printMode2 = DiscountMode.DISCOUNT_IN_PRICE;

	private StatusLogger messageDialog = null;

	/**
	 * A null channel is replaced by UnconnectedConnection, so later visit calls fail with a
	 * PrinterError wrapped in DocumentException rather than a NullPointerException. The message
	 * listener is attached only to a real channel.
	 */
	public KitchenPrinterProxy(Logger logger, PrinterChannel connection) {
		if (connection == null) {
			this.connection = new UnconnectedConnection();
		} else {
			this.connection = connection;
			connection.setListener(new MessageDialogHandler());
		}
	}

	@Override
	public void visit(Document doc) throws DocumentException {
		try {
			final DataRecordBuilder request = RemoteCommandMapper.toFunctionMap(RemoteCommandMapper.RemoteCommand.printKitchenDoc);
			request.put("Params", RemoteCommandMapper.receiptToMap(doc));

			UdrStruct response = connection.prepare(request);

			// A response carrying a result counts as success and nothing from it is read.
			// Otherwise the response is passed to throwIfException.
			if (!RemoteCommandMapper.hasResult(response))
				RemoteCommandMapper.throwIfException(response);
		} catch (DataException e) {
			throw new DocumentException("TRemoteFiscalPrinter::printKitchenDoc(): " + e.getMessage(), e);
		} catch (PrinterCommandException e) {
			throw new DocumentException("TRemoteFiscalPrinter::printKitchenDoc(): " + e.getMessage(), e);
		} catch (PrinterError e) {
			throw new DocumentException("TRemoteFiscalPrinter::printKitchenDoc(): " + e.getMessage(), e);
		} catch (PrinterException e) {
			throw new DocumentException("TRemoteFiscalPrinter::printKitchenDoc(): " + e.getMessage(), e);
		}
	}

	@Override
	public void registerListener(DeviceLink link) {

	}

	@Override
	public void closeConnection() {
		connection.close();
	}

	/**
	 * wiadomosci sa wysylane do okienka z komunikatami
	 */
	private class MessageDialogHandler implements AsyncClient {

		/**
		 * Always answers through the callback. The reply is OK after the text is logged as an
		 * error, or a localized no-listener message when no status logger is set.
		 */
		@Override
		public void fetch(String string, Callback2 callback) {
			final String response;

			if (messageDialog != null) {
				messageDialog.logError(string);
				response = "OK";
			} else {
				response = MessageBundle.getInstance().gettext("TRemoteFiscalPrinter.Brak_listenera_do_pokazania_okienka_z_komunikatem");
			}

			callback.onResult(response);
		}
	}


	/**
	 * odlaczone polaczenie nie pozwala na wykonywania zadan na drukarce
	 */
	private class UnconnectedConnection implements PrinterChannel {

		@Override
		public void setListener(AsyncClient listener) {
		}

		/**
		 * Fails every request, looking up the localized not-initialised message on each call.
		 */
		@Override
		public UdrStruct prepare(UdrStruct request) throws PrinterError {
			final String message = MessageBundle.getInstance().gettext("TRemoteFiscalPrinter.Zdalne_polaczenie_nie_zostalo_zainicjowane");
			throw new PrinterError(message);
		}

		@Override
		public void close() {
		}
	}
}
