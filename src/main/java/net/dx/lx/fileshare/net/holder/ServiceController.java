/*
 * Singleton that starts and stops SocketService through one explicit intent. A non-null
 * serviceIntent records that a start was issued, so repeated start calls do nothing until
 * stopService clears it.
 */
package net.dx.lx.fileshare.net.holder;

import android.content.Context;
import android.content.Intent;

/**
 * Class to control service interface
 */
public class ServiceController {
	private static ServiceController instance;
	private Context context;
	private Intent serviceIntent;

	/**
	 * Later calls return the first instance and ignore the context they pass.
	 */
	public static synchronized ServiceController getInstance(Context context) {
		if (instance == null) {
			instance = new ServiceController(context);
		}
		return instance;
	}

	/** Constructor **/
	private ServiceController(Context context) {
		this.context = context;
	}

	public void startService() {
		if (serviceIntent == null) {
			serviceIntent = new Intent(SocketService.ACTION_NAME).setClass(context, SocketService.class);
			context.startService(serviceIntent);
		}
	}

	public void stopService() {
		if (serviceIntent != null) {
			context.stopService(serviceIntent);
			serviceIntent = null;
		}
	}

}
