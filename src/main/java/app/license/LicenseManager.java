/*
 * Handles the app's licensing. It derives a per-device identifier, checks the stored license
 * records against it, and registers the device by fetching an encrypted key and a device list from
 * a file server over FTP/FTPS or SFTP. initialize must run first, because it fills the static
 * activity, names, files directory, device id and SerialStore that verifyLicense, registerSerial
 * and registerElzab all use. startRegistration shows a spinner and runs RegistrationTask on a
 * background thread. That task asks the user through blocking dialogs, then calls registerElzab,
 * or generateSerial followed by registerSerial, and then verifyLicense to refresh the licensed and
 * activated flags. Host names, ports and credentials are instance fields decoded by decrypt when
 * an instance is constructed.
 */
package app.license;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;

import app.dialog.BaseApplication;
import app.dialog.DialogHandler;
import app.dialog.WaitDialog;
import app.device.PosDevice.DeviceModel;
import app.license.AppXmlFile.AvailabilityResult;
import app.license.SerialStore.SerialTable;
import app.license.SerialStore.StoredRecord;
import app.net.Connectivity;
import app.ui.progress.ProgressDialogReporter;
import resource.callback.ResourceCallback;
import app.crypto.CipherUtil;
import app.crypto.ConfigRecord;
import app.crypto.CryptoException;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.remote.RemoteClient;
import app.pos.core.resources.DialogIcons;
import app.pos.core.resources.StringRes;
import app.datetime.CalendarDate;
import app.datetime.DateException;
import app.datetime.DateUtils;
import app.util.TextUtils;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;
import java.util.logging.Level;

import javax.net.ssl.SSLSocketFactory;

/**
 * Almost all state is static, so every instance shares it. Constructing a second instance replaces
 * the logger and DialogHandler for all of them.
 */
public class LicenseManager
{
	/**
	 * Set only by the constructor. The static getDeviceId logs through it on its failure path, so
	 * an instance must exist before that path can run.
	 */
	@SuppressWarnings({"NonConstantFieldWithUpperCaseName"})
	private static Logger logger;

	/**
	 * Shared DialogHandler. Its showConfirm and askForInput calls wait for the user, which is why
	 * registration runs off the UI thread.
	 */
	private static DialogHandler dialogs = null;

	/**
	 * Filled by registerSerial from the count of the keyName record. A count of zero aborts
	 * registration, and the value is passed to checkAvailability as the device limit.
	 */
	private static int remainingDays = -1;
	/**
	 * Both flags are written by verifyLicense. registerSerial also sets licensed after a
	 * successful download, and only licensed is readable, through isLicensed.
	 */
	private static boolean licensed = false;
	private static boolean activated = false;

	/**
	 * Replaced by initialize and startRegistration. Every dialog in this class is shown on
	 * whichever activity was set last.
	 */
	private static Activity activity = null;
	/**
	 * Name of the record in the Serial and SerialElzab tables whose name field holds "1" on a
	 * fully activated license.
	 */
	private static String keyName = null;
	private static String appName = null;

	/**
	 * Created in initialize. It must exist before verifyLicense, getStoreRecord or either register
	 * method is called.
	 */
	private static SerialStore licenseStore = null;
	/**
	 * Computed once in initialize. The checksums of the Serial and SerialElzab tables are stored
	 * and verified against this value.
	 */
	private static String deviceId = null;
	private static String filesDir = null;
	/**
	 * Filled only by the telephony branch of getDeviceId, then sent with the device entry in
	 * registerSerial. On the other device models it stays null.
	 */
	private static String phoneNumber = null;

	/**
	 * Opened and closed by registerSerial. writeLogToServer reuses it and assumes it is already
	 * connected and logged in.
	 */
	private static FTPClient ftpClient = null;

	/**
	 * Password for CipherUtil.readRecords when the downloaded key file is opened.
	 */
	private final String vendorId = "KEY_FILE_PASSWORD_PLACEHOLDER";
	/**
	 * Second input to decryptBlocks in generateSerial.
	 */
	private final String secretSeed = "SERIAL_KEY_PASSWORD_PLACEHOLDER";
	private final int defaultMode = 1;

	/**
	 * Each host string is decoded once, at construction. If decoding fails, decrypt returns an
	 * empty string.
	 */
	private final String primaryHost = decrypt("103139071142121142145184234049143068156210017111048172133046204042052113042242072193193213127215094249150157165121244204118060235103008252160245");
	private final int primaryPort = 989;
	/**
	 * Primary and secondary modes are passed as security modes to RemoteClient.connectFtps.
	 */
	private final int primaryMode = defaultMode;

	private final String secondaryHost = decrypt("164057091164093100062052077189255202166157181114026012111118133250028213204100029250117147097230011166094112198065077190234179178161011222226218");
	private final int secondaryPort = 989;
	private final int secondaryMode = 0;

	private final String tertiaryHost = decrypt("225160172214128094035109255085220078111232045084206233227243123150083042084172026045034252239209022006038032029192018218035027212181222183060071");
	private final int tertiaryPort = 991;
	private final int tertiaryMode = 0;

	/**
	 * Decodes the same ciphertext as primaryHost. The last fallback in registerSerial therefore
	 * reaches the first host again, on port 21 with security mode 0.
	 */
	private final String fourthHost = decrypt("103139071142121142145184234049143068156210017111048172133046204042052113042242072193193213127215094249150157165121244204118060235103008252160245");
	private final int fourthPort = 21;

	/**
	 * Name of the asset holding the keystore for the FTPS socket factory, and its password. Both
	 * registerSerial and RemoteClient.connectFtps use them.
	 */
	private final String keystoreAsset = decrypt("153046099000030022154083191135150084095080160145035148210251080230056098128143094040251118177003232008078226028245197079242184161252172004027018");
	private final String keystorePassword = decrypt("167006242163032183005102094103130003247073230246143176064100217155183023192096229023074181181051038012085015120187228082011077187178154071057104");

	/**
	 * Login used for every FTP/FTPS session, both in registerSerial and in the connectFtps calls.
	 */
	private final String loginUser = decrypt("014020145075085049216141193237237241087050073004011184243155110231141096125210251186041137211188182193020228075102221115179173056254086088039151");
	private final String loginPassword = decrypt("049099074151196018022194212085234032145023048222016201055110157082187158217233191049214128236119097156023160226214095030191142120019232155238228");

	/**
	 * Package-private credentials and key material, used only for the SFTP connection in
	 * registerElzab.
	 */
	final String elzabUser = decrypt("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
	final String elzabPassword = decrypt("165003203131155167072219022115189178063045030038239077217184180186206149218200057177064034216177152255041151059230193117018161042047119168192211");
	final String elzabHost = decrypt("125227156006015029079214170131043120215180108166123008200097089039058016085231019240133015135000215122235125189212053037248104065060188158006149");
	final String elzabKeyName = decrypt("147152140164201002101172173247008033125176247202069126239146189178178215083199197021078093026038078201067085123066131232099174197233240104210136");
	final String elzabKeyPassword = decrypt("158155224245212232040196025217231095193059076071084128239231126029228176001144102203031020175083042030076219159199053019021132091080027078018048");

	public LicenseManager(Logger parentLogger, DialogHandler dialogHandler)
	{
		// The logger is created under the tag "SER" beneath the caller's logger.
		logger = LoggerFactory.getLogger("SER", parentLogger);
		dialogs = dialogHandler;
	}

	/**
	 * Decodes one stored field with a fixed key. Any CryptoException is swallowed and yields an
	 * empty string, so construction never fails because of a bad field.
	 */
	private String decrypt(String code)
	{
		try
		{
			return CipherUtil.decryptString(code, "STRING_KEY_PLACEHOLDER");
		}
		catch (CryptoException ex)
		{
			return "";
		}
	}

	/**
	 * Chooses an identifier source by device model. The first group reads a system property or the
	 * build serial, falling back to ANDROID_ID. The second uses ANDROID_ID or the build serial.
	 * The third uses the build serial padded to 13 characters. All other devices get a UUID hashed
	 * from telephony values and ANDROID_ID. The result is stored in deviceId and bound into
	 * license checksums, so changing any branch invalidates existing registrations on those
	 * devices.
	 */
	@SuppressLint({"HardwareIds", "NewApi"})
	public static String getDeviceId(Context context)
	{
		BaseApplication.Vendor vendor = BaseApplication.Vendor.fromName(BaseApplication.getInstance().getVendor());
		if (BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.Sunmi, DeviceModel.SunmiPortrait))
		{
			String result = "";
			try
			{
				// android.os.SystemProperties is not public API, so it is reached by reflection.
				// Any failure in this block drops to the ANDROID_ID fallback.
				Class systemProperties = Class.forName("android.os.SystemProperties");
				Method method = systemProperties.getMethod("get", String.class);

				// Above SDK 29 a model-specific property is read, from SDK 26 to 29
				// Build.getSerial(), and below 26 the generic ro.serialno property.
				if (Build.VERSION.SDK_INT > 29)
					result = (String) method.invoke(systemProperties, "ro.sunmi.serial");
				else if (Build.VERSION.SDK_INT >= 26)
					result = Build.getSerial();
				else
					result = (String) method.invoke(systemProperties, "ro.serialno");


				// A null or empty serial also falls back to ANDROID_ID, so this branch returns a
				// serial only when one was actually read.
				if (result == null || result.isEmpty())
					result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}
			catch (Throwable tr)
			{
				logger.log(Level.SEVERE, tr.getMessage(), tr);

				result = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			}

			return result;
		}
		else if (BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.K2Pay) ||
				 BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.CommonPortrait) && vendor.isAnyOf(BaseApplication.Vendor.AndroPos))
		{
			// From SDK 29 this group uses ANDROID_ID instead of a hardware serial.
			if (Build.VERSION.SDK_INT >= 29)
				return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			else if (Build.VERSION.SDK_INT >= 26)
				return Build.getSerial();
			else
				return Build.SERIAL;
		}
		else if (BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.NexGo, DeviceModel.Pax))
		{
			String result;
			// For example, a serial of "12345" becomes "0000000012345". A serial of 13 or more
			// characters is returned unchanged.
			if (Build.VERSION.SDK_INT >= 26)
				result = Build.getSerial();
			else
				result = Build.SERIAL;

			// serial is left-padded with zeros to 13 characters
			while (result.length() < 13)
				result = "0" + result;

			return result;
		}
		else
		{
			// Concatenating with "" turns a null telephony value into the text "null" before it is
			// hashed, so a missing line number or serial still gives a stable string.
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String tmnumber = "" + tm.getLine1Number();
			phoneNumber = tmnumber;

			String tmdevice = "";
			String tmserial = "";
			// From SDK 29 the device and SIM parts are fixed blanks. The resulting UUID then
			// varies with ANDROID_ID alone.
			if (Build.VERSION.SDK_INT >= 29)
			{
				tmdevice = "";
				tmserial = "";
			}
			else
			{
				tmdevice = "" + tm.getDeviceId();
				tmserial = "" + tm.getSimSerialNumber();
			}

			String androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// The most significant 64 bits come from the ANDROID_ID hash. The least significant
			// bits combine the device id hash, shifted into the upper half, with the SIM serial
			// hash, and the UUID's string form is what gets returned.
			UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmdevice.hashCode() << 32) | tmserial.hashCode());
			return deviceUuid.toString();
		}
	}

	/**
	 * Builds one CRLF-terminated line for the server-side log: a millisecond timestamp, the fixed
	 * fields "0000" and "AND", a level padded to eight characters, then "appName: message". With
	 * appName "Pos" and message "x", the line ends in "INFO    Pos: x\r\n".
	 */
	private String formatLogLine(String s)
	{
		String result = "" + DateUtils.now().format2("yyyy-MM-dd HH:mm:ss.SSS");
		result += " ";

		result += "0000";
		result += " ";

		result += "AND";
		result += " ";

		result += "INFO    ";

		result += appName + ": " + s;

		result += "\r\n";

		return result;
	}

	/**
	 * Appends one formatted line to the remote file keyNo + ".log". If fileSize throws, the file
	 * is taken to be missing, so an empty local file with that name is uploaded to create it
	 * before appending. Every exception is logged as a warning and never reaches the caller, so
	 * logging cannot break registration.
	 */
	private void writeLogToServer(String message, String keyNo)
	{
		try
		{
			File file = new File(filesDir + keyNo + ".log");

			file.createNewFile();

			try
			{
				ftpClient.fileSize(keyNo + ".log");
			}
			catch (Exception ex)
			{
				ftpClient.upload(file);
			}

			// The empty local file is needed only for the possible upload, so it is deleted before
			// the append.
			file.delete();

			String content = formatLogLine(message);

			InputStream inputStream = new ByteArrayInputStream(content.getBytes("UTF-8"));
			ftpClient.append(keyNo + ".log", inputStream, 0, null);
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Log to server: " + ex.toString(), ex);
		}
	}

	/**
	 * Background body of startRegistration. It needs its own thread because the confirmation and
	 * serial-input dialogs block until the user answers. The callback, which wraps the wait
	 * spinner, is released exactly once, whichever path is taken.
	 */
	private class RegistrationTask implements Runnable
	{
		private final Activity activity;
		private final ResourceCallback callback;

		private RegistrationTask(Activity activity, ResourceCallback callback)
		{
			this.activity = activity;
			this.callback = callback;
		}

		@Override
		public void run()
		{
			boolean callbackReleased = false;
			try
			{
				// Devices whose type reports isSunmi() go through registration even when
				// isKsRegistered() already returns true.
				if (!BaseApplication.getInstance().isKsRegistered() || BaseApplication.getInstance().getDeviceType().isSunmi())
				{
					BaseApplication.Vendor vendor = BaseApplication.Vendor.fromName(BaseApplication.getInstance().getVendor());
					// This model group and vendor exclusion matches the test in verifyLicense and
					// getExpiryDate, so all three decide the same way which table holds the
					// license.
					if (BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.Sunmi, DeviceModel.SunmiPortrait, DeviceModel.K2Pay) &&
						!vendor.isAnyOf(BaseApplication.Vendor.AndroInwent, BaseApplication.Vendor.AndroBonownik))
					{
						callback.onMessage(activity.getString(StringRes.registeringDevice));
						if (dialogs.showConfirm(activity, StringRes.registrationQuestionTitle, StringRes.registrationQuestion, false) != DialogHandler.ButtonResult.YES)
						{
							dialogs.showAlert(activity, StringRes.warningTitle, StringRes.registrationCancelled);
						}
						else
						{
							// The boolean result of registerElzab is ignored here. verifyLicense
							// then reads the SerialElzab table it wrote.
							registerElzab(callback, true);
							verifyLicense();
						}
					}
					else
					{
						if (dialogs.showConfirm(activity, StringRes.registrationQuestionTitle, StringRes.registrationQuestion, false) != DialogHandler.ButtonResult.YES)
						{
							dialogs.showAlert(activity, StringRes.warningTitle, StringRes.registrationCancelled);
						}
						else
						{
							// askForInput returns an empty string on Cancel or when the dialog
							// cannot be built, which leads to the serialKeyEmpty warning.
							String serial = askForInput(activity, activity.getString(StringRes.serialKeyTitle), activity.getString(StringRes.serialKeyPrompt), false);

							if (serial.length() == 0)
							{
								dialogs.showAlert(activity, StringRes.warningTitle, StringRes.serialKeyEmpty);
							}
							else
							{
								callback.onMessage(activity.getString(StringRes.registeringDevice));

								// generateSerial shows its own error and returns null for a
								// malformed key, so nothing more happens in that case.
								serial = generateSerial(serial);

								if (serial != null)
								{
									registerSerial(serial, callback);
									verifyLicense();
								}
							}
						}
					}
				}
				else
				{
					// The spinner is released before the warning is shown. The flag then stops the
					// second release below.
					callback.release();

					BaseApplication.getProvider().showWarning(activity, StringRes.alreadyRegistered);
					callbackReleased = true;
				}
			}
			catch (Throwable tr)
			{
				// Any failure, including one thrown by a dialog, is reported here, and the
				// callback is still released afterwards.
				BaseApplication.getProvider().showError(activity, StringRes.errorTitle, StringRes.registrationTaskError, tr);
			}

			if (!callbackReleased)
			{
				try
				{
					callback.release();
				}
				catch (Throwable tr)
				{
				}
			}
		}
	}

	/**
	 * Posts the input dialog to the UI thread and polls every 100 ms until the dialog publishes a
	 * result. This must be called off the UI thread, or the polling loop would keep the dialog
	 * from ever being shown.
	 */
	private String askForInput(Activity activity, String title, String message, boolean cancelable)
	{
		SerialInputDialog dialog = new SerialInputDialog(activity, title, message, cancelable);
		activity.runOnUiThread(dialog);

		while (dialog.getResult() == null)
			TextUtils.sleep(100);

		return dialog.getResult();
	}

	/**
	 * Timestamps in milliseconds, stored as doubles. For example, a start of 1000 and an end of
	 * 3500 are logged as "2.5" seconds.
	 */
	private double startTime = 0;
	private double endTime = 0;

	/**
	 * Sets licensed and activated from the stored records. A missing Serial record, a failed
	 * checksum, or any isNovitusFamily device clears both flags. A record whose second date is
	 * absent or past gives licensed without activated. A name of "1" gives both.
	 */
	public void verifyLicense()
	{
		startTime = System.currentTimeMillis();

		SerialTable table = SerialTable.Serial;
		StoredRecord sr = licenseStore.readRecord(table, keyName);

		BaseApplication.Vendor vendor = BaseApplication.Vendor.fromName(BaseApplication.getInstance().getVendor());

		// For this model group only the SerialElzab table counts. The early returns below leave
		// both flags as they were, and only a name of "1" reaches the final assignment.
		if (BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.Sunmi, DeviceModel.SunmiPortrait, DeviceModel.K2Pay) &&
			!vendor.isAnyOf(BaseApplication.Vendor.AndroInwent, BaseApplication.Vendor.AndroBonownik))
		{
			SerialTable table2 = SerialTable.SerialElzab;
			StoredRecord sr2 = licenseStore.readRecord(table2, keyName);

			if (sr2 == null)
				return;

			// verifyChecksum ties the table contents to the current deviceId, so records copied
			// from another device fail here.
			if (!licenseStore.verifyChecksum(table2, deviceId))
			{
				dialogs.showInfo(activity, StringRes.errorTitle, StringRes.licenseChecksumInvalid);
				return;
			}

  			if (!sr2.getName().equals("1"))
				return;
		}
		else if (sr == null || BaseApplication.getInstance().getDeviceType().isNovitusFamily())
		{
			if (BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.Pax))
				logger.log(Level.INFO, "PaxSerial - Odczyt parametru o nazwie: " + keyName + " jest nullem.");

			licensed = false;
			activated = false;
			return;
		}
		else
		{
			if (BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.Pax))
				logger.log(Level.INFO, "PaxSerial - Numer unikatowy Pax: " + (deviceId == null ? "null" : deviceId));

			if (!licenseStore.verifyChecksum(table, deviceId))
			{
				dialogs.showInfo(activity, StringRes.errorTitle, StringRes.licenseChecksumInvalid);
				licensed = false;
				activated = false;
				return;
			}

			// A name other than "1" marks a time-limited key, so the second date decides
			// activation.
			if (!sr.getName().equals("1"))
			{
				CalendarDate date = sr.getSecondDate();

				if (date == null)
				{
					licensed = true;
					activated = false;
					return;
				}

				CalendarDate now = DateUtils.now();
				// Only a compareTo result of exactly 1 is treated as expired. For example, a date
				// of yesterday leaves the license licensed but not activated.
				if (now.compareTo(date) == 1)
				{
					licensed = true;
					activated = false;
					return;
				}
			}
		}

		// Reached by the model-group path with a valid "1" record and by the Serial path when the
		// key is unlimited or not yet expired.
		licensed = true;
		activated = true;
	}

	/**
	 * Synchronized read from the shared SerialStore, used by getExpiryDate.
	 */
	public synchronized StoredRecord getStoreRecord(SerialTable table, String name)
	{
		return licenseStore.readRecord(table, name);
	}


	/**
	 * Turns a typed key into a serial. After the dashes are removed, exactly 24 characters must
	 * remain. Those are decrypted with secretSeed, the result is trimmed and prefixed with "M330",
	 * and the regex must pass. Any failure shows serialKeyInvalid and returns null.
	 */
	public String generateSerial(String keyIn)
	{
		try
		{
			keyIn = keyIn.replaceAll("-", "");
			// A full 29-character entry, six groups of four separated by five dashes, leaves
			// exactly 24 characters.
			if (keyIn.length() != 24)
				throw new Exception();

			byte[] data = CipherUtil.decryptBlocks(true, "SERIAL_KEY_PLACEHOLDER", secretSeed, keyIn);

			String output = new String(data, "UTF-8").trim();

			String result = "M330";
			result = result + output;

			// The prefix already contains both a capital letter and a digit. The regex therefore
			// rejects a result only when the decrypted part holds something other than A-Z or 0-9.
			if (!result.matches("^(?=.*[A-Z])(?=.*[0-9])[A-Z0-9]+$"))
				throw new Exception();

			return result;
		}
		catch (Exception ex)
		{
			dialogs.showInfo(activity, StringRes.errorTitle, StringRes.serialKeyInvalid);
			return null;
		}
	}

	/**
	 * Returns the end of the licensed period. Licensed devices of the model group, and any license
	 * missing one of the six records, get the fixed default date. Demo keys get the earlier of the
	 * demo expiry and the key's second date. Unlicensed installs get the first-install time plus
	 * daysToAdd days. Lookup or date errors return now, so the caller sees an already-reached
	 * expiry.
	 */
	public CalendarDate getExpiryDate(Context context, String packageName, int daysToAdd)
	{
		try
		{
			CalendarDate result = DateUtils.createDateTime(2030, 12, 31, 23, 59, 59);

			if (isLicensed())
			{
				BaseApplication.Vendor vendor = BaseApplication.Vendor.fromName(BaseApplication.getInstance().getVendor());
				if (BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.Sunmi, DeviceModel.SunmiPortrait, DeviceModel.K2Pay) &&
					!vendor.isAnyOf(BaseApplication.Vendor.AndroInwent, BaseApplication.Vendor.AndroBonownik))
				{
					return result;
				}
				else
				{
					SerialTable table = SerialTable.Serial;

					StoredRecord sd =  getStoreRecord(table,"CzyDemo");
					StoredRecord sl =  getStoreRecord(table,"CzyDemoLite");
					StoredRecord sde =  getStoreRecord(table,"DataExpDemo");
					StoredRecord sle =  getStoreRecord(table,"DataExpDemoLite");
					StoredRecord sor =  getStoreRecord(table,"Ograniczenia");
					StoredRecord sc =  getStoreRecord(table,keyName);

					if (sd == null || sc == null || sde == null || sl == null || sle == null || sor == null)
						return result;

					CalendarDate dt;
					// Either demo flag being "1" makes the demo expiry apply. The Ograniczenia
					// record chooses the Lite or the standard demo date.
					if (sd.getName().equals("1") || sl.getName().equals("1"))
					{
						if (sor.getName().equals("Lite"))
						{
							// The earlier of the two dates wins. For example, with a demo end of
							// the 10th and a key end of the 20th, the 10th is returned.
							if (sc.getSecondDate() == null || sle.getFirstDate().compareTo(sc.getSecondDate()) < 0)
								dt = sle.getFirstDate();
							else
								dt = sc.getSecondDate();
						}
						else
						{
							if (sc.getSecondDate() == null || sde.getFirstDate().compareTo(sc.getSecondDate()) < 0)
								dt = sde.getFirstDate();
							else
								dt = sc.getSecondDate();
						}
					}
					else
					{
						// A non-demo key without a second date falls back to the default date.
						if (sc.getSecondDate() == null)
							dt = result;
						else
							dt = sc.getSecondDate();
					}

					return dt;
				}
			}
			else
			{
				PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);

				// trial period counted in days from the first installation
				result = DateUtils.fromMillis(packageInfo.firstInstallTime + daysToAdd * 86400000L);
			}

			return result;
		}
		catch (PackageManager.NameNotFoundException ex)
		{
			return DateUtils.now();
		}
		catch (DateException ex)
		{
			return DateUtils.now();
		}
	}

	/**
	 * Stores the activity and names, works out the files directory and device id, and opens the
	 * license store. Every other method depends on these statics, so this must run before them.
	 */
	public void initialize(Activity activity, String applicationName, String keyName)
	{
		LicenseManager.activity = activity;
		LicenseManager.appName = applicationName;
		LicenseManager.keyName = keyName;

		filesDir = LicenseManager.activity.getApplicationContext().getFilesDir().getAbsolutePath() + "/";

		deviceId = getDeviceId(LicenseManager.activity);

		licenseStore = new SerialStore(LicenseManager.activity);

		// Only isNovitusFamily devices need the SerialKsManager table. A failure to create it is
		// logged and does not stop initialization.
		if (BaseApplication.getInstance().getDeviceType().isNovitusFamily())
		{
			try
			{
				licenseStore.createTableIfNotExistsSql(SerialTable.SerialKsManager);
			}
			catch (Exception ex)
			{
				logger.log(Level.SEVERE, ex.getMessage(), ex);
			}
		}
	}

	public boolean isLicensed()
	{
		return licensed;
	}

	/**
	 * Must be called on the UI thread because it shows the spinner. RegistrationTask then runs on
	 * a new thread and releases the spinner through the ProgressDialogReporter.
	 */
	public void startRegistration(Activity activity)
	{
		LicenseManager.activity = activity;

		WaitDialog wd = new WaitDialog(activity);
		wd.setIndeterminate(true);
		wd.setCancelable(false);
		wd.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		wd.show();

		ProgressDialogReporter pdr = new ProgressDialogReporter(wd, activity);

		new Thread(new RegistrationTask(activity, pdr)).start();
	}

	/**
	 * Downloads keyNo + ".enc", stores its records in the Serial table with a device checksum, and
	 * validates the count, the demo dates and the key dates. It then records this device in the
	 * per-key XML list on the server and uploads that list back. Any failure after the key is read
	 * clears the Serial table. The temporary files and the connection are removed in every case.
	 */
	@SuppressWarnings("StringConcatenationMissingWhitespace")
	protected void registerSerial(String keyNo, ResourceCallback callback)
	{
		File xmlFile = null;
		File keyFile = null;
		boolean lite = false;

		if (Connectivity.listNetworks(true).length == 0)
		{
			dialogs.showInfo(activity, StringRes.errorTitle, StringRes.noNetwork);
			return;
		}

		// Temporary files are named after the serial under the app's files directory. The finally
		// block deletes them.
		keyFile = new File(filesDir + keyNo + ".enc");
		xmlFile = new File(filesDir + keyNo + "_ANDROID.xml");

		try
		{
			startTime = System.currentTimeMillis();

			ftpClient = new FTPClient();

			// The FTPS socket factory is built from the bundled keystore asset and its password.
			SSLSocketFactory socketFactory = Connectivity.createSocketFactory(activity.getResources().getAssets().open(keystoreAsset), keystorePassword);
			ftpClient.setSSLSocketFactory(socketFactory);
			ftpClient.setPassive(true);

			// Each failed connect falls through to the next host. Security 1 is ftp4j's implicit
			// FTPS and 0 is plain FTP. A failure on the fourth host propagates: an FTPException
			// ends in serverConnectionError, and other exceptions in registrationError.
			try
			{
				callback.onMessage(activity.getString(StringRes.connectingToServer));
				ftpClient.setSecurity(1);
				ftpClient.connect(primaryHost, primaryPort);

			}
			catch (Exception ex1)
			{
				try
				{
					callback.onMessage(activity.getString(StringRes.connectingToBackupServer) + " 1...");
					ftpClient.setSecurity(1);
					ftpClient.connect(secondaryHost, secondaryPort);
				}
				catch (Exception ex2)
				{
					try
					{
						callback.onMessage(activity.getString(StringRes.connectingToBackupServer) + " 2...");
						ftpClient.setSecurity(0);
						ftpClient.connect(tertiaryHost, tertiaryPort);
					}
					catch (Exception ex3)
					{
						callback.onMessage(activity.getString(StringRes.connectingToBackupServer) + " 3...");
						ftpClient.setSecurity(0);
						ftpClient.connect(fourthHost, fourthPort);
					}
				}
			}

			ftpClient.login(loginUser, loginPassword);

			callback.onMessage(activity.getString(StringRes.loggedIn));

			// A failed download logs the attempt to "error.log" on the server, then rethrows as
			// keyNotFound.
			try
			{
				String srcFile = keyNo + ".enc";
				ftpClient.download(srcFile, keyFile);

				writeLogToServer("Pobranie klucza przez urządzenie " + Connectivity.getDeviceName() + " (" + getDeviceId(activity) + ")", keyNo);
			}
			catch (Exception ex)
			{
				writeLogToServer("Próba pobrania klucza \"" + keyNo + "\" przez urządzenie " + Connectivity.getDeviceName() + " (" + getDeviceId(activity) + ")", "error");
				throw new Exception(activity.getString(StringRes.keyNotFound));
			}

			callback.onMessage(activity.getString(StringRes.keyDownloaded));

			// When the download leaves no local file, none of the steps below run and only the
			// finally cleanup follows.
			if (keyFile.exists())
			{
				try
				{
					logger.log(Level.INFO, activity.getString(StringRes.readingKey));
					ConfigRecord[] records = CipherUtil.readRecords(keyFile.getAbsolutePath(), vendorId);

					// The table is cleared before the downloaded records are inserted, so no
					// records remain from an earlier key. The checksum then binds the new contents
					// to deviceId.
					licenseStore.resetTable(SerialTable.Serial);

					for (ConfigRecord rec : records)
						licenseStore.insertRecord(SerialTable.Serial, rec.getName(), rec.getValue(), rec.getDescription(), rec.isEnabled() ? "true" : "false");

					licenseStore.storeChecksum(SerialTable.Serial, deviceId);
					licenseStore.close();

					logger.log(Level.INFO, activity.getString(StringRes.keyStored));

					StoredRecord sc = licenseStore.readRecord(SerialTable.Serial, keyName);
					StoredRecord sd = licenseStore.readRecord(SerialTable.Serial, "CzyDemo");
					StoredRecord sde = licenseStore.readRecord(SerialTable.Serial, "DataExpDemo");
					StoredRecord sl = licenseStore.readRecord(SerialTable.Serial, "CzyDemoLite");
					StoredRecord sle = licenseStore.readRecord(SerialTable.Serial, "DataExpDemoLite");
					StoredRecord sor = licenseStore.readRecord(SerialTable.Serial, "Ograniczenia");

					// All six records are required. getExpiryDate and verifyLicense read the same
					// names.
					if (sc == null || sd == null || sde == null || sl == null || sle == null || sor == null)
					{
						throw new Exception(activity.getString(StringRes.keyIncomplete));
					}

					remainingDays = sc.getCount();
					if (remainingDays == 0)
					{
						throw new Exception(activity.getString(StringRes.deviceLimitZero));
					}

					// A name of "1" marks an unlimited key and skips the date checks below.
					if (!sc.getName().equals("1"))
					{
						CalendarDate now = DateUtils.now();
						CalendarDate keyng = sc.getSecondDate();
						CalendarDate exp = DateUtils.endOfDay(sde.getFirstDate());
						CalendarDate liexp = DateUtils.endOfDay(sle.getFirstDate());
						lite = sor.getName().equals("Lite");

						// For a Lite key the Lite demo flag and end date apply. Otherwise the
						// standard demo flag and end date apply. Either way, a passed key date is
						// also rejected.
						if (lite)
						{
							if (sl.getName().equals("1") && now.compareTo(liexp) >= 0)
								throw new Exception(activity.getString(StringRes.demoExpired));

							if (sl.getName().equals("1") && keyng != null && now.compareTo(keyng) >= 0)
								throw new Exception(activity.getString(StringRes.keyExpired));
						}
						else
						{
							if (sd.getName().equals("1") && now.compareTo(exp) >= 0)
								throw new Exception(activity.getString(StringRes.demoExpired));

							if (sd.getName().equals("1") && keyng != null && now.compareTo(keyng) >= 0)
								throw new Exception(activity.getString(StringRes.keyExpired));
						}

						// A non-demo key must carry an end date. The check before the comparison
						// below keeps keyng non-null there.
						if (sd.getName().equals("0") && keyng == null)
							throw new Exception(activity.getString(StringRes.registrationNotPossible));

						if (sd.getName().equals("0") && now.compareTo(keyng) >= 0)
							throw new Exception(activity.getString(StringRes.keyExpired));
					}

					AppXmlFile appxml = null;

					try
					{
						ftpClient.download(keyNo + "_ANDROID.xml", xmlFile);
						// A missing XML list is treated as empty, because AppXmlFile is then built
						// from null.
						appxml = new AppXmlFile(xmlFile, appName, logger);
					}
					catch (Exception ex)
					{
						appxml = new AppXmlFile(null, appName, logger);
					}

					CalendarDate now = DateUtils.now();
					String actualString = now.format2("yyyy-MM-dd HH:mm");

					// remainingDays is the device limit. A new app or a new device adds an entry,
					// a known device gets its date refreshed, and NOT_ALLOWED aborts with
					// deviceLimitReached.
					AvailabilityResult ar = appxml.checkAvailability(deviceId, remainingDays);

					if (ar == AvailabilityResult.NEW_APP || ar == AvailabilityResult.NEW_DEVICE)
						appxml.addDevice(getDeviceId(activity), Connectivity.getDeviceName(), phoneNumber, actualString, actualString);
					else if (ar == AvailabilityResult.UPDATE_DEVICE)
						appxml.updateDeviceDate(getDeviceId(activity), actualString);
					else if (ar == AvailabilityResult.NOT_ALLOWED)
						throw new Exception(activity.getString(StringRes.deviceLimitReached));

					licenseStore.insertRecord(SerialTable.Serial, "_LiczbaSerial", "" + appxml.getDeviceCount(), "Info", "false");
					licenseStore.close();

					// The list is saved locally and uploaded, replacing the server copy under the
					// same name.
					appxml.save(xmlFile);

					ftpClient.upload(xmlFile);

					try
					{
						writeLogToServer("Zarejestrowano urządzenie " + Connectivity.getDeviceName() + " (" + getDeviceId(activity) + ")", keyNo);
					}
					catch (Throwable tr)
					{
						logger.log(Level.WARNING, "Throwable! -> " + tr.toString(), tr);
					}

					// Only licensed is set here. RegistrationTask calls verifyLicense afterwards
					// to work out activated.
					licensed = true;

					endTime = System.currentTimeMillis();
					logger.log(Level.INFO, "" + activity.getString(StringRes.registrationTime) + " " + (double) (endTime - startTime) / 1000 + " " + activity.getString(StringRes.seconds));

					dialogs.showAlertText(activity, "Info", activity.getString(StringRes.registrationSuccess));
				}
				catch (Exception ex)
				{
					// Clearing the table leaves no half-registered license after a validation or
					// upload failure.
					licenseStore.resetTable(SerialTable.Serial);
					logger.log(Level.SEVERE, ex.toString(), ex);
					dialogs.showError(activity, StringRes.errorTitle, StringRes.registrationError, ex);
				}
			}
		}
		catch (FTPException ex)
		{
			logger.log(Level.SEVERE, ex.toString(), ex);
			dialogs.showInfo(activity, StringRes.errorTitle, StringRes.serverConnectionError);
		}
		catch (Exception ex)
		{
			logger.log(Level.SEVERE, ex.toString(), ex);
			dialogs.showError(activity, StringRes.errorTitle, StringRes.registrationError, ex);
		}
		catch (Throwable tr)
		{
			logger.log(Level.SEVERE, tr.toString(), tr);
			dialogs.showError(activity, StringRes.errorTitle, StringRes.unexpectedError, tr);
		}
		finally
		{
			try
			{
				// keyFile and xmlFile are assigned before the try, so they are never null here.
				keyFile.delete();

				xmlFile.delete();

				if (ftpClient.isConnected())
					ftpClient.disconnect(true);
			}
			catch (Throwable tr)
			{
				dialogs.showError(activity, StringRes.errorTitle, StringRes.unexpectedError, tr);
			}
		}
	}

	/**
	 * Registers a device of the model group. The device must appear in the list fetched over SFTP,
	 * or else in sunmi_vendor.xml on the FTPS server. A per-device XML file is then uploaded, and
	 * the SerialElzab table is written with keyName set to "1" and a device checksum. Returns true
	 * only when a device found in the second list alone had its stored device type switched to
	 * Common. With showErrors false, failures stay silent apart from logging of non-Exception
	 * throwables.
	 */
	public boolean registerElzab(ResourceCallback callback, boolean showErrors)
	{
		if (Connectivity.listNetworks(true).length == 0)
		{
			if (showErrors)
				dialogs.showInfo(activity, StringRes.errorTitle, StringRes.noNetwork);

			return false;
		}

		logger.log(Level.INFO, "Próba rejestracji kasy Elzab Sunmi");

        startTime = System.currentTimeMillis();

		// true only when the device type was switched to Common
		boolean result = false;
		File xmlClient = null;
		File xmlServer = null;
		File xmlDevice = null;

		RemoteClient rc = null;

		try
		{
			// The handler is keyed by deviceId. isValid after load reports whether that device is
			// in the loaded list.
			SerialFileHandler sfh = new SerialFileHandler(deviceId);

			xmlClient = new File(String.format("%s/cache/%s", BaseApplication.getInstance().getApplicationInfo().dataDir, "sunmi_elzab.xml"));
			xmlDevice = new File(String.format("%s/cache/%s", BaseApplication.getInstance().getApplicationInfo().dataDir, deviceId + ".xml"));
			xmlServer = new File(String.format("%s/cache/%s", BaseApplication.getInstance().getApplicationInfo().dataDir, "sunmi_vendor.xml"));

			// checkNeeded stays true until a list accepts the device. elzabClient records whether
			// that acceptance came from the SFTP list.
			boolean checkNeeded = true;
			boolean elzabClient = true;

			rc = RemoteClient.connectSftp(elzabHost, elzabUser, elzabPassword, "seriale", 22, elzabKeyName, elzabKeyPassword, callback);
			rc.download("sunmi_elzab.xml", xmlClient);
			sfh.load(xmlClient);

			if (sfh.isValid())
				checkNeeded = false;

			if (checkNeeded)
			{
				// device not on the Elzab list, check the own list
				elzabClient = false;

				try
				{
					// The SFTP session is closed before the same variable is reused for the FTPS
					// connection. A close failure is only logged.
					if (rc.isConnected())
						rc.disconnect(true);
				}
				catch (Throwable tr)
				{
					logger.log(Level.INFO, "Błąd przy próbie zamykania połączenia z serwerem rejestracyjnym Elzab");
				}

				// Connects with the primary host, then a fallback built from secondaryMode with
				// the tertiary host and port.
				rc = RemoteClient.connectFtps(keystoreAsset, keystorePassword, primaryMode, primaryHost, primaryPort, secondaryMode, tertiaryHost, tertiaryPort, loginUser, loginPassword, callback);
				try
				{
					// The change, then create-and-change pattern makes the folder exist on first
					// use.
					rc.changeDirectory("ElzabSerial");
				}
				catch (Exception ex)
				{
					rc.createDirectory("ElzabSerial");
					rc.changeDirectory("ElzabSerial");
				}

				rc.download("sunmi_vendor.xml", xmlServer);
				sfh.load(xmlServer);

				if (sfh.isValid())
					checkNeeded = false;
			}

			if (checkNeeded)
			{
				logger.log(Level.INFO, "Kasa bez możliwości rejestracji");

				throw new Exception(activity.getString(StringRes.registrationNotPossible));
			}
			else
			{
				logger.log(Level.INFO, "Kasa gotowa do rejestracji");

				// The stale local copy is deleted first, so a failed download below cannot leave
				// old contents to be re-encrypted.
				xmlDevice.delete();

				try
				{
					rc.changeDirectory(deviceId);
				}
				catch (Exception ex)
				{
					rc.createDirectory(deviceId);
					rc.changeDirectory(deviceId);
				}

				try
				{
					// A device without a previous file on the server is not an error.
					rc.download(deviceId + ".xml", xmlDevice);
				}
				catch (Exception ex)
				{
				}

				sfh.encrypt(xmlDevice, Connectivity.getDeviceName());

				sfh.setKey(Connectivity.getDeviceName());

				sfh.save(xmlDevice);

				// verifyLicense accepts only this exact layout: keyName set to "1" and the
				// checksum computed over deviceId.
				licenseStore.resetTable(SerialTable.SerialElzab);
				licenseStore.insertRecord(SerialTable.SerialElzab, keyName, "1", "", "true");
				licenseStore.insertRecord(SerialTable.SerialElzab, "SerialNo", deviceId, "", "true");
				licenseStore.storeChecksum(SerialTable.SerialElzab, deviceId);
				licenseStore.close();



				rc.upload(xmlDevice);

				// Must run before the finally block, because sendSerializationData uploads the
				// cached sunmi_elzab.xml that the cleanup deletes.
				if (elzabClient)
					sendSerializationData(callback);
			}

			endTime = System.currentTimeMillis();
			logger.log(Level.INFO, "" + activity.getString(StringRes.registrationTime) + " " + (double) (endTime - startTime) / 1000 + " " + activity.getString(StringRes.seconds));

			// Switching the stored device type to Common changes which getDeviceId and license
			// branches apply from then on.
			if (elzabClient == false && BaseApplication.getInstance().getDeviceType().getModel().isAnyOf(DeviceModel.Sunmi))
			{
				SharedPreferences.Editor editor = BaseApplication.getInstance().getDefaultPrefs().edit();
				editor.putString("Basic/AndroPos_DeviceType", DeviceModel.Common.toString());
				editor.commit();

				result = true;

				dialogs.showAlertText(activity, "Info", activity.getString(StringRes.registrationSuccessDeviceChanged));
			}
			else
				dialogs.showAlertText(activity, "Info", activity.getString(StringRes.registrationSuccess));
		}
		catch (Exception ex)
		{
			if (showErrors)
			{
				logger.log(Level.SEVERE, ex.toString(), ex);
				dialogs.showError(activity, StringRes.errorTitle, StringRes.registrationError, ex);
			}
		}
		catch (Throwable tr)
		{
			logger.log(Level.SEVERE, tr.toString(), tr);

			if (showErrors)
				dialogs.showError(activity, StringRes.errorTitle, StringRes.unexpectedError, tr);
		}
		finally
		{
			try
			{
				// Both downloaded lists are removed. The device XML may remain if
				// sendSerializationData did not run.
				if (xmlClient != null && xmlClient.exists())
					xmlClient.delete();

				if (xmlServer != null && xmlServer.exists())
					xmlServer.delete();

				if (rc != null && rc.isConnected())
					rc.disconnect(true);
			}
			catch (Throwable tr)
			{
				if (showErrors)
					dialogs.showError(activity, StringRes.errorTitle, StringRes.unexpectedError, tr);
			}
		}

		return result;
	}

	/**
	 * Uploads the cached SFTP list to ElzabSerial on the FTPS server, and the device XML to a
	 * per-device folder. The local device file is deleted after upload. Returns at once if neither
	 * file exists, and any failure is only logged.
	 */
	public void sendSerializationData(ResourceCallback callback)
	{
		File xmlClient = new File(String.format("%s/cache/%s", BaseApplication.getInstance().getApplicationInfo().dataDir, "sunmi_elzab.xml"));
		File xmlDevice = new File(String.format("%s/cache/%s", BaseApplication.getInstance().getApplicationInfo().dataDir, deviceId + ".xml"));

		if (!xmlClient.exists() && !xmlDevice.exists())
			return;

		logger.log(Level.INFO, "Próba wysyłki danych o serializacji");

		RemoteClient rc = null;
		try
		{
			rc = RemoteClient.connectFtps(keystoreAsset, keystorePassword, primaryMode, primaryHost, primaryPort, secondaryMode, tertiaryHost, tertiaryPort, loginUser, loginPassword, callback);

			try
			{
				rc.changeDirectory("ElzabSerial");
			}
			catch (Exception ex)
			{
				rc.createDirectory("ElzabSerial");
				rc.changeDirectory("ElzabSerial");
			}

			if (xmlClient.exists())
				rc.upload(xmlClient);

			if (xmlDevice.exists())
			{
				try
				{
					// When the folder has to be created, the file is uploaded, renamed with a
					// timestamp and uploaded again below. The new folder therefore holds a dated
					// copy and the current file.
					rc.changeDirectory("!SunmiVendor/" +deviceId);
				}

				catch (Exception ex)
				{
					rc.createDirectory("!SunmiVendor/" +deviceId);
					rc.changeDirectory("!SunmiVendor/" +deviceId);

					rc.upload(xmlDevice);

					rc.rename(deviceId + ".xml", deviceId + "_" + DateUtils.now().format2("yyyyMMdd_HHmm") + ".xml");
				}

				rc.upload(xmlDevice);
				xmlDevice.delete();
			}

			logger.log(Level.INFO, "Próba wysyłki danych o serializacji zakończona sukcesem");
		}
		catch (Exception ex)
		{
			logger.log(Level.WARNING, "Próba wysyłki danych o serializacji zakończona niepowodzeniem: " + ex.getLocalizedMessage());
		}
		finally
		{
			try
			{
				if (rc != null && rc.isConnected())
					rc.disconnect(true);
			}
			catch (Throwable tr)
			{
			}
		}
	}

	/**
	 * Runnable posted to the UI thread by askForInput. result stays null while the dialog is open,
	 * becomes the trimmed text on OK, and becomes an empty string on Cancel or on any error.
	 */
	private class SerialInputDialog implements Runnable
	{
		/**
		 * Written on the UI thread and polled from the registration thread. volatile makes the
		 * write visible to the polling loop.
		 */
		private volatile String result = null;
		private final String title;
		private final String message;
		private final Activity activity;
		private final boolean cancelable;

		public SerialInputDialog(Activity activity, String title, String message, boolean cancelable)
		{
			this.activity = activity;
			this.title = title;
			this.message = message;
			this.cancelable = cancelable;
		}

		private synchronized String getResult()
		{
			return result;
		}

		@SuppressWarnings("UnusedAssignment")
		@TargetApi(19)
		@Override
		public void run()
		{
			try
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setIcon(BaseApplication.getInstance().getDeviceType().isNovitusFamily() ? DialogIcons.novitusIcon : DialogIcons.defaultIcon);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(cancelable);

				final EditText editText = new EditText(activity);
				editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_TEXT);

				InputFilter[] filterArray = new InputFilter[1];
				// 29 characters is exactly 24 key characters plus five dashes.
				filterArray[0] = new InputFilter.LengthFilter(29);
				editText.setFilters(filterArray);

				// inserts a dash after every 4 characters of the key and keeps the dashes in place
				editText.addTextChangedListener(new TextWatcher()
				{
					// Holds the whole text as it was before the current change. The listener
					// restores it to undo rejected edits.
					String prevChar = "";

					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after)
					{
						prevChar = s.toString();
					}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count)
					{
						// Counts the characters after the last dash. Typing the fourth character
						// of a group at the end adds a dash, so "ABC" plus "D" becomes "ABCD-".
						int result = s.length() - s.toString().lastIndexOf("-") - 1;
						if (result == 4 && s.length() < 29 && before == 0 && (start + 1) == s.length())
						{
							editText.append("-");
							editText.setSelection(editText.getText().length());
						}

						// With five characters after the last dash, for example after the dash was
						// deleted, a dash is put back before the newly typed character. The
						// listener is removed meanwhile so setText does not re-enter it.
						result = s.length() - s.toString().lastIndexOf("-") - 1;
						if (result == 5 && s.length() < 29 && before == 0 && (start + 1) == s.length())
						{
							editText.removeTextChangedListener(this);
							editText.setText("" + prevChar + "-" + s.charAt(s.length() - 1));
							editText.setSelection(editText.getText().length());

							editText.addTextChangedListener(this);
						}

						if ((start + 1) < s.length() && before == 0 && s.length() > 0)
						{
							String toCursor = s.toString().substring(0, start);
							String fromCursor = s.toString().substring(start + 1, s.length());

							// Measures the group containing the inserted character. For example,
							// inserting X into "ABCD-EFGH-" after the E gives toCursor "ABCD-E" (6
							// - 4 = 2) and fromCursor "FGH-" (3), so the result is 5 and the
							// insertion is undone.
							result = toCursor.length() - toCursor.lastIndexOf("-") + fromCursor.indexOf("-");
							if (result == 5)
							{
								editText.removeTextChangedListener(this);
								editText.setText(prevChar);
								editText.addTextChangedListener(this);
								editText.setSelection(start);
							}
						}

						// A single deleted character in mid-text is looked up in the previous
						// text. If it was a dash, the text is restored and the cursor placed after
						// that dash.
						if (prevChar.length() > 1 && before == 1 && (start + 1) < s.length())
						{
							if (prevChar.charAt(start) == '-')
							{
								editText.removeTextChangedListener(this);
								editText.setText(prevChar);
								editText.addTextChangedListener(this);
								editText.setSelection(start + 1);
							}
						}
					}

					@Override
					public void afterTextChanged(Editable s)
					{
					}
				});

				builder.setView(editText);
				builder.setPositiveButton(StringRes.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Setting result ends the askForInput polling loop.
						result = editText.getText().toString().trim();
					}
				});

				builder.setNegativeButton(StringRes.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						result = "";
					}
				});

				Dialog pinDialog = builder.create();
				pinDialog.show();
				if (BaseApplication.getInstance().getDeviceType().isNovitusFamily() && BaseApplication.getInstance().isSdkAtLeast(19))
				{
					pinDialog.getWindow().getDecorView().setSystemUiVisibility(0x1706);
				}
			}
			catch (Throwable tr)
			{
				// Any failure while building the dialog still releases the waiting thread, which
				// then sees an empty result.
				result = "";
			}
		}
	}

}
