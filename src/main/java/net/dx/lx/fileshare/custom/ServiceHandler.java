/*
 * Routes messages posted from any thread to one replaceable listener on the main looper.
 */
package net.dx.lx.fileshare.custom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the main looper that passes each message to its one listener, so messages sent from
 * worker threads are handled on the main thread. Messages that arrive with no listener set are
 * dropped.
 */
public class ServiceHandler extends Handler {

	public interface HandlerListener {
		void handleMessage(Message msg);
	}

	private HandlerListener listener;

	/**
	 * The context only names the owner (a Service passes itself); the handler does not keep it.
	 */
	public ServiceHandler(Context context) {
		// The main looper is used whatever thread builds the handler.
		super(Looper.getMainLooper());
	}

	public void setHandlerListener(HandlerListener listener) {
		this.listener = listener;
	}

	@Override
	public void handleMessage(Message msg) {
		// The field is read once, so a listener cleared from another thread between the check and
		// the call cannot cause a call on null.
		HandlerListener l = listener;
		if (l != null) {
			l.handleMessage(msg);
		}
	}
}
