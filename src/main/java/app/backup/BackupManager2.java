/*
 * Backs up and restores the app's data files, either over an FTPS session held in the inherited
 * client or through a local folder. showError and sendFiles fill the static user, device,
 * directory and entry-list fields that every path reads, so both must run before any operation.
 * Each public entry point shows a wait dialog and hands the work to a background thread. An upload
 * first renames the server copies to .tmp names, then sends the files and deletes the .tmp copies.
 * A restore writes downloaded or copied files to local .tmp paths, and sendFiles moves those over
 * the live files when it runs.
 */
package app.backup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.datetime.CalendarDate;
import app.datetime.DateUtils;
import app.device.DeviceServiceBinder;
import service.api.IDeviceService;
import app.dialog.BaseApplication;
import app.dialog.DialogHandler;
import app.dialog.PrefsStore;
import app.dialog.WaitDialog;
import app.license.LicenseManager;
import app.logging.Logger;
import app.logging.LoggerFactory;
import app.common.CompletionListener;
import app.net.Connectivity;
import pl.com.galnolix.android.androbonownik.R;
import app.ui.progress.ProgressDialogReporter;
import app.util.TextUtils;
import app.xml.ExporterFactory;
import app.xml2.XmlExporter;
import app.xml2.XmlNode;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPSClient;
import resource.callback.ResourceCallback;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class BackupManager2 extends ServerConnection implements BackupService
{
	/**
	 * Static and reassigned by every constructor through initLogger, so all instances write
	 * through the logger made most recently.
	 */
	private static Logger log = null;
	/**
	 * Static, so the handler passed to the latest constructor serves every instance and every
	 * worker thread.
	 */
	private static DialogHandler dialogs = null;
	/**
	 * Set to true by sendFiles each time it moves a leftover .tmp file over its target.
	 */
	private boolean reloaded = false;
	/**
	 * Set by showError; forms the user level of every remote path.
	 */
	private static String userName2;
	/**
	 * Set by sendFiles; relative entry paths are resolved against it, and the archive, logcat and
	 * dump paths are built from it.
	 */
	private static String dataDir;
	/**
	 * Derived in sendFiles as dataDir + "/files/archiveLog.zip"; for example, dataDir "/data/x"
	 * gives "/data/x/files/archiveLog.zip".
	 */
	private static String archiveLogPath;
	private static String remoteHome;
	/**
	 * Set by showError from the license device id; it is the backup folder name unless a terminal
	 * has a non-empty customName.
	 */
	private static String deviceId;
	private static String customName;
	/**
	 * Replaced by each public entry point, and then read from worker threads for strings and
	 * dialogs.
	 */
	private Activity activity;
	/**
	 * Entry list from sendFiles; every backup and restore loop walks it, so the loops throw on a
	 * null list if sendFiles has not run.
	 */
	private static BackupFile[] logEntries;
	/**
	 * Stored as doubles of currentTimeMillis, so (endTime - startTime) / 1000.0 gives fractional
	 * seconds for the timing log lines.
	 */
	private double startTime;
	private double endTime;

	public BackupManager2(Logger parentLogger, DialogHandler dialogHandler)
	{		
		initLogger( parentLogger );
				
		dialogs = dialogHandler;
	}


	
	/**
	 * Packs every existing ftLog entry into the zip at archiveLogPath, each under its bare file
	 * name. Two log entries with the same name in different directories would give a duplicate
	 * entry name, which ZipOutputStream rejects with an exception.
	 */
	private void zipLogs(ResourceCallback progress)
	{
		FileInputStream fis;
		BufferedInputStream origin;
		
		int fileCnt = 0;
		
		startTime = System.currentTimeMillis();
	
		log.write( Level.INFO, "Rozpoczęcie archiwizacji danych logu" );
		
		try
		{
			FileOutputStream dest = new FileOutputStream( archiveLogPath );

			ZipOutputStream out = new ZipOutputStream( new BufferedOutputStream( dest ) );

			byte data[] = new byte[2048];

			// Only ftLog entries are archived here; data files are handled by the callers.
			for( BackupFile entry : logEntries )
			{
				if (entry.type == BackupFile.FileType.ftLog)
				{
					File file = resolveFile( entry.path );

					if ( file.exists() )
					{
						progress.onMessage( activity.getString( R.string.archiving_file ) + "\n[" + file.getName() + "]" );

						fis = new FileInputStream( file.getAbsolutePath() );

						origin = new BufferedInputStream( fis, 2048 );

						out.putNextEntry( new ZipEntry( file.getName() ) );

						fileCnt++;

						int count = 0;

						// read returns -1 at the end of the file, and the last chunk can be
						// shorter than 2048 bytes, so only count bytes are written.
						while ((count = origin.read( data, 0, 2048 )) != -1)
						{
							out.write( data, 0, count );
						}

						origin.close();
					}
				}
			}

			// Closing the zip stream writes the central directory and closes the underlying file
			// stream; without it the archive is unreadable.
			out.close();

			endTime = System.currentTimeMillis();

			log.write( Level.INFO, "Czas wykonania archiwizacji danych logu: " + ( endTime - startTime ) / 1000.0 + " sekund" );
		}
		catch( Exception e )
		{
			// An error is logged and shown only after at least one entry was started; a failure
			// before that, such as an uncreatable archive file, leaves fileCnt at 0 and passes
			// silently.
			if( fileCnt != 0 )
			{
				log.write( Level.SEVERE, e.getMessage() );

				dialogs.showException( activity, R.string.log_archive_error, e );
			}
		}
	}



	/**
	 * Returns true once the whole sequence has run, even if single files failed, because those
	 * failures go to backup.log and the summary dialog instead. Returns false when there is no
	 * connectivity or when anything throws. The sendLogs flag adds the zipped logs, and the
	 * showError flag controls dialogs and disconnect errors.
	 */
	private boolean performBackup( ResourceCallback progress, boolean sendLogs, boolean showError )
	{
		// Each failure is a triple of {file name, FTP reply code, reply text}, read by index when
		// the summaries are built.
		LinkedList<String[]> failures = new LinkedList<String[]>();
		boolean backupSuccess = false;
		String msg;

		if ( Connectivity.isAvailable() )
		{
			// Approximate backup start time
			startTime = System.currentTimeMillis();

			log.write( Level.INFO, "Rozpoczęcie archiwizacji danych" );

			try
			{
				String[] progressMsg;

				// Save the COM port settings and connect to the cloud space
				backupComPortSettings( activity );

				// Every later client call in this method relies on the session opened here.
				connect( progress, activity );

				progress.onMessage( activity.getString( R.string.backup_preparing ) );

				// Prepare base directories
				if ( hasValidServer())
				{
					prepareRemoteHomeDirs(client);
				}
				else
				{
					prepareRemoteDirs(client);
				}

				// Write the start of backup log
				logBackupMessage( "Próba wykonania archiwizacji danych" );

				// Restore files left under temporary names by an interrupted backup
				String[] remoteFileNames = fileNames( client.listFiles() );
				
				// The listing was taken before this loop. For a server holding "main.tmp" and
				// "main.db", main.db is deleted and main.tmp is renamed back to main.db, which
				// undoes an earlier run that stopped before its cleanup.
				for( BackupFile remoteFile : logEntries )
				{
					// Log and folder entries are skipped by the recovery, rename, upload and
					// cleanup loops alike, so only data entries take part in the .tmp scheme.
					if (remoteFile.type != BackupFile.FileType.ftLog && remoteFile.type != BackupFile.FileType.ftFolder)
					{
						File file = resolveFile( remoteFile.path );

						// If error file exists rename to a target file
						if ( containsName( tmpName( file.getName() ), remoteFileNames ) )
						{
							// If target file exists remove it
							if ( containsName( file.getName(), remoteFileNames ) )
							{
								// Remove the target file
								client.deleteFile( file.getName() );
							}

							client.rename( tmpName( file.getName() ), file.getName() );

							log.write( Level.INFO, "Przywrócenie danych z pliku tmp: " + file.getName() );
						}
					}
				}

				// Rename the current files to temporary names (just in case of errors during backup)
				for( BackupFile remoteFile : logEntries )
				{
					// Renaming keeps the previous server copy under its .tmp name until the upload
					// ends. Errors are swallowed and the rename result is ignored, so a file not
					// yet on the server is simply passed over.
					if (remoteFile.type != BackupFile.FileType.ftLog && remoteFile.type != BackupFile.FileType.ftFolder)
					{
						File file = resolveFile( remoteFile.path );

						try
						{
							client.rename( file.getName(), tmpName( file.getName() ));

							log.write( Level.INFO, "Utworzenie pliku tmp: " + tmpName( file.getName() ) );
						}
						catch(Exception e)
						{
							// do nothing
						}
					}
				}

				// Send data
				for( BackupFile sourceFile : logEntries )
				{
					if (sourceFile.type != BackupFile.FileType.ftLog && sourceFile.type != BackupFile.FileType.ftFolder)
					{
						File file = resolveFile( sourceFile.path );

						// Local files that do not exist are skipped without being recorded as
						// failures.
						if ( file.exists() )
						{
							progress.onMessage( activity.getString( R.string.archiving_file ) + "\n[" + sourceFile.path + "]" );

							log.write( Level.INFO, "Archwizacja pliku: " + sourceFile.path );

							try ( InputStream inputStream = new FileInputStream( file ) )
							{
								// The remote name comes from normalizedPath(), while the .tmp
								// names above are built from the bare file name.
								if ( !client.storeFile( sourceFile.normalizedPath(), inputStream ))
								{
									// The reply code and text are read right after the failed
									// storeFile, while they still describe that transfer.
									progressMsg = new String[]{sourceFile.path, Integer.toString( client.getReplyCode() ), client.getReplyString()};

									failures.add( progressMsg );
								}
								else
								{
									progressMsg = null;
								}
							}

							if( progressMsg != null )
							{
								msg = String.format( "Nie udało się archiwizować pliku: %s, Kod: %s, Przyczyna: %s", progressMsg[0], progressMsg[1], progressMsg[2]);
							}
							else
							{
								msg = "Zarchiwizowano plik: " + sourceFile.path;
							}

							logBackupMessage( msg );
							log.write( Level.INFO, msg );
						}
					}
				}

				// Send logs if needed
				if( sendLogs )
				{
					// The logcat dump is written before the zip is built, so the archive is
					// created after the dump step.
					dumpLogcat(); // Create the log dump
					zipLogs(progress); // Archive the log directory

					File file = new File( archiveLogPath );

					if( file.exists() )
					{
						progress.onMessage( activity.getString( R.string.archiving_file ) + "\n[" + file.getName() + "]" );

						log.write( Level.INFO, "Archwizacja pliku: " + file.getName() );

						try ( InputStream inputStream = new FileInputStream( file ) )
						{
							// The archive is stored under its bare name (archiveLog.zip) in the
							// device folder and takes no part in the .tmp scheme.
							if ( !client.storeFile( file.getName(), inputStream ))
							{
								progressMsg = new String[]{file.getName(), Integer.toString( client.getReplyCode() ), client.getReplyString()};

								failures.add( progressMsg );
							}
							else
							{
								progressMsg = null;
							}
						}

						if( progressMsg != null )
						{
							msg = String.format("Nie udało się archiwizować pliku: %s, Kod: %s, Przyczyna: %s", progressMsg[0], progressMsg[1], progressMsg[2]);
						}
						else
						{
							msg = "Zarchiwizowano plik: " + file.getName();
						}

						logBackupMessage( msg );
						log.write( Level.INFO, msg );
					}

					// The local archive is deleted whether or not the upload succeeded.
					file.delete(); // Delete archive
				}

				// Delete all the temporary files
				LinkedList<String[]> deleteFailures = new LinkedList<String[]>(); // Temporary files that could not be deleted

				progress.onMessage( activity.getString( R.string.deleting_temp_files ) );

				// The directory is listed again because the uploads changed it; only .tmp names
				// still present are deleted.
				remoteFileNames = client.listNames();

				for (BackupFile tmpFile : logEntries)
				{
					if (tmpFile.type != BackupFile.FileType.ftLog && tmpFile.type != BackupFile.FileType.ftFolder)
					{
						File file = resolveFile( tmpFile.path );

						if ( containsName( tmpName( file.getName()), remoteFileNames ) )
						{
							String fileName = tmpName( file.getName() );

							// Delete succeeded
							if (client.deleteFile( fileName ))
							{
								log.write( Level.INFO, "Usunięcie pliku tmp: " + tmpName( file.getName() ) );
							}
							// Delete failed
							else
							{
								// Save information about error

								progressMsg = new String[3];

								progressMsg[0] = file.getName();

								progressMsg[1] = Integer.toString( client.getReplyCode() );

								progressMsg[2] = client.getReplyString();

								deleteFailures.add( progressMsg );

								log.write( Level.WARNING, "Niepowodzenie usunięcia pliku tmp: " + tmpName( file.getName() ) );
							}
						}
					}
				}

				StringBuilder sendFailures = new StringBuilder( "" );

				// Error sending files
				if ( !failures.isEmpty() )
				{
					// Example of the text built here for one failure: "\n\n1). main.db\n\tKod:
					// 550\n\tPrzyczyna: ...".
					sendFailures.append( "\n\n" );

					for ( int i = 0; i < failures.size(); i++ )
					{
						progressMsg = failures.get( i );

						sendFailures.append( String.format("%d). %s\n", i + 1, progressMsg[0] ) );
						sendFailures.append( String.format("\tKod: %s\n", progressMsg[1] ) );
						sendFailures.append( String.format("\tPrzyczyna: %s\n", progressMsg[2] ) );
					}
				}

				StringBuilder deleteFailuresMsg = new StringBuilder( "" );

				// Error deleting files afterwards
				if ( !deleteFailures.isEmpty() )
				{
					deleteFailuresMsg.append( "\nBłąd podczas usuwania plików tymczasowych:\n\n" );

					for ( int i = 0; i < deleteFailures.size(); i++ )
					{
						progressMsg = deleteFailures.get( i );

						deleteFailuresMsg.append( String.format("%d). %s\n", i + 1, progressMsg[0] ) );
						deleteFailuresMsg.append( String.format("\tKod: %s\n", progressMsg[1] ) );
						deleteFailuresMsg.append( String.format("\tPrzyczyna: %s\n", progressMsg[2]) );
					}
				}

				// Set before the summary and the dialog, so upload or delete failures still count
				// as success for the caller.
				backupSuccess = true;

				// Write the result to the backup log
				if ( failures.isEmpty() && deleteFailures.isEmpty() )
				{
					logBackupMessage( "Archiwizacja danych zakończona poprawnie" );
				}
				else
				{
					logBackupMessage( "Archiwizacja następujących plików nie powiodła się: " + sendFailures + deleteFailuresMsg );
				}

				disconnect( showError );

				this.endTime = System.currentTimeMillis();

				log.write( Level.INFO, "Czas wykonania archiwizacji danych: " + ( this.endTime - this.startTime ) / 1000.0 + " sekund" );

				if ( showError )
				{
					String content;
					// The title embeds remotePath(), for example "HOME/user/dev" with a valid
					// server or "user/dev" without one.
					String title = activity.getString( R.string.backup_success, remotePath() );

					if ( failures.isEmpty() && deleteFailures.isEmpty() )
					{
						content = title;
					}
					else
					{
						// With any failure, the dialog shows the failure text followed by both
						// lists in place of the success title.
						content = activity.getString( R.string.backup_failed ) + sendFailures +  deleteFailuresMsg;
					}

					dialogs.showAlertText( activity, activity.getString( R.string.backup_title ), content );
				}
			}
			catch ( Exception e )
			{
				log.writeException( Level.SEVERE, e.getMessage(), e );

				if ( showError )
				{
					dialogs.showException( activity, R.string.backup_error, e );
				}
			}
			catch ( Throwable t )
			{
				// Errors that are not Exceptions get their own message resource.
				log.writeException( Level.SEVERE, t.getMessage(), t );

				if ( showError )
				{
					dialogs.showException( activity, R.string.backup_unexpected_error, t );
				}
			}
			finally
			{
				// Also runs after the normal path, which already called disconnect. The client !=
				// null && client.isConnected() test in disconnect guards both calls.
				disconnect( showError );

				// Runs after every attempt that passed the connectivity check, whether it
				// succeeded or not.
				cleanRadLogDirs();
			}
		}
		else
		{
			if ( showError )
			{
				dialogs.showFailure( activity, R.string.backup_no_connection );
			}
		}

		return backupSuccess;
	}



	// Create and enter the home, user and device directories
	private void prepareRemoteHomeDirs(FTPSClient client) throws IOException
	{
		if ( !client.changeWorkingDirectory( remoteHome ))
		{
			client.makeDirectory( remoteHome );
	
			client.changeWorkingDirectory( remoteHome );
		}
	
		if ( !client.changeWorkingDirectory( userName2 ))
		{
			client.makeDirectory( userName2 );
			client.changeWorkingDirectory( userName2 );
		}
		
		String backupDirName = getBackupFolderName();
		
		if ( !client.changeWorkingDirectory( backupDirName ))
		{
			client.makeDirectory( backupDirName );
			client.changeWorkingDirectory( backupDirName );
		}
	}



	// Create and enter the user and device directories
	private void prepareRemoteDirs(FTPSClient client) throws IOException
	{
		if ( !client.changeWorkingDirectory( userName2 ))
		{
			client.makeDirectory( userName2 );
	
			client.changeWorkingDirectory( userName2 );
		}

		
		String backupDirName = getBackupFolderName();
		
		if ( !client.changeWorkingDirectory( backupDirName) )
		{
			client.makeDirectory( backupDirName );
	
			client.changeWorkingDirectory( backupDirName );
		}
	}



	/**
	 * Absolute paths are used as they are, and others are placed under dataDir; "files/db/main.db"
	 * becomes dataDir/files/db/main.db.
	 */
	private File resolveFile( String path )
	{
		return path.startsWith( "/" ) ? new File( path ) : new File( dataDir, path );
	}



	/**
	 * The regex removes the last dot and what follows it to the end: "main.db" becomes "main.tmp"
	 * and "a.b.c" becomes "a.b.tmp", while a name with no dot just gets ".tmp". The character
	 * class also matches '/', so "dir.d/file" becomes "dir.tmp", and "a.db" and "a.xml" share the
	 * name "a.tmp".
	 */
	private String tmpName( String fileName )
	{
		return fileName.replaceFirst( "[.][^.]+$", "" ) + ".tmp";
	}



	/**
	 * Acts only for manual runs when the Basic/TestMode preference is true: it asks the user and
	 * stores whether YES was chosen as Auxiliary/SaveCloudConnection.
	 */
	private void saveCloudConnection( Activity activity, boolean manual )
	{
		if ( manual )
		{
			BaseApplication app = BaseApplication.getInstance();
			PrefsStore prefs = app.getPrefs();

			if ( prefs.lookupBoolean( "Basic", "TestMode", false ))
			{
				DialogHandler.ButtonResult result = dialogs.showConfirm( activity, R.string.test_mode_title, R.string.save_cloud_connection_question, false );

				try
				{
					prefs.putBoolean( "Auxiliary", "SaveCloudConnection", result == DialogHandler.ButtonResult.YES );

					prefs.apply();
				}
				catch ( RuntimeException e )
				{
					log.writeException( Level.SEVERE, "Nie powiódł się zapis parametru SaveCloudConnection", e );
				}
			}
		}
	}



	// Recursive directory delete
	private void cleanRadLogDirs()
	{
		// Runs only on terminal devices. For each ftRadLog entry the whole parent directory goes,
		// together with any other files in it; a relative entry such as "x.log" has dataDir itself
		// as its parent.
		if ( isDeviceSupported() )
		{
			// Remove the parent directories of the RadLog files
			for( BackupFile remoteFile : logEntries )
			{
				if (remoteFile.type == BackupFile.FileType.ftRadLog)
				{
					File file = resolveFile( remoteFile.path );

					String parent = file.getParent();

					if ( parent != null )
					{
						File dir = new File( parent );

						if ( dir.isDirectory() )
						{
							TextUtils.deleteDirectory( dir );
						}
					}
				}
			}
		}
	}



	/**
	 * Logs out and then disconnects in a finally block, so the socket closes even if logout
	 * throws. Every Throwable is caught, and it is shown only when the manual flag is set.
	 */
	private void disconnect( boolean manual )
	{
		try
		{
			// This check makes repeated calls harmless once the session is closed.
			if ( client != null && client.isConnected())
			{
				log.write( Level.INFO, "Rozłączanie" );

				try
				{
					client.logout();
				}
				finally
				{
					client.disconnect();
				}
			}
		}
		catch ( Throwable t )
		{
			if ( manual )
			{
				dialogs.showException( activity, R.string.disconnect_error, t );
			}
		}
	}



	/**
	 * Deletes any earlier dump and runs logcat with -d, so it dumps the current buffer and exits.
	 * waitFor blocks until the file is written. Failures are only logged.
	 */
	private void dumpLogcat()
	{
		try
		{
			// The dump is written to dataDir/files/log/logcat.log.
			File logDumpFile =  new File( dataDir, "files/log/logcat.log" );

			logDumpFile.delete();

			String command = "logcat -d -vthreadtime -f" + logDumpFile.getAbsolutePath();

			Runtime.getRuntime().exec( command ).waitFor();
		}
		catch ( Exception e )
		{
			log.writeException( Level.SEVERE, "Błąd archiwizacji logu systemowego logcat.log", e );
		}
	}



	private String getBackupFolderName()
	{
		// customName takes effect only on terminal devices and only when it is not null or empty;
		// in every other case deviceId is the folder name.
		if ( BaseApplication.getInstance().getDeviceType().isTerminal() && !(customName == null || customName.isEmpty()) )
		{
			return customName;
		}
		
		return deviceId;
	}




	/**
	 * Changes into remotePath and then userName2, and returns the entries there that do not start
	 * with a dot. Returns null with no connectivity or after any error, which has already been
	 * logged and shown, so callers must test for null.
	 */
	private String[] listRemoteFiles(ResourceCallback progress, String remotePath )
	{
		if (Connectivity.isAvailable())
		{
			try
			{
				connect(progress, activity);

				progress.onMessage(activity.getString(R.string.listing_backups));

				if (!client.changeWorkingDirectory(remotePath))
				{
					// A missing directory is turned into an exception so that it reaches the
					// shared error dialog.
					throw new Exception(activity.getString(R.string.remote_dir_missing));
				}

				if (!client.changeWorkingDirectory(userName2))
				{
					throw new Exception(activity.getString(R.string.remote_dir_missing));
				}

				String[] array = fileNames(client.listFiles());

				List<String> fileList = new ArrayList<String>();

				for (String fileName : array)
				{
					// Skip hidden entries
					if (!fileName.startsWith("."))
					{
						fileList.add(fileName);
					}
				}

				return fileList.toArray(new String[fileList.size()]);
			}
			catch (Exception e)
			{
				log.writeException( Level.SEVERE, e.getMessage(), e );

				dialogs.showException( activity, R.string.list_backups_error, e );
			}
			catch (Throwable t)
			{
				log.writeException( Level.SEVERE, t.getMessage(), t );

				dialogs.showException( activity, R.string.list_backups_unexpected_error, t );
			}
			finally
			{
				try
				{
					// Disconnect
					if (client.isConnected())
					{
						client.disconnect();
					}
				}
				catch (Throwable t)
				{
					dialogs.showException( activity, R.string.list_disconnect_error, t );
				}
			}
		}
		else
		{
			dialogs.showFailure( activity, R.string.list_no_connection );
		}

		return null;
	}

	

	/**
	 * Returns 0 unless the listing has exactly one entry and it is a file.
	 */
	private long remoteFileSize( String file ) throws IOException
	{
		FTPFile[] fileArray = client.listFiles( file );
		// logBackupMessage uses this call as an existence probe and relies only on whether it
		// throws.
		return fileArray.length == 1 && fileArray[0].isFile() ? fileArray[0].getSize() : 0;
	}



	private String remotePath()
	{
		// Example: with remoteHome "HOME", userName2 "user" and folder "dev" the result is
		// "HOME/user/dev", and with an invalid server it is "user/dev".
		return ( hasValidServer() ? remoteHome + "/" : "" ) + userName2 + "/" + getBackupFolderName();
	}



	private int notificationIcon()
	{
		return BaseApplication.getInstance().getDeviceType().isTerminal() ? R.drawable.ic_terminal : R.drawable.ic_default;
	}



	private File createBackupDir( File rootDir )
	{
		// Produces "Backup/bkp_" plus a timestamp in yyyy-MM-dd_HHmmss form under rootDir. The
		// resolution is one second, so two backups in the same second share a folder.
		return new File( rootDir, "Backup/bkp_" + DateUtils.now().format2( "yyyy-MM-dd_HHmmss" ));
	}



	// Download and parse the version information file from the server
	private XmlNode readVersionInfoFromArchive( ResourceCallback progress )
	{
		XmlNode node = null;

		try
		{
			for( BackupFile remoteFile : logEntries )
			{
				if (remoteFile.type == BackupFile.FileType.ftFileInfo)
				{
					progress.onMessage( activity.getString( R.string.downloading_file ) + "\n[" + remoteFile.path + "]" );

					log.write( Level.INFO, "Ściągnięcie pliku z informacją o wersji: " + remoteFile.path );

					File file = resolveFile( remoteFile.path );

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					client.retrieveFile( file.getName(), baos );

					baos.close();

					ByteArrayInputStream bais = new ByteArrayInputStream( baos.toByteArray() );

					XmlExporter exporter = new ExporterFactory().create();

					XMLReader xr = XMLReaderFactory.createXMLReader();

					xr.setFeature( "http://xml.org/sax/features/external-general-entities", false );

					xr.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

					xr.setContentHandler( exporter );

					xr.setErrorHandler( exporter );

					xr.parse( new InputSource( bais ) );

					node =  exporter.getRoot();

					// Only the first ftFileInfo entry is read.
					break;
				}
			}
		}
		catch ( Exception e )
		{
			log.write( Level.SEVERE, "Błąd importu pliku z informacją o wersji" );
		}

		return node;
	}



	/**
	 * Parses the first ftFileInfo entry found by bare name in dir, and walks logEntries to find
	 * it. A missing file throws internally and ends in null, so the caller skips the version
	 * check.
	 */
	private XmlNode readVersionInfoFromDir( File dir, BackupFile[] files )
	{
		XmlNode root = null;

		InputStream in = null;

		try
		{
			for( BackupFile remoteFile : logEntries )
			{
				if (remoteFile.type == BackupFile.FileType.ftFileInfo)
				{
					File verFile = new File( dir, new File( remoteFile.path ).getName() );

					if ( verFile.exists() )
					{
						in = new FileInputStream( verFile );

						XmlExporter exporter = new ExporterFactory().create();

						XMLReader xr = XMLReaderFactory.createXMLReader();

						xr.setFeature( "http://xml.org/sax/features/external-general-entities", false );

						xr.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );

						xr.setContentHandler( exporter );

						xr.setErrorHandler( exporter );

						xr.parse( new InputSource( in ) );

						root = exporter.getRoot();

						in.close();

						break;
					}
					else
					{
						throw new Exception( "Brak pliku appinfo.xml" );
					}
				}
			}
		}
		catch ( Exception e )
		{
			log.write( Level.SEVERE, "Błąd odczytu pliku z informacją o wersji" );
		}

		return root;
	}



	/**
	 * Exact, case-sensitive linear match; an empty array gives false.
	 */
	private boolean containsName( String fileName, String fileNames[] )
	{
		for( String name : fileNames )
		{
			if( name.equals( fileName ) )
			{
				return true;
			}
		}

		return false;
	}



	private boolean isDeviceSupported()
	{
		return BaseApplication.getInstance().getDeviceType().isTerminal();
	}



	private boolean hasValidServer()
	{
		// A home needs at least 3 characters and must not be "DEMO"; for example, "AB" or null
		// gives false, and the home level is then left out of remote paths.
		return remoteHome != null && remoteHome.length() >= 3 && !remoteHome.equals( "DEMO" );
	}



	private String formatLogLine( String msg )
	{
		String line;

		// Example line: "<yyyy-MM-dd HH:mm:ss.SSS> 0000 AND INFO    user: message" ended with
		// CRLF.
		line =  "" +  
				DateUtils.now().format2( "yyyy-MM-dd HH:mm:ss.SSS") + " " +
				"0000" + " " +
				"AND" + " " +
				"INFO    " +
				userName2 + ": " +
				msg + "\r\n";

		return line;
	}



	/**
	 * Appends one formatted line to backup.log in the current working directory. Every error is
	 * only logged, so problems with the log never stop a backup or restore.
	 */
	private void logBackupMessage( String msg )
	{
		try
		{
			try
			{
				// Check if the .log file exists
				remoteFileSize( "backup.log" );
			}
			catch( Exception e )
			{
				// Reached only when the probe throws: an empty local file is created, uploaded as
				// "/backup.log" and then deleted locally.
				File logFile = new File( dataDir + "/backup.log" );

				logFile.createNewFile();

				InputStream inputStream = new FileInputStream( logFile );

				client.storeFile( "/backup.log", inputStream );

				inputStream.close();

				logFile.delete();
			}

			String msg2 = formatLogLine( msg );

			// Append to the .log file
			InputStream inputStream = new ByteArrayInputStream( msg2.getBytes( "UTF-8" ));

			// The line is sent as UTF-8 so that the Polish characters survive.
			client.appendFile( "backup.log", inputStream );
		}
		catch(Exception e)
		{
			log.writeException( Level.SEVERE, e.getMessage(), e );
		}
	}



	/**
	 * The remoteHome parameter shadows the static field; null skips that level, giving
	 * remoteHome/userName2/remoteDir or userName2/remoteDir. Databases and config files are
	 * downloaded only to local .tmp paths, so the live files stay untouched here. The version flag
	 * skips the compatibility check, and the restore flag picks the final message.
	 */
	private boolean restoreData( ResourceCallback progress, String remoteHome, String remoteDir, boolean version, boolean restore )
	{
		boolean result;

		if ( Connectivity.isAvailable() )
		{
			result = false;

			startTime = System.currentTimeMillis();

			log.write( Level.INFO, "Rozpoczęcie przywracania danych" );

			try
			{
				// Connect to the cloud space
				connect( progress, activity );

				progress.onMessage( activity.getString( R.string.restore_preparing ) );

				if( remoteHome != null && !client.changeWorkingDirectory( remoteHome ))
				{
					throw new Exception( activity.getString( R.string.remote_dir_missing ) );
				}

				if( !client.changeWorkingDirectory( userName2 ))
				{
					throw new Exception( activity.getString( R.string.remote_dir_missing ) );
				}

				if( !client.changeWorkingDirectory( remoteDir ))
				{
					throw new Exception( activity.getString( R.string.remote_dir_missing ) );
				}

				// Write to backup log
				logBackupMessage( "Próba wykonania przywracania danych (" + ( remoteHome == null ? "niezarejestrowany" :  remoteHome + " - " + remoteDir ) + ")" );

				// Check if all the main files are there
				String[] fileNames = fileNames( client.listFiles() );

				// Fails before any download if a database or version-info entry is missing on the
				// server, so a partial backup is never fetched.
				for( BackupFile remoteFile : logEntries )
				{
					if ( remoteFile.type == BackupFile.FileType.ftDatabase || remoteFile.type == BackupFile.FileType.ftFileInfo )
					{
						File file = resolveFile( remoteFile.path );

						if ( !containsName( file.getName(), fileNames ) )
						{
							throw new Exception( activity.getString( R.string.backup_file_missing ) + file.getName() );
						}
					}
				}

				// Check app version compatibility
				if ( !version )
				{
					// Read backup version from the server
					XmlNode node = readVersionInfoFromArchive( progress );

					// A version file that cannot be read yields null, and the restore then goes on
					// without the check.
					if ( node != null )
					{
						checkVersionCompatibility( node );
					}
				}

				// Download the database and config files under temporary names
				for( BackupFile remoteFile : logEntries )
				{
					if ( remoteFile.type == BackupFile.FileType.ftDatabase || remoteFile.type == BackupFile.FileType.ftConfig )
					{
						progress.onMessage( activity.getString( R.string.downloading_file ) + "\n[" + remoteFile.path + "]" );

						log.write( Level.INFO, "Ściągnięcie pliku: " + remoteFile.path );

						File file = resolveFile( remoteFile.path );

						// For example, "files/db/main.db" is written to dataDir/files/db/main.tmp.
						File tempFile = resolveFile( tmpName( remoteFile.path ) );

						// Config files missing on the server are skipped; databases were already
						// required above.
						if ( containsName( file.getName(), fileNames ) )
						{
							// Parent directories are created because a relative entry may point to
							// a subfolder that does not exist yet.
							tempFile.getParentFile().mkdirs();

							OutputStream outputStream = new FileOutputStream( tempFile );

							// A file not delivered whole is deleted, so sendFiles never moves it over the live one
							boolean retrieved = false;

							try
							{
								retrieved = client.retrieveFile( file.getName(), outputStream );
							}
							finally
							{
								outputStream.close();

								if ( !retrieved )
								{
									tempFile.delete();
								}
							}

							if ( !retrieved )
							{
								throw new Exception( String.format( "Nie udało się przywrócić pliku: %s, Kod: %s, Przyczyna: %s", file.getName(), client.getReplyCode(), client.getReplyString() ) );
							}

							logBackupMessage( "Przywrócono plik: " + file.getName() );
						}
					}
				}

				result = true;

				progress.onMessage( "" );

				logBackupMessage( "Przywracanie danych zakończone poprawnie" );

				this.endTime = System.currentTimeMillis();

				log.write( Level.INFO, "Czas wykonania przywracania danych: " + ( this.endTime - this.startTime ) / 1000.0 + " sekund" );

				progress.onMessage( activity.getString( R.string.restore_finishing ) );

				dialogs.showCustomMessage
				(
						activity,
						activity.getString( R.string.backup_title ),
						activity.getString( restore ? R.string.restore_done_latest : R.string.restore_done ),
						activity.getString( R.string.confirm_button ),
						"",
						5000,
						"",
						notificationIcon()
				);
			}
			catch( BackupException e )
			{
				// Raised by checkVersionCompatibility when the backup's version code is newer than
				// the installed one; this shows a warning and not an error dialog.
				result = false;

				String msg = activity.getString( R.string.backup_version_too_new, e.backupValue, e.currentValue );

				log.write( Level.WARNING, msg );

				dialogs.showIconText( activity, activity.getString( R.string.warning_title ), msg );
			}
			catch ( Exception e )
			{
				result = false;

				log.writeException( Level.SEVERE, e.getMessage(), e );

				dialogs.showException( activity, R.string.restore_error, e );
			}
			catch ( Throwable t )
			{
				result = false;

				log.writeException( Level.SEVERE, t.getMessage(), t );

				dialogs.showException( activity, R.string.restore_unexpected_error, t );
			}
			finally
			{
				try
				{
					// Disconnect from the cloud space
					if ( client.isConnected() )
					{
						client.disconnect();
					}
				}
				catch ( Throwable t )
				{
					dialogs.showException( activity, R.string.restore_disconnect_error, t );
				}
			}
		}
		else
		{
			result = false;

			dialogs.showFailure( activity, R.string.restore_no_connection );
		}

		return result;
	}



	// Save the COM port settings into the preferences
	private void backupComPortSettings(Activity activity)
	{
		BaseApplication app = BaseApplication.getInstance();

		if ( BaseApplication.getInstance().getDeviceType().isTerminal() )
		{
			try
			{
				DeviceServiceBinder binder = new DeviceServiceBinder( activity );

				PrefsStore prefs = app.getPrefs();

				prefs.putString("PortSettings", "COM1", binder.getPortSettings( 1 ) );
				prefs.putString("PortSettings", "COM2", binder.getPortSettings( 2 ));
				prefs.putString("PortSettings", "COM3", binder.getPortSettings( 3 ));
				prefs.putString("PortSettings", "PC2", binder.getPortSettings( 12 ) );

				IDeviceService service = binder.getService();

				if ( service != null )
				{
					prefs.putString( "PortSettings", "PC2map", String.valueOf( service.getPortMapping( 12 ) ));
				}

				prefs.apply();

				binder.disconnect();
			}
			catch ( Exception e )
			{
				log.writeException( Level.SEVERE, "Błąd podczas archiwizacji parametrów portów COM", e );
			}
		}
	};



	/**
	 * Posts the dialog to the UI thread and polls every 100 ms while the result is -1, so it must
	 * run on a worker thread; on the UI thread the dialog could never be shown. Returns the chosen
	 * index, or 9999 when Cancel was pressed.
	 */
	private int showChoiceDialog( final Activity activity, String title, String[] items, boolean upperCase )
	{
		ChoiceDialogTask task = new ChoiceDialogTask( activity, title, items, upperCase );

		activity.runOnUiThread( task );

		while ( task.getResult() == -1 )
		{
			TextUtils.sleep( 100 );
		}

		return task.getResult();
	};



	/**
	 * Throws only when both version codes are positive and the backup's is greater. For example,
	 * backup 42 against installed 40 throws, while a missing AppVersionCode parses to 0 and
	 * passes. If the package lookup fails, currCode stays 0 and the check is skipped.
	 */
	private void checkVersionCompatibility( XmlNode root ) throws BackupException
	{
		String currVer = "";
		int currCode = 0;

		try
		{
			PackageInfo pkgInfo = BaseApplication.getAppContext().getPackageManager()
					.getPackageInfo( BaseApplication.getAppContext().getPackageName(), 0 );

			currVer = pkgInfo.versionName;

			currCode = pkgInfo.versionCode;
		}
		catch ( PackageManager.NameNotFoundException e )
		{
		}

		String backupVer = root.getChildValue( "AppVersion" );

		int backupCode = TextUtils.parseInt( root.getChildValue( "AppVersionCode" ), 0 );

		if ( backupCode > 0 && currCode > 0 && backupCode > currCode )
		{
			throw new BackupException( backupCode, backupVer, currCode, currVer );
		}
	}



	/**
	 * Calls parent.onComplete before the upload and completion.onSuccess only when performBackup
	 * returns true. Any Throwable leads to onCancel on the activity, an error dialog when manual,
	 * and onFailure. An activity that implements OnCancelListener receives onCancel(null) as its
	 * end signal on both paths.
	 */
	public void startBackup( final Activity activity, final ResourceCallback progress, final BackupCallback parent, final CompletionListener completion, boolean manual )
	{
		try
		{
			boolean sendLogs = false;

			saveCloudConnection( activity, manual );

			boolean test = true;

			if ( test )
			{
				sendLogs = true;
			}

			if ( sendLogs )
			{
				if ( parent != null )
				{
					parent.onComplete( progress );
				}

				progress.onMessage( activity.getString( R.string.backup_starting ) );

				// The manual flag becomes performBackup's showError, so automatic runs show no
				// dialogs.
				if ( performBackup( progress, sendLogs, manual ) && completion != null )
				{
					progress.onMessage( activity.getString( R.string.backup_finished ) );

					completion.onSuccess( null );
				}
			}
			else
			{
				if ( manual )
				{
					dialogs.showWarning( activity, R.string.backup_cancelled );
				}

				if ( completion != null )
				{
					completion.onFailure( null );
				}
			}

			if ( activity instanceof DialogInterface.OnCancelListener )
			{
				((DialogInterface.OnCancelListener)activity).onCancel(null);
			}
		}
		catch ( Throwable t )
		{
			if ( activity instanceof DialogInterface.OnCancelListener )
			{
				((DialogInterface.OnCancelListener)activity).onCancel(null);
			}

			if ( manual )
			{
				BaseApplication.getProvider().showException( activity, R.string.backup_failed, t );
			}

			if ( completion != null )
			{
				completion.onFailure( null );
			}
		}
	}



	// Registers the data files and brings back files left under temporary names
	@Override
	public void sendFiles(String dir, BackupFile[] logFiles )
	{
		// Must run before any backup or restore, because every loop and path here reads these
		// statics.
		logEntries = logFiles;
		dataDir = dir;
		archiveLogPath = dataDir + "/files/archiveLog.zip";

		// Every entry type is checked, logs included. For "files/db/main.db" with main.tmp
		// present, main.db is deleted and main.tmp is renamed to it; this is how restored files
		// reach their live paths. The renameTo result is ignored.
		for( BackupFile backupFile : logEntries )
		{
			File targetFile = resolveFile( backupFile.path );
			File tempFile = resolveFile( tmpName( backupFile.path ));
			
			if ( tempFile.exists() )
			{
				try
				{
					if ( targetFile.exists() )
					{
						targetFile.delete();
					}
					
					tempFile.renameTo( targetFile );
					
					log.write( Level.WARNING, "Przeładowanie pliku: " + tempFile.getPath() );
					
					reloaded = true;
				}
				catch( Exception e )
				{
				}
			}
		}
	}



	@Override
	public void authorize(Activity activity, String remoteDir, String userName, boolean version, final CompletionListener completion )
	{
		this.activity = activity;

		WaitDialog waitDialog = new WaitDialog( this.activity );

		waitDialog.setIndeterminate( true );

		waitDialog.setCancelable( false );

		waitDialog.setProgressStyle( 0 );

		waitDialog.show();

		ProgressDialogReporter progress = new ProgressDialogReporter( waitDialog, activity );

		// The reporter wraps the non-cancelable wait dialog, so the user cannot leave until the
		// task releases it.
		Thread dataThread = new Thread( new RestoreFromCloudTask( activity, progress, remoteDir, userName, version, completion ) );

		dataThread.start();
	}



	@Override
	public void exportData( final Activity activity, final BackupCallback parent, final CompletionListener completion )
	{
		this.activity = activity;

		// Setup the waiting dialog
		WaitDialog waitDialog = new WaitDialog( this.activity );
		
		waitDialog.setIndeterminate( true );
		
		waitDialog.setCancelable( false );
		
		waitDialog.setProgressStyle( 0 );
		
		waitDialog.show();
		
		final ProgressDialogReporter reporter = new ProgressDialogReporter( waitDialog, activity );

		// Start background upload
		Thread dataThread = new Thread( new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// manual is always true here, so saveCloudConnection may ask its question and
					// errors are shown.
					startBackup( activity, reporter, parent, completion, true );
				}
				finally
				{
					// Released in finally, so the wait dialog closes even when startBackup throws.
					reporter.release();
				}
			}
		});
		
		dataThread.start();
	}



	@Override
	public void importData( File selectedDir, final Activity activity, final BackupCallback parent, final CompletionListener completion )
	{
		this.activity = activity;

		// Setup the waiting dialog
		WaitDialog waitDialog = new WaitDialog( this.activity );
		
		waitDialog.setIndeterminate( true );
		
		waitDialog.setCancelable( false );
		
		waitDialog.setProgressStyle( 0 );
		
		waitDialog.show();
		
		final ProgressDialogReporter reporter = new ProgressDialogReporter( waitDialog, activity );

		// Start backup
		Thread dataThread = new Thread(new BackupToFolderTask(selectedDir, activity, reporter, parent, completion));

		dataThread.start();
	}



	@Override
	public void showError( Activity activity, String userName, String limitName )
	{
		this.activity = activity;
		
		// These statics hold for every instance until the next call; remoteHome decides through
		// hasValidServer whether a home level is used.
		userName2 = userName;
		
		deviceId = LicenseManager.getDeviceId( activity );
		
		remoteHome = limitName;
	}



	@Override
	public void restoreBackup(File dir, final Activity activity, final boolean version, final CompletionListener completion, final boolean restore)
	{
		this.activity = activity;

		// Setup the waiting dialog
		WaitDialog waitDialog = new WaitDialog( this.activity );

		waitDialog.setIndeterminate(true);
		
		waitDialog.setCancelable(false);
		
		waitDialog.setProgressStyle(0);
		
		waitDialog.show();
		
		final ProgressDialogReporter reporter = new ProgressDialogReporter( waitDialog, activity );

		// Start background restore
		Thread dataThread = new Thread(new RestoreFolderTask(dir, activity, reporter, version, completion, restore));

		dataThread.start();
	}



	private class ChoiceDialogTask implements Runnable
	{
		/**
		 * A volatile handoff between the UI thread and the polling thread: -1 means pending, 0 or
		 * more is the chosen index, and 9999 means Cancel.
		 */
		private volatile int choice = -1;
		private final Activity activity;
		private final String title;
		private final String[] items;

		@SuppressLint("DefaultLocale")
		public ChoiceDialogTask( Activity activity, String title, String items[], boolean upper )
		{
			this.activity = activity;

			this.title = title;

			// Upper-casing fills a new array, so the caller's array, used later to pick the chosen
			// name, keeps its original case.
			if( upper )
			{
				this.items = new String[items.length];

				for( int i = 0; i < items.length; i++ )
				{
					this.items[i] = items[i].toUpperCase();
				}
			}
			else
			{
				this.items = items;
			}
		}

		private synchronized int getResult()
		{
			return choice;
		}



		@Override
		public void run()
		{
			try
			{
				AlertDialog.Builder alert = new AlertDialog.Builder( activity );

				alert.setIcon( notificationIcon() );

				alert.setTitle( title );

				alert.setCancelable( false );

				alert.setSingleChoiceItems( items, -1, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						// Assigning the choice ends the polling in showChoiceDialog.
						choice = which;

						dialog.dismiss();
					}
				} );

				alert.setNegativeButton( activity.getString( R.string.cancel ), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick( DialogInterface dialog, int which )
					{
						choice = 9999;

						dialog.dismiss();
					}
				});

				alert.show();
			}
			catch( Throwable t )
			{
				choice = -1;
			}
		}
	}



	/**
	 * Copies the log archive and every existing data entry into a new timestamped folder, then
	 * reports success. callback and completion are called without null checks, so both must be
	 * supplied.
	 */
	private class BackupToFolderTask implements Runnable
	{
		private final ResourceCallback progress;
		private final Activity activity;
		private final File folder;
		private final BackupCallback callback;
		private final CompletionListener completion;

		private BackupToFolderTask( File folder, Activity activity, ResourceCallback progress, BackupCallback callback, CompletionListener completion ) 
		{
			this.activity = activity;

			this.progress = progress;

			this.folder = folder;

			this.callback = callback;

			this.completion = completion;
		}



		@Override
		public void run()
		{
			try
			{
				saveCloudConnection( activity, true );
				
				callback.onComplete( progress );
				
				progress.onMessage( activity.getString( R.string.backup_preparing ) );
				
				TextUtils.sleep( 200 );
				
				// Save the COM port settings
				backupComPortSettings( activity );
				
				File backupDir = createBackupDir( folder );
				
				backupDir.mkdirs();

				// Logcat log backup
				progress.onMessage( activity.getString( R.string.archiving_system_log ) );
				
				dumpLogcat();
				
				DialogHandler.ButtonResult result = DialogHandler.ButtonResult.YES;

				if ( result == DialogHandler.ButtonResult.YES )
				{
					// zipLogs builds the archive at archiveLogPath, which is then copied into the
					// backup folder and deleted locally.
					zipLogs( progress );
					
					File logFile = new File( archiveLogPath );
					
					File target = new File( backupDir, "archiveLog.zip" );
					
					progress.onMessage( activity.getString( R.string.archiving_file ) + "\n[" + target.getName() + "]" );
					
					TextUtils.sleep( 200 );
					
					TextUtils.copyFile( logFile, target );

					logFile.delete();
				}
				else
				{
					dialogs.showAlertText( activity, activity.getString(R.string.folder_backup_title), activity.getString(R.string.logs_not_archived) );
				}
				
				// Data files backup
				for ( BackupFile file: logEntries )
				{
					if ( file.type != BackupFile.FileType.ftLog && file.type != BackupFile.FileType.ftFolder )
					{
						File sourceFile = resolveFile( file.path );
						
						if ( sourceFile.exists() )
						{
							// Files are copied by bare name, so two entries with the same name in
							// different directories overwrite each other in the backup folder.
							File target = new File ( backupDir, sourceFile.getName() );
							
							progress.onMessage( activity.getString( R.string.archiving_file ) + "\n[" + target.getName() + "]" );

							TextUtils.sleep( 200 );
							
							TextUtils.copyFile( sourceFile, target );
						}
					}
				}

				// Delete the memory dump file if it exists
				File file1 = new File( dataDir + "/files/log/dump_oom.hprof" );
					
				if ( file1.exists() )
				{
					try
					{
						file1.delete();	
					}
					catch ( Exception e )
					{
						log.write( Level.WARNING, "Błąd podczas kasowania pliku dump_oom.hprof. Przy kolejnej archiwizacji nastąpi ponowienie próby kasowania." );
					}							
				}
				
				progress.onMessage( "" );
				
				dialogs.showAlertText( activity, activity.getString(R.string.folder_backup_title), activity.getString(R.string.folder_backup_saved) + " " + backupDir.getPath() );
				
				completion.onSuccess( null );
			}
			catch ( Throwable t )
			{
				completion.onFailure( null );
				
				BaseApplication.getProvider().showException( activity, R.string.folder_backup_error, t );
			}
			finally
			{
				// Runs on success and on failure, like the cloud backup.
				cleanRadLogDirs();

				try
				{
					progress.release();
				}
				catch( Throwable e )
				{
				}
			}
		}

	}



	/**
	 * Checks for the database file in the chosen folder, optionally checks the version, and asks
	 * for confirmation unless restore is set. It then copies databases and config files to local
	 * .tmp paths, which sendFiles later moves over the live files. If the user declines, nothing
	 * is copied and completion is not called.
	 */
	private class RestoreFolderTask implements Runnable
	{
		private final ResourceCallback progress;
		private final Activity activity;
		private final File folder;
		private final boolean version;
		private final CompletionListener completion;
		private final boolean restore;

		private RestoreFolderTask( File folder, Activity activity, ResourceCallback progress, boolean version, final CompletionListener completion, boolean restore )
		{
			this.activity = activity;

			this.progress = progress;

			this.folder = folder;
			
			this.version = version;
			
			this.completion = completion;
			
			this.restore = restore;
		}



		@Override
		public void run()
		{			
			try
			{
				File file = null;
				
				// Check if main file exists
				for( BackupFile remoteFile : logEntries )
				{
					if (remoteFile.type == BackupFile.FileType.ftDatabase)
					{
						file = new File( folder, new File( remoteFile.path ).getName() );
						break;
					}
				}
				
				if ( file == null || !file.exists() )
				{
					throw new Exception( activity.getString( R.string.backup_file_missing ) + " " + file.getAbsolutePath() );
				}
				
				// The file's modification time is shown in the confirmation text as the backup's
				// date.
				CalendarDate time = DateUtils.fromMillis( file.lastModified() );

				if ( !version )
				{
					// Read backup version from the folder
					XmlNode node = readVersionInfoFromDir( folder, logEntries );
					
					if ( node != null )
					{
						checkVersionCompatibility( node );
					}
				}
				
				DialogHandler.ButtonResult result = null;

				if ( !restore )
				{
					String msg = activity.getString( R.string.restore_folder_confirm, time.format2( "yyyy-MM-dd HH:mm:ss" ) );

					result = BaseApplication.getProvider()
							.showConfirmText( activity, activity.getString( R.string.restore_title ), msg, false );
				}

				// When restore is true, result stays null and the confirmation is skipped.
				if( ( result != null && result == DialogHandler.ButtonResult.YES ) || restore )
				{
					progress.onMessage( activity.getString( R.string.restore_checking_files ) );

					// Check if all the main files are there
					for ( BackupFile remoteFile: logEntries )
					{
						if ( remoteFile.type == BackupFile.FileType.ftDatabase )
						{
							file = new File( folder, new File( remoteFile.path ).getName() );
							
							if ( !file.exists() )
							{
								throw new Exception( activity.getString( R.string.backup_file_missing ) + " " + file.getName() );
							}
						}
					}
					
					// Copy all the necessary files to their temporarily names without overwriting
					for ( BackupFile remoteFile: logEntries )
					{
						if ( remoteFile.type == BackupFile.FileType.ftDatabase || remoteFile.type == BackupFile.FileType.ftConfig )
						{
							progress.onMessage( activity.getString( R.string.downloading_file ) + "\n[" + new File( remoteFile.path ).getName() + "]" );
							
							file = new File( folder, new File( remoteFile.path ).getName() );
							
							// The .tmp path is resolved from the entry's own path, so the file
							// lands beside its live counterpart and not in the backup folder.
							File tempFile = resolveFile( tmpName( remoteFile.path ) );
							
							if ( file.exists() )
							{
								tempFile.getParentFile().mkdirs();
								
								TextUtils.copyFile( file, tempFile );
							}
						}
					}
					
					progress.onMessage( activity.getString( R.string.restore_finishing ) );

					dialogs.showCustomMessage
					(
							activity,
							activity.getString( R.string.backup_title ),
							restore ? activity.getString( R.string.restore_done_direct ) : activity.getString( R.string.restore_done ),
							activity.getString( R.string.confirm_button ),
							"",
							5000,
							"",
							notificationIcon()
					);

					if ( completion != null )
					{
						completion.onSuccess( null );
					}
				}
			}
			catch( BackupException e )
			{
				String msg = activity.getString( R.string.backup_version_too_new, e.backupValue, e.currentValue );

				log.write( Level.WARNING, msg );

				dialogs.showIconText( activity, activity.getString( R.string.warning_title ), msg );
			}
			catch( Throwable t )
			{
				BaseApplication.getProvider().showException( activity, R.string.restore_folder_error, t );
			}
			finally
			{
				progress.release();
			}
		}
	}



	/**
	 * With remoteDir set, it restores that folder directly. Otherwise it asks for confirmation and
	 * then offers the latest backup or a choice among older ones. completion.onSuccess is called
	 * in finally and only after a successful restoreData.
	 */
	private class RestoreFromCloudTask implements Runnable
	{
		private final ResourceCallback progress;
		private final Activity activity;
		private final String remoteDir;
		private final String userName;
		private final boolean version;
		private final CompletionListener completion;

		private RestoreFromCloudTask( Activity activity, ResourceCallback progress, String remoteDir, String userName, boolean version, final CompletionListener completion )
		{
			this.activity = activity;

			this.progress = progress;

			this.remoteDir = remoteDir;

			this.userName = userName;
			
			this.completion = completion;
			
			this.version = version;
		}



		@Override
		public void run()
		{
			boolean success = false;
			
			try
			{
				if ( remoteDir != null )
				{
					// The user name given to authorize becomes the home level when the server is
					// not valid.
					success = restoreData( progress, hasValidServer() ? remoteHome : userName, remoteDir, this.version, true );
				}
				else
				{
					DialogHandler.ButtonResult result = dialogs.showConfirmText( activity, activity.getString( R.string.restore_title ), activity.getString( R.string.restore_cloud_confirm ), false );
					
					if ( result == DialogHandler.ButtonResult.YES )
					{
						int n = showChoiceDialog( activity, activity.getString( R.string.restore_source_title ),
								new String[] {activity.getString( R.string.restore_latest ), activity.getString( R.string.restore_older )}, false );
						
						// Index 0 is the latest backup, which uses the device folder from
						// getBackupFolderName(); index 1 lists older backups.
						if ( n == 0 )
						{
							// Restore the current backup version
							success = restoreData( progress, hasValidServer() ? remoteHome : null, getBackupFolderName(), this.version, true );
						}
						else if ( n == 1 )
						{
							// The listing covers remoteHome/userName2, and a null result means an
							// error was already shown.
							String[] remoteFiles = listRemoteFiles( progress, remoteHome );
							
							if (remoteFiles != null)
							{
								if ( remoteFiles.length > 0 )
								{
									n = showChoiceDialog( activity, activity.getString( R.string.choose_backup_title ), remoteFiles, true );
									
									// Both -1 and 9999 count as cancelled; any other index picks
									// the name from remoteFiles in its original case, since only
									// the dialog's copy is upper-cased.
									if ( n != -1 && n != 9999 )
									{
										// Restore the older selected backup version
										success = restoreData( progress, remoteHome, remoteFiles[n], this.version, false );
									}
									else
									{
										dialogs.showWarning( activity, R.string.restore_cancelled );
									}
								}
								else
								{
									dialogs.showWarning( activity, R.string.no_backups_found );
								}
							}
						}
						else
						{
							dialogs.showWarning( activity, R.string.restore_cancelled );
						}
					}
					else
					{
						dialogs.showWarning( activity, R.string.restore_cancelled );
					}
					
					if ( activity instanceof DialogInterface.OnCancelListener )
					{
						((DialogInterface.OnCancelListener)activity).onCancel(null);
					}
				}
			}
			catch ( Throwable t )
			{
				BaseApplication.getProvider().showException( activity, R.string.restore_cloud_error, t );
			}
			finally
			{
				try
				{
					progress.release();

					if ( completion != null && success )
					{
						completion.onSuccess( null );
					}
				}
				catch( Throwable e )
				{
				}
			}
		}
	}



	/**
	 * Sets the static logger used by all instances; the constructor calls it first, before
	 * anything can log.
	 */
	public void initLogger(Logger parentLogger)
	{
		BackupManager2.log = LoggerFactory.create( "BKP", parentLogger );
	}
}
