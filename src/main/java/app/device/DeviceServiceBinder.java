/*
 * Binds to a remote device service over Android IPC and reports four status codes of a port as one
 * comma-separated line. The constructor posts the bind to the UI thread, then polls getService
 * every 10 ms for up to 3 seconds, so a caller can get an instance whose service is still null.
 * The connection callbacks set or clear the shared volatile field that every query reads, and
 * disconnect unbinds and drops both references.
 */
package app.device;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import app.util.TextUtils;
import service.api.IDeviceService;

public class DeviceServiceBinder {

	private volatile IDeviceService service = null;
	private volatile ServiceConnection connection;
	private final Context context;

	public DeviceServiceBinder(Activity context) {
		this.context = context;
		context.runOnUiThread(new Runnable() {
			public void run() {
				connection = new ServiceConnectionHandler();
				Intent prnService = new Intent() {{
					setClassName("pl.novitus.k17jsrv",
							"pl.novitus.k17jsrv.K17JService");
				}};
				// Flag 0 omits auto-create, so the connection is reported only once the service is
				// already running.
				DeviceServiceBinder.this.context.bindService(prnService, connection, 0);
			}
		});

		// block the calling thread for maximum 3 seconds or until the IDeviceService is bound
		long stopTime = System.currentTimeMillis() + 3000;
		while(getService() == null  &&  System.currentTimeMillis() <= stopTime)
			TextUtils.sleep(10);
	}

	public String getStatusLine(int port) {
		// Read once into a local so all four calls use the same binder even if a callback clears
		// the field meanwhile.
		IDeviceService service = getService();
		if(service != null) {
			try {
				int s1 = service.getFirstStatus(port);
				int s2 = service.getSecondStatus(port);
				int s3 = service.getThirdStatus(port);
				int s4 = service.getFourthStatus(port);
				// Example: statuses 0, 2, 0, 1 give "0,2,0,1"; with no service or on a
				// RemoteException the result is an empty string.
				return String.format("%d,%d,%d,%d", s1, s2, s3, s4);
			} catch(RemoteException ex) {
				ex.printStackTrace();
			}
		}
		return "";
	}

	public String getPortSettings(int port) { return getStatusLine(port); }

	/**
	 * Unbinds whenever a connection was registered.
	 */
	public void disconnect() {
		if(connection != null)
			context.unbindService(connection);
		// Cleared here because Android does not call onServiceDisconnected for an unbind the
		// client starts itself.
		service = null;
		connection = null;
	}

	public synchronized IDeviceService getService() {
		return service;
	}

	private class ServiceConnectionHandler implements ServiceConnection {
		public void onServiceConnected(ComponentName name, IBinder serviceIn) {
			service = IDeviceService.Stub.asInterface(serviceIn);
		}

		public void onServiceDisconnected(ComponentName name) {
			service = null;
		}
	}

}
