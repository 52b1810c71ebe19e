/*
 * Handles the messages posted to the manager's ServiceHandler. message.what must be a
 * TransferEvent ordinal. obj must be a Payload for the four result events and a String for
 * TOAST_MSG. Nothing is done while the manager is stopped.
 */
package net.dx.lx.fileshare.view.holder;

import android.os.Message;

import net.dx.lx.fileshare.callback.ShareObserver;
import net.dx.lx.fileshare.custom.ServiceHandler;
import net.dx.lx.fileshare.model.Payload;

class TransferHandler implements ServiceHandler.HandlerListener {
	
	final TransferManager manager;
	
	TransferHandler(TransferManager mgr) {
		manager = mgr;
	}
	
	@Override
	public void handleMessage(Message message) {
		if (manager.stopped) {
			return;
		}
	
		// An ordinal outside TransferEvent's range throws ArrayIndexOutOfBoundsException here.
		switch (TransferManager.TransferEvent.values()[message.what]) {
		case SEND_SUCCESSFUL:
		case SEND_FAILED:
		case RECEIVE_SUCCESSFUL:
		case RECEIVE_FAILED:
            // Each result event shows the payload title as a toast, then notifies every registered
            // observer in the order they were added.
            Payload payload = (Payload) message.obj;
            manager.showToast(payload.title);
            for (ShareObserver observer : manager.listeners) {
                observer.notifyAdded(payload.title, payload.attachment, payload.summary);
            }
			break;
		case TOAST_MSG:
			manager.showToast((String) message.obj);
			break;
		}
		
	}
}
