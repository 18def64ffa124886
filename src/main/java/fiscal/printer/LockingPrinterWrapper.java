/*
 * Wraps another FiscalPrinter so that each visit runs under a DeviceLink lock. The lock is polled
 * until ready, the delegate prints, and the lock is released in a finally block. The connection
 * can optionally be closed after each print. Entry, exit and errors are logged to a "FEL" logger
 * at FINER and SEVERE levels.
 */
package fiscal.printer;

import app.document.Document;
import app.document.DocumentException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.prefs.Preferences;
import app.util.TextUtils;
import java.util.logging.Level;

public class LockingPrinterWrapper implements FiscalPrinter {

    private final boolean economizeLogins;
    private final Logger journal;
    private final FiscalPrinter delegate;
	private final DeviceLink printerLock;
    private FiscalPrinter.ReceiptDocument cashierLock = null;
    private final boolean closeAfterPrint;
    private final boolean keepOpen;
    private String lastLabel = "";
    private FiscalPrinter.ReceiptDocument pendingHandle = null;

    LockingPrinterWrapper(FiscalPrinter real, Preferences workerPrefs, Preferences prefs,
						  Logger fiscalLogger, boolean closeAfterPrint,
						  DeviceLink printerLock, boolean keepOpen) {
        this.delegate = real;
        this.closeAfterPrint = closeAfterPrint;

        this.economizeLogins = workerPrefs.getBoolean("EconomizeCashierLogins", false);
        this.journal = LoggerFactory.getLogger("FEL", fiscalLogger);

		// A null lock is replaced with NoOpHandler, so later calls on printerLock need no null
		// checks.
		if (printerLock != null) {
			this.printerLock = printerLock;
		} else {
			this.printerLock = new NoOpHandler();
		}

        // The lock is registered as the delegate's listener, while this wrapper's own
        // registerListener ignores its argument.
        this.delegate.registerListener(this.printerLock);
        this.keepOpen = keepOpen;
    }

    private void closeDelegate() {
        delegate.closeConnection();
    }

    private void unlockPrinter() {
        final String handle = "csLeave";

        logExit(handle);

        printerLock.close();
    }

    private void lockPrinter() {
        final String csLock = "csEnter";

        logEnter(csLock);

        // Polls every 100 ms with no upper bound on the wait.
        while (!printerLock.isReady()) {
            TextUtils.sleep(100);
        }

        logEnter("csTakeover");
    }

    private void logExit(final String ws) {
        if (journal != null) {
            journal.log(Level.FINER, "<- " + ws);
        }
    }

    /**
     * Without a journal, the stack trace is printed instead.
     */
    private void logError(Throwable e, final String ws) {
        if (journal != null) {
            journal.logWithThrowable(Level.SEVERE, e.getMessage(), e);
            journal.log(Level.FINER, "<-! " + ws);
        } else {
            e.printStackTrace();
        }
    }

    private void logEnter(final String ws) {
        if (journal != null) {
            journal.log(Level.FINER, "-> " + ws);
        }
    }

    @Override
    public void visit(Document input) throws DocumentException {
        try {
            lockPrinter();

            try {
                final String operation = "printKitchenDoc()";

                logEnter(operation);
                delegate.visit(input);
                logExit(operation);
            } catch (DocumentException e) {
                logError(e, "printKitchenDoc()");
                throw e;
            }
        } finally {
            // Runs after success, after a DocumentException, or after any other exception,
            // including one thrown while acquiring the lock.
            unlockPrinter();

            if (closeAfterPrint) {
                closeDelegate();
            }
        }
    }

    @Override
    public void registerListener(DeviceLink aListener) {

    }

    @Override
    public void closeConnection() {
        final String operation = "closeConnection()";

        // Any Throwable from the delegate is logged and swallowed, so closing never throws.
        try {
            logEnter(operation);

            delegate.closeConnection();

            logExit(operation);
        } catch (Throwable e) {
            logError(e, operation);
        }
    }
}
