package app.pos.core.resources;

import pl.com.galnolix.android.androbonownik.R;

/**
 * String resources of the licence manager.
 */
public final class StringRes {

    private StringRes() {
    }

    public static final int alreadyRegistered = R.string.alreadyRegistered;
    public static final int cancel = R.string.cancel;
    public static final int connectingToBackupServer = R.string.connectingToBackupServer;
    public static final int connectingToServer = R.string.connectingToServer;
    public static final int demoExpired = R.string.demoExpired;
    public static final int deviceLimitReached = R.string.deviceLimitReached;
    public static final int deviceLimitZero = R.string.deviceLimitZero;
    public static final int errorTitle = R.string.errorTitle;
    public static final int keyDownloaded = R.string.keyDownloaded;
    public static final int keyExpired = R.string.keyExpired;
    public static final int keyIncomplete = R.string.keyIncomplete;
    public static final int keyNotFound = R.string.keyNotFound;
    public static final int keyStored = R.string.keyStored;
    public static final int licenseChecksumInvalid = R.string.licenseChecksumInvalid;
    public static final int loggedIn = R.string.loggedIn;
    public static final int noNetwork = R.string.noNetwork;
    public static final int ok = R.string.ok;
    public static final int readingKey = R.string.readingKey;
    public static final int registeringDevice = R.string.registeringDevice;
    public static final int registrationCancelled = R.string.registrationCancelled;
    public static final int registrationError = R.string.registrationError;
    public static final int registrationNotPossible = R.string.registrationNotPossible;
    public static final int registrationQuestion = R.string.registrationQuestion;
    public static final int registrationQuestionTitle = R.string.registrationQuestionTitle;
    public static final int registrationSuccess = R.string.registrationSuccess;
    public static final int registrationSuccessDeviceChanged = R.string.registrationSuccessDeviceChanged;
    public static final int registrationTaskError = R.string.registrationTaskError;
    public static final int registrationTime = R.string.registrationTime;
    public static final int seconds = R.string.seconds;
    public static final int serialKeyEmpty = R.string.serialKeyEmpty;
    public static final int serialKeyInvalid = R.string.serialKeyInvalid;
    public static final int serialKeyPrompt = R.string.serialKeyPrompt;
    public static final int serialKeyTitle = R.string.serialKeyTitle;
    public static final int serverConnectionError = R.string.serverConnectionError;
    public static final int unexpectedError = R.string.unexpectedError;
    public static final int warningTitle = R.string.warningTitle;
}
